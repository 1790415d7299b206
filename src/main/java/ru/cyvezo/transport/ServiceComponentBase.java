/*
 * Member-less abstract type tying the Hilt service component to CardServiceInjector2, which
 * CardServiceInjector extends.
 */
package ru.cyvezo.transport;

public abstract class ServiceComponentBase implements dagger.hilt.android.components.ServiceComponent, dagger.hilt.internal.GeneratedComponent, CardServiceInjector2 {

}
