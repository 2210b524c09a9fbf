/*
 * Lazily yields a sequence: the first element comes from the source's initial function, each later
 * one from NextValueFunction applied to the previous element, and it ends at the first null.
 */
package app.sequence

import app.text.InitialValueFunction
import app.text.NextValueFunction
import java.util.NoSuchElementException

class GeneratorIterator<T : Any>(val source: GeneratorSource) : Iterator<T> {
    /**
     * -2 means not started, -1 means the next value is not yet computed, 0 means exhausted and 1
     * means a value is ready.
     */
    var state: Int = -2
    var value: T? = null

    fun computeNext() {
        value = if (state == -2) {
            val first = (source.payload as InitialValueFunction).invoke()
            first as T?
        } else {
            val step = NextValueFunction.INSTANCE
            val value = this.value!!
            step.invoke(value) as T?
        }
        state = if (value == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): T {
        if (state < 0) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val value = this.value as T
        // value is kept after returning, because computeNext steps from it.
        state = -1
        return value
    }
}
