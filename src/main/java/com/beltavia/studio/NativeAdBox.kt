package com.beltavia.studio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.gms.ads.nativead.NativeAd

/**
 * One native ad, loaded when the box is first shown and destroyed when it leaves. Nothing is shown
 * before the ad arrives or when it fails to load. Compact shows the headline and call to action.
 */
@Composable
fun NativeAdBox(compact: Boolean = true) {
    val context = LocalContext.current
    var nativeAd by remember { mutableStateOf<NativeAd?>(null) }
    DisposableEffect(Unit) {
        var disposed = false
        AdMobManager.getInstance(context).loadNativeAd(onLoaded = { ad ->
            // An ad arriving after the box left is destroyed at once.
            if (disposed) ad.destroy() else nativeAd = ad
        })
        onDispose {
            disposed = true
            nativeAd?.destroy()
            nativeAd = null
        }
    }
    val ad = nativeAd ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF1A1A22), RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text("Ad", color = Color(0xFFFACC15), fontWeight = FontWeight.Bold)
        ad.headline?.let { Text(it, color = Color.White, fontWeight = FontWeight.Bold) }
        if (!compact) ad.body?.let { Text(it, color = Color(0xFFD0D0D6)) }
        ad.callToAction?.let { Text(it, color = Color(0xFF60A5FA), fontWeight = FontWeight.Bold) }
    }
}
