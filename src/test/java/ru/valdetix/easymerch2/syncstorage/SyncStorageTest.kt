/*
 * Exercises SyncStorage in two ways. One is its synchronous JavaScript interface, fetched from the
 * shadow WebView under _SyncStorageBridge and called directly. The other is the plugin actions
 * getObject and dropStorage, sent through exec. Both sides address values by storage name and key
 * and see the same data. The files live under the app's .SyncStorage directory, which the tests
 * inspect directly.
 */
package ru.valdetix.easymerch2.syncstorage

import android.app.Activity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valdetix.easymerch2.MainActivity
import ru.valdetix.easymerch2.exec
import ru.valdetix.easymerch2.json
import ru.valdetix.easymerch2.ok
import ru.valdetix.easymerch2.startMainActivity
import ru.valdetix.easymerch2.systemWebView
import ru.valdetix.easymerch2.text

@RunWith(RobolectricTestRunner::class)
class SyncStorageTest {
    private val activity: MainActivity = startMainActivity().get()
    private val bridge = shadowOf(activity.systemWebView()).getJavascriptInterface("_SyncStorageBridge") as SyncStorage
    private val root = activity.getDir(".SyncStorage", Activity.MODE_PRIVATE)

    private fun getObject(key: String) = activity.exec("SyncStorage", "getObject", key).next()

    @Test
    fun bridgeSetsGetsAndRemovesValues() {
        assertTrue(bridge.setValue("user", "name", "Ann"))
        assertEquals("Ann", bridge.getValue("user", "name"))
        // A null value removes the key.
        assertTrue(bridge.setValue("user", "name", null))
        assertNull(bridge.getValue("user", "name"))
        assertTrue(bridge.setValue("user", "city", "Omsk"))
        assertTrue(bridge.removeValue("user", "city"))
        // Removing a key that is already missing still answers true.
        assertTrue(bridge.removeValue("user", "city"))
        assertNull(bridge.getValue("user", "city"))
    }

    @Test
    fun getObjectListsTheStorageAndDropStorageEmptiesIt() {
        bridge.setValue("cart", "a", "1")
        bridge.setValue("cart", "b", "2")
        bridge.setValue("other", "c", "3")
        val listed = getObject("cart").json
        // getObject lists only the keys of the named storage. Dropping cart leaves other
        // untouched, and cart can be written again.
        assertEquals(2, listed.length())
        assertEquals("1", listed.getString("a"))
        assertEquals("2", listed.getString("b"))

        assertTrue(activity.exec("SyncStorage", "dropStorage", "cart").next().ok)
        assertEquals(0, getObject("cart").json.length())
        assertNull(bridge.getValue("cart", "a"))
        assertEquals("3", bridge.getValue("other", "c"))
        assertTrue(bridge.setValue("cart", "a", "again"))
        assertEquals("again", bridge.getValue("cart", "a"))
    }

    @Test
    fun writesGoThroughTmpAndReadsJoinLines() {
        assertTrue(bridge.setValue("notes", "n", "one\r\ntwo\n"))
        // After the write, the key's file sits in main-notes and tmp-notes is left as an empty
        // directory. The read joins lines with \n and drops the trailing break, so "one\r\ntwo\n"
        // reads as "one\ntwo".
        assertEquals(listOf("n"), File(root, "main-notes").list()!!.toList())
        assertEquals(0, File(root, "tmp-notes").list()!!.size)
        assertEquals("one\ntwo", bridge.getValue("notes", "n"))
    }

    @Test
    fun pathsThatLeaveTheRootOrTheFolderAreRefused() {
        // Names using .. to climb out of the root or out of a storage folder are refused by every
        // entry point. Setters and removers answer false, getValue answers null, and the plugin
        // actions answer error texts.
        assertFalse(bridge.setValue("x/../../escape", "k", "v"))
        assertFalse(bridge.setValue("notes", "../../outside", "v"))
        assertFalse(File(root, "outside").exists())
        assertNull(bridge.getValue("notes", "../main-notes/x"))
        assertFalse(bridge.removeValue("notes", "../x"))
        assertEquals("cannot_create", getObject("a/../../b").text)
        assertEquals("cannot_clear", activity.exec("SyncStorage", "dropStorage", "x/../../y").next().text)
    }

}
