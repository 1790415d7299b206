/*
 * Three-argument function type whose operator invoke allows call syntax.
 */
package reflection

public interface q_2<in P1, in P2, in P3, out R> : Function<R> {
    public operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
