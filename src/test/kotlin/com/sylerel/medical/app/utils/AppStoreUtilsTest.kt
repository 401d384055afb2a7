/*
 * Checks how AppStoreUtils opens links against a package manager that starts empty and gains apps
 * as install adds them. checkActivities makes a start with no matching activity throw, and that is
 * what drives the fallbacks.
 */
package com.sylerel.medical.app.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStoreUtilsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()

    init {
        // With this on, startActivity throws ActivityNotFoundException when nothing resolves, as
        // it would on a device.
        shadowOf(activity.application).checkActivities(true)
    }

    /** Installs an app that opens https links. */
    private fun install(packageName: String) {
        val component = ComponentName(packageName, "$packageName.View")
        val packageManager = shadowOf(activity.packageManager)
        packageManager.addActivityIfNotPresent(component)
        // VIEW with DEFAULT and the https scheme lets the fake app answer the links under test.
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    /**
     * Each call takes the next recorded start, so starts are read in order.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aboutOpensThePlayStoreThenABrowserThenTellsTheUser() {
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        // With nothing installed both tries fail and only the toast is left.
        assertEquals("Neither Google Play nor browser installed.", ShadowToast.getTextOfLatestToast())

        install("com.example.browser")
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        val inBrowser = started()
        // The browser fallback sets no package, so any https handler may take it.
        assertEquals(null, inBrowser.`package`)
        assertEquals(Uri.parse(AppStoreUtils.appLink4About), inBrowser.data)

        install("com.android.vending")
        AppStoreUtils.startPlayStoreForAppFromAbout(activity)
        val inStore = started()
        // Once the store package is installed it is targeted by name first.
        assertEquals("com.android.vending", inStore.`package`)
        assertEquals(AppStoreUtils.appLink4About, inStore.data.toString())
    }

    @Test
    fun developerOpensThePublisherPage() {
        install("com.android.vending")

        AppStoreUtils.startPlayStoreForDeveloper(activity)

        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("https://play.google.com/store/apps/developer?id=Soft24hours", intent.data.toString())
    }
}
