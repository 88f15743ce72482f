/*
 * Converts sound energy to decibels: mean-square and peak amplitudes from single buffers, and a
 * time-weighted average over saved measurements.
 */
package se.av.buller;

import java.util.Collection;

import se.av.buller.history.MeasurementHistoryItem;

public class DecibelUtil {
    /**
     * Mean square in dB plus the offset, e.g. rawData 4,000,000 over 4 samples gives 60 plus
     * calibration.
     */
    public static double calculateLeqDecibel(double rawData, long size, double calibrationValue) {
        return 10.0 * Math.log10(rawData / size) + calibrationValue;
    }

    /**
     * Peak 1000 gives 20·log10(1000) = 60 plus calibration; zero gives negative infinity.
     */
    public static double calculatePeakDecibel(double rawPeakAmplitude, double calibrationValue) {
        return 20.0 * Math.log10(rawPeakAmplitude) + calibrationValue;
    }

    public static double calculateAverageDecibel(Collection<MeasurementHistoryItem> items) {

        double average = 0;

        double totalPow = 0;
        long totalDuration = 0;

        // Duration-weighted energy average
        for (MeasurementHistoryItem item : items) {
            long duration = item.getDurationInMillis();
            double pow = Math.pow(10, item.getAverageDecibel() / 10.0);
            totalPow += duration * pow;
            totalDuration += duration;
        }
        // Averages energies, not decibels, e.g. 60 dB and 70 dB for 1000 ms each give 1.1e10/2000
        // → about 67.4 dB. An empty collection returns 0.
        if (totalPow != 0) {
            average = 10.0 * Math.log10(totalPow / totalDuration);
        }

        return average;
    }
}
