package ru.cyvezo.transport.cache.faq

/**
 * Type converters named by FaqDao's queries. Every faq column is an Int, Long or String, which
 * Room stores as is, so no conversion is declared here.
 */
class Converters
