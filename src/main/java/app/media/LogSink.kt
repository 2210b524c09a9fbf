package app.media

/** Holds what GeneratorIterator draws its first value from. */
class LogSink(@JvmField val payload: Any?)
