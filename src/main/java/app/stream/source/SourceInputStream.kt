/*
 * Names java.io.InputStream as the stream a manifest is parsed from.
 */
package app.stream.source

typealias SourceInputStream = java.io.InputStream
