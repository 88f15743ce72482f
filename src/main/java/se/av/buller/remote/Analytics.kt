/*
 * Sends app events to Flurry analytics. Each helper writes a Timber debug line and then logs a
 * fixed event name. init builds the Flurry agent with the key from string resources, and the other
 * calls rely on that agent being set up. Measuring is reported as a timed event that is opened on
 * start and closed on end under one name. Device-specific events attach the device id under the
 * parameter key "device".
 */
package se.av.buller.remote

import android.content.Context

import com.flurry.android.FlurryAgent

import se.av.buller.R

import timber.log.Timber

object Analytics {

    /**
     * These strings are the event names Flurry reports, so renaming one makes its events appear
     * under a new name.
     */
    const val NOISE_MEASURING_FLURRY_EVENT = "Noise measuring"
    const val SAVED_MEASUREMENT_EVENT = "Saved measurement"
    const val SHARED_MEASUREMENT_EVENT = "Shared Measurement"
    const val CALIBRATION_LOGIN_STARTED_EVENT = "Attempt to enter calibration mode"
    const val CALIBRATION_LOGIN_FAILED_EVENT = "Calibration mode login failed"
    const val CALIBRATION_LOGIN_SUCCESSFUL_EVENT = "Enter calibration mode successful"
    const val CALIBRATION_LOGIN_CANCELED_EVENT = "Calibration mode login canceled"
    const val CALIBRATION_SAVED_EVENT = "Calibration saved"
    const val CALIBRATION_CANCELED_EVENT = "Calibration canceled"
    const val APP_NOT_CALIBRATED_EVENT = "The app is not calibrated for the user's device"

    /**
     * JvmStatic lets Java callers write Analytics.logAppNotCalibrated(...) without going through
     * INSTANCE.
     */
    @JvmStatic
    fun logAppNotCalibrated(deviceId: String) {
        Timber.d("logAppNotCalibrated $deviceId")
        val params = HashMap<String, String>()
        params["device"] = deviceId
        FlurryAgent.logEvent(APP_NOT_CALIBRATED_EVENT, params)
    }

    @JvmStatic
    fun logStartMeasuring() {
        Timber.d("logStartMeasuring")
        // Passing true starts a timed event whose duration runs until endTimedEvent is called with
        // the same name.
        FlurryAgent.logEvent(NOISE_MEASURING_FLURRY_EVENT, true)
    }

    @JvmStatic
    fun logEndMeasuring() {
        Timber.d("logEndMeasuring")
        // Closes the timed event opened in logStartMeasuring, so the name must match exactly.
        FlurryAgent.endTimedEvent(NOISE_MEASURING_FLURRY_EVENT)
    }

    @JvmStatic
    fun logSavedMeasurement() {
        Timber.d("logSavedMeasurement")
        FlurryAgent.logEvent(SAVED_MEASUREMENT_EVENT)
    }

    @JvmStatic
    fun logSharedMeasurement() {
        Timber.d("logSharedMeasurement")
        FlurryAgent.logEvent(SHARED_MEASUREMENT_EVENT)
    }

    @JvmStatic
    fun logCalibrationLoginStarted() {
        Timber.d("logCalibrationLoginStarted")
        FlurryAgent.logEvent(CALIBRATION_LOGIN_STARTED_EVENT)
    }

    @JvmStatic
    fun logCalibrationLoginFailed() {
        Timber.d("logCalibrationLoginFailed")
        FlurryAgent.logEvent(CALIBRATION_LOGIN_FAILED_EVENT)
    }

    @JvmStatic
    fun logCalibrationLoginSuccessful() {
        Timber.d("logCalibrationLoginSuccessful")
        FlurryAgent.logEvent(CALIBRATION_LOGIN_SUCCESSFUL_EVENT)
    }

    @JvmStatic
    fun logCalibrationLoginCanceled() {
        Timber.d("logCalibrationLoginCanceled")
        FlurryAgent.logEvent(CALIBRATION_LOGIN_CANCELED_EVENT)
    }

    @JvmStatic
    fun logCalibrationSaved(deviceId: String) {
        Timber.d("logCalibrationSaved $deviceId")
        val params = LinkedHashMap<String, String>()
        params["device"] = deviceId
        FlurryAgent.logEvent(CALIBRATION_SAVED_EVENT, params)
    }

    @JvmStatic
    fun logCalibrationCanceled(deviceId: String) {
        Timber.d("logCalibrationCanceled $deviceId")
        val params = HashMap<String, String>()
        params["device"] = deviceId
        FlurryAgent.logEvent(CALIBRATION_CANCELED_EVENT, params)
    }

    @JvmStatic
    fun init(context: Context) {
        FlurryAgent
                .Builder()
                .withLogEnabled(false)
                .build(context, context.getString(R.string.flurryApiKey))
    }
}
