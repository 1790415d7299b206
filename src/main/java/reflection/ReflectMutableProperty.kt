/*
 * A property that can also be applied to a receiver of type T, with a makeAccessible hook.
 */
package reflection

interface ReflectMutableProperty<T, V> : ReflectProperty<V>, Function1<T, V> {
    public fun makeAccessible()
}
