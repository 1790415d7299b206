package definitions

import app.util.deque.m_2

class DefinitionParameters(value: Any? = null) {
    val items = mutableListOf<Any?>()

    override fun toString(): String = "DefinitionParameters" + m_2.l0(items)

    companion object {
        const val MAX_PARAMS = 5
    }
}
