/*
 * Declares the backend's HTTP calls as a Retrofit interface, where each suspend method maps to one
 * GET or POST path template. Retrofit builds the implementation: it fills every placeholder from
 * the matching @Path argument, serializes any @Body argument with the configured converter, and
 * decodes the reply into the declared model. Every path except the region list begins with an Int
 * region segment. Most resources come in pairs of methods that share a path prefix and end either
 * in token and signature segments or in a language or map segment. Routes sharing a prefix are
 * told apart only by segment count or by a literal word such as list.
 */
package ru.cyvezo.transport.api.helpers

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

import ru.cyvezo.transport.api.models.StatusResponse
import ru.cyvezo.transport.api.models.app.AppRemoveRequestBody
import ru.cyvezo.transport.api.models.app.AppsListResponse
import ru.cyvezo.transport.api.models.banner.BannerResponse
import ru.cyvezo.transport.api.models.banner.BannersListResponse
import ru.cyvezo.transport.api.models.card.CardColorResponse
import ru.cyvezo.transport.api.models.card.CardIssueRequestBody
import ru.cyvezo.transport.api.models.card.CardIssueResponse
import ru.cyvezo.transport.api.models.card.CardKeysResponse
import ru.cyvezo.transport.api.models.card.CardListResponse
import ru.cyvezo.transport.api.models.card.CardOptionsResponse
import ru.cyvezo.transport.api.models.card.CardProfileListResponse
import ru.cyvezo.transport.api.models.card.CardProfileResponse
import ru.cyvezo.transport.api.models.card.CardPurchaseRequestBody
import ru.cyvezo.transport.api.models.card.CardPurchaseResponse
import ru.cyvezo.transport.api.models.card.CardStateResponse
import ru.cyvezo.transport.api.models.card.CardStatusRequestBody
import ru.cyvezo.transport.api.models.card.CardStatusResponse
import ru.cyvezo.transport.api.models.card.CardSyncResponse
import ru.cyvezo.transport.api.models.faq.FaqListResponse
import ru.cyvezo.transport.api.models.faq.FaqResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardAddRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardEditRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardRemoveRequestBody
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsListResponse
import ru.cyvezo.transport.api.models.favorite.FavoriteCardsOrderRequestBody
import ru.cyvezo.transport.api.models.feedback.FeedbackRequestBody
import ru.cyvezo.transport.api.models.feedback.FeedbackResponse
import ru.cyvezo.transport.api.models.feedback.FeedbackSubjectsListResponse
import ru.cyvezo.transport.api.models.info.AboutResponse
import ru.cyvezo.transport.api.models.info.ContactsResponse
import ru.cyvezo.transport.api.models.info.OfferResponse
import ru.cyvezo.transport.api.models.info.RegionsListResponse
import ru.cyvezo.transport.api.models.info.RegulationsResponse
import ru.cyvezo.transport.api.models.map.MapResponse
import ru.cyvezo.transport.api.models.map.MapsListResponse
import ru.cyvezo.transport.api.models.news.NewsListResponse
import ru.cyvezo.transport.api.models.news.NewsPinnedListResponse
import ru.cyvezo.transport.api.models.news.NewsResponse
import ru.cyvezo.transport.api.models.operation.OperationResponse
import ru.cyvezo.transport.api.models.operation.OperationsListResponse
import ru.cyvezo.transport.api.models.paymethod.PaymethodRemoveRequestBody
import ru.cyvezo.transport.api.models.paymethod.PaymethodsListResponse
import ru.cyvezo.transport.api.models.profile.ProfileFieldResponse
import ru.cyvezo.transport.api.models.profile.ProfileUpdateRequestBody
import ru.cyvezo.transport.api.models.service.ServicesListResponse
import ru.cyvezo.transport.api.models.session.LoginForFeaturesResponse
import ru.cyvezo.transport.api.models.session.LoginRequestBody
import ru.cyvezo.transport.api.models.session.LoginResponse
import ru.cyvezo.transport.api.models.session.SignupConfirmRequestBody
import ru.cyvezo.transport.api.models.session.SignupConfirmResponse
import ru.cyvezo.transport.api.models.session.SignupRequestBody
import ru.cyvezo.transport.api.models.trip.TripsListResponse

