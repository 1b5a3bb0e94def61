/*
 * Wraps the Google Mobile Ads SDK behind one shared instance, covering consent gathering, SDK
 * start-up, and loading and showing app-open, banner, native, interstitial and rewarded ads.
 * initializeConsentAndAds runs first; once consent allows ads, the SDK is initialized once and
 * interstitial and app-open ads are preloaded. The cached ads, their loading flags and the
 * full-screen flag live in this object. The app-open and interstitial paths share
 * isShowingFullScreenAd and lastFullScreenAdDismissedTime, so one full-screen ad is not stacked on
 * another. Rewarded ads are loaded explicitly with loadRewardedAd before showRewardedAd can
 * display one.
 */
package com.beltavia.studio

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The private constructor forces callers through getInstance, so every caller shares the same
 * cached ads, flags and timers.
 */
class AdMobManager private constructor(private val context: Context) {
    private var appOpenAd: AppOpenAd? = null
    /**
     * Set when an app-open ad finishes loading and compared against APP_OPEN_AD_TIMEOUT to decide
     * whether the cached ad is still usable.
     */
    private var appOpenAdLoadTime: Long = 0
    private var rewardedAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set before a load request and cleared in both load callbacks, so repeated loadInterstitialAd
     * calls while a request is pending do not start a second one.
     */
    private var isInterstitialLoading = false
    private var isAppOpenLoading = false
    /**
     * An AtomicBoolean is used because initializeMobileAds can be reached up to three times from
     * one consent flow, and getAndSet lets only the first caller through.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Shared by the app-open and interstitial paths, so an ad of either type blocks the other from
     * showing.
     */
    private var isShowingFullScreenAd = false
    private var lastFullScreenAdDismissedTime: Long = 0L
    /**
     * Zero means no interstitial has been dismissed yet, which lets the first interstitial skip
     * the 120-second spacing check.
     */
    private var lastInterstitialShownTime: Long = 0L
    /**
     * Counts natural breaks since the last dismissed interstitial and is reset to zero when one
     * closes.
     */
    private var naturalBreakCount = 0

