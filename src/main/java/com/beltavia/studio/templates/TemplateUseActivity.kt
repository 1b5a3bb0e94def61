package com.beltavia.studio.templates

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File

/**
 * Makes a video from a template: one picked photo or video per slot of the template's timeline,
 * each with that slot's effects, exported with Media3 Transformer to an MP4 in the app's files.
 */
class TemplateUseActivity : ComponentActivity() {
    private lateinit var timeline: TemplateTimeline
    private var music = ""
    private val picked = mutableStateListOf<Uri>()
    private var status by mutableStateOf<String?>(null)
    private var exporting by mutableStateOf(false)
    private var transformer: Transformer? = null
    private val progressHandler = Handler(Looper.getMainLooper())

    private val pickMedia = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // The slots are filled in order, one item each; items past the last slot are left out.
            picked.clear()
            picked.addAll(uris.take(timeline.slots.size))
            status = null
        }
    }

    companion object {
        private const val IMAGE_FRAME_RATE = 30

        /**
         * The template's slot_config, its slots sorted by start then duration; a config without
         * slots gives slotCount equal slots of durationSeconds / slotCount, back to back.
         */
        fun buildTimeline(slotConfig: String?, durationSeconds: Int, slotCount: Int): TemplateTimeline {
            val parsed = parseTemplateTimeline(slotConfig)
            if (parsed.slots.isNotEmpty()) {
                return parsed.copy(slots = parsed.slots.sortedWith(TemplateUseActivityThenDurationComparator(TemplateUseActivityStartComparator())))
            }
            val count = slotCount.coerceAtLeast(1)
            val each = durationSeconds.coerceAtLeast(1).toFloat() / count
            return parsed.copy(slots = List(count) { TemplateSlot(start = it * each, duration = each) })
        }

        /**
         * One sequence with an item per filled slot (an image held for the slot at a fixed frame
         * rate, a video clipped to it) carrying the slot's effects; music, when given, loops in a
         * second sequence.
         */
        fun buildComposition(context: Context, timeline: TemplateTimeline, media: List<Uri>, music: String): Composition {
            val items = timeline.slots.zip(media).map { (slot, uri) ->
                val durationMs = (slot.duration * 1000).toLong()
                val isImage = context.contentResolver.getType(uri)?.startsWith("image/") == true
                val mediaItem = MediaItem.Builder().setUri(uri).apply {
                    if (isImage) {
                        setImageDurationMs(durationMs)
                    } else {
                        setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setEndPositionMs(durationMs).build())
                    }
                }.build()
                EditedMediaItem.Builder(mediaItem)
                    .apply { if (isImage) setFrameRate(IMAGE_FRAME_RATE) }
                    .setEffects(TemplateEffectEngine.effectsForSlot(slot, timeline.beats))
                    .build()
            }
            // The Transformer takes a video's audio after a photo (no audio) only if the sequence forces an audio track.
            val photos = items.map { it.mediaItem.localConfiguration?.imageDurationMs != C.TIME_UNSET }
            val sequences = mutableListOf(EditedMediaItemSequence.Builder(items)
                .experimentalSetForceAudioTrack(photos.firstOrNull() == true && false in photos)
                .build())
            if (music.isNotBlank()) {
                sequences += EditedMediaItemSequence.Builder(listOf(EditedMediaItem.Builder(MediaItem.fromUri(music)).build()))
                    .setIsLooping(true)
                    .build()
            }
            return Composition.Builder(sequences).build()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timeline = buildTimeline(
            intent.getStringExtra("template_slot_config"),
            intent.getIntExtra("template_duration", 15),
            intent.getIntExtra("template_slots", 5)
        )
        music = intent.getStringExtra("template_music").orEmpty()
        val title = intent.getStringExtra("template_title").orEmpty()
        setContent { UseTemplateScreen(title) }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun UseTemplateScreen(title: String) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton(onClick = { finish() }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
                )
            },
            containerColor = Color.Black
        ) { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("${picked.size} of ${timeline.slots.size} slots filled", color = Color(0xFFD0D0D6))
                Button(
                    onClick = { pickMedia.launch(arrayOf("image/*", "video/*")) },
                    enabled = !exporting,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp)
                ) { Text("Pick photos & videos") }
                val items: List<Uri> = picked
                val itemKey = TemplateUseActivityItemsIndexedKey({ index, uri -> "$index:$uri" }, items)
                LazyRow(contentPadding = PaddingValues(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        count = items.size,
                        key = { itemKey(it) ?: it },
                        contentType = TemplateUseActivityItemsIndexedNull(items)
                    ) { index ->
                        TemplateUseActivityItemContent(items, this@TemplateUseActivity)(this, index)
                    }
                }
                Button(
                    onClick = { export() },
                    enabled = !exporting && picked.size == timeline.slots.size,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp)
                ) { Text("Create video") }
                status?.let { Text(it, color = Color.White) }
            }
        }
    }

    @Composable
    fun SelectedMediaItem(index: Int, uri: Uri) {
        Column(
            Modifier
                .width(120.dp)
                .background(Color(0xFF1A1A22), RoundedCornerShape(10.dp))
                .padding(8.dp)
        ) {
            Text("Slot ${index + 1}", color = Color(0xFF60A5FA))
            Text(displayName(uri), color = Color.White, maxLines = 2)
        }
    }

    private fun displayName(uri: Uri): String {
        runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
            }
        }
        return uri.lastPathSegment ?: uri.toString()
    }

    private fun export() {
        val output = File(filesDir, "template_${intent.getStringExtra("template_id").orEmpty()}_${System.currentTimeMillis()}.mp4")
        exporting = true
        status = "Creating video… 0%"
        try {
            val composition = buildComposition(this, timeline, picked.toList(), music)
            transformer = Transformer.Builder(this)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        finishExport("Saved to ${output.absolutePath}")
                    }

                    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                        output.delete()
                        finishExport("Could not create the video: ${exportException.message}")
                    }
                })
                .build()
                .also { it.start(composition, output.absolutePath) }
            pollProgress()
        } catch (error: Exception) {
            finishExport("Could not create the video: ${error.message}")
        }
    }

    private fun pollProgress() {
        val current = transformer ?: return
        val holder = ProgressHolder()
        if (current.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
            status = "Creating video… ${holder.progress}%"
        }
        progressHandler.postDelayed({ pollProgress() }, 500)
    }

    private fun finishExport(message: String) {
        transformer = null
        progressHandler.removeCallbacksAndMessages(null)
        exporting = false
        status = message
    }

    override fun onDestroy() {
        progressHandler.removeCallbacksAndMessages(null)
        transformer?.cancel()
        transformer = null
        super.onDestroy()
    }
}
