package online.dorbefen.androidagent.driver

/** A driver failure with a stable [code] (for example SCREENSHOT_UNAVAILABLE) that callers can read. */
class DriverException(val code: String, message: String) : RuntimeException(message)
