package definitions

class DefinitionParameters(value: Any? = null) {
    val items = mutableListOf<Any?>()

    override fun toString(): String = "DefinitionParameters" + items.toList()

    companion object {
        const val MAX_PARAMS = 5
    }
}
