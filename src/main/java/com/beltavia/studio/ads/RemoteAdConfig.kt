/*
 * Holds the ad unit IDs and network settings and refreshes them from a remote JSON endpoint on one
 * background thread. get layers the values saved in SharedPreferences over the in-memory current
 * Config. refresh fetches the endpoint and picks the first enabled network entry. It saves the
 * resolved fields, replaces current and passes the result to the callback. On any exception the
 * callback still gets get's merged values, and it always runs on the executor thread.
 */
package com.beltavia.studio.ads

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object RemoteAdConfig {

    private const val TAG = "RemoteAdConfig"
    private const val API_URL = "https://ads-config.example/admin/api/ad-config.php"
    private const val PREFS = "remote_ad_config"
    private const val DEFAULT_APP_OPEN = "YOUR_APP_OPEN_AD_UNIT_ID"
    private const val DEFAULT_INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private const val DEFAULT_BANNER = "YOUR_BANNER_AD_UNIT_ID"

    /**
     * A single worker runs refreshes one after another, so two fetches never interleave their
     * preference writes or their updates to current.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Volatile so that a Config assigned on the executor thread is visible to get calls on other
     * threads.
     */
    @Volatile
    private var current = Config()

    data class Config(
        val appOpen: String = DEFAULT_APP_OPEN,
        val interstitial: String = DEFAULT_INTERSTITIAL,
        val banner: String = DEFAULT_BANNER,
        val admobEnabled: Boolean = true,
        val network: String = "admob",
        val appId: String = "",
        val enabled: Boolean = true,
    )

    /**
     * Each saved key wins, and a missing key falls back to the matching field of current. For
     * example, if "banner" was never stored, the result carries DEFAULT_BANNER until a refresh
     * sets another value.
     */
    fun get(context: Context): Config {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return current.copy(
            appOpen = saved.getString("app_open", current.appOpen) ?: current.appOpen,
            interstitial = saved.getString("interstitial", current.interstitial) ?: current.interstitial,
            banner = saved.getString("banner", current.banner) ?: current.banner,
            admobEnabled = saved.getBoolean("admob_enabled", current.admobEnabled),
            network = saved.getString("network", current.network) ?: current.network,
            appId = saved.getString("app_id", current.appId) ?: current.appId,
            enabled = saved.getBoolean("enabled", current.enabled),
        )
    }

    fun refresh(context: Context, onUpdated: ((Config) -> Unit)? = null) {
        val appContext = context.applicationContext
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(API_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7_000
                    readTimeout = 7_000
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                }
                // A non-2xx status throws here and goes to the catch block, which reports the
                // cached or default values.
                if (connection.responseCode !in 200..299) error("Ad config HTTP ${connection.responseCode}")
                val body = connection.inputStream.bufferedReader().use(BufferedReader::readText)
                val root = JSONObject(body)
                // A missing "ok" field counts as false and is treated as a failure.
                if (!root.optBoolean("ok", false)) error("Ad config response not ok")

                // Use the first network entry marked as enabled.
                val networks = root.optJSONArray("networks")
                // Array items that are not objects, or lack enabled=true, are skipped. A missing
                // networks array gives an empty range, so selected becomes null.
                val selected = (0 until (networks?.length() ?: 0)).asSequence()
                    .mapNotNull { index -> networks?.optJSONObject(index)?.takeIf { item -> item.optBoolean("enabled", false) } }
                    .firstOrNull()

                // Read before any write, so fields absent from the chosen entry keep the stored or
                // default value.
                val fallback = get(appContext)
                if (selected == null) {
                    // With no enabled entry, ads are switched off but stored IDs are kept; only
                    // the two flags are persisted.
                    val config = fallback.copy(admobEnabled = false, enabled = false)
                    appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("enabled", false)
                        .putBoolean("admob_enabled", false)
                        .apply()
                    current = config
                    onUpdated?.invoke(config)
                    return@execute
                }

                // "network" takes precedence over "network_name". For example, "Google_AdMob"
                // lowercases to "google_admob" and then becomes "admob".
                val network = selected.optString("network", selected.optString("network_name", "admob"))
                    .lowercase()
                    .replace("google_admob", "admob")
                val placements = selected.optJSONObject("placements") ?: JSONObject()
                // App-open IDs are read only for admob; other networks keep the fallback.
                val appOpen = if (network == "admob") {
                    firstNonBlank(placements.optString("app_open"), selected.optString("app_open_id"), fallback.appOpen)
                } else {
                    fallback.appOpen
                }
                val interstitial = firstNonBlank(
                    placements.optString("interstitial"),
                    selected.optString("interstitial_id"),
                    selected.optString("interstitial_ad_unit_id"),
                    fallback.interstitial,
                )
                // For a non-admob network with no banner fields, banner ends up empty rather than
                // inheriting the admob fallback.
                val banner = firstNonBlank(
                    placements.optString("banner"),
                    selected.optString("banner_id"),
                    selected.optString("banner_ad_unit_id"),
                    if (network == "admob") fallback.banner else "",
                )
                val appId = firstNonBlank(selected.optString("app_id"), selected.optString("game_id"), selected.optString("sdk_key"), fallback.appId)
                // Always true here, because selected was chosen only from entries with
                // enabled=true.
                val enabled = selected.optBoolean("enabled", false)
                val config = Config(
                    appOpen = appOpen,
                    interstitial = interstitial,
                    banner = banner,
                    admobEnabled = enabled && network == "admob",
                    network = network,
                    appId = appId,
                    enabled = enabled,
                )
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("app_open", appOpen)
                    .putString("interstitial", interstitial)
                    .putString("banner", banner)
                    .putString("network", network)
                    .putString("app_id", appId)
                    .putBoolean("admob_enabled", config.admobEnabled)
                    .putBoolean("enabled", enabled)
                    .apply()
                current = config
                onUpdated?.invoke(config)
            } catch (error: Exception) {
                Log.w(TAG, "Could not refresh ad config; using cached/default IDs", error)
                // On failure the caller still receives a usable Config built from the saved and
                // in-memory values.
                onUpdated?.invoke(get(appContext))
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Skips null, blank and the literal "null" string; if no value qualifies, the result is empty.
     */
    private fun firstNonBlank(vararg values: String?): String = values.firstOrNull { !it.isNullOrBlank() && it != "null" }.orEmpty()
}
