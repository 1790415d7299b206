package reflection

/**
 * Declares four type parameters, yet u takes four untyped arguments.
 */
public interface r_2<in P1, in P2, in P3, in P4, out R> : Function<R> {
    public fun u(p0: Any?, p1: Any?, p2: Any?, p3: Any?): Any?
}
