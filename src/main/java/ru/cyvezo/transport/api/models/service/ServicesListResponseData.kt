/*
 * Wraps a non-null list of service items under a single field.
 */
package ru.cyvezo.transport.api.models.service

data class ServicesListResponseData(val servicesList: List<ServiceItem>)
