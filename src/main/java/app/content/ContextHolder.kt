/*
 * Pairs an Android Context with one boolean flag.
 */
package app.content

import android.content.Context

class ContextHolder(@JvmField val context: Context, @JvmField val flag: Boolean)
