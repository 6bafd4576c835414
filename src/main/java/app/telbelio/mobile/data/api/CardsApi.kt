/*
 * Card calls target api/cards.php and pick the operation through the action query parameter. Reads
 * default that parameter, while mutate takes any action with a JSON body.
 */
package app.telbelio.mobile.data.api

import app.telbelio.mobile.data.model.CardDto
import app.telbelio.mobile.data.model.SavedLinkDto
import app.telbelio.mobile.data.model.StatsResponse
import app.telbelio.mobile.data.model.SuccessResponse
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CardsApi {

    @GET("api/cards.php")
    suspend fun list(@Query("action") action: String = "list"): List<CardDto>

    @GET("api/cards.php")
    suspend fun savedLinks(@Query("action") action: String = "saved_links"): List<SavedLinkDto>

    /**
     * Both the view_stats action and the card id travel in the query string of a GET.
     */
    @GET("api/cards.php")
    suspend fun viewStats(
        @Query("action") action: String = "view_stats",
        @Query("id") id: Long,
    ): StatsResponse

    @POST("api/cards.php")
    suspend fun mutate(
        @Query("action") action: String,
        @Body body: JsonObject,
    ): SuccessResponse
}
