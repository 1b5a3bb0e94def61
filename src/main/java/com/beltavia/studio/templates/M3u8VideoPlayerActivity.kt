package com.beltavia.studio.templates

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.beltavia.studio.MainActivity
import com.beltavia.studio.NativeAdBox
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.delay
import org.json.JSONArray

/**
 * The video feed: "videos_json" (the gallery's m3u8 and YouTube entries) from "video_index" on.
 * A YouTube page's own full screen covers the whole window and hides the feed's controls.
 */
class M3u8VideoPlayerActivity : ComponentActivity() {
    /**
     * The view a YouTube page hands over for its own full screen. It is attached to the window's
     * decor view while set, and being non-null is what youtubeFullscreenActive reports.
     */
    private var fullscreenView: View? = null
    /**
     * Kept from the same onShowCustomView call so that exitYouTubeFullscreen can tell the WebView
     * its full-screen view is gone.
     */
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Compose state read inside setContent, so each change made by enter or exit recomposes
     * VideoFeedScreen and hides or shows the ad box and the action button.
     */
    private var hideControls by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or malformed extra comes back as an empty list, which the next check handles.
        val list = parseFeed(intent.getStringExtra("videos_json"))
        // With no entries there is no page to show, and list.lastIndex would be -1 for the clamp
        // below, so the activity closes before building any UI.
        if (list.isEmpty()) {
            finish()
            return
        }
        // Clamped to a real page: with 3 videos, an index of 7 becomes 2 and -1 becomes 0.
        val startPage = intent.getIntExtra("video_index", 0).coerceIn(0, list.lastIndex)
        // Tied to this activity's lifecycle. A first back press leaves a YouTube full screen, and
        // a second one closes the feed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (youtubeFullscreenActive()) exitYouTubeFullscreen() else finish()
            }
        })
        setContent {
            VideoFeedScreen(
                list = list,
                startPage = startPage,
                hideControls = hideControls,
                onBack = { finish() },
                // The studio streams an M3U8; the feed does not hand it the page's URL.
                onAction = { startActivity(Intent(this, MainActivity::class.java)) }
            )
        }
    }

    /**
     * Called from the WebChromeClient's onShowCustomView in YouTubePlayerPage. Any earlier
     * full-screen view is removed first, so at most one is attached at a time. The view is added
     * at match-parent size over the whole decor view, covering the Compose content.
     */
    fun enterYouTubeFullscreen(view: View, callback: WebChromeClient.CustomViewCallback?) {
        exitYouTubeFullscreen()
        fullscreenView = view
        fullscreenCallback = callback
        (window.decorView as ViewGroup).addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        hideControls = true
    }

    fun exitYouTubeFullscreen() {
        // Returns at once when nothing is full screen, so back handling, onHideCustomView and page
        // disposal can all call it without checking first.
        val view = fullscreenView ?: return
        val callback = fullscreenCallback
        // Cleared first: the callback makes the WebView call onHideCustomView, which lands here again.
        fullscreenView = null
        fullscreenCallback = null
        (window.decorView as ViewGroup).removeView(view)
        hideControls = false
        // Runs last, after the fields and the window have already been restored.
        callback?.onCustomViewHidden()
    }

    fun youtubeFullscreenActive(): Boolean = fullscreenView != null

    /** An unreadable feed, or one entry that is not an object, gives an empty list. */
    private fun parseFeed(raw: String?): List<FeedVideo> = try {
        // A null extra becomes an empty string, and any parse failure ends in the catch below.
        val array = JSONArray(raw.orEmpty())
        // Builds one FeedVideo per array element, in array order. getJSONObject throws on an
        // element that is not an object, and that empties the whole result.
        List(array.length()) { i ->
            val item = array.getJSONObject(i)
            // optString returns a default for a missing key instead of throwing, so entries with
            // absent fields still parse.
            FeedVideo(
                id = item.optString("id"),
                type = item.optString("type"),
                title = item.optString("title"),
                thumbnail = item.optString("thumbnail"),
                url = item.optString("url")
            )
        }
    } catch (_: Exception) {
        emptyList()
    }
}

