/*
 * Feeds EMTriangulation fake cell towers and Wi-Fi scan results through Robolectric's
 * TelephonyManager and WifiManager shadows, then checks the JSON the plugin builds. getData
 * answers one snapshot with a "cells" array and a "wifi_networks" array. watch keeps its callback
 * open and sends a new snapshot whenever a Wi-Fi scan broadcast says the results were updated.
 * With READ_PHONE_STATE granted, it also sends one whenever the cell list changes. unwatch ends
 * the watch. Ages in the output are milliseconds before now, so every fake timestamp is derived
 * from SystemClock's current elapsed time.
 */
package ru.valdetix.easymerch2.emtriangulation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.telephony.CellIdentityTdscdma
import android.telephony.CellInfo
import android.telephony.CellInfoTdscdma
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.TelephonyManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellIdentityWcdmaBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellInfoWcdmaBuilder
import org.robolectric.shadows.CellSignalStrengthGsmBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.WifiScanResultBuilder
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.startMainActivity

@RunWith(RobolectricTestRunner::class)
class EMTriangulationTest {
    private val activity: MainActivity = startMainActivity().get()
    private val telephony = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val wifi = shadowOf(activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)

    /**
     * Property initializers and init blocks run in declaration order. This block therefore
     * advances the paused main looper's clock by 60 seconds before the cells below are built, so
     * elapsedRealtime is large enough for seen() to subtract ages of up to 5000 ms.
     */
    init {
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
    }

    /** Nanoseconds since boot, ageMs before now. */
    private fun seen(ageMs: Long) = (SystemClock.elapsedRealtime() - ageMs) * 1_000_000

