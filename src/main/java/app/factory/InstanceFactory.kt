/*
 * A factory whose one method returns a session config, possibly null.
 */
package app.factory

interface InstanceFactory {
    fun createSessionConfig(): Any?
}
