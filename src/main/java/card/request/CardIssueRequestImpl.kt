/*
 * Issues a virtual card. issueCard builds a card number by hashing the user id, an AID resource
 * chosen by region, a fixed tag and the first marker byte. It adds the profile and version,
 * attaches an optional payment item with promo campaign data, and passes both to sendIssue.
 * sendIssue signs the joined fields, turns each part into JSON, encrypts it with
 * CryptoUtils.helper and posts it. It then decrypts the card payload from a successful reply. All
 * session state comes from the SessionStore and CryptoUtils singletons, so the region, user id,
 * crypto helper and cached value must be ready first.
 */
package card.request

import app.prefs.toHex
import app.prefs.decodeBase64
import app.prefs.toBase64
import com.google.gson.Gson

import java.security.MessageDigest

import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardIssueCardRequestParam
import ru.cyvezo.transport.api.models.card.CardIssuePaymentItem
import ru.cyvezo.transport.api.models.card.CardIssueRequestBody
import ru.cyvezo.transport.api.models.card.CardIssueResponse
import ru.cyvezo.transport.api.models.card.CardIssueResponseData
import ru.cyvezo.transport.utils.PromoCampaignHelper
import ru.ps55.omka.R

import app.prefs.CryptoUtils
import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.toHexString
import app.prefs.SessionStore
import signing.getSignature

class CardIssueRequestImpl(private val apiService: ApiService) : CardIssueRequest {

    override suspend fun issueCard(
        profile: String?,
        paymentType: Int?,
        amount: Int?,
        aid: String?,
        cardVersion: Int?
    ): ApiResponse<CardIssueResponseData> {

        // Card number: hex SHA-256 of user id, AID resource, card tag and marker, plus the optional AID suffix
        val generatedAidForAuth: String
        // Region 43 uses the VIRTUAL_AID_ADDITIONAL_01 resource instead of VIRTUAL_AID. Apart from
        // that, both branches hash the same way.
        if (SessionStore.region != 43) {
            val input = CryptoUtils2.toBytes(
                app.util.AppHelpers.hex(SessionStore.userId) +
                        App.getContext().getString(R.string.VIRTUAL_AID) +
                        "UM_VIRTUAL_CARD".toHexString() +
                        app.util.AppHelpers.hex(BuildConfig.MARKER_BYTES.first().toInt())
            )
            // The "SC" provider must be registered with java.security, or getInstance throws
            // NoSuchProviderException.
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(input)
            // A null or empty aid appends nothing, so the number is then the digest's hex alone.
            generatedAidForAuth = HexUtils.toHex(messageDigest.digest()) + (if (!aid.isNullOrEmpty()) aid else "")
        } else {
            val input = CryptoUtils2.toBytes(
                app.util.AppHelpers.hex(SessionStore.userId) +
                        App.getContext().getString(R.string.VIRTUAL_AID_ADDITIONAL_01) +
                        "UM_VIRTUAL_CARD".toHexString() +
                        app.util.AppHelpers.hex(BuildConfig.MARKER_BYTES.first().toInt())
            )
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(input)
            generatedAidForAuth = HexUtils.toHex(messageDigest.digest()) + (if (!aid.isNullOrEmpty()) aid else "")
        }

        val param = CardIssueCardRequestParam(generatedAidForAuth, profile, cardVersion)

        // The campaign lookup may return null, in which case campaign and referrer both stay null.
        val campaignInfo = PromoCampaignHelper.loadCampaign(PromoCampaignHelper.getIssueAction())
        val campaign = campaignInfo?.campaign
        val referrer = campaignInfo?.referrer

        // Both paymentType and amount are needed to build a payment item. If only one is given it
        // is dropped, and the card is issued without payment.
        val paymentItem: CardIssuePaymentItem? = if (paymentType != null && amount != null)
            CardIssuePaymentItem(paymentType, amount, campaign, referrer)
        else null

        return sendIssue(param, paymentItem)
    }

    private suspend fun sendIssue(
        param: CardIssueCardRequestParam,
        paymentItem: CardIssuePaymentItem?
    ): ApiResponse<CardIssueResponseData> {

        // Fields are joined in this fixed order, and each missing optional field adds an empty
        // string. For example, region 7, number ab, profile p, version 2, payment type 1, amount
        // 100 and no campaign or referrer give "7abp21100".
        val digest =
            (SessionStore.region.toString()
                    + (param.number ?: "")
                    + (param.profile ?: "")
                    + param.version
                    + (paymentItem?.type ?: "")
                    + (paymentItem?.amount ?: "")
                    + (paymentItem?.campaign ?: "")
                    + (paymentItem?.referrer ?: "")
                    )
        val sign = getSignature(digest)

        val gson = Gson()

        // The parameter part is always sent. The payment part is encrypted the same way, or sent
        // as null when there is no payment item.
        val body = CardIssueRequestBody(
            HexUtils.toBase64(
                CryptoUtils.helper.encrypt(
                    CryptoUtils2.toBytes(gson.toJson(param).toString())
                )
            ),
            if (paymentItem != null)
                HexUtils.toBase64(
                    CryptoUtils.helper.encrypt(
                        CryptoUtils2.toBytes(gson.toJson(paymentItem).toString())
                    )
                )
            else null
        )

        val response = apiService.issueCard(
            SessionStore.region,
            CryptoUtils.cachedValue!!,
            sign,
            body
        )

        // An HTTP failure returns the raw HTTP status code as the result.
        if (!response.isSuccessful) {
            return ApiResponse.result(response.code())
        }

        val responseBody = response.body()!! as CardIssueResponse

        if (responseBody.status == 0) {
            try {
                // The card field is Base64 of ciphertext. A null card, a failed decryption or bad
                // JSON all fall into the catch and return -1.
                val decryptedResponse = CryptoUtils.helper.decrypt(CryptoUtils2.decodeBase64(responseBody.card!!))
                val data: CardIssueResponseData =
                    gson.fromJson(String(decryptedResponse), CardIssueResponseData::class.java)
                return ApiResponse.result(responseBody.status, data)
            } catch (e: Exception) {
                return ApiResponse.result(-1)
            }
        } else {
            // A nonzero server status is passed on with no data.
            return ApiResponse.result(responseBody.status)
        }
    }
}
