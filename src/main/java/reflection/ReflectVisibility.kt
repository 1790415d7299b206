/*
 * The four Kotlin visibility levels, as returned by ReflectCallable.visibility.
 */
package reflection

enum class ReflectVisibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}
