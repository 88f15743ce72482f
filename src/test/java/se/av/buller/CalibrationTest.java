/*
 * Drives the meter screen under Robolectric through calibration. Five quick taps open a password
 * dialog, and a login switches the screen into calibration mode, with a toolbar for editing and
 * saving the value. The outcome lands in the shared preferences and in this device's database
 * record. Each test builds the activity with start(), then advances the TestClock after each UI
 * action so that queued work and database answers have arrived before the assertions run. cleanUp
 * undoes the shared state the tests touch: the account property, the helper's listener and login,
 * this device's record and the offline switch. Further tests cover the XML parser, the migration,
 * the login account check and the device description.
 */
package se.av.buller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import se.av.buller.remote.FirebaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    /**
     * The only account the login succeeds with in these tests; the toast after a good login names
     * it.
     */
    private static final String ADMIN = "calibration-admin@accounts.example";

    /**
     * Advanced after each action so that work due by then has run; the taps' three-second window
     * is waited out with real sleeps instead.
     */
    private final TestClock clock = new TestClock();
    /**
     * The preferences file the app itself writes; tests read isCalibrating, calbrationValue,
     * isCalibrated and deviceDescription from it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE);
    /**
     * A singleton shared by every test in the process, which is why cleanUp stops its listener and
     * logs it out.
     */
    private final FirebaseHelper helper = FirebaseHelper.getInstance();
    private NoiseMeterActivity activity;

    @Before
    public void giveTheAdminAccount() {
        // Account and password joined by a colon, the same form the login-account test uses; it is
        // set before each test so that a login can succeed.
        System.setProperty(FirebaseAuth.ACCOUNT_PROPERTY, ADMIN + ":secret");
    }

    @After
    public void cleanUp() {
        System.clearProperty(FirebaseAuth.ACCOUNT_PROPERTY);
        // Stopped before this device's record is deleted, so the removal is not delivered to a
        // listener left over from the test.
        helper.stopListening();
        helper.logout();
        // Setting null removes whatever record a test stored for this device, so the next test
        // starts with no calibration stored.
        record(Build.PRODUCT).setValue(null);
        // A test that went offline would otherwise leave later tests without database answers.
        FirebaseDatabase.getInstance().goOnline();
        ShadowAudioRecord.clearSource();
        RxJavaPlugins.reset();
    }

    /**
     * Path Android/devices/final/<deviceId>, the branch that the apply and cleanup steps use for a
     * device's calibration.
     */
    private static DatabaseReference record(String deviceId) {
        return FirebaseDatabase.getInstance().getReference("Android").child("devices").child("final").child(deviceId);
    }

    private void start() {
        // setup() takes the activity through create, start and resume; the zero advance then
        // delivers the calibration answer and its toast.
        activity = Robolectric.buildActivity(NoiseMeterActivity.class).setup().get();
        clock.advance(0);
    }

    private void tap(int times) {
        // Each tap is a lone ACTION_UP at (10, 10) sent straight to onTouchEvent, with no
        // ACTION_DOWN before it.
        for (int i = 0; i < times; i++) {
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        clock.advance(0);
    }

    private Dialog inputDialog() {
        // Advancing first lets a just-requested dialog fragment be added, so it can be found by
        // its tag; the method returns null when none is shown.
        clock.advance(0);
        InputFragment input = (InputFragment) activity.getSupportFragmentManager().findFragmentByTag("inputDialog");
        return input == null ? null : input.getDialog();
    }

    private EditText input() {
        // Fails with a NullPointerException if no dialog is showing, so it is only called right
        // after one was opened.
        return inputDialog().findViewById(R.id.input);
    }

    private void enter(String text) {
        Dialog dialog = inputDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        // Presses OK straight after typing, then advances so that the login or parse result and
        // its toast are in place before the caller checks.
        dialog.findViewById(R.id.ok_button).performClick();
        clock.advance(0);
    }

    private String toolbarText() {
        return ((TextView) activity.findViewById(R.id.toolbar_text)).getText().toString();
    }

    /** Five taps; a new series needs a pause, as the taps of one series count within 3 s. */
    private void tapFive(boolean newSeries) throws InterruptedException {
        if (newSeries) {
            // A real wait, not a TestClock advance, because the taps are timed against the wall
            // clock here.
            Thread.sleep(3100);
        }
        tap(5);
    }

    /**
     * Pass false only when this test has not tapped yet, since no earlier series needs to expire.
     */
    private void logIn(boolean newSeries) throws InterruptedException {
        tapFive(newSeries);
        enter("secret");
    }

    @Test
    public void calibrationModeLogsInEditsAndSavesTheValueForThisDevice() throws Exception {
        start();
        tap(5);
        // The login dialog masks its input as a password.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input().getInputType());
        enter("wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Inloggningen misslyckades"));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

        logIn(true);
        assertEquals("Logged in as " + ADMIN, ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("isCalibrating", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        // Listening stopped at login, so a record stored now leaves the value being edited alone.
        record(Build.PRODUCT).setValue(new CalibratedDevice(0f, true, "Acme X1"));
        clock.advance(0);
        assertEquals(activity.getString(R.string.toolbar_cal_text, 10f), toolbarText());

        activity.findViewById(R.id.edit_button).performClick();
        // The edit dialog shows the current value formatted with two decimals.
        assertEquals("10.00", input().getText().toString());
        enter("12.5");
        assertEquals(activity.getString(R.string.toolbar_cal_text, 12.5f), toolbarText());
        // Five taps while calibrating open the value dialog rather than the login, so the text
        // below is parsed as a number.
        tapFive(true);
        enter("not a number");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot parse not a number"));
        assertEquals(activity.getString(R.string.toolbar_cal_text, 12.5f), toolbarText());

        activity.findViewById(R.id.save_button).performClick();
        // The positive button of the save confirmation is what writes the value and ends
        // calibration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        clock.advance(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertFalse(helper.isLoggedIn());
        assertFalse(prefs.getBoolean("isCalibrating", true));
        assertEquals(12.5f, prefs.getFloat("calbrationValue", 0), 0);
        assertTrue(prefs.getBoolean("isCalibrated", false));
    }

    @Test
    public void cancelLeavesCalibrationModeAndARestartAsksForThePasswordAgain() throws Exception {
        start();
        tap(5);
        inputDialog().findViewById(R.id.cancel_button).performClick();
        assertNull(inputDialog());
        logIn(true);
        activity.findViewById(R.id.save_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        clock.advance(0);
        assertFalse(helper.isLoggedIn());
        assertFalse(prefs.getBoolean("isCalibrated", false));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

        // commit() writes synchronously, so the flag is stored before the next start reads it.
        prefs.edit().putBoolean("isCalibrating", true).commit();
        start();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input().getInputType());
    }

    @Test
    public void aStoredRecordIsAppliedKeptAndUsedByTheNextMeasurement() throws Exception {
        record(Build.PRODUCT).setValue(new CalibratedDevice(0f, true, "Acme X1"));
        start();
        assertEquals(0f, prefs.getFloat("calbrationValue", 10), 0);
        assertEquals("Acme X1", prefs.getString("deviceDescription", null));
        Meter.feedTone(1000);
        Meter.measure(clock, activity);
        // 10 log10(1000^2 / 2) with calibration 0
        String average = ((TextView) activity.findViewById(R.id.measurement_average_db)).getText().toString();
        assertEquals(57.0, Double.parseDouble(average.split(" ")[0]), 0.5);
        start();
        assertEquals(activity.getString(R.string.meter_measuring_info_calibrated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noRecordAnErrorOrNoAnswerEachGiveTheirToast() {
        start();
        assertEquals(activity.getString(R.string.meter_measuring_info_not_calibrated), ShadowToast.getTextOfLatestToast());
        // Calling onCancelled on the helper's current listener delivers the error the way a failed
        // read would.
        helper.getListener().onCancelled(new DatabaseError("Permission denied"));
        assertEquals("Error reading calibration DatabaseError: Permission denied", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        FirebaseDatabase.getInstance().goOffline();
        // Built without start(), so the clock moves only by the two amounts below.
        activity = Robolectric.buildActivity(NoiseMeterActivity.class).setup().get();
        clock.advance(9000);
        assertNull(ShadowToast.getLatestToast());
        clock.advance(1000);
        assertEquals(activity.getString(R.string.text_offline_and_never_calibrated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void migrationWritesEveryNamedDeviceUnderPreliminaryAndFinal() throws Exception {
        helper.migrateNamedXml(RuntimeEnvironment.getApplication());
        List<CalibratedDevice> found = new ArrayList<>();
        helper.listenForDevice("sample_phone_a", false, device -> { found.add(device); return null; }, error -> null);
        FirebaseDatabase.getInstance().getReference("Android").child("devices").child("preliminary").child("sample_phone_b")
            .addValueEventListener(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    found.add(snapshot.getValue(CalibratedDevice.class));
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        clock.advance(0);
        assertEquals(new CalibratedDevice(12.5f, true, "Sample Phone A"), found.get(0));
        assertEquals(new CalibratedDevice(8.75f, true, "Sample Phone B"), found.get(1));
    }

    private static CalibratedDevice parse(String deviceId) {
        // Builds a fresh parser over the named XML for each lookup.
        return new CalibrationValueParser(RuntimeEnvironment.getApplication().getResources()
            .getXml(R.xml.calibration_values_named)).parseCalibrationValue(deviceId);
    }

    @Test
    public void theParserFindsADeviceIgnoringCaseElseGivesTheDefault() {
        assertEquals(new CalibratedDevice(8.75f, true, null), parse("SAMPLE_PHONE_B"));
        assertEquals(new CalibratedDevice(10f, false, null), parse("unknown"));
    }

    @Test
    public void loginIsOnlyTheCalibrationAccountAndTheDescriptionAvoidsRepeatingTheMaker() {
        assertFalse(helper.isLoggedIn());
        System.setProperty(FirebaseAuth.ACCOUNT_PROPERTY, "other@accounts.example:pw");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("other@accounts.example", "pw");
        clock.advance(0);
        assertEquals("other@accounts.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertFalse(helper.isLoggedIn());

        String[][] cases = {{"Acme", "Acme X1", "Acme X1"}, {"acme", "Phone 2", "Acme Phone 2"}, {"Acme", "acme x1", "Acme acme x1"}};
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setModel(c[1]);
            assertEquals(c[2], helper.getMyDeviceDescription());
        }
    }

    @Test
    public void valuesParseInEnglishAndFiveTapsOnlyCountWithinThreeSeconds() throws Exception {
        start();
        // No taps came before in this test, so no pause is needed.
        logIn(false);
        String[][] cases = {{"1,5", "15"}, {"12.5x", "12.5"}, {"", "12.5"}};
        for (String[] c : cases) {
            activity.findViewById(R.id.edit_button).performClick();
            enter(c[0]);
            assertEquals(activity.getString(R.string.toolbar_cal_text, Float.parseFloat(c[1])), toolbarText());
        }
        tap(4);
        Thread.sleep(3100);
        tap(4);
        assertNull(inputDialog());
        // The fifth tap counts together with the four made after the pause.
        tap(1);
        assertNotEquals(null, inputDialog());
    }
}
