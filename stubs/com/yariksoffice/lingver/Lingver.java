// Stand-in for Lingver, which is not served here (README): keeps the chosen language in its own
// preferences, makes it the default Locale and applies it to the application's resources and to
// those of every activity created afterwards.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {

    private static final String PREFERENCES = "lingver";
    private static final String LANGUAGE_KEY = "language";

    private static Lingver instance;

    private final SharedPreferences preferences;
    private Locale locale;

    private Lingver(Application application, String defaultLanguage) {
        preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        locale = new Locale(preferences.getString(LANGUAGE_KEY, defaultLanguage));
    }

    public static Lingver init(Application application, String defaultLanguage) {
        Lingver lingver = new Lingver(application, defaultLanguage);
        lingver.apply(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lingver.apply(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        instance = lingver;
        return lingver;
    }

    /**
     * Before init() has run this stub returns null, unlike Lingver, which throws an
     * IllegalStateException.
     */
    public static Lingver getInstance() {
        return instance;
    }

    public void setLocale(Context context, String language) {
        preferences.edit().putString(LANGUAGE_KEY, language).apply();
        locale = new Locale(language);
        apply(context);
    }

    private void apply(Context context) {
        Locale.setDefault(locale);
        update(context.getResources());
        update(context.getApplicationContext().getResources());
    }

    private void update(Resources resources) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
