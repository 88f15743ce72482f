/*
 * Shows the saved measurement history as a list with an overall average decibel value, and runs
 * two confirm flows, delete and share, over items chosen in that list. onCreate builds the views
 * through initUI, which loads items from MeasurementHistory into a MeasurementHistoryAdapter that
 * is also given this activity. Each flow opens with a confirm method that calls
 * adapter.filter(true), hides the average views and both action buttons, and shows its own confirm
 * section. The matching confirm or cancel method calls adapter.filter(false) and restores those
 * views. A confirmed delete writes the remaining items back to storage and recomputes the average.
 */
package se.av.buller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import se.av.buller.history.MeasurementHistory;
import se.av.buller.history.MeasurementHistoryAdapter;
import se.av.buller.history.MeasurementHistoryItem;

import timber.log.Timber;

public class NoiseResultsActivity extends NoiseActivity {
    /**
     * Static, so all instances share it; initUI reassigns it each time an instance is created, and
     * the last assignment is the one used.
     */
    private static DecimalFormat decibelValueFormatter;
    /**
     * Static list that refreshListView averages over; initUI replaces it and so does a confirmed
     * delete.
     */
    private static List<MeasurementHistoryItem> historyItems;
    private View emptyView;
    private ListView historyListView;
    private MeasurementHistory measurementHistory;
    private View deleteSelectedSection;
    private View shareSelectedSection;
    private MeasurementHistoryAdapter adapter;
    private TextView averageDecibelTextView;
    private Button deleteSelectedButton;
    private Button shareSelectedButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initUI, because every findViewById there needs the
        // inflated layout to return a view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise_results);
        initUI();
        populateBottomNavigation(R.id.action_results);
    }

    private void initUI() {
        measurementHistory = new MeasurementHistory(this);
        historyListView = findViewById(R.id.result_list);
        averageDecibelTextView = findViewById(R.id.result_average);
        // initUI builds the formatter before refreshListView runs at its end, which formats the
        // average with it.
        decibelValueFormatter = new NoiseMeterValueFormatter(this).createDecibelValueFormatter();
        emptyView = findViewById(R.id.result_list_empty);
        historyItems = measurementHistory.getHistoryItems();
        // The adapter is handed the same list reference that historyItems holds, so the list rows
        // and refreshListView's average start from one source.
        adapter = new MeasurementHistoryAdapter(this.getApplicationContext(), historyItems, this);
        historyListView.setAdapter(adapter);

        shareSelectedSection = findViewById(R.id.confirm_share_selected_section);
        deleteSelectedSection = findViewById(R.id.confirm_delete_selected_section);
        // Both confirm sections and both action buttons start hidden or disabled; in this class
        // setEnabled(true) happens only in updateAverage.
        deleteSelectedSection.setVisibility(View.GONE);
        shareSelectedSection.setVisibility(View.GONE);
        deleteSelectedButton = findViewById(R.id.button_delete_selected);
        shareSelectedButton = findViewById(R.id.button_share_measurement_selected);
        deleteSelectedButton.setEnabled(false);
        shareSelectedButton.setEnabled(false);

        refreshListView(this);
    }

    /**
     * Displays an average supplied by the caller rather than computing one.
     * adapter.areAllItemsEnabled() picks the state: true enables both buttons and shows the
     * selected caption, false disables them and shows the plain caption.
     */
    public void updateAverage(double averageDecibel) {
        averageDecibelTextView.setText(decibelValueFormatter.format(averageDecibel));
        TextView averageCaptionLabel = findViewById(R.id.result_average_caption);

        if (adapter.areAllItemsEnabled()) {
            deleteSelectedButton.setEnabled(true);
            shareSelectedButton.setEnabled(true);
            averageCaptionLabel.setText(R.string.result_list_average_selected_caption);
        } else {
            deleteSelectedButton.setEnabled(false);
            shareSelectedButton.setEnabled(false);
            averageCaptionLabel.setText(R.string.result_list_average_caption);
        }
    }

    private void refreshListView(Context context) {
        // Averages over the whole static historyItems list; when the adapter is empty, the branch
        // below overwrites the shown value with 0.
        double averageDB = DecibelUtil.calculateAverageDecibel(historyItems);
        averageDecibelTextView.setText(decibelValueFormatter.format(averageDB));

        if (adapter.getCount() != 0) {
            // INVISIBLE rather than GONE, so the empty view keeps its space in the layout.
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            averageDecibelTextView.setText(decibelValueFormatter.format(0L));
            deleteSelectedButton.setEnabled(false);
            shareSelectedButton.setEnabled(false);
        }
    }

    /**
     * Has the View-parameter signature that Android needs for an android:onClick handler, as do
     * the other confirm and cancel methods.
     */
    public void confirmDeleteSelected(View view) {
        adapter.filter(true);
        toggleAverageVisibility(false);
        deleteSelectedSection.setVisibility(View.VISIBLE);
        toggleButtons(false);
    }

    /**
     * Changes visibility only, leaving the enabled state alone; INVISIBLE keeps the buttons' space
     * so the layout does not shift.
     */
    private void toggleButtons(boolean on) {
        shareSelectedButton.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        deleteSelectedButton.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    public void confirmDeleteSelectedConfirm(View view) {
        // Order matters: the list returned after removal replaces historyItems and is persisted
        // before selection mode ends, and refreshListView runs last so the average reflects the
        // smaller list.
        historyItems = adapter.removeSelectedItems();
        measurementHistory.setHistoryItems(historyItems);
        adapter.filter(false);

        toggleButtons(true);
        deleteSelectedSection.setVisibility(View.GONE);

        toggleAverageVisibility(true);

        refreshListView(this);
    }

    /**
     * Leaves the history untouched and only undoes what confirmDeleteSelected changed.
     */
    public void confirmDeletedCancel(View view) {
        adapter.filter(false);
        toggleButtons(true);
        deleteSelectedSection.setVisibility(View.GONE);
        toggleAverageVisibility(true);
    }

    /**
     * Persists the given list without reassigning historyItems or refreshing the displayed
     * average.
     */
    public void saveMeasurements(List<MeasurementHistoryItem> measureHistoryItemList) {
        measurementHistory.setHistoryItems(measureHistoryItemList);
    }

    private void deleteAll(Context context) {
        measurementHistory.reset();
        refreshListView(context);
    }


    public void confirmShareSelected(View view) {
        shareSelectedSection.setVisibility(View.VISIBLE);
        adapter.filter(true);
        toggleButtons(false);
        toggleAverageVisibility(false);
    }

    public void confirmShareSelectedCancel(View view) {
        adapter.filter(false);
        shareSelectedSection.setVisibility(View.GONE);
        toggleButtons(true);
        toggleAverageVisibility(true);
    }

    /**
     * The selection is read before filter(false) ends selection mode; an empty selection makes
     * shareMeasurements return early, but the UI is still restored.
     */
    public void confirmShareSelectedConfirm(View view) {
        shareMeasurements(adapter.getSelectedItems());
        shareSelectedSection.setVisibility(View.GONE);
        adapter.filter(false);
        toggleButtons(true);
        toggleAverageVisibility(true);
    }

    /**
     * Builds a text summary: a header holding the average of only the selected items, then one
     * line per item with its name, date in the date_time_format pattern, and its own average. Two
     * selected items give the header plus two lines.
     */
    public void shareMeasurements(List<MeasurementHistoryItem> selectedItems) {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        String format = String.format(getResources().getString(R.string.share_about_measurement), decibelValueFormatter.format(DecibelUtil.calculateAverageDecibel(selectedItems)));
        String shareAbout = getResources().getString(R.string.share_about_app);

        for (MeasurementHistoryItem item : selectedItems) {
            format = format.concat(String.format("\n%s %s %s", item.getName(), new SimpleDateFormat(getString(R.string.date_time_format)).format(item.getDateAdded()), decibelValueFormatter.format(item.getAverageDecibel())));
        }
        Timber.d("shareMeasurements: " + format);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The subject carries the whole summary, and the body appends the share_about_app text
        // after a newline.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, format);
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", format, shareAbout));
        // Wrapped in a chooser titled share_dialog_title and started for a result with the request
        // code constant from NoiseMeterActivity.
        startActivityForResult(
                Intent.createChooser(shareIntent, getResources().getText(R.string.share_dialog_title)), NoiseMeterActivity.FLURRY_REQUEST_CODE);

    }

    private void toggleAverageVisibility(boolean on) {
        // GONE, unlike toggleButtons' INVISIBLE, so the average area collapses while a selection
        // flow is open.
        findViewById(R.id.result_average_caption).setVisibility(on ? View.VISIBLE : View.GONE);
        findViewById(R.id.result_average_label).setVisibility(on ? View.VISIBLE : View.GONE);
        findViewById(R.id.result_average).setVisibility(on ? View.VISIBLE : View.GONE);
    }
}
