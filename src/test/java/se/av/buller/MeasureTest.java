/*
 * Exercises the meter screen with a 1 kHz tone fed to the shadow AudioRecord: measuring, saving,
 * sharing and discarding a result. It also covers the countdown before recording, the permission
 * request, the meter bars, the dialog tints, and the decibel, A-weighting and time-format helpers.
 * Recording tests go through Meter, which grants the audio permission, taps the on/off button and
 * steps the TestClock while recording runs in real time. After each test the audio source and
 * RxJava hooks are reset so that a tone does not carry over.
 */
package se.av.buller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import androidx.lifecycle.Lifecycle;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import se.av.buller.history.MeasurementHistory;
import se.av.buller.history.MeasurementHistoryItem;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    private final TestClock clock = new TestClock();
    private NoiseMeterActivity activity;
    /**
     * Set by startMeter or by Meter.start, whichever the test used.
     */
    private OnOffButton button;

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
        RxJavaPlugins.reset();
    }

    private void idle(long millis) {
        clock.advance(millis);
    }

    private void startMeter() {
        activity = Robolectric.buildActivity(NoiseMeterActivity.class).setup().get();
        button = activity.findViewById(R.id.buttonRecordingOnOff);
    }

    /**
     * Feeds the tone, builds a fresh activity and runs one full measurement, which ends with the
     * save dialog showing the result.
     */
    private void measureTone(double amplitude) throws InterruptedException {
        Meter.feedTone(amplitude);
        startMeter();
        Meter.measure(clock, activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void measuringAToneShowsItsAverageInTheSaveDialog() throws Exception {
        measureTone(1000);
        // 10 log10(1000^2 / 2) + calibration 10 = 67.0 dB(A)
        String average = text(R.id.measurement_average_db);
        assertTrue(average, average.endsWith(" dB(A)"));
        assertEquals(67.0, Double.parseDouble(average.split(" ")[0]), 0.5);
        assertTrue(text(R.id.measurement_duration).startsWith(activity.getString(R.string.measurement_duration_label)));
    }

    /**
     * Finds the dialog by type among the activity's fragments; returns null once it has been
     * dismissed.
     */
    private SaveMeasurementDialogFragment saveDialog() {
        idle(0);
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SaveMeasurementDialogFragment) {
                return (SaveMeasurementDialogFragment) fragment;
            }
        }
        return null;
    }

    private List<MeasurementHistoryItem> history() {
        return new MeasurementHistory(RuntimeEnvironment.getApplication()).getHistoryItems();
    }

    @Test
    public void savingStoresTheNamedMeasurementFirstAndShowsTheSavedLabel() throws Exception {
        new MeasurementHistory(RuntimeEnvironment.getApplication()).addMeasurement(new Date(0), 50, 1000);
        measureTone(1000);
        View saveButton = activity.findViewById(R.id.button_save_measurement);
        saveButton.performClick();
        // The negative button of the name dialog closes it without saving, and the save button
        // stays usable.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, history().size());

        saveButton.performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.measurement_name)).setText("Kök");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        List<MeasurementHistoryItem> items = history();
        assertEquals(2, items.size());
        assertEquals("Kök", items.get(0).getName());
        assertEquals(67.0, items.get(0).getAverageDecibel(), 0.5);
        assertEquals(View.GONE, saveButton.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.measurement_saved_label).getVisibility());
    }

    @Test
    public void sharingSendsTheAverageInSubjectAndText() throws Exception {
        measureTone(1000);
        // The number part of the shown average, which the subject must contain unchanged.
        String average = text(R.id.measurement_average_db).split(" ")[0];
        activity.findViewById(R.id.button_share_measurement).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_about_measurement, average), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.share_about_app)));
    }

    @Test
    public void discardClosesTheDialogAndItsNavigationOpensAScreen() throws Exception {
        measureTone(1000);
        activity.findViewById(R.id.button_discard_measurement).performClick();
        assertNull(saveDialog());
        assertTrue(history().isEmpty());

        activity.showSaveMeasurementDialog(new MeasurementHistoryItem(new Date(), 60, 1000));
        saveDialog().getView().findViewById(R.id.action_results).performClick();
        assertNull(saveDialog());
        assertEquals(NoiseResultsActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pausingStopsTheMeasurementAndLeavesItsSaveDialogStarted() throws Exception {
        Meter.feedTone(1000);
        ActivityController<NoiseMeterActivity> controller = Robolectric.buildActivity(NoiseMeterActivity.class).setup();
        activity = controller.get();
        button = Meter.start(clock, activity);
        controller.pause();
        assertTrue(button.isOff());
        assertEquals(Lifecycle.State.STARTED, saveDialog().getLifecycle().getCurrentState());
    }

    @Test
    public void aListenerStoppedBeforeItsLoopStartsEnds() throws Exception {
        Meter.feedTone(1000);
        AudioListener listener = new AudioListener(new Handler(Looper.getMainLooper()), 10);
        listener.stopRecording();
        listener.start();
        listener.join(2000);
        assertFalse(listener.isAlive());
    }

    @Test
    public void thePeakLightsItsBarAboveTheAverage() {
        startMeter();
        NoiseMeterView meter = activity.findViewById(R.id.noiseMeter);
        meter.initMeasuring();
        meter.addMeasurement(40, 90);
        List<Integer> colors = new ArrayList<>();
        // This Canvas only records the colour of each drawRect(Rect, Paint) call, so other drawing
        // is ignored.
        meter.draw(new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        assertTrue(colors.contains(Color.RED));
    }

    @Test
    public void theDialogIsTintedOrangeAbove80AndRedAbove85() {
        startMeter();
        double[] levels = {80.0, 80.1, 85.0, 85.1};
        int[] tints = {R.color.colorDialog, R.drawable.orange_overlay, R.drawable.orange_overlay, R.drawable.red_overlay};
        for (int i = 0; i < levels.length; i++) {
            activity.showSaveMeasurementDialog(new MeasurementHistoryItem(new Date(), levels[i], 1000));
            SaveMeasurementDialogFragment dialog = saveDialog();
            // getCreatedFromResId names the resource the background was made from, which tells the
            // tint apart.
            assertEquals(tints[i], shadowOf(dialog.getView().getBackground()).getCreatedFromResId());
            // Dismissed before the next level, so saveDialog finds the new dialog instead of this
            // one.
            dialog.dismiss();
        }
    }

    @Test
    public void withoutPermissionTheCountdownEndsInARequestAndAToast() {
        startMeter();
        button.performClick();
        // The button stays disabled while the countdown runs.
        assertFalse(button.isEnabled());
        idle(5000);
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(activity.getString(R.string.permission_record_audio_error), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled() && button.isOff());
    }

    @Test
    public void theCountdownCountsFromFiveAndItsCancelTextCancels() {
        startMeter();
        button.performClick();
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        TextView timer = countdown.findViewById(R.id.timer_text);
        assertEquals(activity.getString(R.string.timer_about_to_start, 5), timer.getText().toString());
        idle(2000);
        assertEquals(activity.getString(R.string.timer_about_to_start, 3), timer.getText().toString());
        countdown.findViewById(R.id.cancel_text).performClick();
        idle(0);
        assertFalse(countdown.isShowing());
        assertTrue(button.isEnabled());
        idle(5000);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(button.isOff());
    }

    @Test
    public void leqPeakAndTheDurationWeightedAverage() {
        // 10 log10(4e8 / 4) = 80, and the last argument is simply added, so -10 gives 70.
        assertEquals(80.0, DecibelUtil.calculateLeqDecibel(4e8, 4, 0), 1e-9);
        assertEquals(70.0, DecibelUtil.calculateLeqDecibel(4e8, 4, -10), 1e-9);
        // 20 log10(1000) = 60 with no calibration.
        assertEquals(60.0, DecibelUtil.calculatePeakDecibel(1000, 0), 1e-9);
        List<MeasurementHistoryItem> items = new java.util.ArrayList<>();
        // An empty list averages to 0 rather than failing.
        assertEquals(0.0, DecibelUtil.calculateAverageDecibel(items), 0);
        items.add(new MeasurementHistoryItem(new Date(), 60, 1000));
        items.add(new MeasurementHistoryItem(new Date(), 70, 1000));
        // Equal durations: 10 log10((1e6 + 1e7) / 2) = 67.4, the energy mean rather than the plain
        // mean of 65.
        assertEquals(67.4, DecibelUtil.calculateAverageDecibel(items), 0.05);
        items.get(0).setDurationInMillis(9000);
        // 9 s at 60 dB and 1 s at 70 dB: 10 log10((9 * 1e6 + 1e7) / 10)
        assertEquals(62.8, DecibelUtil.calculateAverageDecibel(items), 0.05);
    }

    private static double aWeightedLeq(double frequency, double amplitude) {
        // A quarter second at 44100 Hz; the amplitudes used here fit within a short.
        short[] buffer = new short[11025];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * i / 44100.0));
        }
        // Weights the buffer in place, so the energy summed below is the weighted one.
        AudioListener.performAWeighting(buffer);
        double sum = 0;
        for (short sample : buffer) {
            sum += sample * sample;
        }
        return DecibelUtil.calculateLeqDecibel(sum, buffer.length, 0);
    }

    @Test
    public void aWeightingPassesOneKilohertzAndDampsLowTones() {
        double loud = aWeightedLeq(1000, 10000);
        // An unweighted sine has level 10 log10(A² / 2), and at 1 kHz the weighting leaves it
        // nearly unchanged, giving about 77.
        assertEquals(10 * Math.log10(1e8 / 2), loud, 0.5);
        // A tenth of the amplitude is 20 dB lower, so the weighting scales linearly.
        assertEquals(20.0, loud - aWeightedLeq(1000, 1000), 0.5);
        // A-weighting at 100 Hz is about -19 dB.
        assertEquals(19.1, loud - aWeightedLeq(100, 10000), 1.0);
    }

    @Test
    public void elapsedTimeIsFormattedWithHoursOnlyWhenThereAreAny() {
        NoiseMeterValueFormatter formatter = new NoiseMeterValueFormatter(RuntimeEnvironment.getApplication());
        // 3725000 ms is 1 h 2 min 5 s; below an hour the hour field is dropped.
        assertEquals("01:02:05", formatter.formatElapsedtime(3725000));
        assertEquals("02:05", formatter.formatElapsedtime(125000));
        // The readable form counts whole minutes without hours, so 62 min. Here 400 ms shows as 1
        // s.
        assertEquals("62 min 5 s", formatter.formatReadableElapsedtime(3725000));
        assertEquals("0 min 1 s", formatter.formatReadableElapsedtime(400));
        // The decibel formatter keeps one decimal, so 72.46 shows as 72.5.
        assertEquals("72.5", formatter.createDecibelValueFormatter().format(72.46));
    }
}
