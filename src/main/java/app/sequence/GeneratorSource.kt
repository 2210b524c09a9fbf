package app.sequence

/** Holds what GeneratorIterator draws its first value from. */
class GeneratorSource(@JvmField val payload: Any?)
