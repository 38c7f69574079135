/*
 * Sends analytics events and user properties through Firebase Analytics from one shared object.
 * init must run first: it creates the analytics instance, sets a ten-minute session timeout, turns
 * collection on and pushes the user properties. These are the version code, build type, locale,
 * dark-theme setting and both star counts, all sent as strings. The log methods add level or
 * setting details as event parameters.
 */
package net.quatenia.color.log

import android.content.Context
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale
import java.util.concurrent.TimeUnit

import net.quatenia.color.data.LevelMetadata
import net.quatenia.color.data.sharedprefs.Stars
import net.quatenia.color.settings.Settings

object Logger {
    /**
     * Assigned only in init, so any other method called before it throws.
     */
    private lateinit var logger: FirebaseAnalytics

    fun init(context: Context) {
        logger = FirebaseAnalytics.getInstance(context.applicationContext)
        logger.setSessionTimeoutDuration(TimeUnit.MINUTES.toMillis(10))
        logger.setAnalyticsCollectionEnabled(true)
        refreshUserProperties(context)
    }

    fun refreshUserProperties(context: Context) {
        // Reads the app's own package info and takes the long version code.
        val version = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        logger.setUserProperty(Constants.UserProperty.VERSION_CODE, version.toString())
        // Build type is always sent as the fixed string release.
        logger.setUserProperty(Constants.UserProperty.BUILD_TYPE, "release")
        logger.setUserProperty(Constants.UserProperty.LOCALE, Locale.getDefault().toLanguageTag())

        logger.setUserProperty(Constants.UserProperty.DARK_THEME, Settings.get(Settings.DARK_THEME, context).toString())

        refreshStarUserProperties(context)
    }

    fun refreshStarUserProperties(context: Context) {
        logger.setUserProperty(Constants.UserProperty.LIFETIME_STARS, Stars.getLifetimeStars(context).toString())
        logger.setUserProperty(Constants.UserProperty.CURRENT_STARS, Stars.getStars(context).toString())
    }

    fun logForLevel(level: LevelMetadata, event: String, duration: Long? = null) {
        val bundle = Bundle()
        bundle.putString("level_id", level.id)
        bundle.putInt("level_num", level.num)
        // The duration parameter is added only when one is passed; otherwise the event carries
        // just the level id and number.
        duration?.let { bundle.putLong("duration", duration) }

        logger.logEvent(event, bundle)
    }

    fun logSetting(setting: Settings.BooleanSetting, value: Boolean) {
        val bundle = Bundle()
        bundle.putString("setting", setting.key)
        // The boolean is sent as the string true or false.
        bundle.putString("value", value.toString())

        logger.logEvent("settings_change", bundle)
    }

    fun log(event: String) {
        logger.logEvent(event, Bundle())
    }
}
