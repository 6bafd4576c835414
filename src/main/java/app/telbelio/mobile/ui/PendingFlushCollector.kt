/*
 * Flushes pending card changes each time the observed flag emits true; false emissions are
 * ignored.
 */
package app.telbelio.mobile.ui

import kotlinx.coroutines.flow.FlowCollector

internal class PendingFlushCollector(private val model: AppViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.c.cardsRepo.flushPending()
    }
}
