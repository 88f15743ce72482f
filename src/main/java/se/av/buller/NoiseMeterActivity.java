/*
 * Runs the noise-meter screen: it starts and stops an audio listener that posts scaled decibel
 * readings to a main-thread handler, which feeds the meter view and keeps the on/off button in
 * step. Starting goes through a five-second countdown dialog, and stopping offers to save or share
 * the result. The screen loads the device calibration from the "BullerPreferences" file, then
 * listens for an updated one from FirebaseHelper, with a ten-second timeout warning if nothing
 * arrives. A five-tap gesture opens a password-protected calibration mode. That mode flips the
 * screen, shows the current value in a toolbar and uploads the confirmed value. Both the countdown
 * and the timeout live in one CompositeDisposable, so disposing it for one also ends the other.
 */
package se.av.buller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import se.av.buller.history.MeasurementHistory;
import se.av.buller.history.MeasurementHistoryItem;
import se.av.buller.remote.Analytics;
import se.av.buller.remote.FirebaseHelper;

import timber.log.Timber;

public class NoiseMeterActivity extends NoiseActivity {

    /**
     * Passed to startActivityForResult when the share chooser opens; no result handler for it
     * appears in this class.
     */
    public static final int FLURRY_REQUEST_CODE = 1;
    /**
     * Must match the code checked in onRequestPermissionsResult, or the permission-granted toast
     * is never shown.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Message types for noiseMessageHandler; msg.what selects the branch, and any other value is
     * only logged as an error.
     */
    public static final int MESSAGE_MEASERUMENT = 1;
    public static final int MESSAGE_MEASURING_STARTED = 2;
    public static final int MESSAGE_MEASURING_STOPPED = 3;

    private static final String LOGTAG_NOISEMETERACTIVITY = "NoiseMeterActivity";
    private static final String NOISE_MEASURING_FLURRY_EVENT = "Noise measuring";
    private static final String SAVED_MEASUREMENT_EVENT = "Saved measurement";
    /**
     * Static, so it is shared by every instance of the activity; startRecording and stopRecording
     * both check and change audioListener under it, so a start and a stop cannot interleave.
     */
    private static final Object LOCK_RECORDING = new Object();

    private OnOffButton onOffButton;
    private NoiseMeterView noiseMeter;
    private CalibratedDevice calibrationValue;
    private DecimalFormat decibelValueFormatter;
    private MeasurementHistory measurementHistory;
    private PopupWindow popupWindow;
    /**
     * Non-null exactly while a measurement runs; isRecording relies on this, so stopRecording must
     * clear it once the listener is stopped.
     */
    private AudioListener audioListener = null;
    /**
     * Holds the countdown and the calibration timeout subscriptions; animateSelfStart replaces it
     * and startTimeoutForFirebase recreates it if it has been disposed, because a disposed
     * composite cannot accept new subscriptions.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set by either calibration callback; checkFirebaseForTimeout reads it ten seconds after
     * listening starts to decide whether to warn that the device is offline.
     */
    private boolean hasFirebaseResponded = false;

    /**
     * Created with the activity on the main thread, so messages sent from the audio thread or the
     * join thread in stopRecording are handled on the UI thread, where touching views is allowed.
     */
    final Handler noiseMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_MEASERUMENT:
                    // Readings arrive as ints in arg1 and arg2, so they are divided back by the
                    // same factor used when they were sent; if the factor were 100, an arg1 of
                    // 6543 would become 65.43 dB.
                    double realtimeDB = msg.arg1 / (double) AudioListener.SCALE_FACTOR_IN_MESSAGE;
                    double peakDB = msg.arg2 / (double) AudioListener.SCALE_FACTOR_IN_MESSAGE;

