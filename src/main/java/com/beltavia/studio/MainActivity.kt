/*
 * Runs a streaming studio where the user picks a local video (16:9 or 9:16) or enters an HLS
 * playlist URL, places a logo, a text watermark and the video frame on a preview canvas, tunes
 * colour and voice controls, and starts or stops a live RTMP/RTMPS stream through StreamService.
 * Overlay and video geometry is kept in normalized fields (logo and text centres in -1..1, video
 * offsets in -2..2, plus scales), and studioSettings packs these with the slider values.
 * publishStudioIfLive sends that bundle to the service only while the live flag is set. Only the
 * status broadcast receiver changes that flag; it also resets the studio when a stream ends and
 * switches the preview between the local ExoPlayer texture and outlined overlay placeholders. A
 * bottom navigation swaps the home scroll view with four WebView pages and counts non-home visits
 * in shared preferences, showing an interstitial on every third visit.
 */
package com.beltavia.studio

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.widget.doOnTextChanged
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.Presentation
import androidx.media3.exoplayer.ExoPlayer
import com.beltavia.studio.ads.BannerAdManager
import com.beltavia.studio.ads.InterstitialAdManager
import com.beltavia.studio.databinding.ActivityMainBinding
import com.beltavia.studio.stream.StreamService
import com.beltavia.studio.stream.hls.StudioSettings
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * binding is inflated in onCreate; helpers that can run from posted callbacks or picker results
 * check isInitialized before touching it.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * URI for the active screen: it mirrors video169 or video916, and is null on the m3u8 screen.
     */
    private var video: Uri? = null
    /**
     * Each aspect keeps its own pick, so switching screens and back restores the earlier selection
     * without asking again.
     */
    private var video169: Uri? = null
    private var video916: Uri? = null
    /**
     * Also chooses the 854x480 or 480x854 effect frame for the preview and the aspect string
     * passed to startFile.
     */
    private var activeScreen = "local169" // local916, local169, m3u8
    /**
     * Tells the back handler which WebView, if any, should step back in its history.
     */
    private var currentPage = "home"
    /**
     * PNG encoding of the resized logo, kept under 500,000 bytes and sent in the studio settings;
     * null means no logo.
     */
    private var logoBytes: ByteArray? = null
    private var logoBitmap: Bitmap? = null

    /**
     * Logo and text centres in canvas units from -1 (left/top) to 1 (right/bottom), written by
     * storeOverlayPosition when a drag ends.
     */
    private var logoX = 0f
    private var logoY = 0f
    private var textX = 0f
    private var textY = 0f
    private var applyingText = false
    /**
     * Set only from the status broadcast. It gates publishing, blocks screen switching and selects
     * how the overlays are drawn.
     */
    private var live = false
    private var previewSoundMuted = false
    private lateinit var interstitialAdManager: InterstitialAdManager
    private var bannerManager: BannerAdManager? = null
    /**
     * Range 0.45..3. The pinch detector, the size sliders and resetStudio all write it, so each of
     * them starts from the others' last value.
     */
    var logoScale = 1f
    var textScale = 1f
    /**
     * Clamped to 0.2..4. videoX and videoY below are offsets in half-canvas units, clamped to
     * -2..2.
     */
    private var videoScale = 1f
    private var videoX = 0f
    private var videoY = 0f
    /**
     * Owned by this activity: released before a replacement is built, when a screen has no video,
     * and in onDestroy.
     */
    private var localPreviewPlayer: ExoPlayer? = null
    /**
     * Either "file" or "m3u8", derived from activeScreen in selectStreamScreen; touch handlers for
     * the video frame act only for "file".
     */
    private var sourceType = "file"

    /**
     * Both pickers share onVideoPicked and pass their own target screen, so a result that arrives
     * after a switch is still filed under the right aspect.
     */
    private val pickVideo169 = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> onVideoPicked(uri, "local169") }
    private val pickVideo916 = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> onVideoPicked(uri, "local916") }

    /**
     * Stores the pick for its aspect. Only when that aspect is still on screen does it also become
     * the current video, reset the frame geometry and restart the preview.
     */
    private fun onVideoPicked(uri: Uri?, targetScreen: String) {
        uri ?: return
        // A persistable grant keeps the URI readable after a restart; if the provider refuses, the
        // URI is still stored and used.
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (targetScreen == "local916") video916 = uri else video169 = uri
        // If the user switched screens while the picker was open, only the stored per-aspect URI
        // changes.
        if (activeScreen != targetScreen) return
        video = uri
        binding.tvVideoName.text = displayName(uri)
        binding.tvStatus.text = "Video selected — drag or resize on preview"
        // A new clip starts centred at full size, whatever the previous clip's drag and pinch left
        // behind.
        videoX = 0f
        videoY = 0f
        videoScale = 1f
        startLocalVideoPreview(uri)
        applyVideoPreviewTransform()
        // The corner handles become usable now that a video exists.
        listOf(
            binding.videoHandleTopLeft,
            binding.videoHandleTopRight,
            binding.videoHandleBottomLeft,
            binding.videoHandleBottomRight
        ).forEach { it.visibility = View.VISIBLE }
    }

    /**
     * Decodes the chosen image, shrinks its longer side to at most 320 px, re-encodes it as PNG
     * and rejects results of 500,000 bytes or more. Any failure along the way ends in a toast
     * carrying the exception message.
     */
    private val pickLogo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        runCatching {
            // A provider that grants no persistable permission still lets the image be read now.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            // decodeStream returns null for data it cannot decode, and openInputStream can return
            // null; both become the exception below.
            val decoded = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalArgumentException("Unable to open image")
            // For example, a 1280x720 image gives min(1, 320/1280) = 0.25 and becomes 320x180,
            // while a 200x100 image gives 1 and is kept as is.
            val scale = min(1f, 320f / maxOf(decoded.width, decoded.height))
            logoBitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    decoded,
                    (decoded.width * scale).toInt().coerceAtLeast(1),
                    (decoded.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else decoded
            // PNG is lossless, so the quality argument of 100 has no effect on the encoded size.
            val stream = ByteArrayOutputStream()
            logoBitmap?.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val bytes = stream.toByteArray()
            // The exception message here is the text the user sees in the failure toast.
            logoBytes = bytes.takeIf { it.size < 500_000 }
                ?: throw IllegalArgumentException("Please choose a smaller image (under 500 KB after resizing)")
            binding.logoOverlay.setImageBitmap(logoBitmap)
            // Same mapping as the opacity slider: progress divided by 100, clamped to 0.1..1, so
            // progress 5 still gives 0.1.
            binding.logoOverlay.alpha = (binding.seekOverlayOpacity.progress / 100f).coerceIn(0.1f, 1f)
            binding.logoOverlay.visibility = View.VISIBLE
            binding.tvStatus.text = "Logo added — drag it on the preview"
            // Sends the new logo only while streaming; otherwise it is picked up by studioSettings
            // when the stream starts.
            publishStudioIfLive()
        }.onFailure {
            toast(it.message ?: "Could not load logo")
        }
    }

    /** Keeps same-host http(s) navigation inside the WebView;
     *  any other link is handed to an external app. */
    private fun routeWebViewUrl(view: WebView?, rawUrl: String): Boolean {
        // A URL that cannot be parsed returns false, which leaves the WebView to load it.
        val uri = try { rawUrl.toUri() } catch (_: Throwable) { return false }
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()

        if (scheme == "http" || scheme == "https") {
            // The host of the page now shown; any failure reading it gives null, which never
            // matches below.
            val currentHost = runCatching { view?.url?.toUri()?.host?.lowercase(Locale.ROOT) }
                .getOrNull()
            val targetHost = uri.host?.lowercase(Locale.ROOT)

            // A blank or missing target host never counts as same-site, so such links fall through
            // to the external handler.
            if (!targetHost.isNullOrBlank() && targetHost == currentHost) {
                return false // WebView keeps every same-site click/navigation in the app.
            }
        }

        // A different host or a non-http scheme such as mailto is sent to ACTION_VIEW; if no app
        // can take it, startActivity throws and false lets the WebView try instead.
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Fixed page loaded into the privacy WebView with loadDataWithBaseURL in onCreate; its links
     * pass through routeWebViewUrl like any other navigation.
     */
    private fun privacyPolicyHtml(): String = """
<!doctype html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>body{font-family:Arial,sans-serif;background:#0b1017;color:#edf3f8;padding:20px;line-height:1.6}h1,h2{color:#22b8f0}a{color:#22b8f0}</style>
</head><body>
<h1>Privacy Policy</h1><p><b>Dadu Studio</b> provides tools to stream user-selected local videos or HLS/M3U8 sources to a streaming destination configured by the user.</p>
<h2>Information We Process</h2><p>The app processes video or playlist URLs, streaming server URLs, stream keys, and settings that you enter, solely to provide streaming functionality. These details are used on your device to configure a stream. Do not share your stream key with anyone.</p>
<h2>Permissions and Media</h2><p>When you select a video or logo, the app accesses the selected item to provide the feature you requested. The app uses internet access for streaming, website content, and advertising.</p>
<h2>Advertising</h2><p>Dadu Studio may display ads provided by Google AdMob. Google and its partners may process device identifiers, diagnostic information, and ad interaction data according to their own policies and your applicable consent choices. See <a href="https://policies.google.com/privacy">Google Privacy Policy</a>.</p>
<h2>Third-Party Services</h2><p>When you stream to a third-party platform or open a website in the app, that service's own privacy policy and terms apply. Dadu Studio does not control how third-party platforms handle data.</p>
<h2>Data Retention and Security</h2><p>Streaming credentials and source information are used to perform the actions you request. Avoid entering sensitive information except what is necessary for streaming. No internet-connected service can guarantee absolute security.</p>
<h2>Children's Privacy</h2><p>Dadu Studio is not designed to knowingly collect personal information from children. If you believe a child has provided personal information through a third-party service, contact that service directly.</p>
<h2>Changes to This Policy</h2><p>This policy may be updated when app features or legal requirements change. The latest version will be made available in the app.</p>
<h2>Contact</h2><p>For privacy questions, contact the app developer through the developer contact information listed on the app's Google Play Store page.</p>
<p><small>Last updated: October 14, 2026</small></p></body></html>
""".trimIndent()

    /**
     * The result is ignored; nothing in this activity waits on the user's answer.
     */
    private val requestNotification = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * Receives status broadcasts from StreamService; each one carries a live flag and a message
     * for the status line.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions, or a null intent, leave the screen untouched.
            if (intent == null || intent.action != StreamService.ACTION_STATUS) return
            // Keeping the old value lets the studio reset happen only on the live-to-stopped edge,
            // not on every non-live status.
            val wasLive = live
            live = intent.getBooleanExtra("live", false)
            if (wasLive && !live) {
                resetStudio()
            }
            // Switches between full overlays with handles and outlined placeholders, and between
            // the local preview and the service's preview texture.
            updateOverlayPreviewMode(live)
            binding.tvStatus.text = intent.getStringExtra("message").orEmpty()
            binding.btnStartStop.text = if (live) "STOP LIVE" else "START LIVE"
            // Re-enables the button that startLive disables while waiting for the service.
            binding.btnStartStop.isEnabled = true
        }
    }

    /**
     * Wires every page, control and gesture, then starts on the home page with the 16:9 local
     * screen. The receiver is registered last, once binding and the preview views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The manager is attached once here and later reused for both the page-visit ad and the
        // pre-stream ad.
        interstitialAdManager = InterstitialAdManager().also { it.attach(this) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Pages not in this mapping, such as home, have no WebView history to walk back
                // through.
                val webView = when (currentPage) {
                    "web" -> binding.infoWebView
                    "privacy" -> binding.privacyWebView
                    "earn1" -> binding.earn1WebView
                    "earn2" -> binding.earn2WebView
                    else -> null
                }
                // Back first walks the visible WebView's history; only at its start does the press
                // leave the page.
                if (webView?.canGoBack() == true) {
                    webView.goBack()
                } else {
                    // Disabling this callback for one dispatch lets the default back action run
                    // instead of re-entering here; enabling it again keeps WebView history working
                    // next time.
                    isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true
                }
            }
        })
        // This list and the refresher list below are index-aligned: refresher i belongs to WebView
        // i.
        val webViews = listOf(
            binding.infoWebView,
            binding.privacyWebView,
            binding.earn1WebView,
            binding.earn2WebView
        )
        val webViewRefreshers = listOf(
            binding.refreshM3u8,
            binding.refreshPrivacy,
            binding.refreshEarn1,
            binding.refreshEarn2
        )
        // Every WebView gets the same settings, link routing and pull-to-refresh wiring.
        webViews.forEachIndexed { index, webView ->
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.loadsImagesAutomatically = true
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    // Older-API overload: a null or blank URL returns false and the WebView loads
                    // it itself.
                    return url?.takeIf { it.isNotBlank() }
                        ?.let { routeWebViewUrl(view, it) }
                        ?: false
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A request without a URL is likewise left to the WebView.
                    return request?.url?.toString()?.let { routeWebViewUrl(view, it) } ?: false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Stops the spinner on each finished load, including the reload started by a
                    // pull-to-refresh.
                    webViewRefreshers[index].isRefreshing = false
                }
            }
            webViewRefreshers[index].setColorSchemeColors(Color.rgb(34, 184, 240))
            // The pull gesture starts only when the page is scrolled to its top; otherwise the
            // WebView scrolls.
            webViewRefreshers[index].setOnChildScrollUpCallback { _, _ ->
                webView.canScrollVertically(-1)
            }
            webViewRefreshers[index].setOnRefreshListener {
                webView.reload()
            }
        }
        // Each page starts loading at launch, so it is already filled when its tab is first shown.
        binding.infoWebView.loadUrl("https://studio-info.example/")
        binding.privacyWebView.loadDataWithBaseURL(
            "https://studio-info.example/",
            privacyPolicyHtml(),
            "text/html",
            "UTF-8",
            null
        )
        binding.earn1WebView.loadUrl("https://rewards-one.example")
        binding.earn2WebView.loadUrl("https://rewards-two.example")

        // Home returns early in showPage, so this first call does not count toward the
        // interstitial.
        showPage("home")
        binding.navHome.setOnClickListener { showPage("home") }
        binding.navM3u8.setOnClickListener { showPage("web") }
        binding.navEarn1.setOnClickListener { showPage("earn1") }
        binding.navMore.setOnClickListener { showPage("earn2") }
        binding.navPrivacy.setOnClickListener { showPage("privacy") }

        // Source Selection Listeners
        binding.btnScreenLocal169.setOnClickListener { selectStreamScreen("local169") }
        binding.btnScreenLocal916.setOnClickListener { selectStreamScreen("local916") }
        binding.btnScreenM3u8.setOnClickListener { selectStreamScreen("m3u8") }

        // Default screen
        selectStreamScreen("local169")

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // All banner slots, across every page, go to one manager that is destroyed in onDestroy.
        bannerManager = BannerAdManager(
            this,
            listOf(
                binding.bannerAd,
                binding.bannerAdBottom,
                binding.bannerWebM3u8,
                binding.bannerWebPrivacy,
                binding.bannerWebEarn1,
                binding.bannerWebEarn2
            )
        ).also { it.attach() }
        // The service's preview texture stays invisible until a stream runs without a local video;
        // updateOverlayPreviewMode shows it then.
        binding.previewTexture.alpha = 0f
        binding.localPreviewTexture.alpha = 1f
        binding.previewTexture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = Unit
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
            // Returning true lets the system release the SurfaceTexture when the view goes away.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
        }

        // These sections are never shown; selectStreamScreen hides them again on every switch.
        binding.sourceCard.visibility = View.GONE
        binding.sourceGroup.visibility = View.GONE
        binding.localAspectGroup.visibility = View.GONE
        binding.tvLocalAspectDescription.visibility = View.GONE

        // The picker follows the active screen, so a result is stored under the aspect that was
        // shown when it opened.
        binding.btnChooseVideo.setOnClickListener {
            when (activeScreen) {
                "local916" -> pickVideo916.launch(arrayOf("video/*"))
                "local169" -> pickVideo169.launch(arrayOf("video/*"))
                else -> toast("Choose a Local Video screen first")
            }
        }
        // The MIME list limits the picker to formats BitmapFactory decodes.
        binding.btnPickLogo.setOnClickListener {
            pickLogo.launch(arrayOf("image/png", "image/jpeg", "image/webp"))
        }
        binding.btnClearLogo.setOnClickListener {
            // Clearing drops both the bytes and the bitmap, so the next publish sends no logo.
            logoBytes = null; logoBitmap = null; binding.logoOverlay.setImageDrawable(null)
            binding.logoOverlay.visibility = View.GONE
            publishStudioIfLive()
        }
        // Losing focus or pressing the keyboard action publishes the text. Typing only refreshes
        // the preview, so a live stream is not updated on every keystroke.
        binding.etWatermarkText.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) refreshTextOverlay(true) }
        binding.etWatermarkText.setOnEditorActionListener { _, _, _ ->
            refreshTextOverlay(true)
            // Returning false lets the editor's default action, such as closing the keyboard,
            // still run.
            false
        }
        binding.etWatermarkText.doOnTextChanged { _, _, _, _ -> refreshTextOverlay(false) }
        // The colour sliders publish only on release; their values are read back in
        // studioSettings.
        configureSlider(binding.seekBrightness) { publishStudioIfLive() }
        configureSlider(binding.seekContrast) { publishStudioIfLive() }
        configureSlider(binding.seekSaturation) { publishStudioIfLive() }
        configureSlider(binding.seekHue) { publishStudioIfLive() }
        // One opacity drives both overlays, and studioSettings sends the same clamped value.
        configureSlider(binding.seekOverlayOpacity) {
            val opacity = (binding.seekOverlayOpacity.progress / 100f).coerceIn(0.1f, 1f)
            binding.logoOverlay.alpha = opacity
            binding.textOverlay.alpha = opacity
            publishStudioIfLive()
        }
        configureSlider(binding.seekLogoSize) {
            // Progress maps straight to a scale: 100 gives 1x and 250 gives 2.5x, while 30 is
            // raised to the 0.45 floor.
            logoScale = (binding.seekLogoSize.progress / 100f).coerceIn(0.45f, 3f)
            binding.logoOverlay.scaleX = logoScale
            binding.logoOverlay.scaleY = logoScale
            publishStudioIfLive()
        }
        configureSlider(binding.seekTextSize) {
            textScale = (binding.seekTextSize.progress / 100f).coerceIn(0.45f, 3f)
            binding.textOverlay.scaleX = textScale
            binding.textOverlay.scaleY = textScale
            publishStudioIfLive()
        }
        // Also fires for the initial selection, which publishes nothing unless a stream is live.
        binding.spinnerVoiceEffect.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = publishStudioIfLive()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.btnResetStudio.setOnClickListener { resetStudio() }

        // Logo and text each get their own drag state, while sharing the scale fields with the
        // sliders.
        installDragAndPinch(binding.logoOverlay, isLogo = true)
        installDragAndPinch(binding.textOverlay, isLogo = false)
        installVideoDragAndPinch()

        binding.previewCard.visibility = View.VISIBLE
        binding.studioCard.visibility = View.VISIBLE
        // Posted so the canvas has been measured; before layout its width and height are 0, and
        // the sizing and handle maths would be meaningless.
        binding.previewCanvas.post {
            updatePreviewAspectRatio()
            applyVideoPreviewTransform()
            installVideoResizeHandles()
        }

        binding.btnStartStop.setOnClickListener {
            // Stopping only asks the service; the live flag and button text change when its status
            // broadcast arrives.
            if (live) StreamService.stop(this) else startLive()
        }
        binding.btnPreviewMute.setOnClickListener {
            // Muting applies to both the local player and the service's preview, and carries over
            // to players built later.
            previewSoundMuted = !previewSoundMuted
            localPreviewPlayer?.volume = if (previewSoundMuted) 0f else 1f
            StreamService.setPreviewMuted(previewSoundMuted)
            binding.btnPreviewMute.setImageResource(
                if (previewSoundMuted) R.drawable.ic_volume_off_white else R.drawable.ic_volume_up_white
            )
            binding.btnPreviewMute.contentDescription = if (previewSoundMuted) {
                "Unmute Preview Sound"
            } else {
                "Mute Preview Sound"
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts. The receiver stays
        // registered until onDestroy, so a stream that ends while the activity is stopped still
        // reaches the screen.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(StreamService.ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Replaces any current player with a new one on the shared texture. Failures go to the status
     * line, so selection still succeeds without a preview.
     */
    private fun startLocalVideoPreview(uri: Uri) {
        runCatching { localPreviewPlayer?.release() }
        localPreviewPlayer = null
        runCatching {
            ExoPlayer.Builder(this).build().apply {
                // The field is set before prepare, so a player that fails part-way is still held
                // and released later.
                localPreviewPlayer = this
                volume = if (previewSoundMuted) 0f else 1f
                setVideoTextureView(binding.localPreviewTexture)
                setMediaItem(MediaItem.fromUri(uri))
                repeatMode = Player.REPEAT_MODE_OFF
                playWhenReady = true
                prepare()
            }
            // While live, the local texture stays hidden until updateOverlayPreviewMode decides to
            // show it.
            binding.localPreviewTexture.alpha = if (live) 0f else 1f
        }.onFailure {
            binding.tvStatus.text = "Video selected; preview unavailable: ${it.message ?: "player error"}"
        }
    }

    /**
     * Applies the frame geometry as Media3 video effects, not as view transforms, so the preview
     * scales and crops inside the fixed canvas. The view's own scale and translation are reset to
     * identity first.
     */
    @OptIn(UnstableApi::class)
    private fun applyVideoPreviewTransform() {
        if (!::binding.isInitialized) return
        val canvas = binding.previewCanvas
        // Before layout, the call re-posts itself until the canvas has a size.
        if (canvas.width <= 0 || canvas.height <= 0) {
            canvas.post { applyVideoPreviewTransform() }; return
        }
        // Clears any view-level transform so the effect matrix alone decides the frame.
        binding.localPreviewTexture.pivotX = canvas.width / 2f
        binding.localPreviewTexture.pivotY = canvas.height / 2f
        binding.localPreviewTexture.scaleX = 1f
        binding.localPreviewTexture.scaleY = 1f
        binding.localPreviewTexture.translationX = 0f
        binding.localPreviewTexture.translationY = 0f

        // Frames are fitted and cropped to 480x854 for portrait and 854x480 otherwise, before the
        // matrix is applied.
        val (width, height) = if (activeScreen == "local916") 480 to 854 else 854 to 480
        val effects = mutableListOf<androidx.media3.common.Effect>()
        effects += Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP)
        // Clamped again here, so values set anywhere else still stay in the allowed range.
        val scale = videoScale.coerceIn(0.2f, 4f)
        val offsetX = videoX.coerceIn(-2f, 2f)
        val offsetY = videoY.coerceIn(-2f, 2f)
        // Scale and shift the frame in normalized device coordinates (y points up).
        effects += MatrixTransformation {
            Matrix().apply {
                postScale(scale, scale)
                // Normalized device coordinates span 2 units across, so videoX 0.5 shifts the
                // frame a quarter of its width right. Y is negated because videoY grows downward
                // on screen.
                postTranslate(offsetX, -offsetY)
            }
        }
        // With no player this does nothing; any error from setVideoEffects is swallowed.
        runCatching { localPreviewPlayer?.setVideoEffects(effects) }
        // Handles are placed on a later frame, so they follow the new geometry after layout.
        canvas.post { positionVideoResizeHandles() }
    }

    /**
     * Places the four corner handles on the scaled, shifted video rectangle, scaled about the
     * canvas centre in pixels. For a 320x180 canvas, scale 0.5 and videoX 0.5: offsetX = 80, left
     * = 160 - 80 + 80 = 160, right = 160 + 80 + 80 = 320, top = 45, bottom = 135.
     */
    private fun positionVideoResizeHandles() {
        if (!::binding.isInitialized) return
        val canvas = binding.previewCanvas
        if (canvas.width <= 0 || canvas.height <= 0) return
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        val scale = videoScale.coerceIn(0.2f, 4f)
        val offsetX = videoX * width / 2f
        // Offsets are added in screen direction here, the opposite sign of the effect matrix, so
        // both agree on where the frame sits.
        val offsetY = videoY * height / 2f
        val left = (width / 2f) + ((0f - width / 2f) * scale) + offsetX
        val right = (width / 2f) + ((width - width / 2f) * scale) + offsetX
        val top = (height / 2f) + ((0f - height / 2f) * scale) + offsetY
        val bottom = (height / 2f) + ((height - height / 2f) * scale) + offsetY
        listOf(
            binding.videoHandleTopLeft to (left to top),
            binding.videoHandleTopRight to (right to top),
            binding.videoHandleBottomLeft to (left to bottom),
            binding.videoHandleBottomRight to (right to bottom)
        ).forEach { (handle, position) ->
            val x = position.first
            val y = position.second
            // Handles not yet measured are skipped; a later call places them.
            if (handle.width > 0 && handle.height > 0) {
                handle.x = x - handle.width / 2f
                handle.y = y - handle.height / 2f
            }
        }
    }

    /**
     * A vertical drag on any corner handle resizes the video: dragging up enlarges it. With a 360
     * px canvas, dragging up 90 px adds 90 * 2 / 360 = 0.5 to the scale.
     */
    private fun installVideoResizeHandles() {
        listOf(
            binding.videoHandleTopLeft,
            binding.videoHandleTopRight,
            binding.videoHandleBottomLeft,
            binding.videoHandleBottomRight
        ).forEach { handle ->
            var initialY = 0f
            handle.setOnTouchListener { _, event ->
                if (sourceType != "file" || video == null) return@setOnTouchListener false
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        initialY = event.rawY
                        // Stops the page scroll view from taking the gesture while resizing.
                        binding.mainContentScroll.requestDisallowInterceptTouchEvent(true)
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val deltaY = initialY - event.rawY
                        // The reference moves on each event, so the scale grows in steps rather
                        // than from the start of the drag.
                        initialY = event.rawY
                        // coerceAtLeast(1) avoids dividing by zero before the canvas is laid out.
                        val canvasHeight = binding.previewCanvas.height.coerceAtLeast(1).toFloat()
                        videoScale = (videoScale + (deltaY * 2f / canvasHeight)).coerceIn(0.2f, 4f)
                        applyVideoPreviewTransform()
                        // While live, each move event publishes the new scale.
                        publishStudioIfLive()
                        true
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        binding.mainContentScroll.requestDisallowInterceptTouchEvent(false)
                        true
                    }

                    else -> true
                }
            }
        }
    }

    /**
     * Sizes the preview canvas. The m3u8 screen gets full width and 210 dp. Local screens fit the
     * chosen aspect into the screen width less 36 dp (at least 180 dp), capped at 360 dp tall.
     */
    private fun updatePreviewAspectRatio() {
        if (!::binding.isInitialized) return
        val canvas = binding.previewCanvas
        if (sourceType == "m3u8") {
            canvas.layoutParams = canvas.layoutParams.apply {
                width = FrameLayout.LayoutParams.MATCH_PARENT
                height = (210 * resources.displayMetrics.density).toInt()
            }
            return
        }

        // For a 411 dp screen: width 375 dp; 16:9 gives 210.9 dp tall and fits, while 9:16 gives
        // 666.7 dp, so height drops to 360 and width becomes 202.5 dp.
        val aspectRatio = if (activeScreen == "local916") 9f / 16f else 16f / 9f
        val density = resources.displayMetrics.density
        val cardWidthDp = (resources.displayMetrics.widthPixels / density - 36f)
            .toInt()
            .coerceAtLeast(180)
            .toFloat()
        val maxHeightDp = 360f
        var width = cardWidthDp
        var height = width / aspectRatio
        if (height > maxHeightDp) {
            height = maxHeightDp
            width = height * aspectRatio
        }
        canvas.layoutParams = canvas.layoutParams.apply {
            this.width = (width * density).toInt()
            this.height = (height * density).toInt()
        }
        // The transform is re-applied after the new size takes effect, since the handle positions
        // depend on it.
        canvas.requestLayout()
        canvas.post { applyVideoPreviewTransform() }
    }

    /**
     * Switches between the two local-video screens and the m3u8 screen. It restores that screen's
     * video and preview, sets visibility and labels, then resizes the canvas and re-applies the
     * frame transform.
     */
    private fun selectStreamScreen(screen: String) {
        // The stream's source and aspect are fixed once it starts, so switching is refused while
        // live.
        if (live) {
            toast("Stop the current live stream before switching screens")
            return
        }
        activeScreen = screen
        val isM3u8 = screen == "m3u8"
        val is916 = screen == "local916"
        sourceType = if (isM3u8) "m3u8" else "file"

        // The m3u8 screen has no local video, so the current video becomes null there.
        video = when (screen) {
            "local916" -> video916
            "local169" -> video169
            else -> null
        }
        // On the m3u8 screen the existing player is kept but paused below, not released.
        if (!isM3u8) {
            if (video != null) {
                binding.tvVideoName.text = displayName(video!!)
                startLocalVideoPreview(video!!)
            } else {
                binding.tvVideoName.text = if (is916) "No 9:16 video selected" else "No 16:9 video selected"
                // A screen without a video drops the previous screen's player, so its clip does
                // not keep playing unseen.
                runCatching { localPreviewPlayer?.release() }
                localPreviewPlayer = null
            }
        }

        binding.sourceCard.visibility = View.GONE
        binding.sourceGroup.visibility = View.GONE
        binding.localAspectGroup.visibility = View.GONE
        binding.tvLocalAspectDescription.visibility = View.GONE
        binding.videoCard.visibility = if (isM3u8) View.GONE else View.VISIBLE
        binding.m3u8Card.visibility = if (isM3u8) View.VISIBLE else View.GONE
        binding.previewCard.visibility = View.VISIBLE
        binding.studioCard.visibility = View.VISIBLE

        binding.tvLocalAspectDescription.text = if (is916) {
            "Portrait 9:16 • dedicated local-video screen"
        } else {
            "Landscape 16:9 • dedicated local-video screen"
        }

        // The local texture is shown only for a local screen while not streaming.
        binding.localPreviewTexture.alpha = if (isM3u8 || live) 0f else 1f

        if (isM3u8) {
            localPreviewPlayer?.pause()
            listOf(
                binding.videoHandleTopLeft,
                binding.videoHandleTopRight,
                binding.videoHandleBottomLeft,
                binding.videoHandleBottomRight
            ).forEach { it.visibility = View.GONE }
            binding.tvStatus.text = "M3U8 Studio • enter a playlist URL"
        } else {
            // The player resumes only when this screen has a video.
            video?.let { localPreviewPlayer?.play() }
            binding.tvStatus.text = "Local Video ${if (is916) "9:16" else "16:9"}${if (video == null) " • choose a video" else " selected"}"
            listOf(
                binding.videoHandleTopLeft,
                binding.videoHandleTopRight,
                binding.videoHandleBottomLeft,
                binding.videoHandleBottomRight
            ).forEach { it.visibility = if (video == null) View.GONE else View.VISIBLE }
        }
        // The canvas size is set before the transform, which needs the new dimensions.
        updatePreviewAspectRatio()
        applyVideoPreviewTransform()

        // The selected screen button is drawn fully opaque and the others dimmed.
        binding.btnScreenLocal169.alpha = if (screen == "local169") 1f else 0.62f
        binding.btnScreenLocal916.alpha = if (screen == "local916") 1f else 0.62f
        binding.btnScreenM3u8.alpha = if (isM3u8) 1f else 0.62f
        binding.btnChooseVideo.text = when (screen) {
            "local916" -> "Choose 9:16 Video"
            "local169" -> "Choose 16:9 Video"
            else -> "Choose Local Video"
        }
        // The video picker is disabled on the m3u8 screen; the click handler's toast covers any
        // other case.
        binding.btnChooseVideo.isEnabled = !isM3u8

        binding.sourceCard.visibility = View.GONE
        binding.sourceGroup.visibility = View.GONE
        binding.localAspectGroup.visibility = View.GONE
        binding.tvLocalAspectDescription.visibility = View.GONE
    }

    /**
     * Shows exactly one page and highlights its tab. Each non-home page display adds one to a
     * persisted counter.
     */
    private fun showPage(page: String) {
        currentPage = page
        binding.mainContentScroll.visibility = if (page == "home") View.VISIBLE else View.GONE
        binding.infoWebScreen.visibility = if (page == "web") View.VISIBLE else View.GONE
        binding.privacyWebScreen.visibility = if (page == "privacy") View.VISIBLE else View.GONE
        binding.earn1WebScreen.visibility = if (page == "earn1") View.VISIBLE else View.GONE
        binding.earn2WebScreen.visibility = if (page == "earn2") View.VISIBLE else View.GONE

        val active = Color.rgb(34, 184, 240)
        val inactive = Color.rgb(217, 227, 239)
        binding.navHome.setTextColor(if (page == "home") active else inactive)
        binding.navM3u8.setTextColor(if (page == "web") active else inactive)
        binding.navEarn1.setTextColor(if (page == "earn1") active else inactive)
        binding.navMore.setTextColor(if (page == "earn2") active else inactive)
        binding.navPrivacy.setTextColor(if (page == "privacy") active else inactive)

        if (page == "home") return
        // The counter is kept in shared preferences, so it carries across launches.
        val preferences = getSharedPreferences("webview_ad_frequency", MODE_PRIVATE)
        val visits = preferences.getInt("visits", 0) + 1
        // Visits go 1, 2, then the third shows the interstitial and stores 0, so an ad appears on
        // every third non-home page.
        if (visits >= 3) {
            preferences.edit().putInt("visits", 0).apply()
            interstitialAdManager.show(this) { }
        } else {
            preferences.edit().putInt("visits", visits).apply()
        }
    }

    /**
     * Runs the action only when the user lifts their finger. Dragging does not publish each step,
     * and progress set in code (reset, pinch) never fires it.
     */
    private fun configureSlider(slider: SeekBar, onRelease: () -> Unit) {
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = onRelease()
        })
    }

    /**
     * Mirrors the trimmed watermark text onto the preview overlay, hiding it when blank; push also
     * publishes while live.
     */
    private fun refreshTextOverlay(push: Boolean) {
        if (applyingText) {
            return
        }
        val value = binding.etWatermarkText.text.toString().trim()
        if (value.isBlank()) {
            binding.textOverlay.visibility = View.GONE
        } else {
            binding.textOverlay.text = value
            binding.textOverlay.isSelected = true
            // Same opacity mapping as the slider, so a newly shown overlay matches the current
            // setting.
            binding.textOverlay.alpha = (binding.seekOverlayOpacity.progress / 100f).coerceIn(0.1f, 1f)
            binding.textOverlay.visibility = View.VISIBLE
        }
        if (push) publishStudioIfLive()
    }

    /**
     * Lets a one-finger drag move the overlay inside the canvas and a pinch resize it. The drag
     * state lives in this closure, one set per view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installDragAndPinch(view: View, isLogo: Boolean) {
        var downX = 0f
        var downY = 0f
        var startX = 0f
        var startY = 0f
        var scale = 1f

        val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Each step starts from the current size, which the slider and reset also set.
                scale = ((if (isLogo) logoScale else textScale) * detector.scaleFactor).coerceIn(0.45f, 3f)
                view.scaleX = scale
                view.scaleY = scale
                if (isLogo) {
                    logoScale = scale
                    // Keeps the size slider in step with the pinch; setting progress in code does
                    // not fire its release action. For example, 1.2 x 1.5 = 1.8 gives progress
                    // 180.
                    binding.seekLogoSize.progress = (scale * 100).roundToInt()
                } else {
                    textScale = scale
                    binding.seekTextSize.progress = (scale * 100).roundToInt()
                }
                return true
            }
        })

        view.setOnTouchListener { v, event ->
            scaleDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Keep the whole page still while the user is dragging/pinching the preview object.
                    binding.mainContentScroll.requestDisallowInterceptTouchEvent(true)
                    downX = event.rawX
                    downY = event.rawY
                    startX = v.x
                    startY = v.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only single-finger moves drag, so the overlay does not jump while pinching.
                    if (event.pointerCount == 1) {
                        // Include the scaled frame so pinch-resize can never push the object outside.
                        val visualScale = v.scaleX.coerceAtLeast(0.1f)
                        val visualScaleY = v.scaleY.coerceAtLeast(0.1f)
                        // The view is drawn scaled about its centre, so each side sticks out by
                        // width * (scale - 1) / 2. At width 100 and scale 2 that is 50, so x runs
                        // from 50 to 320 - 100 - 50 = 170 on a 320 px canvas.
                        val overflowX = v.width * (visualScale - 1f) / 2f
                        val maxX = (binding.previewCanvas.width - v.width - overflowX)
                            .coerceAtLeast(overflowX)
                        val overflowY = v.height * (visualScaleY - 1f) / 2f
                        val maxY = (binding.previewCanvas.height - v.height - overflowY)
                            .coerceAtLeast(overflowY)
                        v.x = (startX + event.rawX - downX).coerceIn(overflowX, maxX)
                        v.y = (startY + event.rawY - downY).coerceIn(overflowY, maxY)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The normalized position is saved only when the gesture ends.
                    storeOverlayPosition(isLogo, v)
                    publishStudioIfLive()
                    binding.mainContentScroll.requestDisallowInterceptTouchEvent(false)
                }
            }
            // All events are consumed, so the overlay keeps the whole gesture.
            true
        }
    }

    /**
     * Dragging the touch layer shifts the video frame and pinching scales it. Pixel movement
     * becomes half-view units, so 80 px on a 320 px wide view adds 0.5 to videoX, the same
     * quarter-width shift the effect matrix applies.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installVideoDragAndPinch() {
        var downX = 0f
        var downY = 0f
        var startX = 0f
        var startY = 0f

        val scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                videoScale = (videoScale * detector.scaleFactor).coerceIn(0.2f, 4f)
                applyVideoPreviewTransform()
                publishStudioIfLive()
                return true
            }
        })

        binding.videoTransformTouch.setOnTouchListener { v, event ->
            if (sourceType != "file") return@setOnTouchListener false
            scaleDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    binding.mainContentScroll.requestDisallowInterceptTouchEvent(true)
                    // View-relative coordinates are used, matching the division by this view's
                    // size below.
                    downX = event.x
                    downY = event.y
                    startX = videoX
                    startY = videoY
                }

                MotionEvent.ACTION_MOVE -> {
                    if (event.pointerCount == 1 && v.width > 0 && v.height > 0) {
                        // Offsets are in half-view units, limited to -2f..2f.
                        videoX = (startX + ((event.x - downX) * 2f / v.width)).coerceIn(-2f, 2f)
                        videoY = (startY + ((event.y - downY) * 2f / v.height)).coerceIn(-2f, 2f)
                        applyVideoPreviewTransform()
                        publishStudioIfLive()
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // One more publish on release, so a live stream gets the final position.
                    publishStudioIfLive()
                    binding.mainContentScroll.requestDisallowInterceptTouchEvent(false)
                }
            }
            true
        }
    }

    /**
     * Turns the overlay's pixel centre into -1..1 canvas units. On a 320 px canvas, a 100 px view
     * at x 110 has centre 160, giving 0; at x 220 the centre is 270, giving 0.6875.
     */
    private fun storeOverlayPosition(isLogo: Boolean, view: View) {
        val canvas = binding.previewCanvas
        // Before layout the stored values are left unchanged, avoiding a division by zero.
        if (canvas.width <= 0 || canvas.height <= 0) return
        val centerX = (view.x + view.width / 2f) / canvas.width
        val centerY = (view.y + view.height / 2f) / canvas.height
        if (isLogo) {
            logoX = (centerX * 2f - 1f).coerceIn(-1f, 1f)
            logoY = (centerY * 2f - 1f).coerceIn(-1f, 1f)
        } else {
            textX = (centerX * 2f - 1f).coerceIn(-1f, 1f)
            textY = (centerY * 2f - 1f).coerceIn(-1f, 1f)
        }
    }

    /**
     * Collects the current controls into one settings object. Brightness and contrast map progress
     * 100 to 0 and 150 to 0.5, saturation is progress minus 100, and hue is progress minus 180.
     * The arguments are positional, so their order must match the StudioSettings constructor.
     */
    private fun studioSettings(): StudioSettings {
        return StudioSettings(
            (binding.seekBrightness.progress - 100) / 100f,
            (binding.seekContrast.progress - 100) / 100f,
            (binding.seekSaturation.progress - 100).toFloat(),
            (binding.seekHue.progress - 180).toFloat(),
            when (binding.spinnerVoiceEffect.selectedItemPosition) {
                // Spinner positions map to effect names; any other position, including 0, sends
                // "default".
                1 -> "robot"
                2 -> "thin"
                3 -> "deep"
                else -> "default"
            },
            logoBytes,
            logoX,
            logoY,
            logoScale,
            binding.etWatermarkText.text.toString().trim(),
            textX,
            textY,
            textScale,
            (binding.seekOverlayOpacity.progress / 100f).coerceIn(0.1f, 1f),
            videoX,
            videoY,
            videoScale
        )
    }

    /**
     * Outside a stream this does nothing; startLive sends the full settings when the stream
     * begins.
     */
    private fun publishStudioIfLive() {
        if (live) StreamService.updateStudio(this, studioSettings().toBundle())
    }

    /**
     * Decides which preview is visible and how the overlays are drawn. With a local video the
     * local texture stays on, even while live; without one the service's preview texture is shown
     * while live. Handles appear only outside a stream.
     */
    private fun updateOverlayPreviewMode(isLivePreview: Boolean) {
        val showHandles = sourceType == "file" && video != null
        binding.previewTexture.alpha = if (isLivePreview && !showHandles) 1f else 0f
        binding.localPreviewTexture.alpha = if (showHandles) 1f else 0f
        listOf(
            binding.videoHandleTopLeft,
            binding.videoHandleTopRight,
            binding.videoHandleBottomLeft,
            binding.videoHandleBottomRight
        ).forEach {
            it.visibility = if (!isLivePreview && showHandles) View.VISIBLE else View.GONE
        }
        if (showHandles) {
            // The local preview plays only when it is the visible one.
            localPreviewPlayer?.play()
        } else {
            localPreviewPlayer?.pause()
        }
        if (isLivePreview) {
            // While live, the overlays are shown only as outlined placeholders.
            binding.logoOverlay.imageAlpha = 0
            binding.logoOverlay.background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0x2200AEEF)
                setStroke(2, Color.rgb(0, 174, 239))
                cornerRadius = 6f
            }
            // Transparent text keeps the overlay's size and position while hiding its content.
            binding.textOverlay.setTextColor(Color.TRANSPARENT)
            binding.textOverlay.background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0x1100AEEF)
                setStroke(2, Color.rgb(0, 174, 239))
                cornerRadius = 6f
            }
        } else {
            binding.logoOverlay.imageAlpha = 255
            binding.logoOverlay.background = null
            // Leaving a stream restores the normal look of both overlays.
            binding.textOverlay.setTextColor(Color.WHITE)
            binding.textOverlay.background = android.graphics.drawable.GradientDrawable().apply {
                setColor(0x66000000)
                cornerRadius = 6f
            }
        }
    }

    /**
     * Puts every control back at its neutral setting: progress 100 for brightness, contrast and
     * saturation and 180 for hue, all of which studioSettings maps to 0. It clears the logo and
     * text, resets all scales and offsets, and publishes if live.
     */
    private fun resetStudio() {
        binding.seekBrightness.progress = 100
        binding.seekContrast.progress = 100
        binding.seekSaturation.progress = 100
        binding.seekHue.progress = 180
        binding.seekOverlayOpacity.progress = 100
        binding.seekLogoSize.progress = 100
        binding.seekTextSize.progress = 100
        binding.spinnerVoiceEffect.setSelection(0)
        // Clearing the text fires doOnTextChanged, which hides the text overlay without
        // publishing.
        binding.etWatermarkText.setText("")
        logoBytes = null
        logoBitmap = null
        binding.logoOverlay.setImageDrawable(null)
        binding.logoOverlay.visibility = View.GONE
        binding.logoOverlay.scaleX = 1f
        binding.logoOverlay.scaleY = 1f
        binding.textOverlay.scaleX = 1f
        binding.textOverlay.scaleY = 1f
        binding.logoOverlay.translationX = 0f
        binding.logoOverlay.translationY = 0f
        logoX = 0f
        logoY = 0f
        logoScale = 1f
        textX = 0f
        textY = 0f
        textScale = 1f
        videoX = 0f
        videoY = 0f
        videoScale = 1f
        // The video preview and its handles return to the centred full-size frame.
        applyVideoPreviewTransform()
        // The overlays are recentred to match positions of 0: the hidden logo goes back to its
        // centred layout place, so a logo picked next shows where it is published.
        binding.textOverlay.x = (binding.previewCanvas.width - binding.textOverlay.width) / 2f
        binding.textOverlay.y = (binding.previewCanvas.height - binding.textOverlay.height) / 2f
        // Called by the receiver after a stream ends, this publishes nothing there because live is
        // already false.
        publishStudioIfLive()
    }

    /**
     * Checks the server URL scheme and the source, then starts the stream after the interstitial
     * finishes. The stream key may be blank.
     */
    private fun startLive() {
        val rtmpUrl = binding.etServerUrl.text.toString().trim()
        val key = binding.etStreamKey.text.toString().trim()
        if (rtmpUrl.isBlank()) {
            binding.etServerUrl.requestFocus()
            toast("Enter RTMP/RTMPS Server URL")
            return
        }
        if (!rtmpUrl.startsWith("rtmp://") && !rtmpUrl.startsWith("rtmps://")) {
            binding.etServerUrl.requestFocus()
            toast("Invalid RTMP/RTMPS URL")
            return
        }
        // Loop is read now, before the ad, and passed to the service unchanged.
        val loop = binding.switchLoop.isChecked

        if (sourceType == "m3u8") {
            val m3u8 = binding.etM3u8.text.toString().trim()
            // Only an http or https playlist URL is accepted; anything else returns with focus on
            // that field.
            if (!m3u8.startsWith("http://") && !m3u8.startsWith("https://")) {
                binding.etM3u8.requestFocus()
                toast("Enter a valid M3U8 URL")
                return
            }

            // Capture the overlay positions from the preview before starting.
            storeOverlayPosition(true, binding.logoOverlay)
            // Positions are read here, before the ad, since the start call below builds its
            // settings from them.
            storeOverlayPosition(false, binding.textOverlay)

            // The service starts only from the ad's completion callback, and the button is
            // disabled there until a status broadcast re-enables it.
            interstitialAdManager.show(this) {
                binding.btnStartStop.isEnabled = false
                binding.tvStatus.text = if (loop) "Starting M3U8 • Loop ON…" else "Starting M3U8…"
                StreamService.startM3u8(this, m3u8, rtmpUrl, key, loop, studioSettings().toBundle())
            }
            return
        }

        // Captured into a local value so the callback uses this URI even if the field changes.
        val uri = video
        if (uri == null) {
            toast("Choose a video first")
            return
        }

        interstitialAdManager.show(this) {
            binding.btnStartStop.isEnabled = false
            binding.tvStatus.text = if (loop) "Starting RTMP • Loop ON…" else "Starting RTMP…"

            // Capture the overlay positions from the preview before starting.
            storeOverlayPosition(true, binding.logoOverlay)
            storeOverlayPosition(false, binding.textOverlay)

            // Portrait screens send "9:16"; every other local screen sends "16:9".
            val aspect = if (activeScreen == "local916") "9:16" else "16:9"
            StreamService.startFile(this, uri, rtmpUrl, key, loop, studioSettings().toBundle(), aspect)
        }
    }

    /**
     * Reads the provider's display name for the status line, or returns a fixed label when the
     * query gives no row or no such column.
     */
    private fun displayName(uri: Uri): String {
        // use closes the cursor even when returning from inside, and accepts a null cursor.
        contentResolver.query(uri, null, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) return cursor.getString(index)
            }
        }
        return "Selected video"
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Each step is wrapped on its own, so one failure does not skip the rest, and both fields are
     * cleared before super runs.
     */
    override fun onDestroy() {
        // Matches the registration at the end of onCreate; the receiver stays active until here.
        runCatching { unregisterReceiver(receiver) }
        runCatching { bannerManager?.destroy() }
        bannerManager = null
        runCatching { localPreviewPlayer?.release() }
        localPreviewPlayer = null
        super.onDestroy()
    }
}
