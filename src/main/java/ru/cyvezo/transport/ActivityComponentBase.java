package ru.cyvezo.transport;

/**
 * Marker base listing the interfaces the activity component has to implement.
 */
public abstract class ActivityComponentBase implements l1.a_2
        , dagger.hilt.android.internal.managers.a_2.a_3
        , dagger.hilt.android.internal.managers.c_2.c_3
        , s1.a_2
{

}