    companion object {
        private const val TAG = "AdMobManager"

        // A cached App Open ad is considered stale after 4 hours
        private const val APP_OPEN_AD_TIMEOUT = 14400000L

        private const val APP_OPEN_AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID"
        private const val BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID"
        private const val NATIVE_AD_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID"
        private const val INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        private const val REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"

        @Volatile private var INSTANCE: AdMobManager? = null

        fun getInstance(context: Context): AdMobManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AdMobManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Three paths can start the SDK: consent form completion, a failed consent update, and the
     * synchronous check at the end. The getAndSet guard in initializeMobileAds collapses them into
     * one start.
     */
    fun initializeConsentAndAds(activity: Activity, onReady: () -> Unit = {}) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) {
                        Log.w(TAG, "Consent form error: ${formError.errorCode} - ${formError.message}")
                    }
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAds(onReady)
                    }
                }
            },
            { updateError ->
                Log.w(TAG, "Consent info update error: ${updateError.errorCode} - ${updateError.message}")
                if (consentInformation.canRequestAds()) {
                    initializeMobileAds(onReady)
                }
            }
        )

        // Checked synchronously against consent already stored from an earlier session, so ads can
        // start before the asynchronous update returns.
        if (consentInformation.canRequestAds()) {
            initializeMobileAds(onReady)
        }
    }

    private fun initializeMobileAds(onReady: () -> Unit) {
        // onReady runs only for the call that wins this guard; callbacks passed by later calls are
        // not invoked.
        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
            MobileAds.initialize(context) { initializationStatus ->
                Log.d(TAG, "AdMob SDK Initialized: $initializationStatus")
                loadInterstitialAd()
                loadAppOpenAd()
                onReady()
            }
        }
    }

    /**
     * For example, an ad loaded at time t is available at t plus 3 hours but not at t plus 4
     * hours, since the difference must be strictly below 14,400,000 ms.
     */
    fun isAppOpenAdAvailable(): Boolean =
        appOpenAd != null && (System.currentTimeMillis() - appOpenAdLoadTime) < APP_OPEN_AD_TIMEOUT

    fun loadAppOpenAd(showImmediatelyActivity: Activity? = null) {
        // No new request is made while one is in flight or a fresh ad is cached. A cached ad is
        // shown at once only when an activity is supplied.
        if (isAppOpenLoading || isAppOpenAdAvailable()) {
            if (isAppOpenAdAvailable() && showImmediatelyActivity != null) {
                showAppOpenAdIfAvailable(showImmediatelyActivity)
            }
            return
        }
        isAppOpenLoading = true
        val request = AdRequest.Builder().build()
        AppOpenAd.load(
            context,
            APP_OPEN_AD_UNIT_ID,
            request,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    isAppOpenLoading = false
                    appOpenAdLoadTime = System.currentTimeMillis()
                    Log.d(TAG, "App Open Ad loaded successfully")
                    // The load finishes asynchronously, so the activity may already be finishing
                    // or destroyed by the time the ad arrives.
                    if (showImmediatelyActivity != null &&
                        !showImmediatelyActivity.isFinishing &&
                        !showImmediatelyActivity.isDestroyed
                    ) {
                        showAppOpenAdIfAvailable(showImmediatelyActivity)
                    }
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    appOpenAd = null
                    isAppOpenLoading = false
                    Log.w(TAG, "App Open Ad failed to load: ${loadAdError.code} - ${loadAdError.message}")
                }
            }
        )
    }

    /**
     * onDismissed is invoked on every exit path, including skips, so the caller can always
     * continue its flow after this call.
     */
    fun showAppOpenAdIfAvailable(activity: Activity, onDismissed: () -> Unit = {}) {
        if (isShowingFullScreenAd) {
            Log.d(TAG, "Cannot show App Open Ad: Another full-screen ad is already visible.")
            onDismissed()
            return
        }
        // For example, if the last full-screen ad closed at 10,000 ms and this runs at 11,500 ms,
        // the 1,500 ms gap is under 2,000 ms and the ad is skipped.
        if (System.currentTimeMillis() - lastFullScreenAdDismissedTime < 2000L) {
            onDismissed()
            return
        }
        if (!isAppOpenAdAvailable()) {
            Log.d(TAG, "App Open Ad not cached. Preloading for next launch.")
            loadAppOpenAd()
            onDismissed()
            return
        }

        // Copies the mutable property into a local value, because Kotlin cannot smart-cast a var
        // that a callback might change.
        val ad = appOpenAd ?: run {
            onDismissed()
            return
        }

        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                isShowingFullScreenAd = true
                Log.d(TAG, "App Open Ad displayed to user")
            }

            // Clears the cached ad, records the close time for the cooldown, resumes the caller,
            // then preloads the next app-open ad.
            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                isShowingFullScreenAd = false
                lastFullScreenAdDismissedTime = System.currentTimeMillis()
                Log.d(TAG, "App Open Ad dismissed")
                onDismissed()
                loadAppOpenAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                appOpenAd = null
                isShowingFullScreenAd = false
                lastFullScreenAdDismissedTime = System.currentTimeMillis()
                Log.w(TAG, "App Open Ad failed to show: ${adError.message}")
                onDismissed()
                loadAppOpenAd()
            }
        }
        // Set before show rather than only in onAdShowedFullScreenContent, so a second call
        // arriving before the SDK reports the ad as showing is already blocked.
        isShowingFullScreenAd = true
        ad.show(activity)
    }

    fun createAdaptiveBannerView(activity: Activity): AdView =
        AdView(activity).apply {
            adUnitId = BANNER_AD_UNIT_ID
            val displayMetrics = activity.resources.displayMetrics
            // Converts the screen width from pixels to dp, which the adaptive size expects. For
            // example, 1080 px at density 2.75 gives 392 dp.
            val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
            loadAd(AdRequest.Builder().build())
        }

    fun loadNativeAd(
        onLoaded: (NativeAd) -> Unit,
        onFailed: (LoadAdError) -> Unit = {}
    ) {
        // A new loader is built on each call, and each loaded NativeAd is handed straight to
        // onLoaded without being cached here.
        val adLoader = AdLoader.Builder(context, NATIVE_AD_UNIT_ID)
            .forNativeAd(onLoaded)
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    onFailed(adError)
                }
            })
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitialAd() {
        if (interstitialAd != null || isInterstitialLoading) return
        isInterstitialLoading = true
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            context,
            INTERSTITIAL_AD_UNIT_ID,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isInterstitialLoading = false
                    Log.d(TAG, "Interstitial Ad loaded successfully")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                    isInterstitialLoading = false
                    Log.w(TAG, "Interstitial Ad failed to load: ${loadAdError.message}")
                }
            }
        )
    }

    fun onActivityEntered() {
        loadInterstitialAd()
    }

    /**
     * The ad shows on the third or later break, once 120 s have passed since the last one, and
     * only if an ad is loaded and nothing else is on screen. For example, breaks 1 and 2 skip; if
     * break 3 comes 90 s after the last ad it also skips, and break 4 at 130 s shows.
     */
    fun showInterstitialAtNaturalBreak(
        activity: Activity,
        reason: String,
        onContinue: () -> Unit = {}
    ) {
        naturalBreakCount += 1
        // Preloads on every break, so an ad is likely ready by the time the count reaches three.
        loadInterstitialAd()

        val now = System.currentTimeMillis()
        val intervalOk = naturalBreakCount >= 3 &&
            (lastInterstitialShownTime == 0L || now - lastInterstitialShownTime >= 120_000L)
        if (intervalOk && interstitialAd != null && !isShowingFullScreenAd) {
            showInterstitial(activity, onContinue)
        } else {
            Log.d(TAG, "Interstitial skipped at $reason: count=$naturalBreakCount, loaded=${interstitialAd != null}")
            onContinue()
        }
    }

    fun onPageTransition(activity: Activity, currentUrl: String) {
        // Lowercasing makes the match against the excluded paths case-insensitive. Both branches
        // end in loadInterstitialAd, either directly or via onActivityEntered, and neither shows
        // an ad.
        val normalizedUrl = currentUrl.lowercase()
        val isExcludedPage = AppConstants.EXCLUDED_INTERSTITIAL_PATHS.any { normalizedUrl.contains(it) }
        if (!isExcludedPage) {
            onActivityEntered()
        } else {
            loadInterstitialAd()
        }
    }

    private fun showInterstitial(activity: Activity, onContinue: () -> Unit = {}) {
        // Returns without calling onContinue when no ad is cached. The only caller checks for a
        // cached ad before calling this.
        val ad = interstitialAd ?: return
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                isShowingFullScreenAd = false
                lastFullScreenAdDismissedTime = System.currentTimeMillis()
                lastInterstitialShownTime = System.currentTimeMillis()
                // Resetting the count means another three breaks must pass before the next
                // interstitial.
                naturalBreakCount = 0
                onContinue()
                loadInterstitialAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                isShowingFullScreenAd = false
                lastFullScreenAdDismissedTime = System.currentTimeMillis()
                // Also clears the loading flag so the following loadInterstitialAd is not blocked
                // by its own guard.
                isInterstitialLoading = false
                onContinue()
                loadInterstitialAd()
            }

            override fun onAdShowedFullScreenContent() {
                isShowingFullScreenAd = true
                Log.d(TAG, "Interstitial Ad showed")
            }
        }
        isShowingFullScreenAd = true
        ad.show(activity)
    }

    /**
     * Unlike the other loaders this has no in-flight guard, so each call issues a new request, and
     * the latest result replaces rewardedAd.
     */
    fun loadRewardedAd(onLoaded: () -> Unit = {}, onFailed: () -> Unit = {}) {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            context,
            REWARDED_AD_UNIT_ID,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    onLoaded()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    rewardedAd = null
                    onFailed()
                }
            }
        )
    }

    fun showRewardedAd(
        activity: Activity,
        onUserEarnedReward: (Int, String) -> Unit
    ) {
        // Returns silently when nothing is loaded. Because the cached ad is cleared right after
        // show is called, loadRewardedAd must run again before the next showRewardedAd.
        val ad = rewardedAd ?: return
        // The lambda receives the RewardItem the SDK grants and forwards its amount and type to
        // the caller.
        ad.show(activity) { rewardItem ->
            onUserEarnedReward(rewardItem.amount, rewardItem.type)
        }
        rewardedAd = null
    }
}
