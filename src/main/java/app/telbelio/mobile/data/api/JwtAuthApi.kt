/*
 * Token login and registration both post a string map as the JSON body to api/v1/auth.php and
 * differ only in their default action query value.
 */
package app.telbelio.mobile.data.api

import app.telbelio.mobile.data.model.JwtLoginResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface JwtAuthApi {
    @POST("api/v1/auth.php")
    suspend fun login(
        @Query("action") action: String = "login",
        @Body body: Map<String, String>,
    ): JwtLoginResponse

    @POST("api/v1/auth.php")
    suspend fun register(
        @Query("action") action: String = "register",
        @Body body: Map<String, String>,
    ): JwtLoginResponse
}
