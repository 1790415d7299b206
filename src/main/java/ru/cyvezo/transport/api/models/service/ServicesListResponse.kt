/*
 * Integer status plus a service list that is null unless supplied.
 */
package ru.cyvezo.transport.api.models.service

data class ServicesListResponse(val status: Int, val list: List<ServiceItem>? = null)
