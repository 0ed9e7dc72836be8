/*
 * Pairs a data class with a type handler.
 */
package app.image.registry

import app.image.encode.TypeHandler

class HandlerEntry(@JvmField val dataClass: Class<*>, @JvmField val handler: TypeHandler)