                    noiseMeter.addMeasurement(realtimeDB, peakDB);
                    noiseMeter.invalidate();
                    break;
                case MESSAGE_MEASURING_STARTED:
                    // The button was disabled on click; it is enabled again only when the listener
                    // reports a real start or stop.
                    onOffButton.setOn(true);
                    onOffButton.setEnabled(true);
                    break;
                case MESSAGE_MEASURING_STOPPED:
                    onOffButton.setEnabled(true);
                    onOffButton.setOn(false);
                    break;
                default:
                    Log.e(LOGTAG_NOISEMETERACTIVITY, String.format("Unexpected message type: %d", msg.what));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise_meter);

        // Set before anything can start listening, so a late timeout check from an earlier
        // instance's state does not count as a response.
        hasFirebaseResponded = false;
        measurementHistory = new MeasurementHistory(this);
        decibelValueFormatter = new NoiseMeterValueFormatter(this).createDecibelValueFormatter();
        initUI();
        populateBottomNavigation(R.id.action_measure);

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> showConfirmCalibrationDialog());

        Button editButton = findViewById(R.id.edit_button);
        editButton.setOnClickListener(v -> showCalibrationValueDialog());

        // Runs in onCreate, before onStart, so calibrationValue is set before showToolbar and
        // listenToFirebase read it.
        getPersistentCalibration();

    }

    /**
     * The dialog cannot be dismissed by the user directly; only its cancel text or the end of the
     * countdown closes it.
     */
    private void showDeviceTurn() {
        @SuppressLint("InflateParams")
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_turn_device, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);
        dialog.setCancelable(false);
        dialog.show();

        animateSelfStart(dialog, dialogView);

    }

    /**
     * Counts down from 5 in the dialog, then starts recording; tapping cancel disposes the
     * subscription, and doOnDispose then closes the dialog.
     */
    private void animateSelfStart(AlertDialog dialog, View dialogView) {
        Timber.d("animateSelfStart");
        // A new composite is needed because cancelCountdown may already have disposed the previous
        // one, and a disposed composite drops anything added to it.
        compositeDisposable = new CompositeDisposable();
        String timerStringFormat = getString(R.string.timer_about_to_start);
        TextView timeLeftText = dialogView.findViewById(R.id.timer_text);
        TextView cancelText = dialogView.findViewById(R.id.cancel_text);

        // Shows 5 at once, because interval waits one second before its first tick.
        timeLeftText.setText(String.format(timerStringFormat, 5));
        cancelText.setOnClickListener(v -> cancelCountdown());

        // interval with take(5) ticks 0 to 4 at one-second steps on a new thread, and each tick is
        // observed on the main thread so the TextView can be changed; completion after the fifth
        // tick starts recording, while disposal only dismisses.
        Disposable s = Observable.interval(1, TimeUnit.SECONDS)
            .take(5)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Consumer<Long>() {

                @Override
                public void accept(Long cyklar) throws Exception {
                    Timber.d("animateSelfStart: Timer value " + cyklar);
                    // Ticks 0, 1, 2, 3 and 4 give 4, 3, 2, 1 and 0, so the text goes 5, 4, 3, 2,
                    // 1, 0 across the five seconds.
                    Long toGo = 4 - cyklar;
                    Timber.d("animateSelfStart: Time left " + toGo);
                    String timeTextString = String.format(timerStringFormat, toGo);
                    timeLeftText.setText(timeTextString);

                }
            })
            .doOnComplete(() -> closeDialogAndStartRecording(dialog))
            .doOnDispose(() -> dialog.dismiss())
            .subscribe();

        compositeDisposable.add(s);
    }

    /**
     * Disposing the composite also cancels a pending calibration timeout held in it; the button is
     * enabled again because the click handler disabled it and no recording will follow.
     */
    private void cancelCountdown() {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        onOffButton.setEnabled(true);
    }

    private void closeDialogAndStartRecording(AlertDialog dialog) {
        Timber.d("closeDialogAndStartRecording");
        dialog.dismiss();
        startRecording();
    }

    /**
     * The key names must stay identical to the ones read in getPersistentCalibration and
     * isCalibrated, including the "calbrationValue" spelling, or stored values are silently lost.
     */
    private void persistCalibration() {
        SharedPreferences prefs = getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE);
        prefs.edit()
            .putString("deviceDescription", calibrationValue.getDeviceDescriptions())
            .putFloat("calbrationValue", calibrationValue.getCalibrationValue())
            .putBoolean("isCalibrated", calibrationValue.isCalibrated())
            .apply();
    }

    /**
     * Rebuilds calibrationValue from the preferences. With nothing stored yet, it uses 10.0, not
     * calibrated, and the description from FirebaseHelper.
     */
    private void getPersistentCalibration() {
        SharedPreferences prefs = getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE);
        float calValue = prefs.getFloat("calbrationValue", 10.0f);
        boolean isCalibrated = prefs.getBoolean("isCalibrated", false);
        String deviceDescription = prefs.getString("deviceDescription", FirebaseHelper.getInstance().getMyDeviceDescription());
        calibrationValue = new CalibratedDevice(calValue, isCalibrated, deviceDescription);

        if (isCalibrated) {
            Toast.makeText(this, getString(R.string.meter_measuring_info_calibrated), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateSupportNavigateUpTaskStack(@NonNull TaskStackBuilder builder) {
        super.onCreateSupportNavigateUpTaskStack(builder);
    }

    /**
     * Runs on every return to the screen: re-checks the tab, sets the toolbar from the stored
     * calibrating flag, and starts listening with a new timeout.
     */
    @Override
    public void onStart() {
        super.onStart();
        BottomNavigationView navigation = findViewById(R.id.navigation);
        if (navigation != null) {
            MenuItem measureItem = navigation.getMenu().findItem(R.id.action_measure);
            measureItem.setChecked(true);
        }

        showToolbar(isCalibrating());

        listenToFirebase();

        boolean isLoggedIn = FirebaseHelper.getInstance().isLoggedIn();
        // The calibrating flag is persisted but the login may not be, so a screen that was left in
        // calibration mode asks for the password again.
        if (isCalibrating() && !isLoggedIn) {
            showStartCalibrationDialog();
        }
    }

    private void initUI() {
        noiseMeter = findViewById(R.id.noiseMeter);
        onOffButton = findViewById(R.id.buttonRecordingOnOff);
        onOffButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Disabling first stops a second tap from starting a second countdown or stop
                // before the first has finished; each path below is responsible for enabling it
                // again.
                onOffButton.setEnabled(false);

                if (onOffButton.isOn()) {

                    stopRecording();

                } else {
                    showDeviceTurn();

                }
            }
        });
    }

    @Override
    protected void onStop() {
        // A no-op if onPause already stopped the recording, since audioListener is null by then.
        stopRecording();
        super.onStop();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRecording();
        // Also disposes a running countdown, so recording cannot start after the screen is paused.
        cancelCountdown();
    }

    /**
     * Called when the countdown completes; the calibration value is read once here, so edits made
     * during a measurement affect only the next one.
     */
    private void startRecording() {

        // On the first attempt the permission request is shown and this returns;
        // onRequestPermissionsResult does not restart, so the user must tap the button again after
        // granting.
        if (!checkRecordAudioPermission()) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.permission_record_audio_error), Toast.LENGTH_SHORT).show();
            onOffButton.setEnabled(true);
            return;
        }

        synchronized (LOCK_RECORDING) {
            if (!isRecording()) {
                noiseMeter.initMeasuring();
                // The listener reports back only through noiseMessageHandler, whose STARTED
                // message switches the button on.
                audioListener = new AudioListener(noiseMessageHandler, calibrationValue.getCalibrationValue());
                audioListener.start();
                Analytics.logStartMeasuring();
                // The screen is kept on only while recording; stopRecording clears the flag again.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

    }

    /*
     * Check the permission at runtime; requests it if not yet granted.
     */
    private boolean checkRecordAudioPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
            Manifest.permission.RECORD_AUDIO);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO},
                REQUEST_CODE_ASK_PERMISSIONS);
            // Returns false even though a request is now pending; the grant arrives later through
            // onRequestPermissionsResult.
            return false;
        } else {
            return true;
        }

    }

    /*
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only acknowledges a grant with a toast; a denial or an empty result array does nothing.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.permission_record_audio_allowed), Toast.LENGTH_SHORT).show();

                }

                break;
        }
    }

    /**
     * Does nothing when not recording, which makes it safe to call from both onPause and onStop.
     */
    private void stopRecording() {
        synchronized (LOCK_RECORDING) {
            if (isRecording()) {
                audioListener.stopRecording();
                Analytics.logEndMeasuring();
                // The average is read before the reference is cleared, and it is both shown on the
                // meter and stored in the saved item.
                final double averageDecibel = audioListener.getAverageDecibel();
                noiseMeter.stopMeasuring(averageDecibel);
                onOffButton.setOn(false);
                // Copied to a final local so the join thread keeps the stopped listener after the
                // field is set to null.
                final AudioListener stoppedAudioListener = audioListener;
                audioListener = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Joining on a separate thread keeps the UI thread from blocking while the audio
                // thread ends; the STOPPED message afterwards enables the button again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stoppedAudioListener.join();
                        } catch (InterruptedException e) {
                            Log.e(LOGTAG_NOISEMETERACTIVITY, "Error joining audio thread.", e);
                        }
                        noiseMessageHandler.sendMessage(noiseMessageHandler.obtainMessage(MESSAGE_MEASURING_STOPPED));
                    }

                }).start();

                // The elapsed time is read here, before showSaveMeasurementDialog resets the
                // meter, so the item keeps the real duration.
                showSaveMeasurementDialog(new MeasurementHistoryItem(Calendar.getInstance().getTime(), averageDecibel, noiseMeter.getElapsedTimeInMillis()));

            }
        }

    }

    private boolean isRecording() {
        return audioListener != null;
    }

    /**
     * 5 taps in 3 seconds
     */
    private long startMillis = 0;
    private int count = 0;

    /**
     * Counts finger lifts. A lift more than 3000 ms after the first tap of a run, or the very
     * first lift, starts a new run at 1. Taps at 0, 500, 1000, 1500 and 2000 ms reach 5 and
     * trigger handleFiveTaps. A lift at 3500 ms would start over instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            long endMillis = System.currentTimeMillis();
            if (startMillis == 0 || (endMillis - startMillis > 3000)) {
                startMillis = endMillis;
                count = 1;
            } else {
                count += 1;
            }

            // Checks for exactly 5, so a sixth or later tap in the same window does not trigger
            // again; a new run must start first.
            if (count == 5) {
                Toast.makeText(this, "Tapped 5 times!!", Toast.LENGTH_SHORT).show();
                handleFiveTaps();
            }
            return true;
        }
        return false;
    }

    /**
     * The same gesture edits the value when already calibrating, or asks for the password
     * otherwise.
     */
    private void handleFiveTaps() {
        if (isCalibrating()) {
            showCalibrationValueDialog();
        } else {
            showStartCalibrationDialog();
        }

    }

    /**
     * Emits once after ten seconds and then completes, which runs the offline check on the main
     * thread.
     */
    private void startTimeoutForFirebase() {
        Disposable s = Observable.interval(10, TimeUnit.SECONDS)
            .take(1)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(() -> checkFirebaseForTimeout())
            .subscribe();

        // onPause disposes the composite, so the timeout started again by onStart needs a fresh one.
        if (compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(s);


    }

    /**
     * Warns only when no calibration has arrived and none was ever stored as confirmed; a device
     * with a stored confirmed calibration keeps using it quietly.
     */
    private void checkFirebaseForTimeout() {
        boolean isCalibrated = isCalibrated();
        if (!hasFirebaseResponded && !isCalibrated) {
            Toast.makeText(NoiseMeterActivity.this,
                getString(R.string.text_offline_and_never_calibrated), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCalibrated() {
        SharedPreferences prefs = getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("isCalibrated", false);

    }

    /**
     * Listens for this device's calibration; confirmCalibration calls it again after calibration
     * mode stopped the listening.
     */
    private void listenToFirebase() {
        Timber.d("listenToFirebase");
        String myDeviceId = FirebaseHelper.getInstance().getMyDeviceId();
        FirebaseHelper.getInstance().listenForDevice(myDeviceId, false, cal -> onFirebaseSuccess(cal), err -> onFirebaseError(err));
        startTimeoutForFirebase();
    }

    /**
     * A null result keeps the current calibration, so the warning below then reflects whatever was
     * loaded from preferences.
     */
    private Unit onFirebaseSuccess(CalibratedDevice cal) {
        hasFirebaseResponded = true;
        Timber.d("onFirebaseSuccess, cal = " + cal);

        // A received calibration is written to preferences at once, so the next onCreate starts
        // from it even when offline.
        if (cal != null) {
            calibrationValue = cal;
            persistCalibration();
            showToolbar(isCalibrating());
        }

        // Checks calibrationValue rather than cal, so this also runs when cal was null.
        if (!calibrationValue.isCalibrated()) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.meter_measuring_info_not_calibrated), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();

            Analytics.logAppNotCalibrated(FirebaseHelper.getInstance().getMyDeviceId());
        }

        return Unit.INSTANCE;
    }

    /**
     * Counts as a response, so the ten-second offline warning is not shown as well.
     */
    private Unit onFirebaseError(DatabaseError dbError) {
        hasFirebaseResponded = true;
        Timber.d("onFirebaseError, err = " + dbError);
        Toast.makeText(this, "Error reading calibration " + dbError, Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }

    /**
     * The dialog cannot be dismissed by the user directly; OK sends the entered password to
     * startCalibration, and cancel only logs the event.
     */
    private void showStartCalibrationDialog() {

        Analytics.logCalibrationLoginStarted();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.
        InputFragment newFragment = new InputFragment();
        newFragment.setOkAction(password -> startCalibration(password));
        newFragment.setCancelAction(() -> cancelCalibrationLogin());
        newFragment.setTitleText(getString(R.string.title_calibrate_now));
        newFragment.setInputHint(getString(R.string.hint_calibrate_password));
        newFragment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newFragment.setCancelable(false);
        // Add the fragment to the activity, pushing this transaction
        // on to the back stack.
        ft.addToBackStack(null);
        newFragment.show(ft, "inputDialog");
        return;

    }

    /**
     * Opens prefilled with the current value to two decimals. Locale.ENGLISH keeps the decimal
     * point a dot, matching how applyCalibration parses it.
     */
    private void showCalibrationValueDialog() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.
        InputFragment newFragment = new InputFragment();
        newFragment.setOkAction(value -> applyCalibration(value));
        newFragment.setTitleText("Nytt kalibreringsvärde");
        newFragment.setInputValue(String.format(Locale.ENGLISH, "%.2f", calibrationValue.getCalibrationValue()));
        newFragment.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        newFragment.setInputHint(getString(R.string.hint_calibrate_value));
        newFragment.setCancelable(true);
        newFragment.setCancelText(getString(R.string.general_cancel));
        newFragment.setOkText(getString(R.string.general_ok));

        // Add the fragment to the activity, pushing this transaction
        // on to the back stack.
        ft.addToBackStack(null);
        newFragment.show(ft, "inputDialog");

    }

    /**
     * The message shows the value that will be confirmed; OK confirms and uploads it, and cancel
     * leaves calibration mode without confirming.
     */
    private Unit showConfirmCalibrationDialog() {
        Timber.d("showConfirmCalibrationDialog");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        String message = String.format(getString(R.string.text_confirm_calibration), calibrationValue.getCalibrationValue());

        alertDialogBuilder.setTitle(getString(R.string.title_confirm_calibration))
            .setIcon(R.drawable.ic_launcher_buller)
            .setMessage(message)
            .setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    confirmCalibration();
                    Analytics.logCalibrationSaved(FirebaseHelper.getInstance().getMyDeviceId());

                    dialog.dismiss();
                }
            })
            .setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Leaving calibration mode also logs out and turns the screen back upright.
                    setCalibrating(false);
                    Analytics.logCalibrationCanceled(FirebaseHelper.getInstance().getMyDeviceId());

                    dialog.dismiss();
                }
            }).show();
        return Unit.INSTANCE;
    }

    /**
     * The password is passed to FirebaseHelper.authenticate; only a successful login enters
     * calibration mode.
     */
    private Unit startCalibration(String password) {
        Timber.d("startCalibration");
        FirebaseHelper.getInstance().authenticate(this, password, user -> onAuthSuccess(user), err -> onAuthError(err));
        return Unit.INSTANCE;
    }

    private Unit cancelCalibrationLogin() {
        Analytics.logCalibrationLoginCanceled();
        return Unit.INSTANCE;
    }

    /**
     * Parsing with Locale.ENGLISH expects a dot as the decimal mark; an empty or non-numeric
     * string throws, and the catch leaves the value unchanged. A good value changes only
     * calibrationValue in memory and the toolbar text; it is stored when it is confirmed.
     */
    private Unit applyCalibration(String value) {
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        try {

            Float num = format.parse(value).floatValue();

            calibrationValue.setCalibrationValue(num);
            showToolbar(isCalibrating());
        } catch (Throwable any) {
            Toast.makeText(this, "Cannot parse " + value + " as floating point number. Calibration value unchanged.", Toast.LENGTH_LONG).show();
        }

        return Unit.INSTANCE;
    }

    /**
     * Listening stops so an incoming calibration cannot overwrite the value being edited;
     * confirmCalibration starts listening again.
     */
    private void doStartCalibration() {
        FirebaseHelper.getInstance().stopListening();
        setCalibrating(true);
    }

    private Unit onAuthSuccess(FirebaseUser user) {
        Toast.makeText(this, "Logged in as " + user.getEmail(), Toast.LENGTH_SHORT).show();
        Analytics.logCalibrationLoginSuccessful();
        doStartCalibration();

        return Unit.INSTANCE;
    }

    private Unit onAuthError(Throwable err) {
        Toast.makeText(this, "Inloggningen misslyckades " + err.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        Analytics.logCalibrationLoginFailed();
        return Unit.INSTANCE;
    }

    /**
     * The flag is stored in preferences so onStart can restore the mode; ending the mode also logs
     * out, so a later calibration needs the password again.
     */
    private void setCalibrating(boolean cal) {
        SharedPreferences prefs = getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isCalibrating", cal).apply();
        if (!cal) {
            FirebaseHelper.getInstance().logout();
        }
        flipScreen(cal);
        showToolbar(cal);
    }

    /**
     * Calibration mode turns the screen upside down with reverse portrait; normal mode forces
     * portrait again.
     */
    private void flipScreen(boolean cal) {
        if (cal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Sets the toolbar as the action bar on every call, then shows the calibration value in it
     * only in calibration mode.
     */
    private void showToolbar(boolean cal) {
        Timber.d("showToolbar: " + cal);
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        if (cal) {
            tb.setVisibility(View.VISIBLE);
            TextView tv = findViewById(R.id.toolbar_text);
            tv.setText(String.format(getString(R.string.toolbar_cal_text), calibrationValue.getCalibrationValue()));

        } else {
            tb.setVisibility(View.GONE);
        }
    }

    private boolean isCalibrating() {
        SharedPreferences prefs = getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("isCalibrating", false);
    }

    /**
     * The order matters: the value is marked calibrated before it is uploaded, calibration mode
     * ends, and listening resumes with a new offline timeout.
     */
    private Unit confirmCalibration() {
        calibrationValue.setCalibrated(true);
        FirebaseHelper.getInstance().confirmCalibration(calibrationValue);
        setCalibrating(false);
        listenToFirebase();
        return Unit.INSTANCE;
    }

    /**
     * The item already holds its date, average and duration, so the meter can be reset at once
     * while the fragment shows the result.
     */
    public void showSaveMeasurementDialog(MeasurementHistoryItem measurement) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        SaveMeasurementDialogFragment fragment = SaveMeasurementDialogFragment.newInstance(measurement);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit();

        noiseMeter.resetMeasuring();
        noiseMeter.invalidate();
    }

    /**
     * Asks for a name and saves only on the positive button; the callback runs only after a save,
     * so cancelling leaves the caller's state as it was.
     */
    public void saveMeasurement(MeasurementHistoryItem measurement, SaveMeasurementCallback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_name_measurement, null);
        final EditText nameInput = dialogView.findViewById(R.id.measurement_name);

        alertDialogBuilder.setView(dialogView)
            .setTitle(R.string.save_measurement_title)
            .setPositiveButton(R.string.save_measurement_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    measurement.setName(nameInput.getText().toString());
                    doSaveMeasurement(measurement);
                    callback.onSaved();
                }
            })
            .setNegativeButton(R.string.save_measurement_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    /**
     * Ignores a null item, so nothing is stored or logged for it.
     */
    private void doSaveMeasurement(MeasurementHistoryItem measurement) {
        if (measurement != null) {
            measurementHistory.add(measurement);
            Analytics.logSavedMeasurement();
        }
    }

    /**
     * Builds a plain-text share with the average formatted by decibelValueFormatter as the
     * subject, and the same line plus the app text as the body; a null item does nothing.
     */
    public void shareMeasurement(MeasurementHistoryItem measurement) {
        if (measurement != null) {
            String shareInfoMeasurement = String.format(getResources().getString(R.string.share_about_measurement),
                decibelValueFormatter.format(measurement.getAverageDecibel()));
            String shareInfoApp = getResources().getString(R.string.share_about_app);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareInfoMeasurement);
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s!\n%s", shareInfoMeasurement, shareInfoApp));

            Intent chooserIntent = Intent.createChooser(sendIntent, getResources().getText(R.string.share_dialog_title));
            startActivityForResult(chooserIntent, FLURRY_REQUEST_CODE);

        }

    }

}
