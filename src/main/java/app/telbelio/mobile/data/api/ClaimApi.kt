/*
 * Each call returns the raw Retrofit Response, so callers check the status code and read the body
 * themselves instead of getting parsed JSON.
 */
package app.telbelio.mobile.data.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Public claim, profile and vCard endpoints, resolved against the Retrofit base URL.
 */
interface ClaimApi {

    @GET("claim.php")
    suspend fun check(@Query("s") slug: String): Response<ResponseBody>

    @FormUrlEncoded
    @POST("claim.php")
    suspend fun claim(
        @Query("s") slug: String,
        @Field("secret_code") secret: String,
    ): Response<ResponseBody>

    @GET("profile.php")
    suspend fun publicProfile(@Query("s") slug: String): Response<ResponseBody>

    @GET("vcard.php")
    @Streaming
    suspend fun vcf(@Query("s") slug: String): Response<ResponseBody>
}
