/*
 * Builds Play Store links for this app and its publisher and opens them with ACTION_VIEW intents.
 * Each launcher first targets the Play Store app by package. It then clears the package so any app
 * that can view the link may open it, and shows a toast when neither is installed.
 */
package com.sylerel.medical.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication

object AppStoreUtils {

    @JvmStatic
    val appLink
        get() = "https://play.google.com/store/apps/details?id=com.soft24hours.dictionaries.dictionary25"

    @JvmStatic
    val appLink4Pdf
        get() = "https://play.google.com/store/apps/details?id=com.soft24hours.dictionaries.dictionary25&referrer=utm_source%3Dourapps%26utm_term%3Dpdf"

    val appLink4About
        get() = "https://play.google.com/store/apps/details?id=com.soft24hours.dictionaries.dictionary25&referrer=utm_source%3Dourapps%26utm_term%3Dabout"

    val appLink4Share
        get() = "https://share.example/chemicalelement"

    /**
     * The publisher name comes from a string resource and is placed as is into the id query
     * parameter.
     */
    fun getPublisherLink(context: Context): String {
        val publisher = context.getString(R.string.publisher_name)
        return "https://play.google.com/store/apps/developer?id=$publisher"
    }

    fun startPlayStoreForAppFromAbout(context: Context) {

        // appendQueryParameter encodes the referrer's "=" and "&", so this URI matches the
        // pre-encoded appLink4About form.
        val intent = Intent(Intent.ACTION_VIEW, Uri.Builder()
                .scheme("https")
                .authority("play.google.com")
                .path("store/apps/details")
                .appendQueryParameter("id", "com.soft24hours.dictionaries.dictionary25")
                .appendQueryParameter("referrer", "utm_source=ourapps&utm_term=about")
                .build())
                .setPackage("com.android.vending")

        // Try Google Play first, then any app that can open the link
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                // setPackage(null) changes and returns the same intent, removing the Play Store
                // restriction so the system chooses any matching activity.
                context.startActivity(intent.setPackage(null))
            } catch (e: ActivityNotFoundException) {
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }

    /**
     * This uses the same two-step fallback as startPlayStoreForAppFromAbout, aimed at the
     * publisher page.
     */
    fun startPlayStoreForDeveloper(context: Context) {

        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse(getPublisherLink(context)))
                .setPackage("com.android.vending")

        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                context.startActivity(intent.setPackage(null))
            } catch (e: ActivityNotFoundException) {
                MyApplication.showToast("Neither Google Play nor browser installed.")
            }
        }
    }
}
