package com.example.ui.viewmodel

/**
 * Runs the widget and background config sync work. The work reports its own failure through the
 * returned [Result], which is not inspected here.
 */
internal fun syncWidgetAndBackgroundConfigWork(work: () -> Result<Unit>) {
    // The Result is discarded; exceptions thrown rather than returned still propagate.
    work()
}
