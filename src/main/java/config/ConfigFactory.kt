/*
 * A factory whose one method builds a non-null config.
 */
package config

interface ConfigFactory {
    fun buildConfig(): Any
}
