/*
 * Covariant function type of no arguments, callable with call syntax.
 */
package reflection

public interface a_2<out R> : Function<R> {
    public operator fun invoke(): R
}
