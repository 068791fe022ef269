/*
 * Declares the Retrofit suspend endpoints for login, subscription and admin checks, games, relays,
 * credentials, active games, session logs and multi-carrier heartbeats. Each call returns a
 * Response wrapper, so callers check the HTTP status and a possibly null body themselves. Paths
 * are relative and resolve against the base URL of the Retrofit instance that builds the
 * interface, and every request passes through AuthInterceptor, which attaches the Bearer token
 * except on the two login paths.
 */
package com.evnotia.android.data.remote.api

import com.evnotia.android.data.remote.model.ActiveGame
import com.evnotia.android.data.remote.model.DeviceCheckRequest
import com.evnotia.android.data.remote.model.DeviceCheckResponse
import com.evnotia.android.data.remote.model.GoogleOAuth2Request
import com.evnotia.android.data.remote.model.LoginRequest
import com.evnotia.android.data.remote.model.LoginResponse
import com.evnotia.android.data.remote.model.MultiCarrierHeartbeatRequest
import com.evnotia.android.data.remote.model.Relay
import com.evnotia.android.data.remote.model.RelayResumed
import com.evnotia.android.data.remote.model.SessionLogRequest
import com.evnotia.android.data.remote.model.SisGame
import com.evnotia.android.data.remote.model.UserCredential
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface EvnoTiaApi {

    // ── Auth & Subscription ─────────────────────────────────────
    @POST("security/device-check")
    suspend fun deviceCheck(@Body request: DeviceCheckRequest): Response<DeviceCheckResponse>

    /**
     * This path and auth/google match the exclusions in AuthInterceptor, so login requests go out
     * without a token.
     */
    @POST("auth/authenticate")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("auth/google")
    suspend fun loginWithGoogle(@Body request: GoogleOAuth2Request): Response<LoginResponse>

    @GET("subscription/verify")
    suspend fun verifySubscription(): Response<Boolean>

    @GET("user/verify-user")
    suspend fun verifyUserAdmin(): Response<Boolean>

    /**
     * The bare Boolean forms the entire request body rather than a field of an object.
     */
    @PUT("user/{uuid}/favmode")
    suspend fun updateUserFavMode(
        @Path("uuid") uuid: String,
        @Body stability: Boolean
    ): Response<Unit>

    // ── Jogos ──────────────────────────────────
    @GET("game/all")
    suspend fun getAllGames(@Query("pc") pc: Boolean? = null): Response<List<SisGame>>

    /**
     * route=true is sent unless the caller passes false.
     */
    @GET("game/{uuid}")
    suspend fun getGameByUuid(
        @Path("uuid") uuid: String,
        @Query("route") includeRoutes: Boolean = true
    ): Response<SisGame>

    @GET("user/{uuid}/active-games")
    suspend fun getUserActiveGames(@Path("uuid") uuid: String): Response<List<ActiveGame>>

    // ── Relays ──────────────────────────────────
    @GET("relay")
    suspend fun getRelays(): Response<List<RelayResumed>>

    @GET("relay/{id}")
    suspend fun getRelayById(@Path("id") id: String): Response<Relay>

    /**
     * Same id and Relay result as getRelayById, but sent as a PUT to the ip sub-path.
     */
    @PUT("relay/{id}/ip")
    suspend fun pingAndGetRelay(@Path("id") id: String): Response<Relay>

    // ── Credenciais ──────────────────────────────
    @GET("credential/{relayId}/user/{userId}")
    suspend fun getUserCredential(
        @Path("relayId") relayId: String,
        @Path("userId") userId: String
    ): Response<UserCredential>

    /**
     * Only the status matters here, since the body is Unit.
     */
    @PUT("credential/{relayId}/user/{userId}/restart")
    suspend fun restartUserCredential(
        @Path("relayId") relayId: String,
        @Path("userId") userId: String
    ): Response<Unit>

    // ── Jogos ativos, sessão & multi-carrier ───────────────────
    @PUT("user/{uuid}/active-games")
    suspend fun updateUserActiveGames(
        @Path("uuid") uuid: String,
        @Body games: List<ActiveGame>
    ): Response<Unit>

    /** Envia o log de telemetria de sessão. */
    @POST("session/log")
    suspend fun submitSessionLog(@Body request: SessionLogRequest): Response<Unit>

    /**
     * The user UUID goes in the path and the heartbeat details in the body; the response carries
     * no content.
     */
    @POST("multi-carrier/{userUuid}/heartbeat")
    suspend fun multiCarrierHeartbeat(
        @Path("userUuid") userUuid: String,
        @Body request: MultiCarrierHeartbeatRequest
    ): Response<Unit>

    /**
     * The refresh token travels in a header, not a body; this path is not excluded in
     * AuthInterceptor, so any stored access token is attached as Bearer too.
     */
    @POST("auth/refresh-token")
    suspend fun refreshToken(
        @Header("Refresh-Token") refreshToken: String
    ): Response<LoginResponse>
}
