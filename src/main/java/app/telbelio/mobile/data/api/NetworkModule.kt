/*
 * Builds the networking stack in two steps: client() wires cookies, auth and logging into OkHttp,
 * and retrofit() takes that client and resolves every API's relative paths against one base URL.
 */
package app.telbelio.mobile.data.api

import app.telbelio.mobile.data.prefs.SecureStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the shared OkHttp client and Retrofit instance.
 */
object NetworkModule {

    const val BASE = "https://tapcards.example/"

    /** System property that points the app at another backend (such as the stub server); BASE by default. */
    const val BASE_PROPERTY = "telbelio.base"

    fun client(store: SecureStore, jar: SessionCookieJar): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        // Application interceptors run in the order they are added, so AuthInterceptor changes the
        // request before logging records it. BASIC logs only request and response lines, not
        // headers or bodies.
        return OkHttpClient.Builder()
            .cookieJar(jar)
            .addInterceptor(AuthInterceptor(store))
            .addInterceptor(logging)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Retrofit rejects a base URL whose path doesn't end in a slash, so a value set through the
     * property needs the trailing slash too.
     */
    fun retrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_PROPERTY) ?: BASE)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
