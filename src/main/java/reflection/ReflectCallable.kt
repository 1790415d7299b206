/*
 * Describes a callable member as an annotated element that can be invoked with positional or keyed
 * arguments, together with its parameters, return type, visibility and modifier flags.
 */
package reflection

interface ReflectCallable<out R> : kotlin.reflect.KAnnotatedElement {
    public fun call(vararg args: Any?): R

    public fun callBy(args: Map<Any, Any?>): R

    public val parameters: List<Any>
    public val returnType: ReflectDeclaration
    public val typeParameters: List<Any>
    public val visibility: ReflectVisibility?
    public val isAbstract: Boolean
    public val isFinal: Boolean
    public val isOpen: Boolean
    public val isSuspend: Boolean
}
