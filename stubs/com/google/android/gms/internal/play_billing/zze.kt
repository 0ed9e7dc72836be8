// Stand-in for the billing service's helpers (not rebuilt here): zzf reads the response code that
// an intent carries, zzl logs a warning, zzco is a marker. It never answers paid on its own.
package com.google.android.gms.internal.play_billing

import android.content.Intent
import android.util.Log
import com.android.billingclient.api.BillingResponse

object zze {
    /** The intent's "RESPONSE_CODE" extra, or 6 (error) without an intent or that extra. */
    @JvmStatic
    fun zzf(intent: Intent?, tag: String): BillingResponse =
        BillingResponse(intent?.getIntExtra("RESPONSE_CODE", 6) ?: 6)

    @JvmStatic
    fun zzl(tag: String, message: String) {
        Log.w(tag, message)
    }
}

class zzco
