// Stand-in for the billing library (a billing service, not rebuilt here): the proxy activity with
// its result receiver c, the params u_2 with their a, and the response that carries a code in a.
// Nothing here answers paid.
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver

class ProxyBillingActivityV2 : Activity() {
    @JvmField
    var c: ResultReceiver? = null
}

class u_2(@JvmField val a: Any?)

class BillingResponse(@JvmField val a: Int)
