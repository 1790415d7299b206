/*
 * Sends card-related server requests behind a shared session guard and a single re-login retry
 * path. Every public method first calls sessionHelper.ensureSession with pre-login allowed, and a
 * nonzero status there is returned at once as ApiResponse.result, so the request object is never
 * called. After the request, a status of 6 while SessionStore holds a user id triggers
 * sessionHelper.login. If login succeeds, the method calls itself with the same arguments, which
 * runs ensureSession again before resending. Calls built from card byte images tag the request
 * with one of two mode constants, 1 or 2, while calls keyed by card number send no mode.
 */
package api.helpers

import app.prefs.Logging
import app.prefs.SessionStore
import card.request.CardColorRequest
import card.request.CardDataRequest
import card.request.CardFieldRequest
import card.request.CardIssueRequest
import card.request.CardKeysRequest
import card.request.CardListRequest
import card.request.CardOptionsRequest
import card.request.CardParamsRequest
import card.request.CardProfileListRequest
import card.request.CardProfileRequest
import card.request.CardStateRequest
import card.request.CardStatusRequest
import card.request.CardSyncRequest
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardIssueResponseData
import ru.cyvezo.transport.api.models.card.CardKeysResponseData
import ru.cyvezo.transport.api.models.card.CardListResponseData
import ru.cyvezo.transport.api.models.card.CardOptionsResponseData
import ru.cyvezo.transport.api.models.card.CardPurchaseResponseData
import ru.cyvezo.transport.api.models.card.CardStateResponseData
import ru.cyvezo.transport.api.models.card.CardStatusResponseData
import ru.cyvezo.transport.api.models.card.CardSyncResponseData
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

/**
 * Keeps no mutable state of its own: the injected request objects do the network work, and session
 * status is read from sessionHelper and SessionStore on every call. There is no retry counter, so
 * the re-login loop ends only when a response status differs from 6, no user id is stored, or
 * login returns a nonzero status.
 */
