package com.beltavia.studio.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun TemplateGridCard(template: VideoTemplate, onClick: () -> Unit) {
    GalleryCard(template.title, "${template.category} • ${template.duration}s", Color(0xFF7C3AED), onClick)
}

@Composable
fun M3u8GridCard(video: M3u8Video, onClick: () -> Unit) {
    GalleryCard(video.title, "M3U8 stream", Color(0xFF0EA5E9), onClick)
}

@Composable
fun YouTubeGridCard(video: YoutubeVideo, onClick: () -> Unit) {
    GalleryCard(video.title, "YouTube", Color(0xFFDC2626), onClick)
}

/** The gallery's dark card: a coloured band for the kind of entry, then the title and its detail. */
@Composable
private fun GalleryCard(title: String, detail: String, accent: Color, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF1A1A22))
            .clickable(onClick = onClick)
    ) {
        Column(Modifier.fillMaxWidth().height(96.dp).background(accent)) {}
        Text(
            title,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 8.dp)
        )
        Text(detail, color = Color(0xFFA1A1AA), modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp))
    }
}
