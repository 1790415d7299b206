/*
 * Marker for an annotated declaration, used as ReflectCallable's return type description.
 */
package reflection

interface ReflectDeclaration : kotlin.reflect.KAnnotatedElement {

}
