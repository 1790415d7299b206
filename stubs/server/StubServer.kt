package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Logger

/**
 * Stand-in for the app's regional backend (the real one can't be had): a small HTTP server on
 * localhost that answers the routes of ApiService as the app's request code makes and reads them.
 * Accounts, sign-up codes, sessions and keys live in memory; content comes from the JSON files in
 * [dataDir]. Sign-up codes are logged and readable through [signupCode]. A purchase's payment page
 * is billing: it answers unpaid, and only [markPaid] (a test's own call) marks an operation paid.
 * A physical card for a number is handed out by [mifareCard] or [cipurseCard]; its reads and writes go through card/keys
 * and card/sync (a CIPURSE card's purse is kept here and written to it as record updates).
 * A virtual card (card/issue) waits for its payment like a purchase: [markPaid] with its id makes it active (200);
 * card/issue with a card's number restores it to the phone that asks (a new vid and keys, the old vid gone), or with a
 * payment extends it (paid through [markPaid]); [endCard] sets the end of a card's validity.
 * Its sectors offer its profile's operations (card-profiles.json); a paid one is written by card/sync to the sector's balance kept here.
 *
 * Run: main() with the system properties stub.port (default 8080) and stub.data.
 */
class StubServer(
    private val dataDir: File = File(System.getProperty("stub.data") ?: "stubs/server/data"),
    private val port: Int = 0,
) {
    private val log = Logger.getLogger("StubServer")
    private val gson = Gson()
    private lateinit var server: HttpServer

    class User(val id: Int, val email: String, var publicKey: ByteArray) {
        val profile = JsonObject()
        val favorites = mutableListOf<JsonObject>()
        val apps = mutableListOf<JsonObject>()
        val paymethods = mutableListOf<JsonObject>()
        val operations = mutableListOf<JsonObject>()
        val cards = mutableListOf<JsonObject>()
    }

    class Session(val token: String, val user: User, val key: ByteArray, val appId: Int)

    private val ids = AtomicInteger(100)
    private val codes = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<Int, User>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val paid = ConcurrentHashMap.newKeySet<Int>()

    val url: String get() = "http://localhost:${server.address.port}/"

    /** Started again after [stop], it comes back at its address, as a server does. */
    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress("localhost", if (::server.isInitialized) server.address.port else port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        log.info("stub server at $url, data from ${dataDir.absolutePath}")
        return this
    }

    fun stop() = server.stop(0)

    /** The code mailed for [email] by the last sign-up, as a test or a try reads it. */
    fun signupCode(email: String): String? = codes[email]

    /** Ends every session, so the next signed call answers 6 (token expired). */
    fun expireSessions() = sessions.clear()

    /** The sessions open for the user [id]: one per login. */
    fun sessions(id: Int) = sessions.values.count { it.user.id == id }

    /** Billing's answer for a purchase: the only way an operation becomes paid (status 1). */
    fun markPaid(operationId: Int) {
        paid.add(operationId)
        users.values.flatMap { it.operations }.filter { it["id"].asInt == operationId }.forEach { it.addProperty("status", 1) }
        users.values.flatMap { it.cards }.filter { it["id"].asInt == operationId }.forEach { it.addProperty("status", 200) }
    }

    /** Ends the validity of the virtual card [id] at [end] (yyyyMMddHHmmss, UTC): its next status data carries that expiry. */
    fun endCard(id: Int, end: String) = users.values.flatMap { it.cards }.filter { it["id"].asInt == id }.forEach { it.addProperty("expdate", end) }

    /**
     * The physical MIFARE card the issuer gave out for [number] in cards.json: its UID, the Key B
     * of every sector, and each sector's purse. The purse is what is left of [PURSE_LIMIT] in the
     * sector's value block, so a top-up is written as a decrement (the only change the app writes).
     */
    fun mifareCard(number: String): StubMifareCard {
        val c = array("cards.json").first { it["number"].asString == number }
        return StubMifareCard(StubCrypto.hex(c["uid"].asString)).apply {
            for (s in c["sectors"].asJsonArray.map { it.asJsonObject }) {
                val sector = s["sector"].asInt
                setKeyB(sector, StubCrypto.hex(c["key"].asString))
                setValue(sector, PURSE_LIMIT - s["balance"].asInt)
            }
        }
    }

    /**
     * The physical CIPURSE card the issuer gave out for [number] in cards.json: its UID and card key, and for each
     * card slot (a sector of features.json's card_sector, in its order) three records, the purse the server keeps
     * for the sector in the first (bytes 0..3, least significant first), the number in the second.
     */
    fun cipurseCard(number: String): StubCipurseCard {
        val c = array("cards.json").first { it["number"].asString == number }
        return StubCipurseCard(StubCrypto.hex(c["uid"].asString), StubCrypto.hex(c["key"].asString)).apply {
            slots().forEachIndexed { slot, sector ->
                setRecord(3 * slot + 1, java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(cipursePurse(c, sector)).array())
                setRecord(3 * slot + 2, number.toByteArray().copyOf(16))
            }
        }
    }

    /** The purse of a CIPURSE card's sector as the server keeps it: cards.json's balance until a sync writes another. */
    private val cipursePurses = ConcurrentHashMap<String, Int>()

    private fun cipursePurse(card: JsonObject, sector: String): Int = cipursePurses.getOrPut(card["number"].asString + "/" + sector) {
        card["sectors"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["sector"].asString == sector }?.get("balance")?.asInt ?: 0
    }

    /** The region's card sectors in their order: a sector's place is its slot on a CIPURSE card. */
    private fun slots(): List<String> = data("features.json").asJsonObject["card_sector"].asJsonArray.map { it.asJsonObject["sector"].asString }

    fun user(id: Int): User? = users[id]

    /** A validator of the region ([aid]): the backend gives it the PROCESSING key of each initialised virtual card by UID. */
    fun validator(aid: String) = StubValidator(aid) { uid ->
        users.values.flatMap { it.cards }.firstOrNull { it["uid"]?.asString == uid }?.get("processing")?.let { StubCrypto.decodeField(it.asString) }
    }

    /** Operation states: 0 created and unpaid, 1 paid and waiting to be written to the card, 200 written. */
    private val PENDING = setOf(0, 1)
    val PURSE_LIMIT = 1_000_000

    /** The card of a card parameter: by number, else (a card on the reader) by its UID. */
    private fun cardOf(number: String, uid: String): JsonObject? = array("cards.json").firstOrNull {
        if (number.isNotEmpty()) it["number"].asString == number
        else uid.isNotEmpty() && it["uid"]?.asString == StubCrypto.toHex(StubCrypto.decodeField(uid))
    }

    private fun purse(image: ByteArray): Int = PURSE_LIMIT - java.nio.ByteBuffer.wrap(image, 0, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int

    // ---- HTTP -----------------------------------------------------------------------------------

    private class Request(
        val method: String,
        val region: Int,
        val path: List<String>,
        val body: JsonObject,
    )

    private class Reply(val code: Int, val json: String, val type: String = "application/json")

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestURI.rawPath.trim('/')
            // Split before decoding: Base64 path values may hold %2F; '+' stays a literal '+'.
            val segments = raw.split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            route(exchange.requestMethod, segments, body)
        } catch (e: Exception) {
            log.warning("stub server: ${e}")
            Reply(500, "{\"status\":500}")
        }
        val bytes = reply.json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.type + "; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok(vararg fields: Pair<String, Any?>): Reply {
        val o = JsonObject()
        o.addProperty("status", 0)
        for ((k, v) in fields) o.add(k, gson.toJsonTree(v))
        return Reply(200, gson.toJson(o))
    }

    private fun status(code: Int) = Reply(200, "{\"status\":$code}")

    private fun data(name: String): JsonElement = JsonParser.parseString(File(dataDir, name).readText())

    private fun route(method: String, s: List<String>, body: JsonObject): Reply {
        if (method == "GET" && s.size == 2 && s[0] == "regions") return ok("list" to data("regions.json"))
        if (s.size >= 2 && s[0] == "pay") return payPage(s[1].toInt())
        if (s.size == 2 && s[0] == "services") return Reply(200, "<html><body>${s[1]}</body></html>", "text/html") // the services' own pages
        val region = s[0].toIntOrNull() ?: return Reply(404, "{\"status\":404}")
        val p = s.drop(1)
        val r = Request(method, region, p, body)
        return when {
            method == "POST" && p == listOf("app", "signup") -> signup(r)
            method == "POST" && p == listOf("app", "signup", "confirm") -> confirm(r)
            method == "POST" && p == listOf("app", "login") -> login(r)
            method == "GET" && p == listOf("app", "offer") -> ok("url" to info("offer"))
            method == "GET" && p == listOf("app", "regulations") -> ok("url" to info("regulations"))
            method == "GET" && p == listOf("app", "contact") -> ok("contact" to data("info.json").asJsonObject["contact"])
            isSigned(p) -> signed(r)
            else -> unsigned(r)
        }
    }

    private fun info(name: String): String = data("info.json").asJsonObject[name].asString

    /** A signed route ends with a session token (never all digits) and a signature. */
    private fun isSigned(p: List<String>) = p.size >= 3 && p[p.size - 2].startsWith("t") && p[p.size - 2].length > 16

    // ---- session ----------------------------------------------------------------------------------

    private fun signup(r: Request): Reply {
        val email = r.body["email"]?.asString ?: return status(3)
        val code = mailCode(email)
        log.info("sign-up code for $email: $code")
        return status(0)
    }

    /** A new 4-digit code (the length the app's code screens send) for [email]. */
    private fun mailCode(email: String): String =
        (1000 + java.security.SecureRandom().nextInt(9000)).toString().also { codes[email] = it }

    private fun confirm(r: Request): Reply {
        val email = r.body["email"]?.asString ?: return status(3)
        if (codes[email] == null || codes[email] != r.body["code"]?.asString) return status(4)
        codes.remove(email)
        val key = StubCrypto.decodeField(r.body["key"].asString)
        if (key.size != 32) return status(8)
        val user = users.values.firstOrNull { it.email == email }?.also { it.publicKey = key }
            ?: User(ids.incrementAndGet(), email, key).also { users[it.id] = it }
        user.profile.addProperty("email-address", email)
        return ok("id" to user.id)
    }

    private fun login(r: Request): Reply {
        val features = data("features.json")
        val id = r.body["id"]?.asInt ?: 0
        if (id == 0) return ok("features" to features)
        val user = users[id] ?: return status(4)
        val (serverSecret, serverPublic) = StubCrypto.keyPair()
        val key = StubCrypto.sessionKey(serverSecret, user.publicKey)
        val token = "t" + StubCrypto.toHex(StubCrypto.randomBytes(16))
        // One device record per vendor and model; a new login of the same device updates it.
        val vendor = r.body["vendor"]?.asString ?: ""
        val model = r.body["model"]?.asString ?: ""
        val app = user.apps.firstOrNull { it["vendor"].asString == vendor && it["model"].asString == model }
            ?: JsonObject().apply {
                addProperty("id", ids.incrementAndGet())
                addProperty("vendor", vendor)
                addProperty("model", model)
                user.apps.add(this)
            }
        app.addProperty("platform", r.body["platform"]?.asInt ?: 1)
        app.addProperty("version", r.body["version"]?.asString ?: "")
        app.addProperty("access", now())
        sessions[token] = Session(token, user, key, app["id"].asInt)
        return ok(
            "token" to token,
            "key" to StubCrypto.b64(serverPublic),
            "notification" to "news-${r.region}",
            "features" to StubCrypto.seal(key, gson.toJson(features)),
        )
    }

    private fun now(): String = SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    // ---- unsigned content ---------------------------------------------------------------------------

    private fun unsigned(r: Request): Reply {
        val p = r.path
        if (r.method != "GET") {
            // feedback/{map}/{language}: the message is plain JSON text
            if (p.size == 3 && p[0] == "feedback") return feedback(JsonParser.parseString(r.body["message"].asString).asJsonObject)
            return Reply(404, "{\"status\":404}")
        }
        return content(r, p, mapFilter = null) ?: Reply(404, "{\"status\":404}")
    }

    /** The content routes; [p] without the trailing {language}/{map} or token/signature. */
    private fun content(r: Request, p: List<String>, mapFilter: Int?): Reply? = when {
        p.size == 3 && p[0] == "about" -> ok("updated" to info("about-updated"), "text" to info("about-text"))
        p[0] == "about" -> ok("updated" to info("about-updated"), "text" to info("about-text"))
        p.size >= 2 && p[0] == "news" && p[1] == "pinned" -> ok("list" to newsList().filter { it["pinned"].asInt == 1 }.map { listItem(it, "id", "updated", "map") })
        p.size >= 4 && p[0] == "news" && p[1] == "list" -> {
            val cursor = p[2].toInt()
            val limit = p[3].toInt()
            ok("list" to newsList().filter { cursor == 0 || it["id"].asInt < cursor }.sortedByDescending { it["id"].asInt }.take(limit)
                .map { listItem(it, "id", "created", "updated", "map") })
        }
        p.size >= 2 && p[0] == "news" -> item(newsList(), p[1].toInt(), "news")
        p.size >= 2 && p[0] == "faq" && p[1] == "list" -> ok("list" to array("faq.json").map { listItem(it, "id", "updated", "map") })
        p.size >= 2 && p[0] == "faq" -> item(array("faq.json"), p[1].toInt(), "question")
        p.size >= 2 && p[0] == "banner" && p[1] == "list" -> ok("list" to array("banners.json").map { listItem(it, "id", "updated", "map") })
        p.size >= 2 && p[0] == "banner" -> item(array("banners.json"), p[1].toInt(), "banner")
        p.size >= 2 && p[0] == "map" && p[1] == "list" -> ok("list" to array("maps.json").map { listItem(it, "id", "name", "updated") })
        p.size >= 2 && p[0] == "map" -> item(array("maps.json"), p[1].toInt(), "map", "content")
        p.size >= 2 && p[0] == "service" -> ok("list" to JsonParser.parseString(File(dataDir, "services.json").readText().replace("{stub}/", url)))
        p.size >= 3 && p[0] == "feedback" && p[1] == "subject" -> ok("list" to data("subjects.json"))
        else -> null
    }

    private fun array(name: String): List<JsonObject> = data(name).asJsonArray.map { it.asJsonObject }

    /** News published after the start (what a news push announces), beside the data file's. */
    val publishedNews: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    private fun newsList() = array("news.json") + publishedNews

    private fun listItem(o: JsonObject, vararg keys: String) = JsonObject().apply { keys.forEach { k -> o[k]?.let { add(k, it) } } }

    /** One item by id, without its id (or only its [field]), under [name]; 7 when there is none. */
    private fun item(list: List<JsonObject>, id: Int, name: String, field: String? = null): Reply {
        val o = list.firstOrNull { it["id"].asInt == id } ?: return status(7)
        val out = if (field != null) o[field] else o.deepCopy().apply { remove("id") }
        return ok(name to out)
    }

    /** Every feedback message the server took (subject, number, email, text, photo). */
    val feedbacks: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    private fun feedback(message: JsonObject): Reply {
        if (message["text"]?.asString.isNullOrEmpty()) return status(3)
        feedbacks.add(message)
        return ok("id" to "F" + ids.incrementAndGet())
    }

    private fun payPage(operationId: Int): Reply {
        val state = if (operationId in paid) "paid" else "unpaid"
        return Reply(200, "<html><body>Operation $operationId: $state</body></html>", "text/html")
    }

    // ---- signed routes ----------------------------------------------------------------------------

    private fun signed(r: Request): Reply {
        val p = r.path
        val token = p[p.size - 2]
        val signature = p[p.size - 1]
        val session = sessions[token] ?: return status(6)
        val args = p.dropLast(2)
        val key = session.key
        fun open(field: String): String? = r.body[field]?.takeIf { !it.isJsonNull }?.let { StubCrypto.open(key, it.asString) }
        fun check(message: String): Boolean = StubCrypto.sign(key, message) == signature
        val region = r.region.toString()
        val user = session.user
        fun sealed(vararg fields: Pair<String, Any?>): Reply {
            val o = JsonObject()
            o.addProperty("status", 0)
            for ((k, v) in fields) o.addProperty(k, StubCrypto.seal(key, gson.toJson(v)))
            return Reply(200, gson.toJson(o))
        }
        val bad = status(8)
        return when {
            // content: the signed form of the unsigned routes
            args[0] in setOf("news", "faq", "banner", "map", "service", "about") || (args[0] == "feedback" && args.getOrNull(1) == "subject") -> {
                val message = when {
                    args[0] == "news" && args[1] == "list" -> region + args[2] + args[3]
                    args[0] in setOf("news", "faq", "banner", "map", "about") && args[1] != "list" && args[1] != "pinned" -> region + args[1]
                    else -> region
                }
                if (!check(message)) bad else content(r, args, null) ?: Reply(404, "{\"status\":404}")
            }
            args == listOf("feedback") && r.method == "POST" -> {
                val m = JsonParser.parseString(open("message")).asJsonObject
                fun f(k: String) = m[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
                val photo = m["photo"]?.takeIf { !it.isJsonNull }?.let { StubCrypto.toHex(StubCrypto.sha256(StubCrypto.decodeField(it.asString))) } ?: ""
                if (!check(region + f("number") + f("subject") + f("email") + f("text") + photo)) bad else feedback(m)
            }
            // devices
            // the asking phone is listed under the user's id, the id that app/remove takes as "this phone"
            args == listOf("app", "list") -> if (!check(region)) bad else sealed("list" to user.apps.map {
                if (it["id"].asInt == session.appId) it.deepCopy().apply { addProperty("id", user.id) } else it
            })
            args == listOf("app", "remove") -> {
                val id = open("id")!!
                val profile = r.body["profile"]?.takeIf { !it.isJsonNull }?.asInt
                if (!check(region + id + (profile ?: ""))) return bad
                when {
                    profile == 1 -> { users.remove(user.id); sessions.values.removeIf { it.user === user } }
                    id.toInt() == user.id -> { user.apps.removeIf { it["id"].asInt == session.appId }; sessions.remove(token) }
                    else -> if (!user.apps.removeIf { it["id"].asInt == id.toInt() }) return status(7)
                }
                status(0)
            }
            // favourites
            args == listOf("favorite", "list") && r.method == "GET" -> if (!check(region)) bad else sealed("list" to user.favorites)
            args == listOf("favorite", "list") -> {
                val order = JsonParser.parseString(open("list")).asJsonArray.map { it.asString }
                if (!check(region)) return bad
                user.favorites.sortBy { order.indexOf(it["number"].asString) }
                status(0)
            }
            args == listOf("favorite", "add") || args == listOf("favorite", "edit") -> {
                val card = JsonParser.parseString(open("card")).asJsonObject
                fun f(k: String) = card[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
                if (!check(region + f("number") + f("name") + f("color"))) return bad
                val old = user.favorites.indexOfFirst { it["number"].asString == f("number") }
                when {
                    args[1] == "add" && old >= 0 -> return status(1)
                    args[1] == "add" -> user.favorites.add(card)
                    old < 0 -> return status(7)
                    else -> user.favorites[old] = card
                }
                status(0)
            }
            args == listOf("favorite", "remove") -> {
                val number = open("number")!!
                if (!check(region + number)) return bad
                if (user.favorites.removeIf { it["number"].asString == number }) status(0) else status(7)
            }
            // paymethods
            args == listOf("paymethod", "list") -> if (!check(region)) bad else sealed("list" to user.paymethods)
            args == listOf("paymethod", "remove") -> {
                val id = open("id")!!
                val type = r.body["type"]?.asInt ?: 0
                if (!check(region + type + id)) return bad
                if (user.paymethods.removeIf { it["id"]?.asString == id }) status(0) else status(7)
            }
            // profile fields
            args.size == 2 && args[0] == "profile" && r.method == "GET" -> {
                if (!check(region + args[1])) return bad
                sealed("value" to JsonObject().apply { add("data", user.profile[args[1]]); addProperty("nonce", StubCrypto.toHex(StubCrypto.randomBytes(8))) })
            }
            args.size == 2 && args[0] == "profile" -> {
                val value = JsonParser.parseString(open("value")).asJsonObject
                if (!check(region + args[1] + (value["nonce"]?.asString ?: ""))) return bad
                if (args[1] == "email-address") return changeEmail(user, value["data"].asJsonObject)
                user.profile.add(args[1], value["data"])
                status(0)
            }
            // operations
            args.size == 2 && args[0] == "operation" -> {
                if (!check(region + args[1])) return bad
                val op = user.operations.firstOrNull { it["id"].asString == args[1] } ?: return status(7)
                sealed("operation" to op)
            }
            args.size >= 3 && args[0] == "operation" && args[1] == "list" -> {
                val number = if (args.size == 5) args[2] else null
                val cursor = args[args.size - 2].toInt()
                val limit = args[args.size - 1].toInt()
                if (!check(region + cursor + limit)) return bad
                val list = user.operations.filter { number == null || it["number"].asString == number }
                    .filter { cursor == 0 || it["id"].asInt < cursor }.sortedByDescending { it["id"].asInt }.take(limit)
                Reply(200, gson.toJson(JsonObject().apply {
                    addProperty("status", 0)
                    add("list", JsonArray().apply { list.forEach { add(StubCrypto.seal(key, gson.toJson(it))) } })
                }))
            }
            // trips
            args.size == 3 && args[0] == "trip" && args[1] == "list" -> {
                if (!check(region + args[2])) return bad
                val trips = array("trips.json").filter { it["card"].asString == args[2] }.map { it.deepCopy().apply { remove("card") } }
                Reply(200, gson.toJson(JsonObject().apply {
                    addProperty("status", 0)
                    add("list", JsonArray().apply { trips.forEach { add(StubCrypto.seal(key, gson.toJson(it))) } })
                }))
            }
            // card profiles (tariffs) of virtual cards
            args == listOf("card", "profile", "list") -> if (!check(region)) bad else sealed("list" to array("card-profiles.json"))
            args.size == 3 && args[0] == "card" && args[1] == "profile" -> {
                if (!check(region + args[2])) return bad
                val profile = array("card-profiles.json").firstOrNull { it["id"].asString == args[2] } ?: return status(7)
                sealed("profile" to profile)
            }
            args.size == 3 && args[0] == "card" && args[1] == "color" -> {
                if (!check(region + args[2])) return bad
                val color = array("card-colors.json").firstOrNull { it["id"].asString == args[2] } ?: return status(7)
                ok("color" to color.deepCopy().apply { remove("id") })
            }
            // card state and purchasable options, the card's parameters sealed in the path
            args.size == 3 && args[0] == "card" && (args[1] == "state" || args[1] == "options") -> {
                val param = JsonParser.parseString(StubCrypto.open(key, args[2])).asJsonObject
                fun f(k: String) = param[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
                if (!check(region + f("mode") + f("number") + f("uid") + f("type") + f("sector") + f("image"))) return bad
                if (f("mode") == "2") return virtualState(user, args[1], f("uid"), f("image"), f("sector"), ::sealed)
                val card = cardOf(f("number"), f("uid")) ?: return status(7)
                val number = card["number"].asString
                // A CIPURSE card (type 1) comes with the card key the server gave for its UID instead of an image
                if (f("type") == "1" && StubCrypto.toHex(StubCrypto.decodeField(f("image"))) != card["key"].asString) return bad
                if (args[1] == "options") {
                    val pending = user.operations.firstOrNull { it["status"].asInt in PENDING && it["number"].asString == number }
                    val paid = pending?.takeIf { it["status"].asInt == 1 && it["sector"].asString == f("sector") }
                    return sealed("options" to JsonObject().apply {
                        addProperty("sync", if (paid != null) 1 else card["sync"].asInt)
                        pending?.let { add("operation", JsonObject().apply { add("id", it["id"]); add("timeout", it["timeout"]) }) }
                        add("operations", card["operations"])
                    })
                }
                val sector = card["sectors"].asJsonArray.map { it.asJsonObject }
                    .firstOrNull { f("sector").isEmpty() || it["sector"].asString == f("sector") } ?: return status(7)
                // A card on the reader is described by its purse, read from the sector image
                val description = if (f("mode") == "1") "Balance %.2f".format(java.util.Locale.ROOT, (if (f("type") == "1")
                    cipursePurse(card, sector["sector"].asString) else purse(StubCrypto.decodeField(f("image")))) / 100.0)
                                  else sector["description"].asString
                sealed("state" to JsonObject().apply { addProperty("number", number); addProperty("description", description) })
            }
            // MIFARE Key B of a card on the reader: UID and sector sealed in the path, signed in plain
            args.size == 5 && args[0] == "card" && args[1] == "keys" -> {
                val uid = StubCrypto.decrypt(key, StubCrypto.decodeField(args[3]))
                val sector = StubCrypto.open(key, args[4])
                if (!check(region + StubCrypto.b64(uid) + sector)) return bad
                val card = cardOf("", StubCrypto.b64(uid))?.takeIf { c -> c["sectors"].asJsonArray.any { it.asJsonObject["sector"].asString == sector } }
                    ?: return status(7)
                sealed("keys" to mapOf("key" to StubCrypto.b64(StubCrypto.hex(card["key"].asString)), "sector" to sector.toInt()))
            }
            // The card key of a CIPURSE card (type 1) on the reader, by its UID
            args.size == 4 && args[0] == "card" && args[1] == "keys" && args[2] == "1" -> {
                val uid = StubCrypto.decrypt(key, StubCrypto.decodeField(args[3]))
                if (!check(region + StubCrypto.b64(uid))) return bad
                val card = cardOf("", StubCrypto.b64(uid))?.takeIf { it["type"]?.asInt == 1 } ?: return status(7)
                sealed("keys" to mapOf("key" to StubCrypto.b64(StubCrypto.hex(card["key"].asString))))
            }
            // The card key of a virtual card (type 2), by its uid; the key goes under its COMMUNICATE key
            args.size == 4 && args[0] == "card" && args[1] == "keys" && args[2] == "2" -> {
                val uid = StubCrypto.decrypt(key, StubCrypto.decodeField(args[3]))
                if (!check(region + StubCrypto.b64(uid))) return bad
                val c = virtualCard(user, uid) ?: return status(7)
                val communicate = StubCrypto.decodeField(c["communicate"].asString)
                sealed("keys" to mapOf("key" to StubCrypto.b64(communicateCipher(javax.crypto.Cipher.ENCRYPT_MODE, communicate).doFinal(cardKey(c)))))
            }
            // The new image of a sector on the reader: a paid operation is written as a purse top-up
            args.size == 3 && args[0] == "card" && args[1] == "sync" -> {
                val param = JsonParser.parseString(StubCrypto.open(key, args[2])).asJsonObject
                fun f(k: String) = param[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
                if (!check(region + f("uid") + f("type") + f("sector") + f("image"))) return bad
                if (f("type") == "2") return virtualSync(user, f("uid"), f("image"), f("sector"), ::sealed)
                val card = cardOf("", f("uid")) ?: return status(7)
                val number = card["number"].asString
                val op = user.paidOperation(number, f("sector")) ?: return sealed("update" to mapOf("type" to 0, "number" to number))
                val image = StubCrypto.decodeField(f("image"))
                if (f("type") == "1") return cipurseSync(card, op, image, f("sector"), ::sealed)
                val value = PURSE_LIMIT - (purse(image) + op["amount"].asInt)
                java.nio.ByteBuffer.wrap(image).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0, value).putInt(4, value.inv()).putInt(8, value)
                op.addProperty("status", 200)
                sealed("update" to mapOf("type" to op["type"].asInt, "number" to number, "id" to op["id"].asInt, "image" to StubCrypto.b64(image)))
            }
            // virtual cards: issue (a card waiting for its payment), the user's list, the status a card polls
            args == listOf("card", "issue") -> issue(r, session, ::open, ::check)
            args == listOf("card", "list") -> {
                if (!check(region)) return bad
                Reply(200, gson.toJson(JsonObject().apply {
                    addProperty("status", 0)
                    add("list", JsonArray().apply { user.cards.forEach { c ->
                        add(StubCrypto.seal(key, gson.toJson(listItem(c, "number", "expdate", "status", "profile"))))
                    } })
                }))
            }
            args == listOf("card", "status") -> {
                val card = JsonParser.parseString(open("card")).asJsonObject
                val vid = card["id"].asString
                val data = card["data"]?.takeIf { !it.isJsonNull }?.asString?.ifEmpty { null } // the first status sends no data
                if (!check(region + vid + (data ?: ""))) return bad
                val c = user.cards.firstOrNull { it["vid"].asString == vid } ?: return status(7)
                if (c["status"].asInt != 200) return sealed("card" to mapOf("status" to c["status"].asInt))
                sealed("card" to mapOf("status" to 200, "data" to virtualCardData(c, data)))
            }
            // a purchase by card number: a pending operation whose payment page is billing's
            args == listOf("card", "purchase") -> purchase(r, session, ::open, ::check)
            else -> Reply(404, "{\"status\":404}")
        }
    }

    /**
     * A paid operation written to a CIPURSE card: [image] is the slot's three record answers as read (16 bytes of
     * record and 10 of MAC and status each); the purse in the first grows by the amount, and the three records go
     * back as the card's UPDATE RECORD commands (04 DC record 0C 1A, 05 10, the record, its MAC), 31 bytes each.
     */
    private fun cipurseSync(card: JsonObject, op: JsonObject, image: ByteArray, sector: String, sealed: (Array<out Pair<String, Any?>>) -> Reply): Reply {
        val first = 3 * slots().indexOf(sector) + 1
        val records = (0..2).map { image.copyOfRange(26 * it, 26 * it + 16) }
        val purse = java.nio.ByteBuffer.wrap(records[0]).order(java.nio.ByteOrder.LITTLE_ENDIAN).int + op["amount"].asInt
        java.nio.ByteBuffer.wrap(records[0]).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0, purse)
        val commands = records.mapIndexed { i, record ->
            byteArrayOf(0x04, 0xDC.toByte(), (first + i).toByte(), 0x0C, 0x1A, 0x05, 0x10) + record + StubCipurseCard.mac(StubCrypto.hex(card["key"].asString), first + i, record)
        }
        cipursePurses[card["number"].asString + "/" + sector] = purse
        op.addProperty("status", 200)
        return sealed(arrayOf("update" to mapOf("type" to op["type"].asInt, "number" to card["number"].asString, "id" to op["id"].asInt,
            "image" to StubCrypto.b64(commands.reduce(ByteArray::plus)))))
    }

    /** {new}: mails a code to the new address (read by [signupCode]); {new, code}: checks it and sets the address. */
    private fun changeEmail(user: User, data: JsonObject): Reply {
        val email = data["new"]?.takeIf { !it.isJsonNull }?.asString ?: return status(3)
        if (users.values.any { it !== user && (it.email == email || it.profile["email-address"]?.asString == email) }) return status(1)
        val code = data["code"]?.takeIf { !it.isJsonNull }?.asString
        if (code == null) {
            log.info("e-mail code for $email: ${mailCode(email)}")
            return status(0)
        }
        if (codes[email] != code) return status(4)
        codes.remove(email)
        user.profile.addProperty("email-address", email)
        return status(0)
    }

    /**
     * A new virtual card of a profile in card-profiles.json: it waits for its payment (status 0, paid through
     * [markPaid] with its id). The nonce hides the AUTH secret as the XOR of its even and odd bytes.
     * With a card number instead, one of the user's cards is restored to the phone.
     */
    private fun issue(r: Request, session: Session, open: (String) -> String?, check: (String) -> Boolean): Reply {
        val card = JsonParser.parseString(open("card")).asJsonObject
        val payment = open("payment")?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
        fun f(o: JsonObject, k: String) = o[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
        if (!check(r.region.toString() + f(card, "number") + f(card, "profile") + f(card, "version") + f(payment, "type") +
                f(payment, "amount") + f(payment, "campaign") + f(payment, "referrer"))) return status(8)
        val secret = StubCrypto.randomBytes(16)
        val mask = StubCrypto.randomBytes(16)
        val nonce = ByteArray(32) { if (it % 2 == 0) mask[it / 2] else (mask[it / 2].toInt() xor secret[it / 2].toInt()).toByte() }
        val vid = "V" + StubCrypto.toHex(StubCrypto.randomBytes(8))
        if (f(card, "number").isNotEmpty()) {
            // A restore: the user's card of that number moves to this phone's new vid and AUTH secret (its old vid is
            // gone, answering 7); its device keys are made anew at its next status, its card key and images stay
            val c = session.user.cards.firstOrNull { it["number"].asString == f(card, "number") } ?: return status(7)
            if (f(payment, "amount").isNotEmpty()) {
                // With a payment it is an extension: the card waits for it (billing's page charges the profile's price,
                // paid through [markPaid] with its id), and its next status after that carries a new expiry; it keeps its vid and keys
                c.addProperty("status", 0)
                c.remove("expdate")
                return sealedReply(session.key, "card" to mapOf("id" to c["vid"].asString, "url" to "${url}pay/${c["id"].asInt}"))
            }
            c.addProperty("vid", vid)
            c.addProperty("auth", StubCrypto.b64(StubCrypto.sha256(secret)))
            listOf("uid", "processing", "communicate").forEach { c.remove(it) }
            return sealedReply(session.key, "card" to mapOf("nonce" to StubCrypto.toHex(nonce), "id" to vid, "url" to "${url}pay/${c["id"].asInt}"))
        }
        val profile = array("card-profiles.json").firstOrNull { it["id"].asString == f(card, "profile") } ?: return status(7)
        if (payment["amount"]?.asInt != profile["price"].asInt) return status(3)
        val id = ids.incrementAndGet()
        session.user.cards.add(JsonObject().apply {
            addProperty("id", id)
            addProperty("vid", vid)
            addProperty("number", (9_000_000_000L + id).toString())
            addProperty("profile", profile["id"].asInt)
            addProperty("version", f(card, "version"))
            addProperty("auth", StubCrypto.b64(StubCrypto.sha256(secret)))
            addProperty("status", 0)
        })
        return sealedReply(session.key, "card" to mapOf("nonce" to StubCrypto.toHex(nonce), "id" to vid, "url" to "${url}pay/$id"))
    }

    /**
     * A paid card's data: the first time (no [data]) its uid and key under the AUTH key, later its expiry
     * under the COMMUNICATE key (IV = the key's first 16 bytes).
     */
    private fun virtualCardData(c: JsonObject, data: String?): String {
        if (data == null) {
            val key = StubCrypto.randomBytes(64)
            c.addProperty("uid", StubCrypto.toHex(StubCrypto.randomBytes(7)))
            c.addProperty("processing", StubCrypto.b64(ByteArray(32) { (key[2 * it + 1].toInt() xor key[2 * it].toInt()).toByte() })) // a validator's key
            c.addProperty("communicate", StubCrypto.b64(StubCrypto.sha256(ByteArray(32) { (key[2 * it + 1].toInt() xor key[2 * it].toInt()).toByte() })))
            val init = mapOf("uid" to c["uid"].asString, "key" to StubCrypto.b64(key), "nonce" to StubCrypto.toHex(StubCrypto.randomBytes(8)))
            return StubCrypto.b64(StubCrypto.encrypt(StubCrypto.decodeField(c["auth"].asString), gson.toJson(init).toByteArray()))
        }
        val key = StubCrypto.decodeField(c["communicate"].asString)
        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.IvParameterSpec(key.copyOf(16)))
        val period = array("card-profiles.json").first { it["id"].asInt == c["profile"].asInt }["period"].asInt
        val expdate = c["expdate"]?.asString ?: SimpleDateFormat("yyyyMMddHHmmss").apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(java.util.Calendar.MONTH, period) }.time)
        c.addProperty("expdate", expdate)
        // The emulated files: three 16-byte image records (5F01), the IDF (5F02) and the value record (5F03)
        if (c["image"] == null) c.addProperty("image", StubCrypto.b64(StubCrypto.randomBytes(48)))
        val out = mapOf("expdate" to expdate, "nonce" to StubCrypto.toHex(StubCrypto.randomBytes(8)), "type" to c["profile"].asInt,
            "image" to c["image"].asString, "idf" to StubCrypto.b64(ByteArray(32)), "vrf" to StubCrypto.b64(ByteArray(12)), "token" to "T${c["id"].asInt}")
        return StubCrypto.b64(cipher.doFinal(gson.toJson(out).toByteArray()))
    }

    /** A user's active virtual card whose uid (tag 4A of its MF, [uid]) the app sends. */
    private fun virtualCard(user: User, uid: ByteArray): JsonObject? =
        user.cards.firstOrNull { it["status"].asInt == 200 && it["communicate"] != null && it["uid"]?.asString == StubCrypto.toHex(uid) }

    /** The card key of a virtual card (the device hashes it into the key of its images), made on first use. */
    private fun cardKey(c: JsonObject): ByteArray {
        if (c["cardkey"] == null) c.addProperty("cardkey", StubCrypto.b64(StubCrypto.randomBytes(32)))
        return StubCrypto.decodeField(c["cardkey"].asString)
    }

    /** AES/CBC/PKCS5 under a card's COMMUNICATE key, whose first 16 bytes are the IV. */
    private fun communicateCipher(mode: Int, key: ByteArray) = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.IvParameterSpec(key.copyOf(16)))
    }

    /**
     * State or options of a virtual card (mode 2): the image must be the card's 5F01 records under the card key's
     * hash (else 8; a reader may have rewritten them); its state is its number and the sector's balance, nothing to sync or pay.
     */
    private fun virtualState(user: User, kind: String, uid: String, image: String, sector: String, sealed: (Array<out Pair<String, Any?>>) -> Reply): Reply {
        val c = virtualCard(user, StubCrypto.decodeField(uid)) ?: return status(7)
        virtualRecords(c, image) ?: return status(8)
        if (kind == "options") {
            val paid = user.paidOperation(c["number"].asString, sector)
            val operations = array("card-profiles.json").firstOrNull { it["id"].asInt == c["profile"].asInt }?.get("operations") ?: JsonArray()
            return sealed(arrayOf("options" to mapOf("sync" to (if (paid != null) 1 else 0), "operations" to operations)))
        }
        val balance = "Balance %.2f".format(java.util.Locale.ROOT, (c["balance/$sector"]?.asInt ?: 0) / 100.0)
        return sealed(arrayOf("state" to mapOf("number" to c["number"].asString, "description" to balance)))
    }

    /**
     * A paid operation of a virtual card's sector written to it: the balance the server keeps for the sector grows by the
     * amount, and its 5F01 records (checked as in [virtualState]) go back as the new image under the card key's hash.
     */
    private fun virtualSync(user: User, uid: String, image: String, sector: String, sealed: (Array<out Pair<String, Any?>>) -> Reply): Reply {
        val c = virtualCard(user, StubCrypto.decodeField(uid)) ?: return status(7)
        val records = virtualRecords(c, image) ?: return status(8)
        val number = c["number"].asString
        val op = user.paidOperation(number, sector) ?: return sealed(arrayOf("update" to mapOf("type" to 0, "number" to number)))
        c.addProperty("balance/$sector", (c["balance/$sector"]?.asInt ?: 0) + op["amount"].asInt)
        op.addProperty("status", 200)
        return sealed(arrayOf("update" to mapOf("type" to op["type"].asInt, "number" to number, "id" to op["id"].asInt, "image" to StubCrypto.b64(StubCrypto.encrypt(StubCrypto.sha256(cardKey(c)), records)))))
    }

    /** The paid operation of card [number]'s [sector] that waits to be written to the card, if any. */
    private fun User.paidOperation(number: String, sector: String) =
        operations.firstOrNull { it["status"].asInt == 1 && it["number"].asString == number && it["sector"].asString == sector }

    /** A virtual card's 5F01 records from [image], under the card key's hash; null when it is no such image. */
    private fun virtualRecords(c: JsonObject, image: String): ByteArray? =
        runCatching { StubCrypto.decrypt(StubCrypto.sha256(cardKey(c)), StubCrypto.decodeField(image)) }.getOrNull()?.takeIf { it.size % 16 == 0 }

    private fun sealedReply(key: ByteArray, vararg fields: Pair<String, Any?>): Reply {
        val o = JsonObject()
        o.addProperty("status", 0)
        for ((k, v) in fields) o.addProperty(k, StubCrypto.seal(key, gson.toJson(v)))
        return Reply(200, gson.toJson(o))
    }

    private fun purchase(r: Request, session: Session, open: (String) -> String?, check: (String) -> Boolean): Reply {
        val card = JsonParser.parseString(open("card")).asJsonObject
        val operation = JsonParser.parseString(open("operation")).asJsonObject
        val payment = JsonParser.parseString(open("payment")).asJsonObject
        fun f(o: JsonObject, k: String) = o[k]?.takeIf { !it.isJsonNull }?.asString ?: ""
        val head = r.region.toString() + f(card, "mode") + f(card, "number") + f(card, "uid") + f(card, "type") +
            f(card, "sector") + f(card, "image") + f(operation, "type") + f(operation, "series") + f(payment, "id") + f(payment, "type")
        val tail = f(payment, "amount") + f(payment, "campaign") + f(payment, "referrer")
        // The app signs the remember flag it was given; the body carries 0 when a saved paymethod pays.
        val signedOk = check(head + f(payment, "remember") + tail) || (f(payment, "id").isNotEmpty() && (check(head + "1" + tail)))
        if (!signedOk) return status(8)
        val user = session.user
        val number = (cardOf(f(card, "number"), f(card, "uid")) ?: if (f(card, "mode") == "2") virtualCard(user, StubCrypto.decodeField(f(card, "uid"))) else null)
            ?.get("number")?.asString ?: f(card, "number")
        if (user.operations.any { it["status"].asInt in PENDING && it["number"].asString == number }) return status(1)
        val id = ids.incrementAndGet()
        user.operations.add(JsonObject().apply {
            addProperty("id", id)
            addProperty("format", 0)
            addProperty("number", number)
            addProperty("sector", card["sector"]?.asInt ?: 0)
            addProperty("mode", card["mode"]?.asInt ?: 0)
            addProperty("type", operation["type"]?.asInt ?: 0)
            addProperty("series", operation["series"]?.asInt ?: 0)
            addProperty("amount", payment["amount"]?.asInt ?: 0)
            addProperty("description", "")
            addProperty("created", now())
            addProperty("timeout", 60)
            addProperty("status", 0)
        })
        val o = JsonObject()
        o.addProperty("status", 0)
        o.addProperty("operation", StubCrypto.seal(session.key, gson.toJson(mapOf("id" to id, "url" to "${url}pay/$id"))))
        return Reply(200, gson.toJson(o))
    }
}

/** The start command's entry: serves until the process ends. */
fun main() {
    val server = StubServer(port = (System.getProperty("stub.port") ?: "8080").toInt()).start()
    println("stub server: ${server.url}")
}
