/*
 * A success-or-failure callback, and two holders of a completer that can settle a future from
 * callback code.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter

interface FutureCallback<V> {
    fun onSuccess(result: V)

    fun onFailure(t: Throwable)
}

class FutureChain {
    @JvmField
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}

class ListFuture {
    @JvmField
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}
