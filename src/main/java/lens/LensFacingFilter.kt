/*
 * Holds one lens facing value.
 */
package lens

class LensFacingFilter(@JvmField val lensFacing: Int)
