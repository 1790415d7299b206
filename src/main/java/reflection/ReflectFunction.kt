/*
 * Adds function-only modifier flags to the callable contract and makes it a Kotlin Function.
 */
package reflection

interface ReflectFunction<out R> : ReflectCallable<R>, Function<R> {

    val isExternal: Boolean
    val isInfix: Boolean
    val isInline: Boolean
    val isOperator: Boolean
    override val isSuspend: Boolean
}
