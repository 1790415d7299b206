/*
 * Joins the mutable property and property contracts without adding members.
 */
package reflection

interface ReflectPropertyWithReceiver<T, V> : ReflectMutableProperty<T, V>, ReflectProperty<V>
