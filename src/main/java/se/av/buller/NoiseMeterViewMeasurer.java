/*
 * Splits a meter height into equal whole-pixel bars for stepCount steps of barsPerStep bars each.
 */
package se.av.buller;

public class NoiseMeterViewMeasurer {
    private final int meterHeight;
    private final int stepCount;
    private final int barsPerStep;
    private int barHeight;
    private int calculatedHeight;

    public NoiseMeterViewMeasurer(int meterHeight, int legendCount, int barsPerStep) {

        this.meterHeight = meterHeight;
        this.stepCount = legendCount;
        this.barsPerStep = barsPerStep;
        calculate();
    }

    private void calculate() {
        // Dividing twice rounds down: 600 px over 4 steps of 4 gives 37 px bars and 592 px in all;
        // zero steps or bars throws ArithmeticException.
        barHeight = (meterHeight / stepCount) / barsPerStep;
        calculatedHeight = barsPerStep * stepCount * barHeight;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public int getCalculatedHeight() {
        return calculatedHeight;
    }
}
