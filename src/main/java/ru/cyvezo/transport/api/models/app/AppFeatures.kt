/*
 * Describes a set of application feature values read from JSON through Gson. They are mostly
 * integers or integer lists, plus string masks and card sector items.
 */
package ru.cyvezo.transport.api.models.app

import com.google.gson.annotations.SerializedName
import ru.cyvezo.transport.api.models.card.CardSectorItem

/**
 * Gson maps each snake_case key named in SerializedName onto its camelCase property, and
 * unannotated properties use their own names as keys. Every property is nullable and defaults to
 * null, so a key missing from the JSON leaves that property null.
 */
data class AppFeatures(
    val main: Int? = null,
    val profile: Int? = null,
    @SerializedName("card_mode") val cardMode: List<Int>? = null,
    @SerializedName("card_number") val cardNumber: List<Int>? = null,
    @SerializedName("card_mask") val cardMask: List<String>? = null,
    @SerializedName("card_type") val cardType: List<Int>? = null,
    @SerializedName("card_sector") val cardSector: List<CardSectorItem>? = null,
    @SerializedName("card_purchase") val cardPurchase: List<Int>? = null,
    @SerializedName("card_convert") val cardConvert: Int? = null,
    @SerializedName("card_sync") val cardSync: Int? = null,
    val trips: Int? = null,
    @SerializedName("trips_limit") val tripsLimit: Int? = null,
    @SerializedName("favorite_list") val favoriteList: Int? = null,
    @SerializedName("favorite_limit") val favoriteLimit: Int? = null,
    val maps: Int? = null,
    val news: Int? = null,
    val faq: Int? = null,
    val banners: Int? = null,
    val feedback: Int? = null,
    val services: Int? = null,
    @SerializedName("card_issue_period") val cardIssuePeriod: Int? = null,
    @SerializedName("card_issue_purchase") val cardIssuePurchase: List<Int>? = null,
    @SerializedName("card_issue_price") val cardIssuePrice: List<Int>? = null,
    @SerializedName("card_issue_restore") val cardIssueRestore: Int? = null
)
