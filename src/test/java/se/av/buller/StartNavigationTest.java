/*
 * Robolectric tests of app start and of the bottom navigation. The first test checks that the
 * launcher screen opens with recording off, the meter visible and the measure tab selected. The
 * second test opens each of the four screens in turn and taps every navigation item, checking
 * which activity each tap starts.
 */
package se.av.buller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartNavigationTest {

    @Test
    public void startOpensTheMeterWithTheButtonOff() {
        // The application object Robolectric creates must be BullerApplication, so the app's own
        // start-up code has run before any activity is built.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BullerApplication);
        NoiseMeterActivity activity = Robolectric.buildActivity(NoiseMeterActivity.class).setup().get();
        OnOffButton button = activity.findViewById(R.id.buttonRecordingOnOff);
        assertTrue(button.isOff());
        assertEquals(activity.getString(R.string.button_off), button.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noiseMeter).getVisibility());
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertEquals(R.id.action_measure, navigation.getSelectedItemId());
    }

    @Test
    public void bottomNavigationOpensEveryOtherScreen() {
        Class<?>[] screens = {NoiseMeterActivity.class, NoiseResultsActivity.class,
            NoiseInformationActivity.class, LanguageSettingsActivity.class};
        int[] items = {R.id.action_measure, R.id.action_results, R.id.action_about, R.id.action_settings};
        // Each screen is built fresh and every item is tapped from it. getNextStartedActivity()
        // removes the intent it returns, so each check sees only the intent from its own tap.
        for (Class<?> from : screens) {
            Activity activity = Robolectric.buildActivity(from.asSubclass(Activity.class)).setup().get();
            for (int i = 0; i < screens.length; i++) {
                activity.findViewById(items[i]).performClick();
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Tapping the item of the screen already showing starts nothing.
                if (screens[i] == from) {
                    assertNull(next);
                } else {
                    assertEquals(screens[i].getName(), next.getComponent().getClassName());
                    // Setting up the target activity with the received intent checks that it
                    // starts from that intent.
                    Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
                }
            }
        }
    }
}
