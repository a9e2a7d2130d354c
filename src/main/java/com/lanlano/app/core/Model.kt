/*
 * Below one second the result is shown in ms, otherwise in seconds; 1500 gives "1.5 s".
 */
package com.lanlano.app.core

/** Human-friendly duration for previews and dialogs. */
fun formatDuration(ms: Long): String = when {
    ms < 1000 -> "$ms ms"
    ms % 1000 == 0L -> "${ms / 1000} s"
    else -> "${ms / 1000.0} s"
}
