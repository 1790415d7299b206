/*
 * Has no members of its own; it joins the Hilt activity-retained component interface with the
 * activity component builder and retained-lifecycle entry points for subclasses.
 */
package ru.cyvezo.transport;

public abstract class ActivityComponentBase implements dagger.hilt.android.components.ActivityRetainedComponent
        , dagger.hilt.android.internal.managers.ActivityComponentManager.ActivityComponentBuilderEntryPoint
        , dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
        , dagger.hilt.internal.GeneratedComponent
{

}
