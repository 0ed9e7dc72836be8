/*
 * An empty marker type that registry entries pair with a data class.
 */
package app.image.encode

class TypeHandler
