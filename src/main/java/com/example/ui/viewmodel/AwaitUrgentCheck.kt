package com.example.ui.viewmodel

/**
 * Suspends until an urgent check is signalled on the view model's channel.
 */
internal suspend fun awaitUrgentCheck(model: MoonPulseViewModel) {
    // Each signal sent on the channel is consumed by exactly one receiver.
    model.wsUrgentCheckChannel.receive()
}
