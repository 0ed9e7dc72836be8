/*
 * Reports a progress state with optional serializable data.
 */
package profile

import java.io.Serializable

interface ProfileResultCallback {
    fun reportResult(progressState: Int, data: Serializable?)
}
