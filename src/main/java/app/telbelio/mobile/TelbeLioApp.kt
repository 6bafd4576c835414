/*
 * An Application subclass that publishes itself through a static instance and builds the app's
 * object graph on first use. AppContainer makes one cookie jar and one HTTP client over the
 * SecureStore, and from them one Retrofit instance that creates every API interface. It passes
 * those interfaces, the store, the Room database and the connectivity watcher into the three
 * repositories.
 */
package app.telbelio.mobile

import android.app.Application
import android.content.Context
import androidx.room.Room
import app.telbelio.mobile.data.api.AdminApi
import app.telbelio.mobile.data.api.CardsApi
import app.telbelio.mobile.data.api.ClaimApi
import app.telbelio.mobile.data.api.JwtAuthApi
import app.telbelio.mobile.data.api.NetworkModule
import app.telbelio.mobile.data.api.SessionAuthApi
import app.telbelio.mobile.data.api.SessionCookieJar
import app.telbelio.mobile.data.local.NfcDatabase
import app.telbelio.mobile.data.nfc.NfcController
import app.telbelio.mobile.data.prefs.SecureStore
import app.telbelio.mobile.data.repo.AdminRepository
import app.telbelio.mobile.data.repo.AuthRepository
import app.telbelio.mobile.data.repo.CardsRepository

class TelbeLioApp : Application() {
    /** Built on first use, so the start or a test can point the app at a backend first. */
    val container by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        // Set here, so reading instance before Application.onCreate throws, because the lateinit
        // is still uninitialized.
        instance = this
    }

    companion object {
        lateinit var instance: TelbeLioApp
            private set
    }
}

/**
 * The app's single store, network client, database, NFC controller and repositories.
 */
class AppContainer(context: Context) {
    val store = SecureStore(context)
    val connectivity = ConnectivityWatcher(context)
    val nfc = NfcController()
    /**
     * The same jar goes into the client and into AuthRepository, so both work on one cookie store.
     */
    private val jar = SessionCookieJar(store)
    private val retrofit = NetworkModule.retrofit(NetworkModule.client(store, jar))
    /**
     * Building does not open the file; Room opens nfc.db on first access.
     */
    private val db = Room.databaseBuilder(context, NfcDatabase::class.java, "nfc.db").build()
    /**
     * Held in a field because authRepo and adminRepo share this one instance.
     */
    private val adminApi = retrofit.create(AdminApi::class.java)
    val authRepo = AuthRepository(
        store, db, retrofit.create(JwtAuthApi::class.java), retrofit.create(SessionAuthApi::class.java),
        adminApi, jar, connectivity,
    )
    /**
     * Repositories are built eagerly when the container is first touched, in this order, after all
     * of their dependencies.
     */
    val cardsRepo = CardsRepository(store, db, retrofit.create(CardsApi::class.java), retrofit.create(ClaimApi::class.java), connectivity)
    val adminRepo = AdminRepository(adminApi, connectivity)
}
