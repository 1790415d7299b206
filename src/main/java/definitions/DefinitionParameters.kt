/*
 * Wraps an optional single value in a mutable list; a null value gives an empty list.
 */
package definitions

class DefinitionParameters(value: Any? = null) {
    val items: MutableList<Any?> = if (value == null) mutableListOf() else mutableListOf(value)

    override fun toString(): String = "DefinitionParameters" + items.toList()

    companion object {
        const val MAX_PARAMS = 5
    }
}
