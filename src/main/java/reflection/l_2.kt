/*
 * One-argument function type whose operator invoke allows call syntax.
 */
package reflection

public interface l_2<in P1, out R> : Function<R> {
    public operator fun invoke(p1: P1): R
}
