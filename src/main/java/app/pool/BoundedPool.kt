/*
 * Holds a pool's maximum size.
 */
package app.pool

class BoundedPool(@JvmField val maxSize: Int)
