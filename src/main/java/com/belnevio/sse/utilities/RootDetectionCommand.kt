/*
 * Runs an external command and gives its stdout to a block, destroying the process once the block
 * returns or a timer launched in the receiver scope expires.
 */
package com.belnevio.sse.utilities

import java.io.BufferedReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.runCommandWithTimeoutBody(command: Array<String>, timeoutMillis: Long, block: (stdout: BufferedReader) -> Unit) {
    val process = Runtime.getRuntime().exec(command)
    // Kills the process if reading its output takes longer than the timeout
    val timeoutJob = launch {
        delay(timeoutMillis)
        process.destroy()
    }
    process.inputStream.bufferedReader().use { stdout ->
        block(stdout)
        // Stops the timer so it does not outlive the finished read.
        timeoutJob.cancel()
        process.destroy()
    }
}
