/*
 * Follows the home screen from the paused state through going online, granting location, receiving
 * a GPS fix and going offline again. Robolectric shadows stand in for the permission grant, the
 * location provider and the passage of time on the main looper. The stored preferences show what
 * the activity recorded from the fix. The test ends by checking that no GPS listener stays
 * registered.
 */
package br.com.mitatra.entregador

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun goesOnlineSendsThePositionAndShowsTheMapTheChartAndThePausedState() {
        val activity = loggedIn()
        // The stub server keeps the courier's online state from earlier runs of this JVM.
        if (activity.online) activity.tap("Ficar offline")
        settle { activity.texts().contains("Localização pausada") && activity.views().any { it is ServicesChart } }
        val chart = activity.views().filterIsInstance<ServicesChart>().single()
        // The chart's private days list is read by reflection; each entry pairs a dd/MM label with
        // a count.
        val days = ServicesChart::class.java.getDeclaredField("days").apply { isAccessible = true }.get(chart) as List<*>
        val yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM"))
        assertEquals(7, days.size)
        // Of the seven days, index 5 is yesterday, where the stub has 37 services.
        assertEquals(yesterday to 37f, days[5])

        activity.tap("Ficar online")
        // Without the permission, going online stops at the pending notice.
        settle { activity.texts().contains("Permissão de localização pendente") }
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Granting through the shadow does not reach the activity, so the permission result
        // callback is called by hand.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Five simulated seconds let delayed main-thread work run before the waiting text is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(true, activity.texts().contains("Aguardando posição do GPS"))
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -9.8756; longitude = -56.0861; time = System.currentTimeMillis()
        })
        val prefs = activity.getSharedPreferences("letsgo_config", Context.MODE_PRIVATE)
        // The fix is kept as strings under gps_lat and gps_lng in the letsgo_config preferences.
        settle { prefs.getString("gps_lat", null) == "-9.8756" }
        assertEquals("-56.0861", prefs.getString("gps_lng", null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(true, activity.texts().contains("● GPS ativo"))
        assertEquals("Sua posição GPS recente. Dados OpenStreetMap.", activity.views().filterIsInstance<PositionMap>().single().contentDescription)

        activity.tap("Ficar offline")
        settle { activity.texts().contains("Localização pausada") }
        assertEquals(0, shadowOf(activity.getSystemService(LocationManager::class.java)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }
}
