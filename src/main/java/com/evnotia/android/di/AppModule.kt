/*
 * Provides the app-wide network stack to Hilt as singletons: an OkHttp client, a Retrofit instance
 * built on it, and the API created from that Retrofit. Dagger resolves the chain on demand, so
 * asking for EvnoTiaApi first builds the OkHttp client and then Retrofit.
 */
package com.evnotia.android.di

import com.evnotia.android.data.remote.api.ApiProvider
import com.evnotia.android.data.remote.api.AuthInterceptor
import com.evnotia.android.data.remote.api.EvnoTiaApi
import com.evnotia.android.data.remote.api.TokenAuthenticator

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * A getter, so the system property is read on every access and falls back to the default when
     * unset; Retrofit rejects a base URL whose path does not end in "/".
     */
    internal val BASE_URL: String get() = System.getProperty("evnotia.apiUrl", "https://api.service.example/api/v1/")

    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor, tokenAuthenticator: TokenAuthenticator): OkHttpClient {
        // BASIC logs only request and response lines, not headers or bodies.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // Application interceptors run in the order added, so the logger sees the request after
        // authInterceptor has changed it; the authenticator is consulted only when a response asks
        // for authentication, such as a 401.
        return OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .authenticator(tokenAuthenticator)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * The created API is also handed to ApiProvider, so code that cannot inject EvnoTiaApi
     * directly can reach this same singleton instance.
     */
    @Provides
    @Singleton
    fun provideEvnoTiaApi(retrofit: Retrofit, apiProvider: ApiProvider): EvnoTiaApi {
        return retrofit.create(EvnoTiaApi::class.java).also { api ->
            apiProvider.setApi(api)
        }
    }
}
