/*
 * Checks the information and language screens under Robolectric. The information test reads the
 * version text, the link spans and the two-tab switch, and assertTab captures the tab's visibility
 * pattern. The language tests click radio buttons and follow the choice into the default locale,
 * the "locale" preference and one localeChanged broadcast. They then check the restarted screen
 * and other screens built afterwards for the new strings. The last test shows which button is
 * preselected for a given current language.
 */
package se.av.buller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformationLanguageTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Left tab: left content visible, right content gone and the right marker invisible, so it
     * keeps its space. The right tab shows the reverse, with the marker visible.
     */
    private void assertTab(NoiseInformationActivity activity, boolean left) {
        assertEquals(left ? View.VISIBLE : View.GONE, activity.findViewById(R.id.left_tab_content).getVisibility());
        assertEquals(left ? View.GONE : View.VISIBLE, activity.findViewById(R.id.right_tab_content).getVisibility());
        assertEquals(left ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.right_tab_marker).getVisibility());
    }

    @Test
    public void informationShowsVersionLinksAndTheNotCalibratedBoxOnTheRightTab() {
        NoiseInformationActivity activity = Robolectric.buildActivity(NoiseInformationActivity.class).setup().get();
        assertEquals(activity.getString(R.string.about_version, "2.3", 31),
            ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        // Parallel arrays: each link's first URLSpan must carry the URL string at the same index,
        // and two links share the about-app URL.
        int[] links = {R.id.link_regulations, R.id.link_about_noise, R.id.link_about_app, R.id.link_about_app_black, R.id.link_contact_us};
        int[] urls = {R.string.url_noise_regulations, R.string.url_about_noise, R.string.url_about_app, R.string.url_about_app, R.string.url_contact_us};
        for (int i = 0; i < links.length; i++) {
            TextView link = activity.findViewById(links[i]);
            URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
            assertEquals(activity.getString(urls[i]), spans[0].getURL());
            // LinkMovementMethod is what makes the spans respond to taps.
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
        }
        assertTab(activity, true);
        activity.findViewById(R.id.right_tab).performClick();
        assertTab(activity, false);
        // The not-calibrated box shows while isCalibrated is absent from the preferences.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.box_not_calibrated).getVisibility());
        activity.findViewById(R.id.left_tab).performClick();
        assertTab(activity, true);

        // Clicking the right tab again after the write hides the box, so the flag is read each
        // time the tab opens rather than once at creation.
        app.getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE).edit().putBoolean("isCalibrated", true).commit();
        activity.findViewById(R.id.right_tab).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.box_not_calibrated).getVisibility());
    }

    @Test
    public void choosingALanguageStoresBroadcastsAndRestartsInIt() {
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("localeChanged"));
        LanguageSettingsActivity activity = Robolectric.buildActivity(LanguageSettingsActivity.class).setup().get();
        RadioGroup radioGroup = activity.findViewById(R.id.radioLanguage);
        assertEquals(R.id.radioEnglishLanguage, radioGroup.getCheckedRadioButtonId());

        activity.findViewById(R.id.radioSpanishLanguage).performClick();
        // The default locale and the stored preference change within the click itself.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", app.getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE).getString("locale", null));
        // LocalBroadcastManager delivers through the main looper, so the broadcast only arrives
        // once the looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertTrue(activity.isFinishing());
        // The screen restarts by finishing and starting its own intent; that intent is reused here
        // to build the restarted screen.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        LanguageSettingsActivity restarted = Robolectric.buildActivity(LanguageSettingsActivity.class, restart).setup().get();
        assertEquals(R.id.radioSpanishLanguage, ((RadioGroup) restarted.findViewById(R.id.radioLanguage)).getCheckedRadioButtonId());
        assertEquals("Idioma", restarted.getString(R.string.nav_settings));
        // A meter screen built after the change shows its start button in Spanish too.
        NoiseMeterActivity meter = Robolectric.buildActivity(NoiseMeterActivity.class).setup().get();
        assertEquals("Iniciar", ((TextView) meter.findViewById(R.id.buttonRecordingOnOff)).getText().toString());

        restarted.findViewById(R.id.radioEnglishLanguage).performClick();
        assertEquals("Language", app.getString(R.string.nav_settings));
        // The choice is kept across starts of the app.
        Locale.setDefault(new Locale("sv"));
        // Even with sv as the default, init ends in en, because the stored choice wins over the
        // default.
        Lingver.init(RuntimeEnvironment.getApplication(), "sv");
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void theCurrentLanguageIsPreselectedAndAnyOtherPreselectsSpanish() {
        String[] languages = {"sv", "en", "de"};
        int[] checked = {R.id.radioSwedishLanguage, R.id.radioEnglishLanguage, R.id.radioSpanishLanguage};
        for (int i = 0; i < languages.length; i++) {
            LocalizationHelper.setLocale(languages[i], app);
            LanguageSettingsActivity activity = Robolectric.buildActivity(LanguageSettingsActivity.class).setup().get();
            assertEquals(checked[i], ((RadioGroup) activity.findViewById(R.id.radioLanguage)).getCheckedRadioButtonId());
        }
    }
}
