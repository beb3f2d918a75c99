/*
 * Feeds each PagingData emitted by a pager flow into a SearchAdapter, tied to the given lifecycle.
 */
package uk.co.teldera.isubway.search

import androidx.lifecycle.Lifecycle
import androidx.paging.PagingData
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

suspend fun <T: Any> collectLatestPagingData(
    pagerFlow: Flow<PagingData<T>>,
    adapter: SearchAdapter<T>,
    lifecycle: Lifecycle
) {
    // Suspends until the flow completes or the caller is cancelled, and collectLatest drops any
    // unfinished handling of an older PagingData when a newer one arrives.
    coroutineScope {
        pagerFlow.collectLatest { pagingData: PagingData<T> ->
            adapter.submitData(lifecycle, pagingData)
        }
    }
}