@Composable
fun VideoFeedScreen(
    list: List<FeedVideo>,
    startPage: Int,
    hideControls: Boolean,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    // pageCount is a lambda read on demand. initialPage arrives already clamped to the list by the
    // activity.
    val pagerState = rememberPagerState(
        initialPage = startPage,
        pageCount = { list.size }
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {

        // Keeps one neighbour page composed on each side, so the next player or WebView is built
        // and starts loading before the swipe. Only the current page plays.
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1
        ) { page ->
            val video = list[page]

            // Every type other than "youtube", including a missing one, goes to the ExoPlayer
            // page.
            if (video.type == "youtube") {
                // active is true only for the pager's current page, which is how paging starts one
                // video and pauses the others.
                YouTubePlayerPage(
                    video = video,
                    active = pagerState.currentPage == page
                )
            } else {
                M3u8PlayerPage(
                    video = video,
                    active = pagerState.currentPage == page
                )
            }
        }

        // Hidden while a YouTube page is in full screen.
        if (!hideControls) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 42.dp)
            ) {
                NativeAdBox()
            }
        }

        // Always drawn. onBack finishes the activity directly rather than going through the
        // back-press callback.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(10.dp)
        ) {
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = "Back",
                tint = Color.White
            )
        }

        // Shown only on non-YouTube pages. currentPage indexes the list because pageCount equals
        // list.size.
        if (!hideControls && list[pagerState.currentPage].type != "youtube") {
            IconButton(
                onClick = onAction,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(10.dp)
            ) {
                Icon(
                    Icons.Default.Info,
                    contentDescription = "Action",
                    tint = Color.White
                )
            }
        }
    }
}


@Composable
private fun M3u8PlayerPage(
    video: FeedVideo,
    active: Boolean
) {
    val context = LocalContext.current

    // Keyed on the URL, so a new URL builds a new player. The DisposableEffect below is keyed on
    // the player, so it then releases the old one.
    val player = remember(video.url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(
                MediaItem.fromUri(video.url)
            )
            // Loading starts during composition, so neighbour pages buffer before they are shown.
            // playWhenReady = false keeps them silent until active.
            prepare()
            playWhenReady = false
        }
    }

    // Releases the player when the page leaves composition or when the player is replaced.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    // Reruns each time the page becomes current or stops being current. The pause branch stops a
    // neighbour page that the pager keeps composed.
    LaunchedEffect(active, video.url) {
        if (active) {
            player.playWhenReady = true
            player.play()
        } else {
            player.pause()
            player.playWhenReady = false
        }
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The factory runs once per view. update reattaches the remembered player, so a player
        // rebuilt for a new URL is the one shown.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = true
                    controllerShowTimeoutMs = 3500
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // Keeps the screen awake for as long as this view is attached.
                    keepScreenOn = true
                    this.player = player
                    setBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.player = player
            }
        )
    }
}


@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
private fun YouTubePlayerPage(
    video: FeedVideo,
    active: Boolean
) {
    val context = LocalContext.current
    // Null when the context is not this activity. Full-screen requests are then declined, and
    // disposal skips full-screen cleanup.
    val activity = context as? M3u8VideoPlayerActivity

    // Built once per URL. buildYouTubeEmbedUrl throws when no id can be extracted.
    val embedUrl = remember(video.url) {
        buildYouTubeEmbedUrl(video.url)
    }

    // One WebView per URL, created and loaded during composition, so neighbour pages load ahead
    // like the ExoPlayer pages do.
    val webView = remember(video.url) {
        WebView(context).apply {

            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            setBackgroundColor(android.graphics.Color.BLACK)

            overScrollMode = View.OVER_SCROLL_NEVER

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true

                // Lets the JavaScript commands from sendYouTubeCommand start playback without a
                // tap.
                mediaPlaybackRequiresUserGesture = false

                loadsImagesAutomatically = true
                allowContentAccess = true
                allowFileAccess = false

                builtInZoomControls = false
                displayZoomControls = false
                setSupportZoom(false)

                useWideViewPort = true
                loadWithOverviewMode = true

                // Appends to the default user agent instead of replacing it.
                userAgentString =
                    userAgentString + " Chrome/120.0.0.0 Mobile Safari/537.36"
            }

            // CookieManager is process-wide, so setAcceptCookie affects every WebView in the app.
            // The third-party setting applies only to this WebView.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            webViewClient = object : WebViewClient() {
                // Returning false lets this WebView load every navigation itself instead of
                // handing it to another app.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean = false
            }

            webChromeClient = object : WebChromeClient() {
                override fun onShowCustomView(
                    view: View?,
                    callback: CustomViewCallback?
                ) {
                    if (view != null && activity != null) {
                        activity.enterYouTubeFullscreen(view, callback)
                    } else {
                        // Without a view or the activity, the request is declined by reporting the
                        // custom view hidden right away.
                        callback?.onCustomViewHidden()
                    }
                }

                override fun onHideCustomView() {
                    // Also reached when exitYouTubeFullscreen calls onCustomViewHidden. That
                    // second call returns early because the fields are already cleared.
                    activity?.exitYouTubeFullscreen()
                }
            }

            // The Referer header goes only with this first request. Later loads made by the page
            // do not carry it from here.
            loadUrl(
                embedUrl,
                mapOf("Referer" to "https://video-portal.example/")
            )
        }
    }

    // Keyed on the WebView, so it runs when the page leaves composition or when a new URL replaces
    // the view.
    DisposableEffect(webView) {
        onDispose {
            // Full screen is left first so the custom view is off the window before its WebView is
            // destroyed.
            if (activity != null && activity.youtubeFullscreenActive()) {
                activity.exitYouTubeFullscreen()
            }

            webView.stopLoading()
            // Replacing the document with a blank page ends the embed's playback before destroy.
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.webChromeClient = null
            webView.destroy()
        }
    }

    // Reruns whenever active flips. If active changes again within the 1500 ms delay, the old
    // coroutine is cancelled, so only the latest command is sent. post runs the script on the
    // view's UI thread.
    LaunchedEffect(active, webView) {
        // give the embedded player time to load before sending commands
        delay(1500)
        webView.post {
            sendYouTubeCommand(
                webView,
                if (active) "playVideo" else "pauseVideo"
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The factory returns the remembered WebView rather than creating one, so the loaded page
        // survives recomposition.
        AndroidView(
            factory = { webView },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.visibility = View.VISIBLE
                it.requestLayout()
            }
        )
    }
}


