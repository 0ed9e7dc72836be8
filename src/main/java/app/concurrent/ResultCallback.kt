/*
 * Names the futures callback with an untyped, nullable result.
 */
package app.concurrent

typealias ResultCallback = futures.FutureCallback<Any?>
