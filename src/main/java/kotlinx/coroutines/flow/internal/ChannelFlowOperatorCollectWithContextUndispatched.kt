/*
 * Collects a ChannelFlowOperator into the collector by delegating straight to flowCollect.
 */
package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun <T> ChannelFlowOperator<T>.collectUndispatched(collector: FlowCollector<T>) {
    flowCollect(collector)
}