private fun sendYouTubeCommand(
    view: WebView,
    command: String
) {
    // Sends the command to the first iframe's window. Single quotes are stripped so the name
    // cannot end the JavaScript string literal. If no iframe exists yet, the script does nothing.
    val js = """
        (function() {
            try {
                var iframe = document.querySelector('iframe');
                if (!iframe || !iframe.contentWindow) return;
                iframe.contentWindow.postMessage(
                    JSON.stringify({
                        event: 'command',
                        func: '${command.replace("'", "")}',
                        args: []
                    }),
                    '*'
                );
            } catch (e) {
                console.log(e);
            }
        })();
    """.trimIndent()

    // The result callback is null, so whether the command reached the player is not observed.
    view.evaluateJavascript(js, null)
}


/**
 * Appends the extracted id after the embed path, then fixed flags: autoplay off, since playback is
 * started by sendYouTubeCommand; inline play; related videos off; the JS API on, which the
 * postMessage commands need; and the full-screen button on.
 */
private fun buildYouTubeEmbedUrl(rawUrl: String): String {

    val videoId = extractYouTubeId(rawUrl)
    // Throws IllegalArgumentException with this message when extraction yields a blank id.
    require(videoId.isNotBlank()) { "Invalid YouTube URL" }

    return buildString {
        append("https://www.youtube.com/embed/")
        append(videoId)
        append("?")
        append("autoplay=0&")
        append("playsinline=1&")
        append("rel=0&")
        append("enablejsapi=1&")
        append("fs=1&")
        append("controls=1&")
        append("iv_load_policy=3&")
        // Already percent-encoded. It names the same host as the Referer header sent in loadUrl.
        append("origin=https%3A%2F%2Fvideo-portal.example")
    }
}

/**
 * Returns an id of at most 64 characters, or a blank string on any failure.
 */
private fun extractYouTubeId(raw: String): String {

    val decoded = try {
        // Decoding first lets a fully encoded URL parse. A malformed escape throws, and the
        // trimmed raw text is used instead.
        URLDecoder.decode(raw.trim(), "UTF-8")
    } catch (_: Exception) {
        raw.trim()
    }

    // URI throws on invalid text, for example a space that decoding produced from a '+'. The catch
    // then returns a blank id.
    return try {

        val uri = URI(decoded)

        // Lower-cased so the host checks ignore case. A value with no host, such as a bare id,
        // gives an empty host.
        val host = uri.host?.lowercase().orEmpty()
        // Outer slashes are trimmed: "/shorts/abc/" becomes "shorts/abc".
        val path = uri.path.orEmpty().trim('/')

        when {

            host == "" -> {
                // A value without a host is read as a bare id: "abc/def" gives "abc".
                path.substringBefore('/').take(64)
            }

            // A substring match, so subdomains such as www and m pass too.
            host.contains("youtube.com") ||
            host.contains("youtube-nocookie.com") -> {

                val query = uri.rawQuery.orEmpty()

                val params = query
                    .split('&')
                    .mapNotNull {
                        // Pairs without '=' are dropped. limit = 2 keeps any '=' inside a value,
                        // and with duplicate keys toMap keeps the last one.
                        val s = it.split('=', limit = 2)
                        if (s.size == 2) s[0] to s[1] else null
                    }
                    .toMap()

                params[""]?.takeIf { it.isNotBlank() }
                    ?.let { return it.take(64) }

                val parts = path.split('/').filter { it.isNotBlank() }

                // the id follows one of these path markers
                val markerIndex = parts.indexOfFirst {
                    it == "shorts" || it == "live" || it == "embed" || it == ""
                }

                // The marker must not be the last segment. For "shorts/abc", parts is [shorts,
                // abc], markerIndex is 0, and "abc" is returned.
                if (markerIndex >= 0 && markerIndex + 1 < parts.size) {
                    return parts[markerIndex + 1].take(64)
                }

                ""
            }

            else -> ""
        }

    } catch (_: Exception) {
        ""
    }
}
