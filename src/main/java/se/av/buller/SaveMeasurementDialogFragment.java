/*
 * Dialog for one finished measurement, tinted by its average level, with buttons to save, share or
 * discard it and an optional bottom navigation bar. newInstance stores the measurement in the
 * fragment arguments, and onCreateView reads it back and wires every button. Save and share go to
 * the host activity, cast to NoiseMeterActivity. The save call also passes a
 * SaveMeasurementCallback whose onSaved swaps the save button for the saved label. onCreateDialog
 * strips the window title.
 */
package se.av.buller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DecimalFormat;

import se.av.buller.history.MeasurementHistoryItem;

public class SaveMeasurementDialogFragment extends DialogFragment {

    private static final String MEASUREMENT_ITEM = "measurement";

    private DecimalFormat decibelValueFormatter;
    private NoiseMeterValueFormatter noiseMeterValueFormatter;

    /**
     * Keeping the item in the arguments lets the framework restore it when the fragment is
     * recreated; putSerializable requires MeasurementHistoryItem to be Serializable.
     */
    public static SaveMeasurementDialogFragment newInstance(MeasurementHistoryItem measurement) {
        SaveMeasurementDialogFragment dialogFragment = new SaveMeasurementDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(MEASUREMENT_ITEM, measurement);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_save_measurement, container, false);
        MeasurementHistoryItem measurement;
        // Assumes arguments were set, as newInstance does. A missing key or null value leaves
        // measurement null: there is then no tint and no duration or average text, but the buttons
        // are still wired and pass null to the host.
        if (getArguments().containsKey(MEASUREMENT_ITEM) && getArguments().getSerializable(MEASUREMENT_ITEM) != null) {
            measurement = (MeasurementHistoryItem) getArguments().getSerializable(MEASUREMENT_ITEM);
        } else {
            measurement = null;
        }
        if (measurement != null) {
            // Red is checked first, and both tests are strict. An average exactly at DB_LIMIT_RED
            // gets the orange tint if it is above DB_LIMIT_YELLOW. At or below the yellow limit,
            // the layout keeps its own background.
            if (measurement.getAverageDecibel() > NoiseMeterView.DB_LIMIT_RED) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_overlay));
            } else if (measurement.getAverageDecibel() > NoiseMeterView.DB_LIMIT_YELLOW) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_overlay));
            }

            setDialogDurationAndAverageDB(measurement, view);
        }

        View savedLabel = view.findViewById(R.id.measurement_saved_label);
        Button saveButton = view.findViewById(R.id.button_save_measurement);
        View.OnClickListener onSaveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NoiseMeterActivity) getActivity()).saveMeasurement(measurement, new SaveMeasurementCallback() {
                    @Override
                    public void onSaved() {
                        // Uses the effectively final saveButton and savedLabel captured from
                        // onCreateView, so the swap happens in this dialog's own view.
                        saveButton.setVisibility(View.GONE);
                        savedLabel.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        saveButton.setOnClickListener(onSaveListener);

        Button shareButton = view.findViewById(R.id.button_share_measurement);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NoiseMeterActivity) getActivity()).shareMeasurement(measurement);
            }
        });

        // Inside the anonymous listeners, this means the listener itself, so this alias gives them
        // the fragment to dismiss.
        SaveMeasurementDialogFragment dialog = this;

        Button discardButton = view.findViewById(R.id.button_discard_measurement);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses without saving, so the measurement is dropped unless it was saved
                // earlier.
                dialog.dismiss();
            }
        });

        populateBottomNavigation(view, dialog);

        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Called before the framework attaches the fragment view as content, which
        // requestWindowFeature needs.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void setDialogDurationAndAverageDB(MeasurementHistoryItem measurement, View view) {
        // Runs only when a measurement is present, so the two formatter fields stay null
        // otherwise.
        noiseMeterValueFormatter = new NoiseMeterValueFormatter(getContext());
        decibelValueFormatter = noiseMeterValueFormatter.createDecibelValueFormatter();
        TextView dialogDurationTextView = view.findViewById(R.id.measurement_duration);
        long duration = measurement.getDurationInMillis();
        // Shows the duration label followed by the elapsed time made readable by
        // NoiseMeterValueFormatter.
        dialogDurationTextView.setText(String.format("%s %s", getText(R.string.measurement_duration_label), noiseMeterValueFormatter.formatReadableElapsedtime(duration)));

        TextView averageDBTextView = view.findViewById(R.id.measurement_average_db);
        double averageDecibel = measurement.getAverageDecibel();
        averageDBTextView.setText(String.format("%s %s", decibelValueFormatter.format(averageDecibel), getString(R.string.decibel_value_label)));
    }

    protected void populateBottomNavigation(View view, SaveMeasurementDialogFragment dialog) {
        // The layout may lack a navigation bar, so a null result skips the wiring below.
        BottomNavigationView bottomNavigation = view.findViewById(R.id.navigation);

        if (bottomNavigation != null) {
            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // Every handled item dismisses first. Measure only dismisses, returning to the
                    // host, while the others also start their activity with the fragment's
                    // context.
                    switch (item.getItemId()) {
                        case R.id.action_measure:
                            dialog.dismiss();
                            return true;
                        case R.id.action_results:
                            dialog.dismiss();
                            Intent resultsIntent = new Intent(getContext(), NoiseResultsActivity.class);
                            startActivity(resultsIntent);
                            return true;
                        case R.id.action_about:
                            dialog.dismiss();
                            Intent aboutIntent = new Intent(getContext(), NoiseInformationActivity.class);
                            startActivity(aboutIntent);
                            return true;
                        case R.id.action_settings:
                            dialog.dismiss();
                            Intent languageSettingsIntent = new Intent(getContext(), LanguageSettingsActivity.class);
                            startActivity(languageSettingsIntent);
                            return true;
                    }
                    // Unhandled ids also return true, so the bar still shows them as selected.
                    return true;
                }
            });
        }
    }
}
