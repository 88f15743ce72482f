/*
 * Supplies the rows of a list view for stored measurements and lets the user select and rename
 * them. Each row shows a name or date, the duration, the average dB(A) and a colour indicator. A
 * tap toggles selection, which is kept both in the item's flag and in selectedItems, and then
 * sends a recomputed average to the results activity. A long press opens a rename dialog that
 * saves through the activity. filter(true) narrows the rows to the selected items and turns off
 * tap and long press. removeSelectedItems swaps in a new backing list, and a later filter call
 * brings the rows up to date.
 */
package se.av.buller.history;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.av.buller.DecibelUtil;
import se.av.buller.NoiseMeterValueFormatter;
import se.av.buller.NoiseMeterView;
import se.av.buller.NoiseResultsActivity;
import se.av.buller.R;

public class MeasurementHistoryAdapter extends ArrayAdapter<MeasurementHistoryItem> {

    private final Context context;
    private List<MeasurementHistoryItem> items;
    private List<MeasurementHistoryItem> filtredItems;
    private final DateFormat dateTimeFormat;
    private final DecimalFormat decibelValueFormatter;
    private NoiseMeterValueFormatter noiseMeterValueFormatter;
    private NoiseResultsActivity noiseResultsActivity;
    private Set<MeasurementHistoryItem> selectedItems;

    private boolean filtred = false;


    /**
     * The resource id -1 is never used, because getView inflates its own row layout.
     */
    public MeasurementHistoryAdapter(Context context, List<MeasurementHistoryItem> items, NoiseResultsActivity noiseResultsActivity) {
        super(context, -1, items);
        this.context = context;
        this.items = items;
        this.noiseResultsActivity = noiseResultsActivity;
        this.selectedItems = new HashSet<>();
        this.filtredItems = new ArrayList<>();
        filtredItems.addAll(items);
        noiseMeterValueFormatter = new NoiseMeterValueFormatter(context);
        decibelValueFormatter = noiseMeterValueFormatter.createDecibelValueFormatter();
        dateTimeFormat = new SimpleDateFormat(context.getString(R.string.date_time_format));
    }

    /**
     * Reports all items as enabled only while at least one item is selected.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return !selectedItems.isEmpty();
    }

    /**
     * The row count follows the filtered list, not the list given to the superclass.
     */
    @Override
    public int getCount() {
        return filtredItems.size();
    }

