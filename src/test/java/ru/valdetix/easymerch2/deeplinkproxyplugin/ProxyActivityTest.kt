/*
 * Drives ProxyActivity and the DeeplinkProxy plugin together. ProxyActivity catches a browsable
 * deep link, shows a waiting screen, and forwards the link to MainActivity with an added proxy_uid
 * query parameter. Each test opens a proxy, reads that uid from the forwarded intent, and passes
 * it to sendResult through MainActivity's exec. The plugin then sets the proxy's activity result
 * and finishes it. A result needs the matching uid and is accepted only once. The cancel option,
 * the cancel button, the cancel action and destroying the proxy without a result all end it as
 * cancelled, with reason user_cancelled where checked.
 */
package ru.valdetix.easymerch2.deeplinkproxyplugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.text

@RunWith(RobolectricTestRunner::class)
class ProxyActivityTest {
    /**
     * MainActivity is started first so that the DeeplinkProxy plugin exists to receive sendResult
     * and isActive.
     */
    private val main: MainActivity = startMainActivity().get()
    /**
     * The caller extra and the id query parameter must reach MainActivity unchanged.
     */
    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("app://order?id=7"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .putExtra("caller", "shop")

    private fun openProxy(intent: Intent = link): ActivityController<ProxyActivity> =
        Robolectric.buildActivity(ProxyActivity::class.java, intent).setup()

    /**
     * Takes the next intent the proxy started; each call consumes one, so a second call sees only
     * later starts.
     */
    private fun ProxyActivity.forwarded(): Intent = shadowOf(this).nextStartedActivity

    /**
     * sendResult must echo back the uid the proxy added to the forwarded link.
     */
    private fun ProxyActivity.uid() = forwarded().data!!.getQueryParameter("proxy_uid")!!

    private fun sendResult(data: String, options: JSONObject) =
        main.exec("DeeplinkProxy", "sendResult", JSONObject(data), options).next()

    /**
     * Indexes 0 to 3 are the proxy's two texts and two buttons, in the order checked below.
     */
    private fun ProxyActivity.button(index: Int) =
        (findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout).getChildAt(index)

    @Test
    fun deepLinkShowsTheWaitingScreenAndForwardsToMainActivity() {
        // Only ProxyActivity may match this browsable link; single fails if MainActivity or any
        // other activity also matches.
        val matches = main.packageManager.queryIntentActivities(link, 0)
        assertEquals(ProxyActivity::class.java.name, matches.single().activityInfo.name)

        val proxy = openProxy().get()
        val texts = (0..3).map { (proxy.button(it) as TextView).text.toString() }
        // The expected texts are looked up by resource name, so the check holds in any locale.
        assertEquals(listOf("WAITING_FOR_RESULT", "APP_PROCESS_REQUEST", "BUTTON_OPEN_APP", "BUTTON_CANCEL").map {
            proxy.getString(proxy.resources.getIdentifier(it, "string", proxy.packageName))
        }, texts)

        val forwarded = proxy.forwarded()
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        assertEquals("7", forwarded.data!!.getQueryParameter("id"))
        assertTrue(forwarded.data!!.getQueryParameter("proxy_uid")!!.isNotEmpty())
        assertEquals("shop", forwarded.getStringExtra("caller"))
        // The forwarded start is marked from_proxy and carries NEW_TASK.
        assertTrue(forwarded.getBooleanExtra("from_proxy", false))
        assertTrue(forwarded.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun sendResultReturnsTheDataToTheCaller() {
        val proxy = openProxy().get()
        // JSON values map to Bundle types: 7 becomes an int, 5000000000 a long because it exceeds
        // the Int range, and 9.5 a double. Nested objects become Bundles, and arrays become a
        // serializable ArrayList whose objects are again Bundles.
        val answer = sendResult(
            """{"id": 7, "big": 5000000000, "price": 9.5, "paid": true, "nested": {"name": "tea"}, "items": [1, "two", {"three": 3}]}""",
            JSONObject().put("cancel", false).put("proxy_uid", proxy.uid()),
        )
        assertEquals("Result sent", answer.text)
        assertEquals(Activity.RESULT_OK, shadowOf(proxy).resultCode)
        val extras = shadowOf(proxy).resultIntent.extras!!
        assertEquals(7, extras.getInt("id"))
        assertEquals(5000000000L, extras.getLong("big"))
        assertEquals(9.5, extras.getDouble("price"), 0.0)
        assertTrue(extras.getBoolean("paid"))
        assertEquals("tea", extras.getBundle("nested")!!.getString("name"))
        val items = extras.getSerializable("items") as ArrayList<*>
        assertEquals(listOf(1, "two"), items.take(2))
        assertEquals(3, (items[2] as android.os.Bundle).getInt("three"))
        // Delivering the result also finishes the proxy.
        assertTrue(proxy.isFinishing)
    }

    @Test
    fun sendResultWithCancelGivesResultCanceled() {
        val proxy = openProxy().get()
        assertTrue(sendResult("{}", JSONObject().put("cancel", true).put("proxy_uid", proxy.uid())).ok)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(proxy).resultCode)
    }

    @Test
    fun aWrongUidOrASecondResultIsRefused() {
        val proxy = openProxy().get()
        // A mismatched uid gets an error result and leaves the proxy open and waiting.
        val wrong = sendResult("{}", JSONObject().put("cancel", false).put("proxy_uid", "other"))
        assertFalse(wrong.ok)
        assertTrue(wrong.text.startsWith("Get wrong proxy uid"))
        assertFalse(proxy.isFinishing)

        val uid = proxy.uid()
        assertTrue(sendResult("""{"n": 1}""", JSONObject().put("cancel", false).put("proxy_uid", uid)).ok)
        // The second result is refused, and the first one's n of 1 stays in the result intent.
        val second = sendResult("""{"n": 2}""", JSONObject().put("cancel", false).put("proxy_uid", uid))
        assertEquals("Result already returned, ignoring", second.text)
        assertEquals(1, shadowOf(proxy).resultIntent.getIntExtra("n", 0))
    }

    @Test
    fun isActiveTellsWhetherAProxyIsWaiting() {
        val controller = openProxy()
        // isActive is true while a proxy lives and false once it has been destroyed.
        assertTrue(main.exec("DeeplinkProxy", "isActive").next().json.getBoolean("isActive"))
        controller.pause().stop().destroy()
        assertFalse(main.exec("DeeplinkProxy", "isActive").next().json.getBoolean("isActive"))
    }

    @Test
    fun cancelButtonCancelIntentAndLeavingWithoutResultCancel() {
        val byButton = openProxy().get()
        byButton.forwarded()
        (byButton.button(3) as Button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(byButton).resultCode)
        assertEquals("user_cancelled", shadowOf(byButton).resultIntent.getStringExtra("reason"))
        assertTrue(byButton.isFinishing)

        // Opened with the cancel action, the proxy cancels at once and forwards nothing to
        // MainActivity.
        val byIntent = openProxy(Intent(ProxyActivity.ACTION_CANCEL_OPERATION, Uri.parse("app://order"))).get()
        assertEquals("user_cancelled", shadowOf(byIntent).resultIntent.getStringExtra("reason"))
        assertNull(shadowOf(byIntent).nextStartedActivity)

        val leaving = openProxy()
        // Destroying a proxy that never got a result sets RESULT_CANCELED with reason
        // user_cancelled.
        leaving.pause().stop().destroy()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(leaving.get()).resultCode)
        assertEquals("user_cancelled", shadowOf(leaving.get()).resultIntent.getStringExtra("reason"))
    }

    @Test
    fun openAppButtonStartsMainActivityAgain() {
        val proxy = openProxy().get()
        val first = proxy.forwarded()
        (proxy.button(2) as Button).performClick()
        val again = proxy.forwarded()
        assertEquals(MainActivity::class.java.name, again.component!!.className)
        assertEquals(first.data, again.data)
    }

    @Test
    fun jsonToBundleRefusesNullValues() {
        val proxy = openProxy().get()
        // JSON null at the top level or inside an array has no Bundle form, and jsonToBundle
        // throws.
        assertThrows(Exception::class.java) { proxy.jsonToBundle(JSONObject("""{"a": null}""")) }
        assertThrows(Exception::class.java) { proxy.jsonToBundle(JSONObject("""{"a": [1, null]}""")) }
    }
}
