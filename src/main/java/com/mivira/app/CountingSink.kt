/*
 * Forwards each write to the wrapped sink and adds its byte count to the shared LongRef. It then
 * reports upload progress as a percentage to body.onProgress.
 */
package com.mivira.app

import kotlin.jvm.internal.Ref
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

private class CountingSink(
    sink: BufferedSink,
    private val uploaded: Ref.LongRef,
    private val total: Long,
    private val body: ApiClient.ProgressRequestBody
) : ForwardingSink(sink) {
    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        uploaded.element += byteCount
        if (total > 0) {
            // For example, 512 of 2048 bytes gives 25. The result is clamped to 100 if the count
            // exceeds total.
            val pct = ((uploaded.element * 100) / total).toInt().coerceIn(0, 100)
            body.onProgress(pct)
        } else {
            // When the total is unknown or zero, every write reports 100.
            body.onProgress(100)
        }
    }
}
