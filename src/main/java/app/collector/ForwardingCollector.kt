package app.collector

import kotlinx.coroutines.flow.FlowCollector

/** Emits each value it collects to the downstream collector. */
class ForwardingCollector(private val downstream: FlowCollector<Any?>, @JvmField val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(value)
    }
}
