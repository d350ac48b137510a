/*
 * Tests account sync and app updates against CaminoServerStandIn, an HTTP server that offers a
 * temporary APK as version 9, with MockWebServer for closed or broken endpoints. SyncViewModel and
 * UpdateViewModel are driven by their event calls and polled through uiState with awaitUntil.
 * Repositories built directly on appContext are expected to see the same stored settings and
 * rides. setUp calls resetAppSingletons before each test and tearDown closes the server.
 */
package com.norlelin.camino.sync

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.norlelin.camino.R
import com.norlelin.camino.appContext
import com.norlelin.camino.awaitUntil
import com.norlelin.camino.data.RideRepository
import com.norlelin.camino.data.SavedRouteRepository
import com.norlelin.camino.data.settings.SettingsRepository
import com.norlelin.camino.data.sync.CaminoServerClient
import com.norlelin.camino.data.sync.SyncException
import com.norlelin.camino.data.sync.SyncRepository
import com.norlelin.camino.data.update.InstallResultReceiver
import com.norlelin.camino.data.update.UpdateCheck
import com.norlelin.camino.data.update.UpdateRepository
import com.norlelin.camino.domain.model.GeoPoint
import com.norlelin.camino.domain.model.RouteProfile
import com.norlelin.camino.domain.ride.RecordedPoint
import com.norlelin.camino.domain.ride.RideStats
import com.norlelin.camino.northLine
import com.norlelin.camino.resetAppSingletons
import com.norlelin.camino.stubs.CaminoServerStandIn
import com.norlelin.camino.ui.sync.SyncFormMode
import com.norlelin.camino.ui.sync.SyncViewModel
import com.norlelin.camino.ui.update.UpdateViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SyncAndUpdateTest {
    private val apk = File.createTempFile("camino", ".apk").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    private val server = CaminoServerStandIn(apk = apk, versionCode = 9, versionName = "0.9.0")

    @Before
    fun setUp() = resetAppSingletons()

    @After
    fun tearDown() = server.close()

    /**
     * Saves a one-minute ride of four points, one second apart, going north. It returns the result
     * of save, which the sync test passes to shareRide.
     */
    private fun saveRide(startedAt: Long) = runBlocking {
        RideRepository(appContext()).save(
            "Sortie", RouteProfile.ROAD, startedAt, startedAt + 60_000, RideStats(distanceMeters = 900.0, movingTimeSeconds = 60),
            northLine(GeoPoint(45.0, 5.0), 4).mapIndexed { i, p -> RecordedPoint(p, startedAt + i * 1_000L, 4f) },
        )
    }

    /**
     * Reading responseCode gives the status without throwing on 404, unlike reading the body
     * stream.
     */
    private fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).responseCode

    @Test
    fun registerWaitLoginSyncShareRevokePullAndLogout() = runBlocking {
        val account = SyncViewModel(appContext() as Application)
        account.onModeChanged(SyncFormMode.REGISTER)
        // The URL is given with a trailing slash, but the settings are later expected to hold
        // server.url without it.
        account.onServerUrlChanged(server.url + "/")
        account.onEmailChanged("lea@example.org")
        account.onPasswordChanged("secret")
        account.onDisplayNameChanged("Léa")
        account.onRegister()
        awaitUntil { !account.uiState.value.isBusy }
        // Registering does not link the account by itself. The new account waits for approval.
        assertTrue(account.uiState.value.awaitingApproval)

        account.onLeaveApprovalWait()
        account.onPasswordChanged("secret")
        account.onLogin()
        awaitUntil { !account.uiState.value.isBusy }
        // Logging in before the approval leads back to the waiting view.
        assertTrue(account.uiState.value.awaitingApproval)

        // Approval is done on the server side. After it, a new login links the account.
        server.approve("lea@example.org")
        account.onLeaveApprovalWait()
        account.onPasswordChanged("secret")
        account.onLogin()
        awaitUntil { !account.uiState.value.isBusy }
        val settings = SettingsRepository(appContext()).settings.first()
        assertTrue(settings.isServerLinked)
        assertEquals(server.url to "Léa", settings.serverUrl to settings.serverAccountName)

        val first = saveRide(1_000)
        saveRide(500_000)
        // The view model is expected to notice newly saved rides by itself, with no refresh call.
        awaitUntil { account.uiState.value.unsyncedCount == 2 }
        account.onSyncNow()
        awaitUntil { account.uiState.value.successMessageRes != null }
        assertEquals(R.string.sync_done to 2, account.uiState.value.successMessageRes to account.uiState.value.uploadedCount)
        awaitUntil { account.uiState.value.unsyncedCount == 0 }
        assertEquals(4, server.uploadedRides().first()["points"].let { (it as kotlinx.serialization.json.JsonArray).size })

        val sync = SyncRepository(appContext())
        // Sharing returns a public link that answers 200. After revoking, the same link answers
        // 404.
        val link = sync.shareRide(first)
        assertEquals(200, status(link))
        sync.revokeShare(first)
        assertEquals(404, status(link))

        server.addRoute("lea@example.org", File("stubs/data/boucle.gpx"))
        val saved = SavedRouteRepository(appContext())
        // Pulling counts only routes not already saved: 1 the first time, 0 the second. The stored
        // name comes from the GPX file.
        assertEquals(1, sync.pullRemoteRoutes(saved))
        assertEquals(0, sync.pullRemoteRoutes(saved))
        assertEquals("Boucle de Bron", saved.observeAll().first().single().name)

        account.onLogout()
        // After logout the two rides count as unsynced again and the server link is dropped.
        awaitUntil { !account.uiState.value.isBusy && account.uiState.value.unsyncedCount == 2 }
        assertFalse(SettingsRepository(appContext()).settings.first().isServerLinked)
    }

    @Test
    fun serverFailuresBecomeTheirKind() = runBlocking {
        server.addAccount("lea@example.org", "secret", "Léa")
        val account = SyncViewModel(appContext() as Application)
        account.onServerUrlChanged(server.url)
        account.onEmailChanged("lea@example.org")
        account.onPasswordChanged("wrong")
        account.onLogin()
        awaitUntil { !account.uiState.value.isBusy }
        // A wrong password must surface as a credentials message, not as an exception.
        assertEquals(R.string.sync_error_credentials, account.uiState.value.errorMessageRes)

        val closed = MockWebServer().apply { start(); shutdown() }
        fun kindOf(block: suspend () -> Unit) = assertThrows(SyncException::class.java) { runBlocking { block() } }.kind
        assertEquals(SyncException.Kind.UNREACHABLE, kindOf { CaminoServerClient(closed.url("/").toString()).login("a", "b", "c") })
        // A token the server does not know maps to UNAUTHORIZED.
        assertEquals(SyncException.Kind.UNAUTHORIZED, kindOf { CaminoServerClient(server.url, "stale").listRemoteRoutes() })
        // No server is linked in this test, so sharing is expected to fail as NOT_CONFIGURED.
        assertEquals(SyncException.Kind.NOT_CONFIGURED, kindOf { SyncRepository(appContext()).shareRide(1) })
        MockWebServer().use { garbage ->
            garbage.enqueue(MockResponse().setBody("<html>not json</html>"))
            assertEquals(SyncException.Kind.MALFORMED, kindOf { CaminoServerClient(garbage.url("/").toString()).login("a", "b", "c") })
        }
    }

    @Test
    fun updateCheckAndInstall() = runBlocking {
        val settings = SettingsRepository(appContext())
        val updates = UpdateRepository(appContext())
        // With no server URL in the settings there is nothing to check.
        assertEquals(UpdateCheck.NotConfigured, updates.check())
        settings.update { it.copy(serverUrl = server.url) }
        assertEquals(9, (updates.check() as UpdateCheck.Available).version.versionCode)
        // A second server offering version 8 is expected to report UpToDate, while the first
        // server's version 9 is Available.
        CaminoServerStandIn(apk = apk, versionCode = 8, versionName = "0.8.0").use { same ->
            settings.update { it.copy(serverUrl = same.url) }
            assertEquals(UpdateCheck.UpToDate, updates.check())
        }
        // The settings still point at the server that use just closed, so the check must report
        // Unavailable rather than throw.
        assertTrue(updates.check() is UpdateCheck.Unavailable)
        settings.update { it.copy(serverUrl = server.url) }

        val viewModel = UpdateViewModel(appContext() as Application)
        // The view model is expected to run a check on its own when it is created.
        awaitUntil { viewModel.uiState.value.available != null }
        viewModel.onInstallRequested()
        // Without permission to install packages, the request stops at asking for that permission.
        assertTrue(viewModel.uiState.value.needsPermission)

        shadowOf(appContext().packageManager).setCanRequestPackageInstalls(true)
        viewModel.onInstallPermissionHandled()
        viewModel.onInstallRequested()
        awaitUntil { !viewModel.uiState.value.isDownloading }
        assertEquals(1, appContext().packageManager.packageInstaller.allSessions.size)
        // The installer's verdict comes back through the receiver: a refusal offers the download page.

        InstallResultReceiver().onReceive(
            appContext(),
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT),
        )
        awaitUntil { viewModel.uiState.value.fallbackUrl != null }
        // A conflict failure gives the server's download page as the fallback, together with the
        // install-failed message.
        assertEquals("${server.url}/telecharger", viewModel.uiState.value.fallbackUrl)
        assertEquals(R.string.update_install_failed, viewModel.uiState.value.messageRes)
    }
}
