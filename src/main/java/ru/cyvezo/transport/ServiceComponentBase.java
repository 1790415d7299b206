package ru.cyvezo.transport;

/**
 * Links the service component to CardServiceInjector2, the type Hilt_CardService casts to.
 */
public abstract class ServiceComponentBase implements s1.a_2, CardServiceInjector2 {

}
