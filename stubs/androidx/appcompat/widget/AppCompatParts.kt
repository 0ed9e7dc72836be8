// Stand-in for two classes of the AppCompat widget library under the names the handlers use, which
// the served library does not have:
// j_2, the menu presenter (its menu c and its callback e), and z0_2, a holder of parts b to h.
package androidx.appcompat.widget

import app.menu.MenuCallback
import app.menu.MenuModel

class j_2 {
    @JvmField
    var c: MenuModel? = null

    @JvmField
    var e: MenuCallback? = null
}

class z0_2 {
    @JvmField var b: Any? = null
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    @JvmField var f: Any? = null
    @JvmField var g: Any? = null
    @JvmField var h: Any? = null
}
