package ru.cyvezo.transport;

/**
 * Marker base for the fragment component that ViewModelFactory extends.
 */
public abstract class FragmentComponentBase implements p1.d_2.a_2, s1.a_2 {

}
