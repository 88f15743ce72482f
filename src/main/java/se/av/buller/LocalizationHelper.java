/*
 * Switches the app language in three steps. Lingver applies the locale first, then the code is
 * saved as "locale" in the private BullerPreferences file, then an in-process "localeChanged"
 * broadcast goes out. Receivers of the broadcast therefore find the new locale already applied.
 */
package se.av.buller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.yariksoffice.lingver.Lingver;

public class LocalizationHelper {
  public static void setLocale(String localeCode, Context context) {
    Lingver.getInstance().setLocale(context, localeCode);
    storeSelectedLocale(localeCode, context);
    broadCastLocalization(context);
  }

  private static void storeSelectedLocale(String localeCode, Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences("BullerPreferences", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString("locale", localeCode);
    // apply writes the preference to disk in the background, so this method does not wait for
    // storage.
    editor.apply();
  }

  private static void broadCastLocalization(Context context) {
    Intent intent = new Intent("localeChanged");
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