class CardHelperImpl (
    private val sessionHelper: SessionHelper,
    private val cardKeysRequest: CardKeysRequest,
    private val cardStateRequest: CardStateRequest,
    private val cardOptionsRequest: CardOptionsRequest,
    private val cardPurchaseRequest: CardParamsRequest,
    private val cardSyncRequest: CardSyncRequest,
    private val cardIssueRequest: CardIssueRequest,
    private val cardStatusRequest: CardStatusRequest,
    private val cardListRequest: CardListRequest,
    private val cardDataRequest: CardDataRequest,
    private val cardFieldRequest: CardFieldRequest,
    private val cardColorRequest: CardColorRequest,
    private val cardProfileRequest: CardProfileRequest,
    private val cardProfileListRequest: CardProfileListRequest
) : CardHelper {
    /**
     * Mode value sent by the byte-image calls getCardOptions, getCardStateByKeys and
     * purchaseCardOffline, always as the value in the mode position.
     */
    private val nfcMode = 1
    /**
     * Mode value sent by getCardState, purchaseCard and getCardOptionsByKeys; each of those calls
     * also sends the fixed value 2 right after the mode or after the images.
     */
    private val hceMode = 2

    /**
     * Fetches keys for cardType with the payment token, forwarding profileId unchanged even when
     * null. It also writes two log lines under the Cipurse tag.
     */
    override suspend fun getCardKeys(
        cardType: Int,
        paymentToken: ByteArray,
        profileId: Int?
    ): ApiResponse<CardKeysResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        // Zero means the session is usable; any other value, say 5, comes back as
        // ApiResponse.result(5), and fetchKeys is not reached.
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardKeysRequest.fetchKeys(cardType, paymentToken, profileId)
        Logging.logger.log("Cipurse", "KeyReq result ok", false)
        // Status 6 for a stored user: log in again and repeat the request
        if(SessionStore.hasUserId() && res.status == 6) {
            // Shadows the outer ses. A failed login status is returned in place of the original
            // status 6, so the caller sees the login failure rather than the request result.
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            // The retry re-enters at ensureSession with the same cardType, token and profileId; if
            // the server answers 6 again, another login follows.
            return getCardKeys(cardType, paymentToken, profileId)
        } else {
            // Reached for any status other than 6, and also for status 6 when no user id is
            // stored, so the response goes back to the caller unchanged.
            Logging.logger.log("Cipurse", "KeyReq result allok", false)
            return res
        }
    }
    /**
     * Looks up a CardColor by cardMask, passing the mask through without any check.
     */
    override suspend fun getCardColor(cardMask: Int): ApiResponse<CardColor> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardColorRequest.fetchColor(cardMask)
        // Without a stored user id, status 6 is not retried and is returned to the caller as it
        // is.
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardColor(cardMask)
        } else {
            return res
        }
    }
    /**
     * Takes no arguments, so a retry after re-login repeats the identical profile list request.
     */
    override suspend fun getCardProfiles(): ApiResponse<List<CardProfile>> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardProfileListRequest.execute()
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardProfiles()
        } else {
            return res
        }
    }

    /**
     * Byte-image options query tagged with nfcMode. Unlike getCardOptionsByKeys, the caller's
     * profileId and cardBalance both reach the request.
     */
    override suspend fun getCardOptions(
        mifare: ByteArray,
        desfire: ByteArray,
        profileId: Int?,
        cardBalance: Int?
    ): ApiResponse<CardOptionsResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardOptionsRequest.execute(mifare, desfire, nfcMode, profileId, cardBalance)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardOptions(mifare, desfire, profileId, cardBalance)
        } else {
            return res
        }
    }

    /**
     * Status lookup by card number and payment token, both strings and with no mode value. After a
     * re-login the same two strings are sent again.
     */
    override suspend fun getCardStatus(
        cardNumber: String,
        paymentToken: String
    ): ApiResponse<CardStatusResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardStatusRequest.execute(cardNumber, paymentToken)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardStatus(cardNumber, paymentToken)
        } else {
            return res
        }
    }

    /**
     * Declared without a cardBalance parameter. A caller that needs a balance sent with a
     * byte-image state query has to go through getCardStateByKeys.
     */
    override suspend fun getCardState(
        mifare: ByteArray,
        desfire: ByteArray,
        profileId: Int?
    ): ApiResponse<CardStateResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        // The HCE form sends hceMode followed by the fixed value 2, then profileId.
        // getCardStateByKeys sends nfcMode, profileId, cardBalance in those positions, so no
        // cardBalance is forwarded here.
        val res = cardStateRequest.requestStateByImage(mifare, desfire, hceMode, 2, profileId)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardState(mifare, desfire, profileId)
        } else {
            return res
        }
    }

    /**
     * Byte-image purchase sent in hceMode through the same execute call that purchaseCardOffline
     * uses.
     */
    override suspend fun purchaseCard(
        mifare: ByteArray,
        desfire: ByteArray,
        profileId: Int?,
        contractorId: Int,
        tariffPlanId: Int,
        tariffPlanOptions: Int,
        tariffPlan2Id: Int,
        tariffPlan2Options: Int,
        ticketNumber: String?
    ): ApiResponse<CardPurchaseResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        // The mode comes first in this call. The fixed value 2 takes the position that
        // purchaseCardOffline gives to profileId, and profileId takes the position of its
        // serviceId. The remaining tariff and ticket arguments line up between the two.
        val res = cardPurchaseRequest.execute(hceMode, mifare, desfire, 2, profileId, contractorId, tariffPlanId,
            tariffPlanOptions, tariffPlan2Id, tariffPlan2Options, ticketNumber)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            // The retry passes the caller's nine arguments, not the rearranged list, so the next
            // call inserts hceMode and the fixed 2 again.
            return purchaseCard(mifare, desfire, profileId, contractorId, tariffPlanId,
                tariffPlanOptions, tariffPlan2Id, tariffPlan2Options, ticketNumber)
        } else {
            return res
        }
    }

    /**
     * Fetches one CardProfile. This is the only profileId parameter here that is a non-null Int;
     * the others accept null.
     */
    override suspend fun getCardProfile(
        profileId: Int
    ): ApiResponse<CardProfile> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardProfileRequest.execute(profileId)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardProfile(profileId)
        } else {
            return res
        }
    }
    /**
     * Purchase keyed by card number through executeByKey. It sends no mode constant and no card
     * images, and profileId may be null.
     */
    override suspend fun purchaseCardById(
        cardNumber: String,
        profileId: Int?,
        contractorId: Int,
        tariffPlanId: Int,
        tariffPlanOptions: Int,
        tariffPlan2Id: Int,
        tariffPlan2Options: Int,
        ticketNumber: String?
    ): ApiResponse<CardPurchaseResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardPurchaseRequest.executeByKey(cardNumber, profileId, contractorId, tariffPlanId,
            tariffPlanOptions, tariffPlan2Id, tariffPlan2Options, ticketNumber)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return purchaseCardById(cardNumber, profileId, contractorId, tariffPlanId,
                tariffPlanOptions, tariffPlan2Id, tariffPlan2Options, ticketNumber)
        } else {
            return res
        }
    }

    /**
     * All five arguments are nullable and are handed to issueCard in the same order; the helper
     * requires none of them to be set.
     */
    override suspend fun issueCard(
        cardNumber: String?,
        profileId: Int?,
        tableId: Int?,
        pipeId: String?,
        itemId: Int?
    ): ApiResponse<CardIssueResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardIssueRequest.issueCard(cardNumber, profileId, tableId, pipeId, itemId)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return issueCard(cardNumber, profileId, tableId, pipeId, itemId)
        } else {
            return res
        }
    }

    /**
     * State lookup by card number through requestStateByPan; cardBalance is optional and passed
     * through as given.
     */
    override suspend fun getCardStateByNumber(
        cardNumber: String,
        cardBalance: Int?
    ): ApiResponse<CardStateResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardStateRequest.requestStateByPan(cardNumber, cardBalance)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardStateByNumber(cardNumber, cardBalance)
        } else {
            return res
        }
    }

    /**
     * NFC counterpart of getCardState. For example, profileId 7 and balance 150 reach
     * requestStateByImage as (mifare, desfire, 1, 7, 150), whereas getCardState would send
     * (mifare, desfire, 2, 2, 7).
     */
    override suspend fun getCardStateByKeys(
        mifare: ByteArray,
        desfire: ByteArray,
        profileId: Int?,
        cardBalance: Int?
    ): ApiResponse<CardStateResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardStateRequest.requestStateByImage(mifare, desfire, nfcMode, profileId, cardBalance)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardStateByKeys(mifare, desfire, profileId, cardBalance)
        } else {
            return res
        }
    }

    /**
     * Unlike the other byte-image methods, this one takes cardBalance before profileId and
     * forwards them to sync in that same order, with no mode value.
     */
    override suspend fun syncCard(
        mifare: ByteArray,
        desfire: ByteArray,
        cardBalance: Int?,
        profileId: Int?
    ): ApiResponse<CardSyncResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardSyncRequest.sync(mifare, desfire, cardBalance, profileId)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return syncCard(mifare, desfire, cardBalance, profileId)
        } else {
            return res
        }
    }

    /**
     * Options query keyed by card number through executeByKey; this path has no balance parameter.
     */
    override suspend fun getCardOptionsByNumber(
        cardNumber: String,
        profileId: Int?
    ): ApiResponse<CardOptionsResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardOptionsRequest.executeByKey(cardNumber, profileId)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardOptionsByNumber(cardNumber, profileId)
        } else {
            return res
        }
    }

    /**
     * Sends hceMode, the mode getCardState and purchaseCard use, while getCardStateByKeys sends
     * nfcMode. The caller supplies only the two images and an optional balance.
     */
    override suspend fun getCardOptionsByKeys(
        mifare: ByteArray,
        desfire: ByteArray,
        cardBalance: Int?
    ): ApiResponse<CardOptionsResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        // Here the fixed value 2 sits where getCardOptions passes profileId, and cardBalance
        // follows. The profileId slot therefore does not come from the caller.
        val res = cardOptionsRequest.execute(mifare, desfire, hceMode, 2, cardBalance)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardOptionsByKeys(mifare, desfire, cardBalance)
        } else {
            return res
        }
    }

    /**
     * NFC purchase and the only purchase call where the caller's serviceId reaches the request; it
     * is placed right after profileId, and nfcMode comes first.
     */
    override suspend fun purchaseCardOffline(
        mifare: ByteArray,
        desfire: ByteArray,
        profileId: Int?,
        serviceId: Int?,
        contractorId: Int,
        tariffPlanId: Int,
        tariffPlanOptions: Int,
        tariffPlan2Id: Int,
        tariffPlan2Options: Int,
        ticketNumber: String?
    ): ApiResponse<CardPurchaseResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardPurchaseRequest.execute(nfcMode, mifare, desfire, profileId, serviceId, contractorId, tariffPlanId,
            tariffPlanOptions, tariffPlan2Id, tariffPlan2Options, ticketNumber)
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return purchaseCardOffline(mifare, desfire, profileId, serviceId, contractorId, tariffPlanId,
                tariffPlanOptions, tariffPlan2Id, tariffPlan2Options, ticketNumber)
        } else {
            return res
        }
    }

    /**
     * Lists cards with fetchCards. Like getCardProfiles it takes no arguments, so a retry resends
     * the same request.
     */
    override suspend fun getCardList(): ApiResponse<CardListResponseData> {
        val ses = sessionHelper.ensureSession(allowPreLogin = true)
        if (ses.status != 0) {
            return ApiResponse.result(ses.status)
        }
        val res = cardListRequest.fetchCards()
        if(SessionStore.hasUserId() && res.status == 6) {
            val ses = sessionHelper.login()
            if (ses.status != 0) {
                return ApiResponse.result(ses.status)
            }
            return getCardList()
        } else {
            return res
        }
    }
}
