/*
 * A menu tree whose submenus find their root by walking parent links; close marks one menu as
 * closed.
 */
package app.menu

interface MenuCallback {
    fun onMenuModeChanged(menu: MenuModel, closing: Boolean)

    fun isCurrentItemSelected(menu: MenuModel): Boolean
}

open class MenuModel {
    @JvmField
    var closed = false

    open fun getRootMenu(): MenuModel = this

    fun close(allMenus: Boolean) {
        closed = true
    }
}

class SubMenuModel(@JvmField val parentMenu: MenuModel) : MenuModel() {
    /**
     * Recursion climbs one parent per call, so a submenu of a submenu of root returns root.
     */
    override fun getRootMenu(): MenuModel = parentMenu.getRootMenu()
}
