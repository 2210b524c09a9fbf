package app.text

/**
 * What SplitIterator splits: the input from startIndex, at most limit items (0 for no limit), and the
 * matcher that finds the next delimiter at or after an index as (start, length), or null.
 */
class Source(
    val input: CharSequence,
    val startIndex: Int,
    val limit: Int,
    val matcher: (CharSequence, Int) -> Pair<Int, Int>?,
)
