package registry

import di.Binding
import app.di.scope.SingleInstanceDefinition
import app.model.ValueHolder
import util.mappingKey

class RequestRegistry(val enabled: Boolean = false) {
    /**
     * Equality and hash rest only on this random id, so registries with identical contents still
     * differ.
     */
    private val id = java.util.UUID.randomUUID().toString()
    val connections = hashSetOf<SingleInstanceDefinition<*>>()
    val byMapping = hashMapOf<String, Binding<*>>()
    val observers = hashSetOf<ValueHolder>()
    val history = arrayListOf<Any>()

    fun register(binding: Binding<*>) {
        // A binding with the same type, qualifier and scope replaces the earlier one.
        byMapping[mappingKey(binding.def.type, binding.def.qualifier, binding.def.scope)] = binding
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as RequestRegistry

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
