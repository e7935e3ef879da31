/*
 * Shows an app open ad when the app process comes to the foreground on LaunchActivity, and reports
 * each outcome to one optional listener. The activity lifecycle callbacks keep currentActivity
 * pointing at the latest started or resumed activity, and the process ON_START event runs onStart,
 * whose earlier checks each report onAdFailedToLoad and stop. showAdIfAvailable and fetchAd call
 * each other: with no fresh cached ad a load starts, and its success callback comes back to show
 * it. The cached ad, its load time and isShowingAd are state shared by these paths.
 */
package com.cyrora.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.cyrora.App
import com.cyrora.LaunchActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date

/** Loads and shows an app open ad. */
class AppOpenManager(private val application: App) : LifecycleObserver,
    Application.ActivityLifecycleCallbacks {
    /**
     * Set in onAdLoaded and cleared on dismissal; together with loadTime it decides isAdAvailable.
     */
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var currentActivity: Activity? = null
    /**
     * Set true only when the ad is on screen and false on dismissal or failed show, so a second
     * show call meanwhile is ignored.
     */
    private var isShowingAd = false
    /**
     * Epoch milliseconds of the last successful load; 0 before any load, when appOpenAd is also
     * null.
     */
    private var loadTime: Long = 0
    /**
     * One listener at a time; addListener replaces any earlier one.
     */
    private var mListener: OpenAppAdsCallback? = null

    companion object {
        private const val LOG_TAG = "AppOpenManager"
        private const val AD_UNIT_ID = ""
    }

    /**
     * Registering here means constructing the manager is enough to start tracking activities and
     * receiving process start events.
     */
    init {
        this.application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        Log.d(LOG_TAG, "onStart")
        val contentResolver = currentActivity?.contentResolver
        if (currentActivity == null || Settings.System.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            mListener?.onAdFailedToLoad()
            return
        } else if(!NetworkUtils.isNetworkConnected(currentActivity!!)){
            mListener?.onAdFailedToLoad()
            return
        }
        if (AD_UNIT_ID.isEmpty()) {
            mListener?.onAdFailedToLoad()
            return
        }
        val subStatus = CustomizationHelper.getSubStatus(currentActivity)
        // An active reward or a subscription suppresses the ad and is reported as a failed load.
        if(CustomizationHelper.isRewardActive(currentActivity) || subStatus){
            mListener?.onAdFailedToLoad()
            return
        }
        if (currentActivity != null && CustomizationHelper.isFirstRun(currentActivity!!)) {
            mListener?.onAdFailedToLoad()
            return
        }
        // Any other activity falls through without a listener call.
        if (currentActivity is LaunchActivity) {
            showAdIfAvailable();
            return;
        }
    }

    /** Request an ad. */
    private fun fetchAd() {
        // A cached ad younger than four hours is reused instead of loading again.
        if (isAdAvailable()) {
            showAdIfAvailable()
            return
        }
        loadCallback =
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    super.onAdLoaded(appOpenAd)
                    // The ad is stored and timed before showAdIfAvailable, so that call finds it
                    // available instead of fetching again.
                    this@AppOpenManager.appOpenAd = appOpenAd
                    loadTime = Date().time
                    showAdIfAvailable()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.e(LOG_TAG, loadAdError.toString())
                    // A failed load is only reported; nothing retries until the next process
                    // start.
                    mListener?.onAdFailedToLoad()
                }
            }
        val request = getAdRequest()
        AppOpenAd.load(
            application,
            AD_UNIT_ID,
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            loadCallback as AppOpenAd.AppOpenAdLoadCallback
        )
    }

    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    private fun isAdAvailable(): Boolean {
        // Example: loaded 3 hours ago gives 10,800,000 ms, under 14,400,000, so the ad counts as
        // available.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
    }

    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /** Shows the ad if one isn't already showing. */
    private fun showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (isAdAvailable()) {
            if (isShowingAd) {
                Log.d(LOG_TAG, "showAdIfAvailable isShowingAd: $isShowingAd")
                return
            }
            Log.d(LOG_TAG, "Will show ad.")
            // The callback is attached before show so the showed, dismissed and failed events
            // update isShowingAd and reach the listener.
            appOpenAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    // Set the reference to null so isAdAvailable() returns false.
                    mListener?.onAdDismissedFullScreenContent()
                    // Clearing the ad makes the next process start load a fresh one.
                    appOpenAd = null
                    isShowingAd = false
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    isShowingAd = false
                    // The ad is kept here, so a still-fresh ad can be shown again on a later
                    // start.
                    mListener?.onAdFailedToLoad()
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    isShowingAd = true
                    mListener?.onAdShowedFullScreenContent();
                }
            }
            appOpenAd!!.show(currentActivity!!)
        } else {
            Log.d(LOG_TAG, "Can not show ad.")
            // The load callback calls back into this method, so one call can end in a shown ad.
            fetchAd()
        }
    }

    /** ActivityLifecycleCallback methods. */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Any destroyed activity clears the reference, even if a different activity is still
        // current.
        currentActivity = null
    }

    fun addListener(listener: OpenAppAdsCallback) {
        mListener = listener
    }
    fun removeListener() {
        mListener = null
    }

    public interface OpenAppAdsCallback {
        fun onAdDismissedFullScreenContent()
        fun onAdFailedToLoad()
        fun onAdShowedFullScreenContent()
    }
}