/**
 * Methods return Response rather than the bare model, so a non-2xx status does not throw; callers
 * must check isSuccessful and handle a null body() themselves. Transport failures still surface as
 * exceptions from the suspend call. Path values are URL-encoded by default, so a slash inside a
 * token or signature becomes %2F instead of splitting the path.
 */
interface ApiService {

	/**
	 * With region 5, mode "m", token "t" and signature "s", the request path becomes
	 * 5/about/m/t/s, resolved against the base URL. It has one more segment than
	 * getAboutForLanguage, which is what separates the two routes.
	 */
	@GET("{region}/about/{mode}/{token}/{signature}")
	suspend fun getAbout(
		@Path("region") region: Int,
		@Path("mode") mode: String,
		@Path("token") token: String,
		@Path("signature") signature: String
	): Response<AboutResponse>

	/**
	 * This is the language-only sibling of getAbout, with three segments after the region instead
	 * of four.
	 */
	@GET("{region}/about/{mode}/{language}")
	suspend fun getAboutForLanguage(
		@Path("region") region: Int,
		@Path("mode") mode: String,
		@Path("language") language: String
	): Response<AboutResponse>

	/**
	 * Posts the LoginRequestBody as the serialized request body and decodes the reply as
	 * LoginResponse.
	 */
	@POST("{region}/app/login")
	suspend fun login(
		@Path("region") region: Int,
		@Body body: LoginRequestBody
	): Response<LoginResponse>

	/**
	 * Hits the same path with the same body type as login; only the declared response type
	 * differs, so the same reply is decoded into LoginForFeaturesResponse instead. Callers pick
	 * the method by which model they need, not by a different endpoint.
	 */
	@POST("{region}/app/login")
	suspend fun loginForFeatures(
		@Path("region") region: Int,
		@Body body: LoginRequestBody
	): Response<LoginForFeaturesResponse>

	/**
	 * Takes only the region, so the path carries no token, signature or language segment.
	 */
	@GET("{region}/app/offer")
	suspend fun getOffer(
		@Path("region") region: Int
	): Response<OfferResponse>

	@GET("{region}/app/contact")
	suspend fun getContacts(
		@Path("region") region: Int
	): Response<ContactsResponse>

	/**
	 * Removal uses POST, with the AppRemoveRequestBody as payload, and only a StatusResponse comes
	 * back.
	 */
	@POST("{region}/app/remove/{token}/{signature}")
	suspend fun removeApp(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: AppRemoveRequestBody
	): Response<StatusResponse>

