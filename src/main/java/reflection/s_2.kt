/*
 * Marker function type of five parameters, with no invoke declared.
 */
package reflection

public interface s_2<in P1, in P2, in P3, in P4, in P5, out R> : Function<R>
