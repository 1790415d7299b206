package reflection

/**
 * Declares four type parameters, yet u takes untyped arguments plus l0 types.
 */
public interface r_2<in P1, in P2, in P3, in P4, out R> : Function<R> {
    public fun u(p0: Any?, p1: Any?, p2: l0.i_2, p3: l0.`h2_2$a`): Any?
}
