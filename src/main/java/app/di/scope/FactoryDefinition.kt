/*
 * Keeps no instance of its own, so clearing does nothing and synchronized resolution calls resolve
 * without locking.
 */
package app.di.scope

import org.koin.core.definition.BeanDefinition
import org.koin.core.instance.InstanceContext

internal class FactoryDefinition<T : Any>(beanDefinition: BeanDefinition<T>) : BaseDefinition<T>(beanDefinition) {

    override fun clearInstance() { }

    override fun resolveSynchronized(context: InstanceContext) = resolve(context)
}
