/*
 * Runs once when the app process starts. It sets up analytics, picks a Timber logging tree by
 * build type, initialises Stetho and starts Lingver with the device's current default language.
 * With DEBUG false, ReleaseTree is planted.
 */
package se.av.buller;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.yariksoffice.lingver.Lingver;

import java.util.Locale;

import se.av.buller.remote.Analytics;

import timber.log.Timber;

public class BullerApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    Analytics.init(this);

    if (BuildConfig.DEBUG) {
      Timber.plant(new Timber.DebugTree());
    } else {
      Timber.plant(new ReleaseTree());
    }
    Timber.d("onCreate: Timber working!!");

    Stetho.initializeWithDefaults(this);
    Timber.d("onCreate: Stetho initialized");

    Lingver.init(this, Locale.getDefault().getLanguage());
  }

  /**
   * An empty Timber tree, so every Timber call in the app, including the one just after planting,
   * produces no output.
   */
  private class ReleaseTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
      // Release builds discard all log output
    }
  }
}