	/**
	 * Shares the app/ prefix with removeApp but uses GET and the literal list segment.
	 */
	@GET("{region}/app/list/{token}/{signature}")
	suspend fun listApps(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<AppsListResponse>

	/**
	 * The reply here is a plain StatusResponse; the result model for the signup flow comes only
	 * from confirmSignUp.
	 */
	@POST("{region}/app/signup")
	suspend fun signUp(
		@Path("region") region: Int,
		@Body body: SignupRequestBody
	): Response<StatusResponse>

	/**
	 * Posts the confirmation body to signup/confirm and returns the richer SignupConfirmResponse.
	 */
	@POST("{region}/app/signup/confirm")
	suspend fun confirmSignUp(
		@Path("region") region: Int,
		@Body body: SignupConfirmRequestBody
	): Response<SignupConfirmResponse>

	/**
	 * Has the same segment count as listBanners; only the Int id versus the literal word list
	 * distinguishes them. For example, region 2 and id 7 give 2/banner/7/token/signature.
	 */
	@GET("{region}/banner/{id}/{token}/{signature}")
	suspend fun getBannerForUser(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<BannerResponse>

	/**
	 * Language variant of getBannerForUser; the path has three segments after banner instead of
	 * four.
	 */
	@GET("{region}/banner/{id}/{language}")
	suspend fun getBannerForLanguage(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("language") language: String,
	): Response<BannerResponse>

	/**
	 * Lists banners using the token and signature pair; listBannersForMap is the map-keyed
	 * alternative.
	 */
	@GET("{region}/banner/list/{token}/{signature}")
	suspend fun listBanners(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<BannersListResponse>

	/**
	 * Region 77 and map 3 give 77/banner/list/3. The map is an Int, so it is sent as its decimal
	 * string.
	 */
	@GET("{region}/banner/list/{map}")
	suspend fun listBannersForMap(
		@Path("region") region: Int,
		@Path("map") map: Int,
	): Response<BannersListResponse>

	/**
	 * The card segment is a String, not an Int, so any identifier format passes through
	 * URL-encoded.
	 */
	@GET("{region}/card/state/{card}/{token}/{signature}")
	suspend fun getCardState(
		@Path("region") region: Int,
		@Path("card") card: String,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<CardStateResponse>

	@GET("{region}/card/options/{card}/{token}/{signature}")
	suspend fun getCardOptions(
		@Path("region") region: Int,
		@Path("card") card: String,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<CardOptionsResponse>

	/**
	 * Declared as GET even though it is named sync; the reply is decoded into CardSyncResponse.
	 */
	@GET("{region}/card/sync/{card}/{token}/{signature}")
	suspend fun syncCard(
		@Path("region") region: Int,
		@Path("card") card: String,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<CardSyncResponse>

	/**
	 * The card being changed travels inside CardStatusRequestBody, not in the path, unlike the GET
	 * card calls above.
	 */
	@POST("{region}/card/status/{token}/{signature}")
	suspend fun updateCardStatus(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: CardStatusRequestBody
	): Response<CardStatusResponse>

	@POST("{region}/card/issue/{token}/{signature}")
	suspend fun issueCard(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: CardIssueRequestBody
	): Response<CardIssueResponse>

	/**
	 * Lists cards for the token and signature pair, with no card segment in the path.
	 */
	@GET("{region}/card/list/{token}/{signature}")
	suspend fun listCards(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<CardListResponse>

	/**
	 * Same route as getCardKeys minus the sector segment. The server sees one fewer segment, and
	 * both decode into CardKeysResponse.
	 */
	@GET("{region}/card/keys/{type}/{data}/{token}/{signature}")
	suspend fun getCardKeysWithoutSector(
		@Path("region") region: Int,
		@Path("type") type: Int,
		@Path("data") data: String,
		@Path("token") token: String,
		@Path("signature") signature: String
	): Response<CardKeysResponse>

	/**
	 * Segment order is type, data, sector, then token and signature. Swapping arguments of the
	 * same type, such as data and sector, still compiles but sends a different path.
	 */
	@GET("{region}/card/keys/{type}/{data}/{sector}/{token}/{signature}")
	suspend fun getCardKeys(
		@Path("region") region: Int,
		@Path("type") type: Int,
		@Path("data") data: String,
		@Path("sector") sector: String,
		@Path("token") token: String,
		@Path("signature") signature: String
	): Response<CardKeysResponse>

	/**
	 * Profile by Int id; the list form below uses the literal list in that position.
	 */
	@GET("{region}/card/profile/{id}/{token}/{signature}")
	suspend fun getCardProfile(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<CardProfileResponse>

	@GET("{region}/card/profile/list/{token}/{signature}")
	suspend fun listCardProfiles(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<CardProfileListResponse>

	/**
	 * Purchase details go in CardPurchaseRequestBody; the reply model is CardPurchaseResponse.
	 */
	@POST("{region}/card/purchase/{token}/{signature}")
	suspend fun purchaseCard(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: CardPurchaseRequestBody
	): Response<CardPurchaseResponse>

	@GET("{region}/card/color/{id}/{token}/{signature}")
	suspend fun getCardColor(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<CardColorResponse>

	@GET("{region}/favorite/list/{token}/{signature}")
	suspend fun listFavoriteCards(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<FavoriteCardsListResponse>

	/**
	 * Uses the same path as listFavoriteCards, but POST with a FavoriteCardsOrderRequestBody, so
	 * the HTTP method alone decides whether the list is read or reordered.
	 */
	@POST("{region}/favorite/list/{token}/{signature}")
	suspend fun reorderFavoriteCards(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: FavoriteCardsOrderRequestBody
	): Response<StatusResponse>

	@POST("{region}/favorite/add/{token}/{signature}")
	suspend fun addFavoriteCard(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: FavoriteCardAddRequestBody
	): Response<StatusResponse>

	@POST("{region}/favorite/remove/{token}/{signature}")
	suspend fun removeFavoriteCard(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: FavoriteCardRemoveRequestBody
	): Response<StatusResponse>

	@POST("{region}/favorite/edit/{token}/{signature}")
	suspend fun editFavoriteCard(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: FavoriteCardEditRequestBody
	): Response<StatusResponse>

	/**
	 * Has the same segment count as listFaqsForMap; an Int id or the literal list is what
	 * separates them.
	 */
	@GET("{region}/faq/{id}/{language}")
	suspend fun getFaqForLanguage(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("language") language: String,
	): Response<FaqResponse>

	@GET("{region}/faq/{id}/{token}/{signature}")
	suspend fun getFaq(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<FaqResponse>

	/**
	 * Map-keyed FAQ list; the map is an Int path segment.
	 */
	@GET("{region}/faq/list/{map}")
	suspend fun listFaqsForMap(
		@Path("region") region: Int,
		@Path("map") map: Int,
	): Response<FaqListResponse>

	@GET("{region}/faq/list/{token}/{signature}")
	suspend fun listFaqs(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<FaqListResponse>

	/**
	 * This route needs both map and language, unlike most map-keyed routes here, which take the
	 * map alone.
	 */
	@GET("{region}/feedback/subject/list/{map}/{language}")
	suspend fun listFeedbackSubjectsForMap(
		@Path("region") region: Int,
		@Path("map") map: Int,
		@Path("language") language: String,
	): Response<FeedbackSubjectsListResponse>

	@GET("{region}/feedback/subject/list/{token}/{signature}")
	suspend fun listFeedbackSubjects(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<FeedbackSubjectsListResponse>

	/**
	 * Posts to feedback/{map}/{language}; submitUserFeedback posts the same body type to the token
	 * and signature form. Both routes have two segments after feedback, so the segment values
	 * alone tell them apart.
	 */
	@POST("{region}/feedback/{map}/{language}")
	suspend fun submitFeedback(
		@Path("region") region: Int,
		@Path("map") map: Int,
		@Path("language") language: String,
		@Body body: FeedbackRequestBody
	): Response<FeedbackResponse>

	/**
	 * Sends the same FeedbackRequestBody as submitFeedback and gets the same FeedbackResponse
	 * back.
	 */
	@POST("{region}/feedback/{token}/{signature}")
	suspend fun submitUserFeedback(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: FeedbackRequestBody
	): Response<FeedbackResponse>

	/**
	 * Map by Int id with a language segment; getMap is the token and signature form.
	 */
	@GET("{region}/map/{id}/{language}")
	suspend fun getMapForLanguage(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("language") language: String,
	): Response<MapResponse>

	@GET("{region}/map/{id}/{token}/{signature}")
	suspend fun getMap(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<MapResponse>

	@GET("{region}/map/list/{language}")
	suspend fun listMaps(
		@Path("region") region: Int,
		@Path("language") language: String,
	): Response<MapsListResponse>

	@GET("{region}/map/list/{token}/{signature}")
	suspend fun listMapsForUser(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<MapsListResponse>

	@GET("{region}/news/{id}/{token}/{signature}")
	suspend fun getNews(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<NewsResponse>

	@GET("{region}/news/{id}/{language}")
	suspend fun getNewsForLanguage(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("language") language: String,
	): Response<NewsResponse>

	/**
	 * The id and limit segments precede token and signature, for example 1/news/list/0/20/t/s with
	 * id 0 and limit 20. Their meaning for paging is decided by the server.
	 */
	@GET("{region}/news/list/{id}/{limit}/{token}/{signature}")
	suspend fun listNews(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("limit") limit: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<NewsListResponse>

	/**
	 * Same id and limit segments as listNews, followed by the map instead of token and signature.
	 */
	@GET("{region}/news/list/{id}/{limit}/{map}")
	suspend fun listNewsForMap(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("limit") limit: Int,
		@Path("map") map: Int,
	): Response<NewsListResponse>

	@GET("{region}/news/pinned/list/{token}/{signature}")
	suspend fun listPinnedNews(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<NewsPinnedListResponse>

	@GET("{region}/news/pinned/list/{map}")
	suspend fun listPinnedNewsForMap(
		@Path("region") region: Int,
		@Path("map") map: Int,
	): Response<NewsPinnedListResponse>

	@GET("{region}/operation/{id}/{token}/{signature}")
	suspend fun getOperation(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("token") token: String,
		@Path("signature") signature: String
	): Response<OperationResponse>

	/**
	 * Has one more segment than listOperationsById, the String number placed before id. Leaving it
	 * out means calling the other method, not passing an empty string.
	 */
	@GET("{region}/operation/list/{number}/{id}/{limit}/{token}/{signature}")
	suspend fun listOperations(
		@Path("region") region: Int,
		@Path("number") number: String,
		@Path("id") id: Int,
		@Path("limit") limit: Int,
		@Path("token") token: String,
		@Path("signature") signature: String
	): Response<OperationsListResponse>

	/**
	 * Same route as listOperations without the number segment.
	 */
	@GET("{region}/operation/list/{id}/{limit}/{token}/{signature}")
	suspend fun listOperationsById(
		@Path("region") region: Int,
		@Path("id") id: Int,
		@Path("limit") limit: Int,
		@Path("token") token: String,
		@Path("signature") signature: String
	): Response<OperationsListResponse>

	@GET("{region}/paymethod/list/{token}/{signature}")
	suspend fun listPaymethods(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<PaymethodsListResponse>

	@POST("{region}/paymethod/remove/{token}/{signature}")
	suspend fun removePaymethod(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: PaymethodRemoveRequestBody
	): Response<StatusResponse>

	/**
	 * The field name is a free String placed into the path, so the set of valid fields is defined
	 * by the server.
	 */
	@GET("{region}/profile/{field}/{token}/{signature}")
	suspend fun getProfileField(
		@Path("region") region: Int,
		@Path("field") field: String,
		@Path("token") token: String,
		@Path("signature") signature: String
	): Response<ProfileFieldResponse>

	/**
	 * Same path as getProfileField but POST with a ProfileUpdateRequestBody. The reply is only a
	 * StatusResponse, not the updated field.
	 */
	@POST("{region}/profile/{field}/{token}/{signature}")
	suspend fun updateProfileField(
		@Path("region") region: Int,
		@Path("field") field: String,
		@Path("token") token: String,
		@Path("signature") signature: String,
		@Body body: ProfileUpdateRequestBody
	): Response<StatusResponse>

	@GET("{region}/service/list/{language}")
	suspend fun listServices(
		@Path("region") region: Int,
		@Path("language") language: String
	): Response<ServicesListResponse>

	@GET("{region}/service/list/{token}/{signature}")
	suspend fun listUserServices(
		@Path("region") region: Int,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<ServicesListResponse>

	/**
	 * This is the only route without a leading region segment, so it can be called before any
	 * region id is chosen.
	 */
	@GET("regions/{language}")
	suspend fun listRegions(
		@Path("language") language: String
	): Response<RegionsListResponse>

	/**
	 * The number is passed as a String segment before token and signature.
	 */
	@GET("{region}/trip/list/{number}/{token}/{signature}")
	suspend fun listTrips(
		@Path("region") region: Int,
		@Path("number") number: String,
		@Path("token") token: String,
		@Path("signature") signature: String,
	): Response<TripsListResponse>

	/**
	 * Takes only the region, like getOffer and getContacts, and decodes into RegulationsResponse.
	 */
	@GET("{region}/app/regulations")
	suspend fun getRegulations(
		@Path("region") region: Int
	): Response<RegulationsResponse>

}
