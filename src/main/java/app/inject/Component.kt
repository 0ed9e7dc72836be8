/*
 * Plain holders: a module of config and context, and a component of config and shared state.
 */
package app.inject

import app.camera.internal.SharedState

class ComponentModule(@JvmField val config: Any?, @JvmField val context: Any?)

class ComponentConfig

class Component(@JvmField val config: ComponentConfig, @JvmField val state: SharedState)
