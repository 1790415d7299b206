/*
 * Two-argument function type whose operator invoke allows call syntax.
 */
package reflection

public interface p_2<in P1, in P2, out R> : Function<R> {
    public operator fun invoke(p1: P1, p2: P2): R
}
