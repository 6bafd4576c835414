package app.telbelio.mobile.data.api

import app.telbelio.mobile.data.prefs.SecureStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Puts the stored JWT on each request as a bearer token, when one is stored.
 */
class AuthInterceptor(private val store: SecureStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val jwt = store.jwt
        val request = if (jwt.isNullOrBlank()) chain.request()
        else chain.request().newBuilder().header("Authorization", "Bearer $jwt").build()
        return chain.proceed(request)
    }
}
