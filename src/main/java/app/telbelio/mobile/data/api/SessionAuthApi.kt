/*
 * These form-encoded calls to auth.php send the action as a form field, unlike the JSON APIs,
 * which put it in the query. Only logout is a GET and carries the action in the query. Raw
 * responses leave status and body handling to the caller.
 */
package app.telbelio.mobile.data.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Session auth: form-posted endpoints on auth.php that answer with raw responses, not JSON.
 */
interface SessionAuthApi {

    @FormUrlEncoded
    @POST("auth.php")
    suspend fun loginForm(
        @Field("action") action: String = "login",
        @Field("email") email: String,
        @Field("password") password: String,
    ): Response<ResponseBody>

    /**
     * The confirmation is sent as confirm_password, while reset uses the field name confirm.
     */
    @FormUrlEncoded
    @POST("auth.php")
    suspend fun registerForm(
        @Field("action") action: String = "register",
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("confirm_password") confirm: String,
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("auth.php")
    suspend fun forgot(
        @Field("action") action: String = "forgot_password",
        @Field("email") email: String,
    ): Response<ResponseBody>

    /**
     * The token is sent as a form field beside the two password fields.
     */
    @FormUrlEncoded
    @POST("auth.php")
    suspend fun reset(
        @Field("action") action: String = "reset_password",
        @Field("token") token: String,
        @Field("password") password: String,
        @Field("confirm") confirm: String,
    ): Response<ResponseBody>

    @GET("auth.php")
    suspend fun logout(@Query("action") action: String = "logout"): Response<ResponseBody>
}
