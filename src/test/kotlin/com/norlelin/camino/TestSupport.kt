package com.norlelin.camino

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.norlelin.camino.data.db.CaminoDatabase
import com.norlelin.camino.domain.model.GeoPoint

/** The app context of the running Robolectric test. */
fun appContext(): Context = ApplicationProvider.getApplicationContext()

/**
 * Robolectric gives every test fresh app folders but keeps static state: the database and the
 * settings DataStore singletons, and FileProvider's cached roots, are dropped so each test opens its own.
 */
fun resetAppSingletons() {
    // Private field names are reached by reflection: renaming instance, the DataStore delegate or
    // FileProvider's sCache breaks this reset only at run time.
    CaminoDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val holder = Class.forName("com.norlelin.camino.data.settings.SettingsRepositoryKt")
    val delegate = holder.getDeclaredField("settingsDataStore\$delegate").apply { isAccessible = true }.get(null)
    // Clearing INSTANCE on the delegate makes the next settings access open a DataStore in this
    // test's fresh folder.
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Points going north from [start], [count] of them, [stepMeters] apart. */
fun northLine(start: GeoPoint, count: Int, stepMeters: Double = 100.0, elevation: (Int) -> Double? = { null }): List<GeoPoint> =
    List(count) { i -> GeoPoint(start.latitude + i * stepMeters / 111_195.0, start.longitude, elevation(i)) }

/** Runs the main looper (where view models launch) until [done] holds, for at most [timeoutMillis]. */
fun awaitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        // done() is checked before this, so a condition that already holds returns without idling
        // the looper.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
