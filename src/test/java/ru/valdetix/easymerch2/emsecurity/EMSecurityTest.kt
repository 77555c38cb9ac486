/*
 * Checks EMSecurity's availability probes for Google Play services and HMS Core, and its two token
 * actions. Installed packages are faked through Robolectric's package manager. The probes answer
 * "1" or "0" as the message. When called with true, a probe may also start an activity offering to
 * install what is missing, and the tests read that activity from the application's
 * started-activity queue. genSysIntegrityToken is tested in three ways: end to end, through its
 * error paths, and through its task listener class, which is reached by reflection and whose three
 * callbacks each answer once.
 */
package ru.valdetix.easymerch2.emsecurity

import android.content.Intent
import android.content.pm.PackageInfo
import android.util.Base64
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp
import org.apache.cordova.CallbackContext
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.RecordingCallback
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.systemWebView
import ru.valdetix.easymerch2.text

@RunWith(RobolectricTestRunner::class)
class EMSecurityTest {
    private val activity: MainActivity = startMainActivity().get()

    /**
     * Registering the com.huawei.hwid package is what makes HMS count as present. The default
     * version code is accepted, while the lower one used further down is treated as outdated.
     */
    private fun installHmsCore(versionCode: Long = 60000000L) {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.huawei.hwid"
            longVersionCode = versionCode
        })
    }

    /**
     * Pops the next activity started from the application, or null if none was started, so each
     * call consumes what it returns.
     */
    private fun nextStarted(): Intent? = shadowOf(activity.application).nextStartedActivity

    private fun sysIntegrity(request: JSONObject) = activity.exec("EMSecurity", "genSysIntegrityToken", request)

    @Test
    fun withoutPlayServicesGmsIsUnavailableAndAFixIsOffered() {
        // With no Play Store installed, asking for a resolution starts nothing.
        assertEquals("0", activity.exec("EMSecurity", "isGMSAvailable", true).next().message)
        assertNull("no fix without the Play Store", nextStarted())
        // With the Play Store present but no Play services, true opens a Play Store page for
        // com.google.android.gms and false starts nothing.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        assertEquals("0", activity.exec("EMSecurity", "isGMSAvailable", false).next().message)
        assertNull(nextStarted())
        assertEquals("0", activity.exec("EMSecurity", "isGMSAvailable", true).next().message)
        val fix = nextStarted()!!
        assertEquals("com.android.vending", fix.`package`)
        assertEquals("com.google.android.gms", fix.data!!.getQueryParameter("id"))
    }

    @Test
    fun playIntegrityTokenNeedsPlayServices() {
        // Without Play services the action answers gms_not_available. A request without a nonce
        // throws JSONException out of exec instead.
        val answer = activity.exec("EMSecurity", "genPlayIntegrityToken", JSONObject().put("nonce", "n0nce")).next()
        assertEquals("gms_not_available", answer.text)
        assertThrows(JSONException::class.java) { activity.exec("EMSecurity", "genPlayIntegrityToken", JSONObject()) }
    }

    @Test
    fun hmsIsAvailableWhenHmsCoreIsInstalled() {
        // Without HMS Core, true opens the market page for com.huawei.hwid.
        assertEquals("0", activity.exec("EMSecurity", "isHMSAvailable", true).next().message)
        assertEquals("market://details?id=com.huawei.hwid", nextStarted()!!.dataString)
        installHmsCore()
        assertEquals("1", activity.exec("EMSecurity", "isHMSAvailable", false).next().message)
    }

    @Test
    fun sysIntegrityTokenIsBuiltFromTheRequest() {
        // Without HMS Core the request is refused with hms_not_available.
        assertEquals("hms_not_available", sysIntegrity(JSONObject().put("nonce", "abc").put("appId", "42")).next().text)
        installHmsCore()
        val callback = sysIntegrity(JSONObject().put("nonce", "abc").put("appId", "42").put("alg", "PS256"))
        // The token splits at its dots into a header, a payload and an empty third part. The
        // header holds the requested alg. The payload holds the nonce Base64-encoded and the appId
        // as given.
        val token = callback.next().json.getString("token").split(".")
        assertEquals(3, token.size)
        val header = JSONObject(String(Base64.decode(token[0], Base64.URL_SAFE)))
        val payload = JSONObject(String(Base64.decode(token[1], Base64.URL_SAFE)))
        assertEquals("PS256", header.getString("alg"))
        assertEquals("abc", String(Base64.decode(payload.getString("nonce"), Base64.DEFAULT)))
        assertEquals("42", payload.getString("appId"))
        assertEquals("", token[2])
        // The pause gives any late second answer time to arrive, and none may.
        Thread.sleep(200)
        assertTrue("one answer per request", callback.results.isEmpty())
        // Leaving out either required field throws out of exec.
        assertThrows(JSONException::class.java) { sysIntegrity(JSONObject().put("nonce", "abc")) }
        assertThrows(JSONException::class.java) { sysIntegrity(JSONObject().put("appId", "42")) }
    }

    @Test
    fun failedSysIntegrityRequestsReachTheErrorCallback() {
        installHmsCore()
        // An empty nonce is present in the JSON, so it gets past parsing. The plugin's own check
        // then refuses it with an error message rather than an exception.
        assertEquals("nonce and appId are required", sysIntegrity(JSONObject().put("nonce", "").put("appId", "42")).next().text)

        // An older HMS Core version counts as unusable. With needResolve true the market page is
        // also opened; without it, only the error is answered and nothing is started.
        installHmsCore(versionCode = 30000000L)
        val outdated = sysIntegrity(JSONObject().put("nonce", "abc").put("appId", "42").put("needResolve", true)).next()
        assertEquals("HMS Core must be installed or updated", outdated.text)
        assertEquals("market://details?id=com.huawei.hwid", nextStarted()!!.dataString)
        assertFalse(sysIntegrity(JSONObject().put("nonce", "abc").put("appId", "42")).next().ok)
        assertNull(nextStarted())
    }

    @Test
    fun listenerAnswersCancelFailureAndSuccess() {
        // The listener class is private, so it is built by reflection from a callback and a
        // boolean, passed as true here.
        val type = Class.forName("ru.valdetix.easymerch2.emsecurity.EMSecurity\$SysIntegrityTokenListener")
        val constructor = type.getConstructor(CallbackContext::class.java, Boolean::class.javaPrimitiveType)
        // Each listener gets its own RecordingCallback bound to the activity's Cordova web view,
        // so its answers can be read apart from the others.
        fun listener() = RecordingCallback(activity.systemWebView().cordovaWebView).let {
            it to constructor.newInstance(it, true)
        }

        val (canceled, onCancel) = listener()
        (onCancel as com.huawei.hmf.tasks.OnCanceledListener).onCanceled()
        assertEquals("canceled", canceled.next().text)

        val (failed, onFailure) = listener()
        val resolution = android.app.PendingIntent.getActivity(activity, 0, Intent("fix"), android.app.PendingIntent.FLAG_IMMUTABLE)
        (onFailure as com.huawei.hmf.tasks.OnFailureListener).onFailure(ResolvableApiException("update", resolution))
        assertEquals("update", failed.next().text)
        // With the boolean true, a resolvable failure answers its message and also starts the
        // failure's PendingIntent, seen here by that intent's action.
        assertEquals("fix", nextStarted()!!.action)

        val (succeeded, onSuccess) = listener()
        @Suppress("UNCHECKED_CAST")
        (onSuccess as com.huawei.hmf.tasks.OnSuccessListener<SysIntegrityResp>).onSuccess(SysIntegrityResp("t0ken"))
        // Success answers a JSON object holding only the token.
        assertEquals("""{"token":"t0ken"}""", succeeded.next().message)
    }
}
