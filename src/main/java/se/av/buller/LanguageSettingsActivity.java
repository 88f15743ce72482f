/*
 * Shows the language choice as a radio group. The choice is preselected from the current default
 * locale: "sv" selects Swedish, "en" selects English and any other language selects Spanish. A new
 * choice becomes a locale code that is applied and stored through LocalizationHelper, and the
 * activity restarts, but only when the code differs from the active language.
 */
package se.av.buller;

import android.os.Bundle;
import android.widget.RadioGroup;

import java.util.Locale;

import timber.log.Timber;

public class LanguageSettingsActivity extends NoiseActivity {


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_language_settings);

    String currentLocale = Locale.getDefault().getLanguage();
    Timber.d("onCreate: currentLocale = %s", currentLocale);
    RadioGroup radioGroup = findViewById(R.id.radioLanguage);
    if (currentLocale.equals("sv")) {
      radioGroup.check(R.id.radioSwedishLanguage);
    } else if (currentLocale.equals("en")) {
      radioGroup.check(R.id.radioEnglishLanguage);
    } else {
      radioGroup.check(R.id.radioSpanishLanguage);
    }

    // The listener is attached after the initial check, so preselecting a button does not trigger
    // a locale change.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Swedish maps to "sv" and Spanish to "es"; any other id maps to "en".
        String localeCode = (checkedId == R.id.radioSwedishLanguage) ? "sv" : "en";
        if (checkedId == R.id.radioSpanishLanguage) {
          localeCode = "es";
        }
        // Prevents a needless restart when the active language is picked again.
        if (!localeCode.equals(Locale.getDefault().getLanguage())) {
          setLocale(localeCode);
        }
      }
    });

    populateBottomNavigation(R.id.action_settings);

  }


  private void setLocale(String localeCode) {
    Timber.d("setLocale: %s", localeCode);
    LocalizationHelper.setLocale(localeCode, getApplicationContext());
    restartActivity();
  }
}
