/*
 * Caches one resolved value: resolveSynchronized fills it under a lock on this object, and release
 * passes it to the close callback, then clears it.
 */
package app.di.scope

import org.koin.core.definition.BeanDefinition
import org.koin.core.instance.InstanceContext

class SingleInstanceDefinition<T : Any>(beanDefinition: BeanDefinition<T>) : BaseDefinition<T>(beanDefinition) {

    private var instance: T? = null

    /**
     * With no cached value, this builds one through the base class but does not store it.
     */
    override fun resolve(context: InstanceContext): T = instance ?: super.resolve(context)

    override fun resolveSynchronized(context: InstanceContext): T {
        synchronized(this) {
            if (instance == null)
                instance = resolve(context)
        }
        return instance ?: error("Single instance created couldn't return value")
    }

    override fun clearInstance() {
        release()
    }

    fun release() {
        beanDefinition.callbacks.onClose?.invoke(instance)
        instance = null
    }
}
