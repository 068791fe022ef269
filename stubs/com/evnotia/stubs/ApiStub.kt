package com.evnotia.stubs

/*
 * Stand-in for the EvnoTia HTTP API (AppModule.BASE_URL): a small server on this machine, written
 * from the app's own calls, serving exactly the routes that EvnoTiaApi and UpdateService use. Its
 * data (users, games, relays, credentials, newest version) is read from stubs/api-data.json; what
 * the app writes (active games, favourite mode, device bindings, session logs) is kept in memory.
 * subscription/verify is a purchase check: it answers false unless a test calls markPaying().
 */

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiStub(dataFile: File = File("stubs/api-data.json")) {

    private class Token(val userUuid: String, val expiresAt: Long)

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val paying = ConcurrentHashMap.newKeySet<String>()
    private val deviceOwners = ConcurrentHashMap<String, String>()
    private val activeGames = ConcurrentHashMap<String, JsonArray>()
    private val favMode = ConcurrentHashMap<String, Boolean>()

    /** How long an access token lives; a request with an older one gets 401. */
    @Volatile var accessTokenTtlMs: Long = 15 * 60 * 1000L

    /** Every session/log body the app sent, oldest first. */
    val sessionLogs = CopyOnWriteArrayList<JsonObject>()

    /** Every request line served, e.g. "PUT user/u-joao/active-games 200". */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        for (u in users()) {
            activeGames[u.str("uuid")!!] = u.getAsJsonArray("activeGames")
            favMode[u.str("uuid")!!] = u.get("stability").asBoolean
        }
        server.createContext("/api/v1/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, e.toString())
            }
        }
    }

    fun start(): ApiStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** The only way to make a user's subscription active: a test's own call, no route. */
    fun markPaying(email: String) {
        paying += userByEmail(email)!!.str("uuid")!!
    }

    /** Offers a newer app version on the newest-version route. */
    fun publishVersion(versionCode: Int, versionName: String) {
        data.add("latestVersion", JsonObject().apply {
            addProperty("versionCode", versionCode)
            addProperty("versionName", versionName)
        })
    }

    /** The active games stored for a user, as the app last sent them. */
    fun activeGamesOf(email: String): List<String> =
        activeGames[userByEmail(email)!!.str("uuid")]!!.map { it.asJsonObject.str("uuid")!! }

    fun favModeOf(email: String): Boolean? = favMode[userByEmail(email)!!.str("uuid")]

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1/")
        val query = ex.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val method = ex.requestMethod
        val body = ex.requestBody.readBytes().decodeToString()
        val seg = path.split('/')

        when {
            method == "POST" && path == "auth/authenticate" -> {
                val req = JsonParser.parseString(body).asJsonObject
                val user = userByEmail(req.str("email"))
                if (user == null || user.str("password") == null || user.str("password") != req.str("password")) {
                    return reply(ex, 401, "Email ou senha incorretos")
                }
                return json(ex, 200, login(user))
            }
            method == "POST" && path == "auth/google" -> {
                val email = GoogleIdTokens.verify(JsonParser.parseString(body).asJsonObject.str("idToken"))
                val user = email?.let { userByEmail(it) }
                    ?: return reply(ex, 401, "Conta Google não reconhecida")
                return json(ex, 200, login(user))
            }
            method == "POST" && path == "auth/refresh-token" -> {
                val refresh = ex.requestHeaders.getFirst("Refresh-Token")?.removePrefix("Bearer ")
                val uuid = refresh?.let { refreshTokens.remove(it) }
                    ?: return reply(ex, 401, "Refresh token inválido")
                return json(ex, 200, login(users().first { it.str("uuid") == uuid }))
            }
            method == "GET" && path == "app/latest-version" -> {
                val latest = data.getAsJsonObject("latestVersion").deepCopy()
                latest.addProperty("apkUrl", "${baseUrl}app/evnotia-${latest.get("versionCode").asInt}.apk")
                return json(ex, 200, latest)
            }
            method == "GET" && path.startsWith("app/evnotia-") && path.endsWith(".apk") ->
                return reply(ex, 200, "EvnoTia APK stand-in ${path.removePrefix("app/")}")
        }

        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val token = auth?.let { accessTokens[it] }
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            return reply(ex, 401, "Token expirado ou ausente")
        }
        val me = token.userUuid
        when {
            method == "GET" && path == "user/verify-user" ->
                json(ex, 200, users().first { it.str("uuid") == me }.get("isAdmin"))
            method == "GET" && path == "subscription/verify" -> json(ex, 200, gson.toJsonTree(me in paying))
            method == "POST" && path == "security/device-check" -> {
                val device = JsonParser.parseString(body).asJsonObject.str("device2")
                    ?: return json(ex, 400, verdict(false, "no_device", "Dispositivo não identificado"))
                val owner = deviceOwners.putIfAbsent(device, me)
                if (owner != null && owner != me) {
                    json(ex, 409, verdict(false, "duplicate", "Este aparelho já está vinculado a outra conta EvnoTia."))
                } else json(ex, 200, verdict(true, null, null))
            }
            seg.size == 3 && seg[0] == "user" && seg[2] == "favmode" && method == "PUT" -> {
                if (seg[1] != me) return reply(ex, 403, "")
                favMode[me] = JsonParser.parseString(body).asBoolean
                reply(ex, 200, "")
            }
            seg.size == 3 && seg[0] == "user" && seg[2] == "active-games" -> {
                if (seg[1] != me) return reply(ex, 403, "")
                if (method == "PUT") {
                    activeGames[me] = JsonParser.parseString(body).asJsonArray
                    reply(ex, 200, "")
                } else json(ex, 200, activeGames[me]!!)
            }
            method == "GET" && path == "game/all" -> {
                val pc = query["pc"]?.toBooleanStrictOrNull()
                json(ex, 200, JsonArray().apply {
                    games().filter { pc == null || it.get("pc").asBoolean == pc }.forEach { add(game(it, false)) }
                })
            }
            method == "GET" && seg.size == 2 && seg[0] == "game" -> {
                val g = games().firstOrNull { it.str("uuid") == seg[1] } ?: return reply(ex, 404, "")
                json(ex, 200, game(g, query["route"] == "true"))
            }
            method == "GET" && path == "relay" -> json(ex, 200, JsonArray().apply {
                relays().forEach { r ->
                    add(JsonObject().apply {
                        addProperty("id", r.str("id"))
                        addProperty("name", r.str("name"))
                        addProperty("ip", r.str("publicIp"))
                        addProperty("ipv6", r.str("publicIpv6"))
                    })
                }
            })
            method == "GET" && seg.size == 2 && seg[0] == "relay" -> {
                val r = relays().firstOrNull { it.str("id") == seg[1] } ?: return reply(ex, 404, "")
                json(ex, 200, r)
            }
            method == "GET" && seg.size == 4 && seg[0] == "credential" && seg[2] == "user" -> {
                if (seg[3] != me) return reply(ex, 403, "")
                val c = data.getAsJsonArray("credentials").map { it.asJsonObject }
                    .firstOrNull { it.str("relayId") == seg[1] && it.str("userUuid") == me }
                    ?: return reply(ex, 404, "")
                json(ex, 200, JsonObject().apply {
                    for (k in listOf("uuid", "publicKey", "privateKey", "userLocalIp")) addProperty(k, c.str(k))
                    addProperty("active", true)
                })
            }
            method == "POST" && path == "session/log" -> {
                sessionLogs += JsonParser.parseString(body).asJsonObject
                reply(ex, 200, "")
            }
            else -> reply(ex, 404, "")
        }
    }

    private fun login(user: JsonObject): JsonObject {
        val uuid = user.str("uuid")!!
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(uuid, System.currentTimeMillis() + accessTokenTtlMs)
        refreshTokens[refresh] = uuid
        val userData = JsonObject().apply {
            for (k in listOf("uuid", "name", "firstName", "email")) addProperty(k, user.str(k))
            addProperty("emailActived", true)
            addProperty("costumer", true)
            add("isAdmin", user.get("isAdmin"))
            addProperty("stability", favMode[uuid])
            add("activeGames", activeGames[uuid]!!.deepCopy())
        }
        return JsonObject().apply {
            addProperty("isSuccess", true)
            addProperty("status", "OK")
            addProperty("token", access)
            addProperty("refreshToken", refresh)
            add("user", userData)
        }
    }

    private fun game(g: JsonObject, withRoutes: Boolean) = JsonObject().apply {
        for (k in listOf("uuid", "name", "processName", "gameLogoUrl")) addProperty(k, g.str(k))
        add("pc", g.get("pc"))
        if (withRoutes) add("gameRoute", g.get("routes"))
    }

    private fun verdict(ok: Boolean, reason: String?, message: String?) = JsonObject().apply {
        addProperty("ok", ok)
        addProperty("reason", reason)
        addProperty("message", message)
    }

    private fun users() = data.getAsJsonArray("users").map { it.asJsonObject }
    private fun games() = data.getAsJsonArray("games").map { it.asJsonObject }
    private fun relays() = data.getAsJsonArray("relays").map { it.asJsonObject }
    private fun userByEmail(email: String?) = users().firstOrNull { it.str("email") == email }
    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun json(ex: HttpExchange, status: Int, body: JsonElement) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply(ex, status, gson.toJson(body))
    }

    private fun reply(ex: HttpExchange, status: Int, text: String) {
        requests += "${ex.requestMethod} ${ex.requestURI.path.removePrefix("/api/v1/")} $status"
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }
}
