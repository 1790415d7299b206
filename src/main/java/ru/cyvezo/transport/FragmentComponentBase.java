/*
 * Declares no members; it groups the Hilt view-model factories entry point and view-model
 * component, which ViewModelFactory implements.
 */
package ru.cyvezo.transport;

public abstract class FragmentComponentBase implements dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint, dagger.hilt.android.components.ViewModelComponent, dagger.hilt.internal.GeneratedComponent {

}
