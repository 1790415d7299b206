/*
 * Submits a card purchase. Both public entry points call executeInternal. It signs a flat
 * concatenation of every input, then serialises the card, payment and operation parts to JSON.
 * Each part is encrypted separately, and all three go in one body to apiService.purchaseCard.
 * SessionStore.region and CryptoUtils.cachedValue are read on every call, so both must be set
 * before it. The reply is mapped to an ApiResponse, and only status 0 yields data, decrypted from
 * the operation field.
 */
package card.request

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import app.prefs.decodeBase64
import app.prefs.toBase64
import com.google.gson.Gson
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardCreatedOperation
import ru.cyvezo.transport.api.models.card.CardPurchaseOperationItem
import ru.cyvezo.transport.api.models.card.CardPurchasePaymentItem
import ru.cyvezo.transport.api.models.card.CardPurchaseRequestBody
import ru.cyvezo.transport.api.models.card.CardPurchaseResponse
import ru.cyvezo.transport.api.models.card.CardPurchaseResponseData
import ru.cyvezo.transport.api.models.card.CardRequestParam
import ru.cyvezo.transport.utils.PromoCampaignHelper

/**
 * Holds no state beyond apiService; every per-call value comes from the arguments or from
 * SessionStore, CryptoUtils and PromoCampaignHelper.
 */
class CardPurchaseRequestImpl(private val apiService: ApiService) : CardParamsRequest {

    override suspend fun execute(
        type: Int,
        frontImage: ByteArray?,
        backImage: ByteArray?,
        expireMonth: Int?,
        expireYear: Int?,
        operationType: Int,
        operationStatus: Int,
        paymentType: Int,
        paymentMethod: Int,
        discount: Int,
        promoCode: String?
    ): ApiResponse<CardPurchaseResponseData> {
        // Image-based path that passes every card field through; pan stays null, so it adds
        // nothing to the signature.
        return executeInternal(
            type,
            frontImage = frontImage,
            backImage = backImage,
            expireMonth = expireMonth,
            expireYear = expireYear,
            operationType = operationType,
            operationStatus = operationStatus,
            paymentType = paymentType,
            paymentMethod = paymentMethod,
            discount = discount,
            promoCode = promoCode
        )
    }

    override suspend fun executeByKey(
        pan: String,
        expireYear: Int?,
        operationType: Int,
        operationStatus: Int,
        paymentType: Int,
        paymentMethod: Int,
        discount: Int,
        promoCode: String?
    ): ApiResponse<CardPurchaseResponseData> {
        // Key-based path: type is fixed at 0, and expireMonth and both images stay null, so only
        // pan and expireYear describe the card.
        return executeInternal(
            0,
            pan = pan,
            expireYear = expireYear,
            operationType = operationType,
            operationStatus = operationStatus,
            paymentType = paymentType,
            paymentMethod = paymentMethod,
            discount = discount,
            promoCode = promoCode
        )
    }

    private suspend fun executeInternal(
        type: Int,
        pan: String? = null,
        frontImage: ByteArray? = null,
        backImage: ByteArray? = null,
        expireMonth: Int? = null,
        expireYear: Int? = null,
        operationType: Int,
        operationStatus: Int,
        paymentType: Int,
        paymentMethod: Int,
        discount: Int,
        promoCode: String? = null
    ): ApiResponse<CardPurchaseResponseData> {
        // Campaign and referrer come from the stored campaign for the top-up action; when none
        // loads, both are null, giving empty strings in the signature and nulls in the payment
        // item.
        val campaignData = PromoCampaignHelper.loadCampaign(PromoCampaignHelper.getTopupAction())
        val campaign = campaignData?.campaign
        val referrer = campaignData?.referrer

        // Fields are joined with no separators and nulls as empty strings, in an order that
        // differs from the constructors below, with discount between paymentType and
        // paymentMethod. Example: region 77, type 0, pan 1234, expireYear 25, operationType 1,
        // status 2, no promo, paymentType 3, discount 10, method 4 and no campaign give
        // 770123425123104.
        val hash = getSignature(
            "${SessionStore.region}$type${pan ?: ""}${if (frontImage != null) frontImage.toBase64() else ""}" +
                    "${expireMonth ?: ""}${expireYear ?: ""}${if (backImage != null) backImage.toBase64() else ""}" +
                    "$operationType$operationStatus${promoCode ?: ""}$paymentType$discount$paymentMethod${campaign ?: ""}${referrer ?: ""}"
        )
        val gson = Gson()
        // Here null images stay null instead of becoming empty strings as in the signature.
        val frontImageBase64 = if (frontImage != null) frontImage.toBase64() else null
        val backImageBase64 = if (backImage != null) backImage.toBase64() else null
        val cardRequestParam = CardRequestParam(type, pan, frontImageBase64, expireMonth, expireYear, backImageBase64)
        // Gson leaves out null fields by default, so a key-based request carries only the non-null
        // card fields.
        val cardRequestParamJson = gson.toJson(cardRequestParam).toString().toByteArray()

        // Each of the three parts is encrypted on its own with CryptoUtils.AesCipher and
        // Base64-encoded, so the body holds three independent ciphertext strings.
        val encryptedCardRequestParam = CryptoUtils.AesCipher.encrypt(cardRequestParamJson).toBase64()

        // A non-empty promo code zeroes the discount: discount 15 with promo ABC sends 0, while
        // discount 15 with a null or empty promo sends 15.
        val discountFinal = if (promoCode.isNullOrEmpty()) discount else 0

        val paymentItem = CardPurchasePaymentItem(
            paymentType,
            paymentMethod,
            discountFinal,
            promoCode,
            campaign,
            referrer
        )
        val operationItem = CardPurchaseOperationItem(operationType, operationStatus)
        val encryptedParamPayment = CryptoUtils.AesCipher.encrypt(
            gson.toJson(paymentItem).toString().toByteArray()
        ).toBase64()
        val encryptedParamOperation =
            CryptoUtils.AesCipher.encrypt(gson.toJson(operationItem).toString().toByteArray())
                .toBase64()

        val cardPurchaseRequestBody = CardPurchaseRequestBody(
            encryptedCardRequestParam,
            encryptedParamOperation,
            encryptedParamPayment
        )

        // cachedValue!! throws if it is unset, before any network call starts.
        val response = apiService.purchaseCard(
            SessionStore.region,
            CryptoUtils.cachedValue!!,
            hash,
            cardPurchaseRequestBody
        )
        // A non-2xx reply returns the HTTP code, a 2xx reply with non-zero status returns that
        // status, and status 0 returns the decrypted operation.
        return if (response.isSuccessful) {
            // This !! sits outside the try, so a missing body throws instead of mapping to -1.
            val res = response.body()!!
            if (res.status == 0) {
                try {
                    // The reply is decrypted with CryptoUtils.helper, not AesCipher; a null
                    // operation field throws here and is caught below.
                    val operationRaw = CryptoUtils.helper.decrypt(res.operation!!.decodeBase64())
                    val operationJson = String(operationRaw, Charsets.UTF_8)
                    val cardCreatedOperation = gson.fromJson(
                        operationJson,
                        CardCreatedOperation::class.java
                    )
                    ApiResponse.result(res.status, data = CardPurchaseResponseData(cardCreatedOperation))
                } catch (th: Exception) {
                    // Any failure in Base64 decoding, decryption or JSON parsing is reported as
                    // status -1 with no data.
                    ApiResponse.result(-1)
                }
            } else {
                ApiResponse.result(res.status)
            }
        } else {
            ApiResponse.result(response.raw().code)
        }
    }
}
