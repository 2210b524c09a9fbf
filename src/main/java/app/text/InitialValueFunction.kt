package app.text

/** GeneratorIterator's first value: the first match of regex in input, or null. */
class InitialValueFunction(val regex: Regex, val input: CharSequence) : () -> Any? {
    override fun invoke(): Any? = regex.find(input)
}

/** GeneratorIterator's step: the match after the given one, or null. */
class NextValueFunction : (Any) -> Any? {
    override fun invoke(value: Any): Any? = (value as MatchResult).next()

    companion object {
        @JvmField
        val INSTANCE = NextValueFunction()
    }
}
