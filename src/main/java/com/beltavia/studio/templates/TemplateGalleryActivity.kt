/*
 * Fetches a JSON catalog of video templates, m3u8 streams and YouTube links from a server and
 * shows it in a two-column grid that has a full-row GalleryDisplayItem.Ad entry after every fourth
 * item. onCreate starts ad initialization and mounts the Compose screen. A LaunchedEffect then
 * calls refreshData, which runs loadGalleryData on the IO dispatcher and writes the result into
 * Compose state that the grid reads. Pull-to-refresh and the toolbar button reuse refreshData
 * without the full-screen spinner. openFeedAt serializes the current streams and YouTube entries
 * with buildFeedJson and starts the player only from the interstitial callback.
 */
package com.beltavia.studio.templates

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.beltavia.studio.AdMobManager
import com.google.android.gms.ads.MobileAds
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class TemplateGalleryActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContentView, so every composable and callback that reads it
     * finds it initialized.
     */
    lateinit var adMobManager: AdMobManager
    /**
     * Compose state, so flipping it to true recomposes the bottom bar and adds the banner; it
     * never goes back to false.
     */
    private var adsReady by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adMobManager = AdMobManager.getInstance(applicationContext)
        // The completion callback may not arrive on the main thread, so the state write is posted
        // with runOnUiThread; no banner view is created before initialization finishes.
        MobileAds.initialize(this) {
            runOnUiThread {
                adsReady = true
            }
        }
        adMobManager.onActivityEntered()
        // Content is set last so that adMobManager is already assigned when the first composition
        // runs.
        setContentView(ComposeView(this).apply { setContent { TemplateGalleryScreen() } })
    }

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
    @Composable
    private fun TemplateGalleryScreen() {
        // These three are kept as MutableState holders, not only as delegated vars, because the
        // holders themselves are passed to GalleryGridItemContent; remember keeps them across
        // recompositions.
        val templatesState = remember { mutableStateOf<List<VideoTemplate>>(emptyList()) }
        val m3u8VideosState = remember { mutableStateOf<List<M3u8Video>>(emptyList()) }
        val youtubeVideosState = remember { mutableStateOf<List<YoutubeVideo>>(emptyList()) }
        var templates by templatesState
        var m3u8Videos by m3u8VideosState
        var youtubeVideos by youtubeVideosState
        // Starts true so the first frame shows the spinner before the LaunchedEffect's load
        // begins.
        var isLoading by remember { mutableStateOf(true) }
        var isRefreshing by remember { mutableStateOf(false) }
        var loadError by remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()

        // showLoading: full-screen spinner instead of the pull-to-refresh indicator
        suspend fun refreshData(showLoading: Boolean) {
            // The chosen flag picks which indicator shows: isLoading swaps the whole content for a
            // spinner, while isRefreshing only drives the pull indicator over the existing grid.
            if (showLoading) {
                isLoading = true
            } else {
                isRefreshing = true
            }
            // loadGalleryData blocks on network I/O and catches its own exceptions, so this always
            // returns a result; the assignments below run back on the calling coroutine's context.
            val result = withContext(Dispatchers.IO) { loadGalleryData() }
            // All four fields are replaced together, so a failed refresh, which returns empty
            // lists, also clears previously shown items and leads to the error text.
            templates = result.templates
            m3u8Videos = result.m3u8
            youtubeVideos = result.youtube
            loadError = result.error
            // Both flags are cleared whichever one was set, ending either indicator.
            isLoading = false
            isRefreshing = false
        }

        // Ignores a new request while a pull refresh is running, so repeated pulls or taps do not
        // start parallel loads; the trailing Unit gives the lambda the () -> Unit type the refresh
        // state expects.
        val onRefresh = {
            if (!isRefreshing) {
                scope.launch {
                    refreshData(showLoading = false)
                }
            }
            Unit
        }
        val pullRefreshState = rememberPullRefreshState(isRefreshing, onRefresh)
        // The index is a position in the combined feed, with streams first and YouTube entries
        // after them, matching the order buildFeedJson writes; the feed is built from the lists
        // current at tap time.
        val openFeedAt = { index: Int ->
            val feedJson = buildFeedJson(m3u8Videos, youtubeVideos)
            adMobManager.showInterstitialAtNaturalBreak(this, "gallery_to_video_player") {
                // Runs only inside the callback handed to showInterstitialAtNaturalBreak, so the
                // player opens after the ad manager invokes it.
                startActivity(
                    Intent(this, M3u8VideoPlayerActivity::class.java)
                        .putExtra("video_index", index)
                        .putExtra("videos_json", feedJson)
                )
            }
        }

        // The Unit key makes this run once when the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            refreshData(showLoading = true)
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Video Templates", fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = { finish() }) {
                            Icon(Icons.Default.ArrowBack, "Back")
                        }
                    },
                    actions = {
                        IconButton(onClick = { onRefresh() }) {
                            Icon(Icons.Default.Refresh, "Refresh")
                        }
                    }
                )
            },
            bottomBar = {
                if (adsReady) {
                    // The factory runs once, so a single banner view is created and then reused
                    // across recompositions.
                    AndroidView(
                        factory = {
                            adMobManager.createAdaptiveBannerView(this@TemplateGalleryActivity)
                                .apply {
                                    // Full width and wrap-content height let the adaptive banner
                                    // size itself inside the bottom bar.
                                    layoutParams = ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .imePadding()
                    )
                }
            }
        ) { padding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(Color(0xFF0B0B0F))
                    .pullRefresh(pullRefreshState)
            ) {
                Column(Modifier.fillMaxSize()) {
                    // Branch order matters: loading wins over everything, and the error text shows
                    // only when all three lists are empty.
                    when {
                        isLoading ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }

                        // loadError is non-null here because of the check above; on the success
                        // path loadGalleryData never returns all lists empty without an error, so
                        // the else branch always has items.
                        loadError != null && templates.isEmpty() && m3u8Videos.isEmpty() && youtubeVideos.isEmpty() ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = loadError!!,
                                    color = Color.White,
                                    modifier = Modifier.padding(24.dp)
                                )
                            }

                        else -> {
                            // Order is templates, then streams, then YouTube entries, which fixes
                            // each item's position in the grid.
                            val galleryItems = buildList {
                                templates.forEach { add(GalleryItem.Template(it)) }
                                m3u8Videos.forEach { add(GalleryItem.M3u8(it)) }
                                youtubeVideos.forEach { add(GalleryItem.YouTube(it)) }
                            }
                            val displayItems = buildList {
                                galleryItems.forEachIndexed { index, item ->
                                    add(GalleryDisplayItem.Content(item))
                                    // An ad follows every fourth item unless that item is last;
                                    // with 10 items ads follow indices 3 and 7 with positions 0
                                    // and 1, while with 8 items only index 3 gets one, and 4 items
                                    // get none.
                                    if ((index + 1) % 4 == 0 && index != galleryItems.lastIndex) {
                                        add(GalleryDisplayItem.Ad(index / 4))
                                    }
                                }
                            }
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(2),
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(10.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Stable keys from gridKey let the grid keep item state across
                                // refreshes that reorder or insert entries.
                                items(
                                    count = displayItems.size,
                                    key = { index -> gridKey(displayItems[index]) },
                                    span = { index ->
                                        GridItemSpan(
                                            if (displayItems[index] is GalleryDisplayItem.Ad) {
                                                // Ad entries take the full line, so each one sits on
                                                // its own row between pairs of content cells.
                                                maxLineSpan
                                            } else {
                                                1
                                            }
                                        )
                                    }
                                ) { index ->
                                    GalleryGridItemContent(
                                        displayItems,
                                        this@TemplateGalleryActivity,
                                        openFeedAt,
                                        templatesState,
                                        m3u8VideosState,
                                        youtubeVideosState
                                    )(this, index)
                                }
                            }
                        }
                    }
                }
                // Declared after the Column inside the Box, so it draws on top of the grid.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
                // Pinned to the bottom-end corner of the content Box, above the grid, and opens
                // DesktopWebViewActivity.
                FloatingActionButton(
                    onClick = { startActivity(Intent(this@TemplateGalleryActivity, DesktopWebViewActivity::class.java)) },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                    containerColor = Color(0xFF2563EB),
                    contentColor = Color.White
                ) { Icon(Icons.Default.Language, "Open edit page") }
            }
        }
    }

    /**
     * Keys must be unique within the grid; the kind prefix keeps a template, a stream and a
     * YouTube entry that share an id apart, and ads are keyed by their running position.
     */
    private fun gridKey(item: GalleryDisplayItem): String = when (item) {
        is GalleryDisplayItem.Content -> when (val content = item.value) {
            is GalleryItem.Template -> "template_${content.value.id}"
            is GalleryItem.M3u8 -> "m3u8_${content.value.id}"
            is GalleryItem.YouTube -> "youtube_${content.value.id}"
        }
        is GalleryDisplayItem.Ad -> "native_ad_${item.position}"
    }

    /**
     * slotConfig is parsed as a JSON object first and as an array if that fails; a string that is
     * neither makes the JSONArray constructor throw out of this method.
     */
    fun templatesToJson(list: List<VideoTemplate>): String {
        val arr = JSONArray()
        list.forEach { t ->
            val o = JSONObject()
            o.put("id", t.id)
            o.put("title", t.title)
            o.put("category", t.category)
            o.put("thumbnail", t.thumbnail)
            o.put("video", t.video)
            o.put("music", t.music)
            o.put("duration", t.duration)
            o.put("slots", t.slots)
            val sc = try { JSONObject(t.slotConfig) } catch (e: Exception) { JSONArray(t.slotConfig) }
            o.put("slot_config", sc)
            arr.put(o)
        }
        return arr.toString()
    }

    /**
     * On the success path error is null whenever any list is non-empty; when it is set, all three
     * lists are empty.
     */
    data class GalleryLoadResult(
        val templates: List<VideoTemplate>,
        val m3u8: List<M3u8Video>,
        val youtube: List<YoutubeVideo>,
        val error: String?
    )

    /**
     * Blocking network call, so it must run off the main thread, as refreshData does; every
     * exception becomes an error result, never a throw.
     */
    fun loadGalleryData(): GalleryLoadResult {
        return try {
            val conn = URL("https://templates.example/api/templates.php").openConnection() as HttpURLConnection
            // Connect and read limits are each 8 seconds, so a stalled server ends in the
            // connection error message.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.useCaches = false
            // The connection is released even when the status is an error or the read fails.
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }

            // The body is tried both as an object and as an array; whichever parses decides
            // whether keyed arrays or the bare list feed the mixed loop.
            val root = try { JSONObject(body) } catch (_: Exception) { null }
            val rootList = try { JSONArray(body) } catch (_: Exception) { null }

            // Each category accepts several key names; the first one present as an array wins.
            val tplArr = root?.optJSONArray("templates")
            val m3u8Arr = root?.optJSONArray("m3u8_videos")
                ?: root?.optJSONArray("m3u8")
                ?: root?.optJSONArray("streams")
            val youtubeArr = root?.optJSONArray("youtube_videos")
                ?: root?.optJSONArray("youtube")
                ?: root?.optJSONArray("youtubeVideos")
            val templates = mutableListOf<VideoTemplate>()
            val m3u8 = mutableListOf<M3u8Video>()
            val youtube = mutableListOf<YoutubeVideo>()

            // Picks the first non-blank candidate containing "youtu" in any case; optString
            // returns an empty string for missing keys, so absent fields simply fail the test.
            fun youtubeUrl(obj: JSONObject): String {
                return listOf(
                    obj.optString("youtube_url"),
                    obj.optString("youtube"),
                    obj.optString("youtube_link"),
                    obj.optString("url"),
                    obj.optString("video_url")
                ).firstOrNull { it.isNotBlank() && it.contains("youtu", ignoreCase = true) } ?: ""
            }

            // video_url counts only if it contains ".m3u8", so a plain video link there is not
            // taken as a stream.
            fun m3u8Url(obj: JSONObject): String {
                val videoUrl = obj.optString("video_url")
                return listOf(
                    obj.optString("m3u8"),
                    obj.optString("m3u8_url"),
                    obj.optString("stream_url"),
                    if (videoUrl.contains(".m3u8", ignoreCase = true)) videoUrl else ""
                ).firstOrNull { it.isNotBlank() } ?: ""
            }

            // Entries with no usable stream URL are dropped. A missing id defaults to the count
            // kept so far, so the third kept stream without an id gets "m3u8_2"; the title falls
            // back to name, then to "Video i+1".
            fun addM3u8(obj: JSONObject, i: Int) {
                val url = m3u8Url(obj)
                if (url.isBlank()) return
                m3u8.add(
                    M3u8Video(
                        id = obj.optString("id", "m3u8_${m3u8.size}"),
                        title = obj.optString("title", obj.optString("name", "Video ${i + 1}")),
                        thumbnail = obj.optString("thumbnail", obj.optString("thumb", "")),
                        url = url
                    )
                )
            }

            // Same rules as addM3u8 for YouTube entries, with "youtube_" default ids and "YouTube
            // i+1" titles.
            fun addYoutube(obj: JSONObject, i: Int) {
                val url = youtubeUrl(obj)
                if (url.isBlank()) return
                youtube.add(
                    YoutubeVideo(
                        id = obj.optString("id", "youtube_${youtube.size}"),
                        title = obj.optString("title", obj.optString("name", "YouTube ${i + 1}")),
                        thumbnail = obj.optString("thumbnail", obj.optString("thumb", "")),
                        url = url
                    )
                )
            }

            // Non-object elements are skipped, but i still counts them, so default titles follow
            // the raw array position. Default ids count the entries kept, so an entry of the
            // dedicated arrays and one of the mixed array never share one.
            m3u8Arr?.let { for (i in 0 until it.length()) { it.optJSONObject(i)?.let { item -> addM3u8(item, i) } } }

            youtubeArr?.let { for (i in 0 until it.length()) { it.optJSONObject(i)?.let { item -> addYoutube(item, i) } } }

            // mixed array: classify each entry as YouTube, m3u8 or template
            val mixedArray = tplArr ?: rootList ?: JSONArray()
            for (i in 0 until mixedArray.length()) {
                val obj = mixedArray.optJSONObject(i) ?: continue
                val typeText = obj.optString("type").lowercase()
                val youtubeUrl = youtubeUrl(obj)
                val m3u8Url = m3u8Url(obj)
                when {
                    // YouTube is checked first, so an entry typed "m3u8" whose fields hold a URL
                    // containing "youtu" becomes a YouTube entry.
                    typeText in listOf("youtube", "youtube_video", "shorts", "live") || youtubeUrl.isNotBlank() ->
                        addYoutube(obj, i)
                    // An entry typed as a stream but without a usable URL is dropped by addM3u8
                    // and does not fall through to the template branch.
                    typeText in listOf("m3u8", "stream", "video_feed") || m3u8Url.isNotBlank() ->
                        addM3u8(obj, i)
                    else -> {
                        // slot_config is stored as a JSON string; anything other than an object or
                        // array, including a string, becomes "[]".
                        val slotConfigRaw = obj.opt("slot_config")
                        val slotConfig = when (slotConfigRaw) {
                            is JSONObject -> slotConfigRaw.toString()
                            is JSONArray -> slotConfigRaw.toString()
                            else -> "[]"
                        }
                        // A missing id defaults to the raw array index, duration to 15, slots to 5
                        // and category to "Featured"; music falls back through music_url, audio
                        // and audio_url to an empty string.
                        templates.add(VideoTemplate(
                            id = obj.optString("id", i.toString()),
                            title = obj.optString("title", obj.optString("name", "Template ${i + 1}")),
                            category = obj.optString("category", "Featured"),
                            thumbnail = obj.optString("thumbnail"),
                            video = obj.optString("video"),
                            music = obj.optString("music", obj.optString("music_url", obj.optString("audio", obj.optString("audio_url", "")))),
                            duration = obj.optInt("duration", 15),
                            slots = obj.optInt("slots", 5),
                            slotConfig = slotConfig
                        ))
                    }
                }
            }

            // A successful fetch with nothing usable is reported as an error so the screen shows a
            // message instead of an empty grid.
            if (templates.isEmpty() && m3u8.isEmpty() && youtube.isEmpty()) {
                GalleryLoadResult(emptyList(), emptyList(), emptyList(), "No templates or videos are available right now.")
            } else {
                GalleryLoadResult(templates, m3u8, youtube, null)
            }
        } catch (e: Exception) {
            // Covers network failures, error statuses and any other exception with one generic
            // message and empty lists.
            GalleryLoadResult(emptyList(), emptyList(), emptyList(), "Could not connect to the template server. Please try again.")
        }
    }

    // combined feed passed to the player: m3u8 + youtube entries
    private fun buildFeedJson(m3u8: List<M3u8Video>, youtube: List<YoutubeVideo>): String {
        // Streams are written first and YouTube entries after them; player indices from openFeedAt
        // and feedIndexOf assume this order.
        val arr = JSONArray()
        m3u8.forEach { entry ->
            arr.put(JSONObject().apply {
                put("id", entry.id)
                put("type", "m3u8")
                put("title", entry.title)
                put("thumbnail", entry.thumbnail)
                put("url", entry.url)
            })
        }
        youtube.forEach { entry ->
            arr.put(JSONObject().apply {
                put("id", entry.id)
                put("type", "youtube")
                put("title", entry.title)
                put("thumbnail", entry.thumbnail)
                put("url", entry.url)
            })
        }
        return arr.toString()
    }

    fun feedIndexOf(
        id: String,
        type: String,
        m3u8: List<M3u8Video>,
        youtube: List<YoutubeVideo>
    ): Int {
        // Counts across streams, then YouTube entries; a YouTube id at its list index 1 with three
        // streams ahead yields 4.
        var idx = 0
        m3u8.forEach { if (type == "m3u8" && it.id == id) return idx; idx++ }
        youtube.forEach { if (type == "youtube" && it.id == id) return idx; idx++ }
        // An id or type with no match returns 0, the same value as the first feed entry.
        return 0
    }

}
