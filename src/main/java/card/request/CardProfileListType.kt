/*
 * Keeps the List element type at runtime so Gson can parse the JSON array.
 */
package card.request

import com.google.gson.reflect.TypeToken
import ru.cyvezo.transport.api.models.card.CardProfileResponseData

class CardProfileListType : TypeToken<List<CardProfileResponseData>>()
