package se.av.buller;

import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Base of the four screens: the bottom navigation between them and a restart of the current one.
 */
public class NoiseActivity extends AppCompatActivity {

    /**
     * Marks the given item and opens the screen of any other item that is chosen, as
     * SaveMeasurementDialogFragment.populateBottomNavigation does.
     */
    protected void populateBottomNavigation(int selectedItemId) {
        BottomNavigationView bottomNavigation = findViewById(R.id.navigation);
        // Selected before the listener is set, so marking the item opens nothing.
        bottomNavigation.setSelectedItemId(selectedItemId);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() != selectedItemId) {
                    startActivity(new Intent(NoiseActivity.this, activityFor(item.getItemId())));
                }
                return true;
            }
        });
    }

    private static Class<?> activityFor(int itemId) {
        switch (itemId) {
            case R.id.action_results:
                return NoiseResultsActivity.class;
            case R.id.action_about:
                return NoiseInformationActivity.class;
            case R.id.action_settings:
                return LanguageSettingsActivity.class;
            default:
                return NoiseMeterActivity.class;
        }
    }

    /**
     * Starts this screen anew, so that it is built with the current language.
     */
    protected void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
