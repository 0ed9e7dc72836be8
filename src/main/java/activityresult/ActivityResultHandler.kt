/*
 * A callback that receives one activity result of type T.
 */
package activityresult

interface ActivityResultHandler<T> {
    fun callback(activityResult: T)
}