    /**
     * Seven cells are listed: one of each radio type, plus an LTE cell and an NR cell built
     * without cell or area numbers. getData reports only five, the first five, so those last two
     * are left out. The WCDMA cell has no MCC or MNC and is reported without them.
     */
    private val cells: List<CellInfo> = listOf(
        CellInfoGsmBuilder.newBuilder().setTimeStampNanos(seen(1000))
            .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("250").setMnc("01").setLac(100).setCid(200).build())
            .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-71).build()).build(),
        CellInfoLteBuilder.newBuilder().setTimeStampNanos(seen(2000))
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("250").setMnc("02").setTac(300).setCi(400).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build()).build(),
        CellInfoWcdmaBuilder.newBuilder().setTimeStampNanos(seen(3000))
            .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setLac(500).setCid(600).build())
            .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build(),
        CellInfoTdscdma(CellInfo.CONNECTION_NONE, false, seen(4000),
            CellIdentityTdscdma("250", "99", 700, 800, 1, 2, null, null, emptyList(), null),
            CellSignalStrengthTdscdma(-80, 99, -95)),
        CellInfoNrBuilder.newBuilder().setTimeStampNanos(seen(5000))
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("250").setMnc("20").setTac(900).setNci(68_000_000_000L).build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-105).build()).build(),
        CellInfoLteBuilder.newBuilder().setTimeStampNanos(seen(0))
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("250").setMnc("02").build()).build(),
        CellInfoNrBuilder.newBuilder().setTimeStampNanos(seen(0))
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("250").setMnc("20").build()).build(),
    )

    /**
     * Grants only the listed permissions, then installs the cell list and one Wi-Fi result aged
     * 1500 ms. The scan timestamp is in microseconds since boot, hence the factor 1000 here
     * instead of the nanosecond factor used in seen().
     */
    private fun phoneHas(vararg permissions: String) {
        shadowOf(activity.application).grantPermissions(*permissions)
        telephony.setAllCellInfo(cells)
        wifi.setScanResults(listOf(
            WifiScanResultBuilder().setBssid("aa:bb:cc:dd:ee:0f").setRssi(-60).build().apply {
                timestamp = (SystemClock.elapsedRealtime() - 1500) * 1000
            },
        ))
    }

    /**
     * Sends the scan-results broadcast with the given updated flag, then runs the main looper so
     * registered receivers handle it before the test reads any results.
     */
    private fun scanBroadcast(updated: Boolean) {
        activity.applicationContext.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated))
        ShadowLooper.idleMainLooper()
    }

    private fun JSONObject.cell(index: Int) = getJSONArray("cells").getJSONObject(index)

    @Test
    fun getDataReportsEachCellTypeAndTheWifiNetworks() {
        phoneHas(Manifest.permission.ACCESS_FINE_LOCATION)
        val data = activity.exec("EMTriangulation", "getData").next().json
        assertEquals(5, data.getJSONArray("cells").length())
        // The MCC and MNC come out as numbers, so MNC "01" becomes 1.
        assertEquals("""{"countrycode":250,"operatorid":1,"cellid":200,"lac":100,"signal_strength":-71,"age":1000,"type":"GSM"}""", data.cell(0).toString())
        assertEquals("""{"countrycode":250,"operatorid":2,"cellid":400,"lac":300,"signal_strength":-100,"age":2000,"type":"LTE"}""", data.cell(1).toString())
        assertEquals("unknown MCC and MNC are left out",
            """{"cellid":600,"lac":500,"signal_strength":-90,"age":3000,"type":"WCDMA"}""", data.cell(2).toString())
        assertEquals("""{"countrycode":250,"operatorid":99,"cellid":800,"lac":700,"signal_strength":-95,"age":4000,"type":"TDSCDMA"}""", data.cell(3).toString())
        assertEquals("""{"countrycode":250,"operatorid":20,"cellid":68000000000,"lac":900,"signal_strength":-105,"age":5000,"type":"NR"}""", data.cell(4).toString())
        // The BSSID is upper-cased and its colons are removed to form mac.
        assertEquals("""[{"mac":"AABBCCDDEE0F","signal_strength":-60,"age":1500}]""", data.getJSONArray("wifi_networks").toString())
    }

    @Test
    fun withoutLocationPermissionNoCellsAreReported() {
        // With no permission granted, cells are withheld but Wi-Fi networks are still reported.
        phoneHas()
        val data = activity.exec("EMTriangulation", "getData").next().json
        assertEquals(0, data.getJSONArray("cells").length())
        assertEquals(1, data.getJSONArray("wifi_networks").length())
    }

    @Test
    fun watchSendsASnapshotOnEachScanAndCellChangeUntilUnwatch() {
        phoneHas(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        val watch = activity.exec("EMTriangulation", "watch")
        // A second watch is registered while the first is active. Only the first receives
        // snapshots, and the second stays silent throughout, even at registration.
        val second = activity.exec("EMTriangulation", "watch")
        assertEquals("the current cells on registration", 5, watch.next().json.getJSONArray("cells").length())

        // A broadcast whose results were not updated sends nothing.
        scanBroadcast(updated = false)
        assertTrue(watch.results.isEmpty())
        scanBroadcast(updated = true)
        val snapshot = watch.next()
        assertTrue(snapshot.keepCallback)
        assertEquals(5, snapshot.json.getJSONArray("cells").length())

        // With READ_PHONE_STATE granted, changing the cell list alone pushes a snapshot, here
        // holding one cell.
        telephony.setAllCellInfo(cells.take(1))
        assertEquals(1, watch.next().json.getJSONArray("cells").length())
        assertTrue(second.results.isEmpty())

        // unwatch answers OK on its own callback and closes the watch callback with a final OK
        // result whose keepCallback is false. Broadcasts after that reach nobody.
        assertTrue(activity.exec("EMTriangulation", "unwatch").next().ok)
        val end = watch.next()
        assertTrue(end.ok)
        assertFalse(end.keepCallback)
        scanBroadcast(updated = true)
        assertTrue(watch.results.isEmpty())
    }

    @Test
    fun watchWithoutPhonePermissionReportsOnlyWifiScans() {
        phoneHas(Manifest.permission.ACCESS_FINE_LOCATION)
        val watch = activity.exec("EMTriangulation", "watch")
        telephony.setAllCellInfo(cells.take(1))
        // Without READ_PHONE_STATE, neither registration nor a cell change sends anything, even
        // after waiting. Only a scan broadcast produces a snapshot.
        Thread.sleep(200)
        assertTrue(watch.results.isEmpty())
        scanBroadcast(updated = true)
        assertTrue(watch.next().ok)
    }
}
