/*
 * Robolectric tests of the results screen and of the measurement history behind it. Each test
 * stores items through open(), which builds NoiseResultsActivity and lays out its list, and then
 * taps rows and buttons and checks row texts, colours, the average line, the button states and
 * what the history has stored. The items added last sit at row 0. The expected averages come from
 * average(), so the checks do not depend on hand-rounded numbers.
 */
package se.av.buller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.av.buller.history.MeasurementHistory;
import se.av.buller.history.MeasurementHistoryAdapter;
import se.av.buller.history.MeasurementHistoryItem;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /**
     * JUnit makes a new instance for each test method. The activity and the MeasurementHistory
     * objects created later in a test read the same stored history, so items added here are the
     * ones that appear on screen.
     */
    private final MeasurementHistory history = new MeasurementHistory(RuntimeEnvironment.getApplication());
    private NoiseResultsActivity activity;
    private ListView list;

    /**
     * Every item gets the same fixed date and a 60000 ms duration, which is why rows read "1 min 0
     * s" and why the expected date string can be formatted from the same instant.
     */
    private static MeasurementHistoryItem item(String name, double decibel) {
        MeasurementHistoryItem item = new MeasurementHistoryItem(new Date(1700000000000L), decibel, 60000);
        item.setName(name);
        return item;
    }

    /** Stores the items (the last one ends up first) and opens the results screen. */
    private void open(MeasurementHistoryItem... items) {
        for (MeasurementHistoryItem item : items) {
            history.add(item);
        }
        // Rows are tapped, so the list is in touch mode and shows no keyboard selection.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() takes the activity through create, start and resume, so the list's adapter is
        // filled from the history before populateItems() runs.
        activity = Robolectric.buildActivity(NoiseResultsActivity.class).setup().get();
        list = activity.findViewById(R.id.result_list);
        // Under Robolectric the ListView has no child views until the shadow lays them out, so
        // getChildAt() would return null.
        shadowOf(list).populateItems();
    }

    private View row(int position) {
        // Each lookup lays the list out again, because a click, a filter or a deletion can rebuild
        // the adapter's rows, and a row view fetched earlier may be stale.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Computes the energy mean 10·log10(mean of 10^(L/10)), not the arithmetic mean. For example,
     * average(82, 86) gives (1.585e8 + 3.981e8) / 2 = 2.783e8 and 10·log10 of that is "84.4".
     * Locale.ROOT keeps the decimal point fixed whatever the default locale is.
     */
    private static String average(double... decibels) {
        double sum = 0;
        for (double decibel : decibels) {
            sum += Math.pow(10, decibel / 10);
        }
        return String.format(java.util.Locale.ROOT, "%.1f", 10 * Math.log10(sum / decibels.length));
    }

    @Test
    public void emptyHistoryShowsTheEmptyViewAndDisablesTheButtons() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_list_empty).getVisibility());
        assertEquals("0.0", text(activity.getWindow().getDecorView(), R.id.result_average));
        assertFalse(activity.findViewById(R.id.button_delete_selected).isEnabled());
        assertFalse(activity.findViewById(R.id.button_share_measurement_selected).isEnabled());
    }

    @Test
    public void rowsShowTheirValuesAndSelectionAveragesTheSelectedRows() {
        // "Kontor" is added first, so it ends up at row 2, and the 86 dB item is at row 0.
        open(item("Kontor", 60), item(null, 82), item(null, 86));
        View root = activity.getWindow().getDecorView();
        String date = new SimpleDateFormat(activity.getString(R.string.date_time_format)).format(new Date(1700000000000L));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.result_list_empty).getVisibility());
        assertEquals(average(60, 82, 86), text(root, R.id.result_average));
        // An item with no name shows its date in the name field, and its info line has only the
        // duration.
        assertEquals(date, text(row(0), R.id.measurement_item_name));
        assertEquals("1 min 0 s", text(row(0), R.id.measurement_item_info));
        assertEquals("86.0 dB(A)", text(row(0), R.id.measurement_item_average_db));
        // The colours follow the rows' levels, which are 86, 82 and 60 for rows 0 to 2.
        int[] bands = {R.color.colorBrightRed, R.color.colorOrange, R.color.colorGreen};
        for (int i = 0; i < bands.length; i++) {
            assertEquals(activity.getColor(bands[i]),
                ((ColorDrawable) row(i).findViewById(R.id.measurement_item_indicator).getBackground()).getColor());
        }
        assertEquals("Kontor", text(row(2), R.id.measurement_item_name));
        // A named item moves the date into its info line, ahead of the duration.
        assertEquals(date + ", 1 min 0 s", text(row(2), R.id.measurement_item_info));

        // Tapping rows 0 and 2 selects the 86 and 60 dB items. The average line then covers only
        // the selection and takes the "selected" caption.
        row(0).performClick();
        row(2).performClick();
        assertTrue(row(0).findViewById(R.id.measurement_item_checked).isSelected());
        assertEquals(average(86, 60), text(root, R.id.result_average));
        assertEquals(activity.getString(R.string.result_list_average_selected_caption), text(root, R.id.result_average_caption));
        assertTrue(activity.findViewById(R.id.button_share_measurement_selected).isEnabled());

        // Tapping the same rows again clears the selection, so the average goes back to all items
        // and the delete button is disabled again.
        row(0).performClick();
        row(2).performClick();
        assertEquals(average(60, 82, 86), text(root, R.id.result_average));
        assertEquals(activity.getString(R.string.result_list_average_caption), text(root, R.id.result_average_caption));
        assertFalse(activity.findViewById(R.id.button_delete_selected).isEnabled());
    }

    @Test
    public void deleteSelectedNarrowsTheListAndRemovesOnlyOnConfirm() {
        open(item("a", 60), item("b", 82), item("c", 86));
        // Row 0 is "c". Pressing delete narrows the list to the selection and shows the confirm
        // section; cancelling brings all three rows back and leaves the stored history untouched.
        row(0).performClick();
        activity.findViewById(R.id.button_delete_selected).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirm_delete_selected_section).getVisibility());
        activity.findViewById(R.id.button_delete_selected_cancel).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, history.getHistoryItems().size());

        // The selection survives the cancel, so confirming removes only "c" and "b" becomes the
        // newest stored item.
        activity.findViewById(R.id.button_delete_selected).performClick();
        activity.findViewById(R.id.button_delete_selected_confirm).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.confirm_delete_selected_section).getVisibility());
        assertEquals("b", history.getHistoryItems().get(0).getName());
        assertEquals(average(60, 82), text(activity.getWindow().getDecorView(), R.id.result_average));

        // After the deletion, row 0 is "b" (82 dB), so selecting it alone makes the average
        // "82.0".
        row(0).performClick();
        assertEquals(average(82), text(activity.getWindow().getDecorView(), R.id.result_average));
        row(1).performClick();
        activity.findViewById(R.id.button_delete_selected).performClick();
        activity.findViewById(R.id.button_delete_selected_confirm).performClick();
        assertTrue(history.getHistoryItems().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_list_empty).getVisibility());
    }

    @Test
    public void shareSelectedSendsTheSelectionsAverageAndOneLineAnItem() {
        // Rows 0 and 2 are "c" (86 dB) and "a" (60 dB).
        open(item("a", 60), item("b", 82), item("c", 86));
        row(0).performClick();
        row(2).performClick();
        activity.findViewById(R.id.button_share_measurement_selected).performClick();
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.button_share_selected_cancel).performClick();
        // Cancelling the share starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, list.getAdapter().getCount());

        activity.findViewById(R.id.button_share_measurement_selected).performClick();
        activity.findViewById(R.id.button_share_selected_confirm).performClick();
        // The started intent carries the actual send intent under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String date = new SimpleDateFormat(activity.getString(R.string.date_time_format)).format(new Date(1700000000000L));
        // The shared text is the header with the selection's average, then one "name date level"
        // line for each selected item in list order, then the app line.
        assertEquals(activity.getString(R.string.share_about_measurement, average(60, 86)) + "\nc " + date + " 86.0\na "
            + date + " 60.0\n" + activity.getString(R.string.share_about_app), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.GONE, activity.findViewById(R.id.confirm_share_selected_section).getVisibility());
    }

    @Test
    public void longPressRenamesTheMeasurementAndStoresTheName() {
        // Row 1 holds the unnamed 60 dB item, because it was added first.
        open(item(null, 60), item("b", 82));
        row(1).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.measurement_name)).setText("Sovrum");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread by the dialog's positive button before the
        // stored name is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh MeasurementHistory reads from storage, so this proves that the name was saved
        // and not only shown.
        assertEquals("Sovrum", new MeasurementHistory(activity).getHistoryItems().get(1).getName());
        assertEquals("Sovrum", text(row(1), R.id.measurement_item_name));
    }

    @Test
    public void filterKeepsSelectedItemsInOrderAndRemovalKeepsTheRest() {
        List<MeasurementHistoryItem> items = new ArrayList<>(Arrays.asList(item("a", 60), item("b", 70), item("c", 80)));
        items.get(0).setSelected(true);
        items.get(2).setSelected(true);
        // open() with no items only provides an activity, which the adapter gets both as its
        // context and as its third argument.
        open();
        MeasurementHistoryAdapter adapter = new MeasurementHistoryAdapter(activity, items, activity);
        // With filter(true) the adapter shows only the selected items, and getSelectedItems()
        // keeps their original order.
        adapter.filter(true);
        assertEquals(Arrays.asList(items.get(0), items.get(2)), adapter.getSelectedItems());
        // removeSelectedItems() returns what is left, here only "b", and after filter(false) the
        // adapter holds just that one item.
        assertEquals(Arrays.asList(items.get(1)), adapter.removeSelectedItems());
        adapter.filter(false);
        assertEquals(1, adapter.getCount());
        assertFalse(adapter.areAllItemsEnabled());
    }

    @Test
    public void historyKeepsTheNewestFirstAndStoresNoSelection() {
        // The history starts empty in each test, so the two entries below are the only ones
        // stored.
        assertTrue(history.getHistoryItems().isEmpty());
        // addMeasurement() stores an item without a name. add() then puts the named item ahead of
        // it.
        history.addMeasurement(new Date(1), 60, 1000);
        MeasurementHistoryItem newest = item("new", 70);
        newest.setSelected(true);
        history.add(newest);
        // The items are read back through a new instance so that the check covers what was stored.
        // The id is kept, and the selected flag comes back false.
        List<MeasurementHistoryItem> stored = new MeasurementHistory(RuntimeEnvironment.getApplication()).getHistoryItems();
        assertEquals(Arrays.asList("new", null), Arrays.asList(stored.get(0).getName(), stored.get(1).getName()));
        assertEquals(newest.getId(), stored.get(0).getId());
        assertFalse(stored.get(0).isSelected());
        // setHistoryItems() replaces the whole stored list, here with only the older entry.
        // reset() then empties it.
        history.setHistoryItems(new ArrayList<>(stored.subList(1, 2)));
        assertEquals(1, history.getHistoryItems().size());
        history.reset();
        assertTrue(history.getHistoryItems().isEmpty());
    }
}
