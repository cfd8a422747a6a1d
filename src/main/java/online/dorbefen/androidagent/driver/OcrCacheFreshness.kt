package online.dorbefen.androidagent.driver

/** When OcrEngine may reuse the last fingerprint without taking a new screenshot. */
internal object OcrCacheFreshness {
    /** How long a capture stays fresh enough to stand for the screen of an unchanged generation. */
    const val MAX_CAPTURE_AGE_NANOS = 1_000_000_000L

    /**
     * True only when [generation] equals the last recorded one and the last capture was taken
     * less than [MAX_CAPTURE_AGE_NANOS] before the request started.
     */
    fun canReuse(generation: Long, lastGeneration: Long, lastCaptureNanos: Long, requestStartedNanos: Long): Boolean =
        generation == lastGeneration && requestStartedNanos - lastCaptureNanos < MAX_CAPTURE_AGE_NANOS
}
