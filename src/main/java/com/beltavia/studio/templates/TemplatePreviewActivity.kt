/*
 * Shows a vertical, swipeable feed of video template previews decoded from a JSON string in the
 * launching intent, and passes a chosen template on to TemplateUseActivity. onCreate parses the
 * list once into the templates field, clamps the starting page and composes PreviewFeed, which
 * builds one PreviewPage per template, each hosting a LoopingVideo. The ad manager is notified on
 * entry and on each page change. The banner created in the bottom bar is kept in a field so the
 * lifecycle callbacks can pause, resume and destroy it.
 */
package com.beltavia.studio.templates

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.beltavia.studio.AdMobManager
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import org.json.JSONArray
import org.json.JSONObject

class TemplatePreviewActivity : ComponentActivity() {

    /**
     * Assigned by the banner factory in PreviewFeed, so it stays null until the bottom bar is
     * composed and again after onDestroy; hence the safe calls in the lifecycle methods.
     */
    private var bannerAdView: AdView? = null
    private lateinit var adMobManager: AdMobManager
    /**
     * Filled before setContent so every composable reads the same list; it stays empty when the
     * extra is missing or unparseable.
     */
    private var templates: List<VideoTemplate> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adMobManager = AdMobManager.getInstance(applicationContext)
        adMobManager.onActivityEntered()

        templates = parseTemplates(intent.getStringExtra("templates_json"))
        // Clamps the requested page: with 3 templates and index 7, coerceIn(0, 2) gives 2. With no
        // templates the upper bound is raised to 0, because coerceIn would throw if the maximum
        // were -1.
        val initialIndex = intent.getIntExtra("template_index", 0)
            .coerceIn(0, (templates.size - 1).coerceAtLeast(0))

        setContent {
            PreviewFeed(initialIndex)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun PreviewFeed(index: Int) {
        // Returning here keeps rememberPagerState and templates[page] from ever running against an
        // empty list.
        if (templates.isEmpty()) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                Text("No templates available", color = Color.White)
            }
            return
        }

        val pagerState = rememberPagerState(index) { templates.size }
        // snapshotFlow emits the current page once on start and again on each change, and
        // distinctUntilChanged drops repeats. As a result, onActivityEntered runs once more for
        // the initial page after the onCreate call, then once per page change.
        LaunchedEffect(pagerState) {
            snapshotFlow { pagerState.currentPage }
                .distinctUntilChanged()
                .collectLatest {
                    adMobManager.onActivityEntered()
                }
        }

        // The banner factory runs once for this AndroidView and stores the view it creates in
        // bannerAdView. imePadding lifts the banner above the keyboard.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Template Preview") },
                    navigationIcon = {
                        IconButton(onClick = { finish() }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
                )
            },
            containerColor = Color.Black,
            bottomBar = {
                AndroidView(
                    factory = { adMobManager.createAdaptiveBannerView(this).also { bannerAdView = it } },
                    modifier = Modifier.fillMaxWidth().imePadding()
                )
            }
        ) { padding ->
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().padding(padding)
            ) { page ->
                PreviewPage(templates[page])
            }
        }
    }

    @Composable
    private fun PreviewPage(template: VideoTemplate) {
        Column(Modifier.fillMaxSize().background(Color.Black).navigationBarsPadding()) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // A blank video URL skips the player, leaving only the text over the black box.
                if (template.video.isNotBlank()) {
                    LoopingVideo(template.video)
                }
                Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                    Text(template.title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                    // With the parser defaults this reads, for example, "Featured • 15s • 5
                    // slots".
                    Text(
                        "${template.category} • ${template.duration}s • ${template.slots} slots",
                        color = Color(0xFFD0D0D6)
                    )
                }
            }
            Button(
                onClick = {
                    adMobManager.showInterstitialAtNaturalBreak(this@TemplatePreviewActivity, "preview_to_template_use") {
                        startActivity(
                            Intent(this@TemplatePreviewActivity, TemplateUseActivity::class.java)
                                .putExtra("template_id", template.id)
                                .putExtra("template_title", template.title)
                                .putExtra("template_category", template.category)
                                .putExtra("template_video", template.video)
                                .putExtra("template_music", template.music)
                                .putExtra("template_duration", template.duration)
                                .putExtra("template_slots", template.slots)
                                .putExtra("template_slot_config", template.slotConfig)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(28.dp)
            ) {
                Text("Use Template")
            }
        }
    }

    @Composable
    private fun LoopingVideo(url: String) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    // The view is built only in factory, with no update block, so it keeps playing
                    // the URL it was created with.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setVideoURI(Uri.parse(url))
                    val controller = MediaController(context)
                    controller.setAnchorView(this)
                    setMediaController(controller)
                    // Looping is set on the prepared MediaPlayer before start(), so playback
                    // begins only once preparation finishes and restarts at the end of the clip.
                    setOnPreparedListener { player ->
                        player.isLooping = true
                        start()
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    override fun onPause() {
        // The banner is paused before super.onPause, while onResume resumes it only after
        // super.onResume.
        bannerAdView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        bannerAdView?.resume()
    }

    override fun onDestroy() {
        bannerAdView?.destroy()
        // Clearing the field keeps later calls from touching a destroyed banner.
        bannerAdView = null
        super.onDestroy()
    }

    private fun parseTemplates(raw: String?): List<VideoTemplate> {
        // A null or blank extra returns an empty list without touching the JSON parser.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val configRaw = item.opt("slot_config")
                    // Only an object or array under slot_config is kept, serialized back to text.
                    // A missing value, a string or a number all become "[]".
                    val slotConfig = when (configRaw) {
                        is JSONObject, is JSONArray -> configRaw.toString()
                        else -> "[]"
                    }
                    // Missing fields fall back per item: at i = 0 the id is "0" and the title is
                    // "Template 1". Music comes from the first of music, music_url, audio or
                    // audio_url that is present, and otherwise it is empty.
                    add(
                        VideoTemplate(
                            id = item.optString("id", i.toString()),
                            title = item.optString("title", "Template ${i + 1}"),
                            category = item.optString("category", "Featured"),
                            thumbnail = item.optString("thumbnail"),
                            video = item.optString("video"),
                            music = item.optString("music", item.optString("music_url", item.optString("audio", item.optString("audio_url", "")))),
                            duration = item.optInt("duration", 15),
                            slots = item.optInt("slots", 5),
                            slotConfig = slotConfig
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Any failure, such as malformed JSON or an element that is not an object, discards
            // the whole list, including items already parsed.
            emptyList()
        }
    }
}
