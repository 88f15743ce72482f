/*
 * Serializable record of one measurement: a random UUID id, the time it was added, the average
 * decibel level, the duration in milliseconds and an optional name. The selection flag is
 * transient, so every item read back from storage starts unselected. equals is not overridden, so
 * sets such as the adapter's selection compare items by identity.
 */
package se.av.buller.history;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class MeasurementHistoryItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously written history files readable while the
     * serialized form stays compatible.
     */
    private static final long serialVersionUID = 5047144100030336212L;
    private final String id;
    private double averageDecibel;
    private final Date dateAdded;
    private long durationInMillis;
    private String name;
    private transient boolean selected;

    public MeasurementHistoryItem(Date dateAdded, double averageDecibel, long durationInMillis) {
        // The id is generated once at construction and is restored unchanged when an item is
        // deserialized.
        this.id = UUID.randomUUID().toString();
        this.dateAdded = dateAdded;
        this.averageDecibel = averageDecibel;
        this.durationInMillis = durationInMillis;
    }

    public double getAverageDecibel() {
        return averageDecibel;
    }

    public void setAverageDecibel(double averageDecibel) {
        this.averageDecibel = averageDecibel;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public void setDurationInMillis(long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null and empty names both count as no name. Rows then show the date in place of the name.
     */
    public boolean hasName() {
        return name != null && name.length() != 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