    /**
     * Inflates a new row on each call and ignores convertView. Because of this, every listener
     * captures the item and position of its own row, and the check mark starts cleared unless the
     * item is selected.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.measurement_item, parent, false);
        final View indicatorView = rowView.findViewById(R.id.measurement_item_indicator);
        final TextView nameTextView = rowView.findViewById(R.id.measurement_item_name);
        final TextView detailsTextView = rowView.findViewById(R.id.measurement_item_info);
        final TextView decibelTextView = rowView.findViewById(R.id.measurement_item_average_db);
        final MeasurementHistoryItem item = filtredItems.get(position);

        String dateString = dateTimeFormat.format(item.getDateAdded());
        String durationString = noiseMeterValueFormatter.formatReadableElapsedtime(item.getDurationInMillis());

        if (item.hasName()) {
            nameTextView.setText(item.getName());
            detailsTextView.setText(String.format("%s, %s", dateString, durationString));
        } else {
            nameTextView.setText(dateString);
            detailsTextView.setText(durationString);
        }

        // The item's transient flag restores the check mark when a row is inflated again after
        // scrolling or a notifyDataSetChanged call.
        if (item.isSelected()) {
            ImageView checkedImageView = rowView.findViewById(R.id.measurement_item_checked);
            checkedImageView.setSelected(true);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while filtered. Here position indexes items, while the row was
                // drawn from filtredItems.
                if (filtred) {
                    return;
                }
                final ImageView checkedImageView = v.findViewById(R.id.measurement_item_checked);
                // The check mark's own selected state decides the direction of the toggle, and the
                // item flag and the set are then updated together. Example: select rows at 70 and
                // 80 dB and the activity gets DecibelUtil's average of those two. Deselect both
                // and it gets the average of every item again.
                if (!checkedImageView.isSelected()) {
                    selectedItems.add(items.get(position));
                    items.get(position).setSelected(true);
                } else {
                    selectedItems.remove(items.get(position));
                    items.get(position).setSelected(false);
                }
                checkedImageView.setSelected(!checkedImageView.isSelected());
                if (selectedItems.isEmpty()) {
                    noiseResultsActivity.updateAverage(DecibelUtil.calculateAverageDecibel(items));
                } else {
                    noiseResultsActivity.updateAverage(DecibelUtil.calculateAverageDecibel(selectedItems));
                }
            }
        });

        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (filtred) {
                    return false;
                }
                // Starts the dialog's text field with the current name. A null name leaves the
                // field empty.
                View renameDialogView = inflater.inflate(R.layout.dialog_name_measurement, null);
                final TextView nameTextView = renameDialogView.findViewById(R.id.measurement_name);
                nameTextView.setText(item.getName());
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(noiseResultsActivity, R.style.AlertDialogTheme).setView(renameDialogView)
                                .setTitle(noiseResultsActivity.getString(R.string.result_measurement_rename_caption))
                                .setPositiveButton(R.string.save_measurement_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Renames the captured item in place, then saves the whole
                                        // items list through the activity and redraws the rows.
                                        item.setName(nameTextView.getText().toString());
                                        dialog.dismiss();
                                        noiseResultsActivity.saveMeasurements(items);
                                        notifyDataSetChanged();
                                    }
                                })

                                .setNegativeButton(R.string.save_measurement_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                builder.create().show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        decibelTextView.setText(String.format("%s dB(A)", decibelValueFormatter.format(item.getAverageDecibel())));
        // The comparisons are strict, so a value exactly at DB_LIMIT_RED gets orange. A value at
        // or below DB_LIMIT_YELLOW keeps the layout's default background.
        if (item.getAverageDecibel() > NoiseMeterView.DB_LIMIT_RED) {
            indicatorView.setBackgroundColor(context.getResources().getColor(R.color.colorBrightRed));
        } else if (item.getAverageDecibel() > NoiseMeterView.DB_LIMIT_YELLOW) {
            indicatorView.setBackgroundColor(context.getResources().getColor(R.color.colorOrange));
        }
        return rowView;
    }

    /**
     * Rebuilds filtredItems in place from items: a copy of every item when false, and only items
     * flagged selected when true. The stored flag is what blocks taps and long presses.
     */
    public void filter(boolean filtred) {
        if (filtred == false) {
            filtredItems.clear();
            filtredItems.addAll(items);
        } else {
            filtredItems.clear();
            for (MeasurementHistoryItem item : items) {
                if (item.isSelected()) {
                    filtredItems.add(item);
                }
            }
        }
        this.filtred = filtred;
        notifyDataSetChanged();
    }

    /**
     * Keeps only unselected items, makes them the new items and empties the selection.
     * filtredItems keeps its old contents until filter is called.
     */
    public List<MeasurementHistoryItem> removeSelectedItems() {
        List<MeasurementHistoryItem> filtered = new ArrayList<>();
        for (MeasurementHistoryItem item : items) {
            if (!item.isSelected()) {
                filtered.add(item);
            }
        }
        // Only this field changes. The list given to the superclass stays as it was, and the rows
        // keep coming from filtredItems.
        this.items = filtered;
        selectedItems.clear();
        return filtered;
    }

    /**
     * Returns the displayed list itself, not a copy. It holds just the selected items only after
     * filter(true).
     */
    public List<MeasurementHistoryItem> getSelectedItems() {
        return this.filtredItems;
    }
}
