/*
 * Admin operations all go to api/admin.php, and the action query parameter chooses what the server
 * does. Read calls fill in their action by default, so callers pass only ids. Writes share one
 * POST whose action must be given.
 */
package app.telbelio.mobile.data.api

import app.telbelio.mobile.data.model.AdminListResponse
import app.telbelio.mobile.data.model.AdminUserDto
import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.data.model.SuccessResponse
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AdminApi {

    @GET("api/admin.php")
    suspend fun listAll(@Query("action") action: String = "list_all"): List<CardDto>

    @GET("api/admin.php")
    suspend fun listUsers(@Query("action") action: String = "list_users"): List<AdminUserDto>

    @GET("api/admin.php")
    suspend fun listUserCards(
        @Query("action") action: String = "list_user_cards",
        @Query("user_id") userId: Long,
    ): AdminListResponse

    /**
     * There is no default action here, and the fields expected in the JSON body depend on which
     * write action is named.
     */
    @POST("api/admin.php")
    suspend fun mutate(
        @Query("action") action: String,
        @Body body: JsonObject,
    ): SuccessResponse

    @GET("api/admin.php")
    suspend fun getSettings(@Query("action") action: String = "get_settings"): Map<String, String>
}
