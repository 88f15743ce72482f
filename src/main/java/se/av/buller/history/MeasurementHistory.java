/*
 * Keeps the measurement history as one Java-serialized list in an app-private file, rewriting the
 * whole file on every change. Each change loads the stored list, edits it in memory and writes it
 * back through persist, so the file is the only state shared between calls. New entries go in at
 * index 0, which keeps the list newest first. A missing or unreadable file reads as an empty list,
 * so callers never receive null.
 */
package se.av.buller.history;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeasurementHistory {
    private static final String LOGTAG_PERSISTENCE = "Persistence";
    private static final String FILENAME = "measurement_history";
    private Context context;

    public MeasurementHistory(Context context) {

        this.context = context;
    }

    public List<MeasurementHistoryItem> getHistoryItems() {
        return load();
    }

    /**
     * Builds the item here and then follows the same load, insert-at-front and persist cycle as
     * add.
     */
    public void addMeasurement(Date date, double averageDecibel, long durationInMillis) {
        List<MeasurementHistoryItem> items = load();
        items.add(0, new MeasurementHistoryItem(date, averageDecibel, durationInMillis));
        persist(items);
    }

    /**
     * Reads the whole stored list and inserts at index 0 so the newest item comes first. It then
     * rewrites the full file.
     */
    public void add(MeasurementHistoryItem item) {
        List<MeasurementHistoryItem> items = load();
        items.add(0, item);
        persist(items);
    }

    public void reset() {
        persist(new ArrayList<MeasurementHistoryItem>());
    }

    /**
     * MODE_PRIVATE replaces any earlier file contents, so the list written here becomes the entire
     * history.
     */
    private void persist(List<MeasurementHistoryItem> items) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(items);
        } catch (IOException ex) {
            Log.e(LOGTAG_PERSISTENCE, "Could not persist history.", ex);
        } finally {
            // Closing the ObjectOutputStream also closes the wrapped file stream. The file stream
            // is closed on its own only when the object stream was never created.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    // ignore
                }
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private List<MeasurementHistoryItem> load() {
        // A missing file is the normal first-run case, so it returns an empty list without
        // logging.
        if (!context.getFileStreamPath(FILENAME).exists()) {
            return new ArrayList<>();
        }
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(FILENAME);
            ois = new ObjectInputStream(fis);
            // The cast is unchecked. Any failure while opening or deserializing falls through to
            // the empty list at the end, after logging.
            return (List<MeasurementHistoryItem>) ois.readObject();
        } catch (Exception ex) {
            Log.e(LOGTAG_PERSISTENCE, "Could not load history.", ex);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    // ignore
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // Returns a fresh mutable list, so callers such as add can insert into it directly.
        return new ArrayList<>();
    }

    public void setHistoryItems(List<MeasurementHistoryItem> items) {
        persist(items);
    }
}
