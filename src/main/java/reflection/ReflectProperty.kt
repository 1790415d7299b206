/*
 * A callable whose result is the property value; it adds no members.
 */
package reflection

interface ReflectProperty<out T> : ReflectCallable<T> {

}
