/*
 * Keeps sets of definitions and value holders, a history list, and definitions indexed by Koin's
 * key built from type, qualifier and scope qualifier. Equality and hashing rest only on a random
 * identifier made per instance, so distinct registries compare unequal regardless of their
 * contents.
 */
package registry

import app.di.scope.BaseDefinition
import app.di.scope.SingleInstanceDefinition
import app.model.ValueHolder
import org.koin.core.definition.indexKey

class RequestRegistry(val enabled: Boolean = false) {
    private val id = java.util.UUID.randomUUID().toString()
    val connections = hashSetOf<SingleInstanceDefinition<*>>()
    val byMapping = hashMapOf<String, BaseDefinition<*>>()
    val observers = hashSetOf<ValueHolder>()
    val history = arrayListOf<Any>()

    fun register(binding: BaseDefinition<*>) {
        // Registering another definition with the same type and qualifiers replaces the earlier
        // entry.
        byMapping[indexKey(binding.beanDefinition.primaryType, binding.beanDefinition.qualifier, binding.beanDefinition.scopeQualifier)] = binding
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
