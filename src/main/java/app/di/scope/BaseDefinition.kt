package app.di.scope

import org.koin.core.definition.BeanDefinition
import org.koin.core.instance.InstanceContext
import org.koin.core.parameter.emptyParametersHolder

/**
 * Holds one bean definition and builds its instances; subclasses decide whether an instance is
 * kept (single) or made on every request (factory).
 */
abstract class BaseDefinition<T>(val beanDefinition: BeanDefinition<T>) {

    /** Runs the definition's lambda with the context's scope and parameters (none given: empty). */
    open fun resolve(context: InstanceContext): T =
        beanDefinition.definition.invoke(context.scope, context.parameters ?: emptyParametersHolder())

    abstract fun resolveSynchronized(context: InstanceContext): T

    abstract fun clearInstance()
}
