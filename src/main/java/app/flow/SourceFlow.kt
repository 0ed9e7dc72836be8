/*
 * Names a flow of untyped, nullable values.
 */
package app.flow

import kotlinx.coroutines.flow.Flow

typealias SourceFlow = Flow<Any?>
