/*
 * Callback run once a measurement save has finished.
 */
package se.av.buller;

public interface SaveMeasurementCallback {

    void onSaved();

}
