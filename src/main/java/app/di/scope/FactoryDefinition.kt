package app.di.scope

import definition.BeanDefinition
import instance.InstanceContext

internal class FactoryDefinition<T : Any>(beanDefinition: BeanDefinition<T>) : BaseDefinition<T>(beanDefinition) {

    override fun clearInstance() { }

    override fun resolveSynchronized(context: InstanceContext) = resolve(context)
}
