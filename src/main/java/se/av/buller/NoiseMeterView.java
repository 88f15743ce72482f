/*
 * Draws a vertical bar meter of sound levels with labelled reference lines, a large dB(A) readout
 * and an elapsed-time clock, and keeps the state of one measurement run. setupDrawing turns the
 * view size and the fields barsPerStep, startDecibel and stepDecibel into bar rectangles, decibel
 * ranges, colours, legend positions and text sizes, and onDraw only paints from that cached
 * geometry plus the current values. Callers drive a run with initMeasuring, repeated
 * addMeasurement calls and stopMeasuring. While measuring, onDraw shows the latest average and lit
 * bars; afterwards it shows the total average and a frozen elapsed time.
 */
package se.av.buller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * NoiseMeterView is a graphical representation of audio levels.
 * 
 * NoiseMeterView can be added to Android layout just like any other View:
 *     
 *     <se.av.buller.NoiseMeterView
 *           android:id="@+id/noiseMeterView"
 *           android:layout_width="match_parent"
 *           android:layout_height="match_parent"
 *           android:layout_alignParentLeft="true"
 *           android:layout_above="@+id/button_start" />
 * 
 * 
 * 
 * Activity usage
 * ==============
 * 
 * # to start measuring:
 * 
 * NoiseMeterView noiseMeterView = getView(...);
 * noiseMeterView.initMeasuring();
 * 
 * while(doingNoiseMeasurement) {
 * 
 *     // add a measurement
 *     noiseMeterView.addMeasurement(averagedDecibelsForOneSecond, currentPeakDecibel);
 *     
 *     long elapsedTimeInMillis = noiseMeterView.getElapsedTimeInMillis();
 * }
 * 
 * # store interesting values
 *  
 * double totalAverageDecibel = compute...();
 * noiseMeterView.setTotalAverageDecibel(totalAverageDecibel);
 * 
 * double maxPeakDecibel = noiseMeterView.getMaxPeakDecibel();
 * long elapsedTime = noiseMeterView.getElapsedTimeInMillis();
 * 
 * # to stop measuring:
 * 
 * noiseMeterView.stopMeasuring(totalAverageDecibel);
 * 
 */
public class NoiseMeterView extends View {
    /**
     * Font sizes tried by setLargestPossibleFontSize: it starts one step above the smallest, grows
     * by the step and stops below the largest, so a paint ends up between 5 and 249.
     */
    private static final int MEASURE_FONT_SIZE_LARGEST = 250;
    private static final int MEASURE_FONT_SIZE_STEP = 1;
    private static final int MEASURE_FONT_SIZE_SMALLEST = 5;

    private DecimalFormat decibelFormatter;

    /**
     * Replaced as a whole by setupDrawing and ordered from the top bar down; empty until the first
     * setup.
     */
    List<Bar> bars = Collections.emptyList();
    /**
     * Average values passed to addMeasurement since the last initMeasuring; null before the first
     * initMeasuring.
     */
    private ArrayList<Double> measurements;

    private Paint decibelValuePaint;
    private Rect decibelValueRect;

    private Paint decibelLabelPaint;
    private Rect decibelLabelRect;

    private Paint decibelMaxPaint;
    private Rect decibelMaxRect;

    private Paint elapsedTimePaint;
    private Rect elapsedTimeRect;

    private Rect innerBarContainerRect;
    private RectF barContainer;
    private Paint barContainerPaint = new Paint();
    private Paint innerBarContainerPaint = new Paint();
    private Paint barContainerLinePaint = new Paint();
    private Paint shadedBarPaint = new Paint();

    private Paint legendLinePaint = new Paint();

    /**
     * Set by the first setupDrawing; later calls redo the layout only when onSizeChanged forces
     * it.
     */
    private boolean drawingHasBeenSetUp = false;

    /**
     * Bars whose upper decibel bound exceeds these limits are coloured red or yellow; both are
     * read only when setupDrawing builds the bars, so a change shows only after the next layout.
     */
    public static double DB_LIMIT_YELLOW = 80;
    public static double DB_LIMIT_RED = 85;
    private NoiseMeterValueFormatter noiseMeterValueFormatter;
    /**
     * Order decides placement: index 0 is the top reference line with the highest value, and the
     * last index is the bottom line at startDecibel.
     */
    private Legend[] legends;

    /**
     * Layout and text for one reference line; only label is set here, and setupDrawing fills in
     * the rest, which onDraw ensures before reading it.
     */
    private class Legend {
        public String decibelLabel;
        public Rect decibelLabelRect;
        public Rect lineRect;
        public Rect labelRect;
        public String label;
        public Paint decibelLabelPaint;
        public Paint labelPaint;

        public Legend(String label) {
            this.label = label;
        }
    }

    /**
     * One segment of the meter, covering levels above decibelLow up to and including decibelHigh.
     */
    private class Bar {
        public Rect rect;
        public Paint paint;
        public double decibelLow;
        public double decibelHigh;
    }

    // margins
    private int marginAroundBars;
    private int marginBetweenBars;
    private int marginEdgeHorizontal;
    private int marginEdgeVertical;

    /**
     * Seeds the current average and peak from the curve and peak layout attributes, defaulting to
     * 0, and recycles the TypedArray once both are read.
     */
    public NoiseMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
 
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.NoiseMeterView);

        this.currentAverageDecibel = styledAttributes.getFloat(R.styleable.NoiseMeterView_curve, 0);
        this.currentPeakDecibel = styledAttributes.getFloat(R.styleable.NoiseMeterView_peak, 0);

        noiseMeterValueFormatter = new NoiseMeterValueFormatter(context);
        legends = new Legend[]{
            new Legend(context.getString(R.string.meter_traffic)),
            new Legend(context.getString(R.string.meter_vacuum_cleaner)),
            new Legend(context.getString(R.string.meter_conversation)),
            new Legend(context.getString(R.string.meter_office)),
            new Legend(context.getString(R.string.meter_library))
        };

        styledAttributes.recycle();
    }

    /**
     * A new size makes all cached geometry stale, so layout is forced even if it was done before.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        setupDrawing(true);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Builds the layout on the first draw if no size change has done it yet; later draws reuse
        // it.
        setupDrawing(false);
        // The Paint objects are fields reused across draws, so each is reset before being
        // configured, dropping any earlier settings.
        legendLinePaint.reset();
        legendLinePaint.setColor(Color.rgb(192, 192, 192));
        legendLinePaint.setStyle(Paint.Style.FILL);
        for (Legend legend : legends) {
            canvas.drawRect(legend.lineRect, legendLinePaint);
            // Text is drawn with its baseline on the rect bottom; the decibel value is
            // right-aligned at the rect's right edge and the label left-aligned at its left edge.
            canvas.drawText(
                    legend.decibelLabel,
                    legend.decibelLabelRect.right,
                    legend.decibelLabelRect.bottom,
                    legend.decibelLabelPaint);

            canvas.drawText(
                    legend.label,
                    legend.labelRect.left,
                    legend.labelRect.bottom,
                    legend.labelPaint);
        }

        // Draw container for meter
        barContainerPaint.reset();
        barContainerPaint.setColor(Color.argb(16, 255, 255, 255));
        barContainerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(barContainer, marginAroundBars, marginAroundBars, barContainerPaint);

        // Draw inner part
        innerBarContainerPaint.reset();
        innerBarContainerPaint.setColor(Color.argb(255, 0, 0, 0));
        innerBarContainerPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(innerBarContainerRect, innerBarContainerPaint);

        // Draw outline of the meter container
        barContainerLinePaint.reset();
        barContainerLinePaint.setColor(Color.rgb(192, 192, 192));
        barContainerLinePaint.setStyle(Paint.Style.STROKE);
        barContainerLinePaint.setAntiAlias(true);
        canvas.drawRoundRect(barContainer, marginAroundBars, marginAroundBars, barContainerLinePaint);

        // Bars are drawn only during a run; the texts below likewise switch from the live average
        // and running clock to the stored total average and frozen elapsed time once measuring is
        // false.
        if (measuring) {
            // Draw bars
            for (Bar bar : bars) {
                // A bar is lit fully when the average is above its whole range or the peak falls
                // inside it, so the peak shows as one lit bar above the average. With the default
                // ranges, an average of 73 and a peak of 79 light every bar up to 72.5 dB plus the
                // top bar (above 77.5), leave 75 to 77.5 dark, and send the 72.5 to 75 bar to the
                // partly shown branch.
                if (currentAverageDecibel > bar.decibelHigh || (
                        currentPeakDecibel > bar.decibelLow &&
                                currentPeakDecibel <= bar.decibelHigh)
                ) { //fully shown bar
                    canvas.drawRect(bar.rect, bar.paint);
                } else if (currentAverageDecibel > bar.decibelLow) { // partly shown bar
                    // The shading uses a separate Paint copied from the bar's, so the alpha change
                    // never touches bar.paint.
                    shadedBarPaint.reset();
                    shadedBarPaint.set(bar.paint);
                    final int alpha = 255 - (int) ((bar.decibelLow - currentAverageDecibel) * 255D / (bar.decibelHigh - bar.decibelLow));
                    shadedBarPaint.setAlpha(alpha);
                    canvas.drawRect(bar.rect, shadedBarPaint);
                }
            }
        }

        // decibel value
        canvas.drawText(
                decibelFormatter.format(measuring ? currentAverageDecibel : totalAverageDecibel),
                decibelValueRect.right,
                decibelValueRect.bottom,
                decibelValuePaint
        );

        // decibel label
        canvas.drawText(
                "dB(A)",
                decibelLabelRect.left,
                decibelLabelRect.bottom,
                decibelLabelPaint
        );

        // elapsed time
        canvas.drawText(
                noiseMeterValueFormatter.formatElapsedtime(measuring ? SystemClock.uptimeMillis() - startTime : totalElapsedTime),
                elapsedTimeRect.right,
                elapsedTimeRect.bottom,
                elapsedTimePaint
        );
    }

    /**
     * Computes all geometry from getWidth and getHeight. The steps must run in this order: legends
     * use the bar height and top0, the container rects use top0, the headline rects sit above
     * barContainer.top, and the elapsed-time rect uses the decibel value's final right edge and
     * measured height.
     */
    private void setupDrawing(boolean forceDraw) {
        if (drawingHasBeenSetUp && !forceDraw) return;
        drawingHasBeenSetUp = true;

        final List<Bar> newBars = new ArrayList<>();

        decibelFormatter = noiseMeterValueFormatter.createDecibelValueFormatter();

        // Edge margins are at least 1 px; marginAroundBars can be 0 on a view under 60 px in both
        // directions, which also gives the container square corners.
        marginEdgeHorizontal = Math.max(1, getWidth() / 60);
        marginEdgeVertical = Math.max(1, getHeight() / 60);
        marginAroundBars = Math.max(getWidth(), getHeight()) / 60;
        marginBetweenBars = 0;

        // The meter gets two thirds of the height; the measurer rounds that down to a whole number
        // of equal bars.
        final int meterHeight = getHeight() * 2 / 3;

        // The legends.length lines bound one interval fewer, so five legends give four decibel
        // steps.
        final int legendCount = legends.length - 1;

        // bar height calculator
        final NoiseMeterViewMeasurer noiseMeterViewMeasurer = new NoiseMeterViewMeasurer(
                meterHeight,
                legendCount,
                barsPerStep
        );
        final int calculatedHeight = noiseMeterViewMeasurer.getCalculatedHeight();
        // Puts the bars at the bottom, leaving marginEdgeVertical plus twice marginAroundBars
        // below them, one of which the container border takes.
        final int top0 = getHeight() - calculatedHeight - marginEdgeVertical - marginAroundBars * 2;

        // The width inside the edge margins is split into fifths, and the bars fill the second
        // fifth.
        final int barWidth = (getWidth() - marginEdgeHorizontal * 2) / 5;
        final int left0 = marginEdgeHorizontal + barWidth;
        final int right0 = left0 + barWidth;

        final int barCount = barsPerStep * legendCount;

        int barNo = 0;
        final double valueRange = stepDecibel * legendCount;
        // Each bar's upper bound is the lower bound of the bar above it, so the ranges tile
        // without gaps; the top bar has no real upper bound.
        double nextDecibelHigh = Double.MAX_VALUE;
        for (int stepNo = 0; stepNo < legendCount; stepNo++) {
            for (int barForDbNo = 0; barForDbNo < barsPerStep; barForDbNo++) {

                final Bar currentBar = new Bar();
                final int top = top0 + noiseMeterViewMeasurer.getBarHeight() * barNo;
                final int bottom = top + noiseMeterViewMeasurer.getBarHeight() - marginBetweenBars;
                currentBar.rect = new Rect(left0, top, right0, bottom);
                // barNo is incremented before use, so with the defaults (40 dB start, 10 dB steps,
                // 16 bars over 40 dB) the first bar's low bound is 40 + 15/16 × 40 = 77.5, each
                // further bar is 2.5 dB lower, and the last reaches 40.
                currentBar.decibelLow = startDecibel + (1 - ((double) ++barNo / barCount)) * valueRange;
                currentBar.decibelHigh = nextDecibelHigh;

                // Use green/red/yellow
                int color = Color.GREEN;
                // Colour follows the upper bound. With the defaults the top bar is red because its
                // bound is Double.MAX_VALUE, and the next bound, 77.5, is below both limits, so
                // every other bar is green.
                if (currentBar.decibelHigh > DB_LIMIT_RED) color = Color.RED;
                else if (currentBar.decibelHigh > DB_LIMIT_YELLOW) color = Color.YELLOW;

                final Paint paint = new Paint();
                paint.setColor(color);
                currentBar.paint = paint;
                newBars.add(currentBar);
                nextDecibelHigh = currentBar.decibelLow;
            }

        }

        this.bars = newBars;

        /// ----------------------
        /// legends

        // left of the line, next to the decibel levels
        final int legendLeft1 = left0 - barWidth / 5;
        // right of the line
        final int legendRight1 = right0 + barWidth * 2 / 5;
        // Height of one decibel step, which is also the gap between legend lines.
        final int height = noiseMeterViewMeasurer.getBarHeight() * barsPerStep;

        for (int legendNo = 0; legendNo < legends.length; legendNo++) {
            final Legend legend = legends[legendNo];
            // Legend lines fall on step boundaries from top0 down, so the last line lies on the
            // bottom edge of the bars.
            final int top = top0 + height * legendNo;
            legend.lineRect = new Rect(
                    legendLeft1,
                    top - 1,
                    legendRight1,
                    top + 1
            );
            // Legend text is limited to a quarter of a step in height, centred on the line.
            final int deciBelTextHeight = height / 4;
            legend.decibelLabelRect = new Rect(
                    marginEdgeHorizontal,
                    top - deciBelTextHeight / 2,
                    legendLeft1 - marginAroundBars,
                    top + deciBelTextHeight / 2
            );
            legend.decibelLabelPaint = new Paint();
            legend.decibelLabelPaint.setColor(Color.WHITE);
            legend.decibelLabelPaint.setTextAlign(Paint.Align.RIGHT);
            legend.decibelLabelPaint.setAntiAlias(true);
            // Sized against "999", so labels of up to three digits fit and every legend gets the
            // same size.
            setLargestPossibleFontSize(
                    legend.decibelLabelPaint,
                    legend.decibelLabelRect,
                    "999"
            );
            // With the defaults, legendNo 0 gets 40 + 10 × 4 = 80 and the last legend gets 40.
            legend.decibelLabel = String.format("%.0f", startDecibel + stepDecibel * (legends.length - legendNo - 1));

            legend.labelRect = new Rect(
                    (marginAroundBars) + legendRight1,
                    legend.decibelLabelRect.top,
                    getWidth() - (marginEdgeHorizontal),
                    legend.decibelLabelRect.bottom
            );
            legend.labelPaint = new Paint();
            legend.labelPaint.setColor(Color.WHITE);
            legend.labelPaint.setTextAlign(Paint.Align.LEFT);
            legend.labelPaint.setAntiAlias(true);
            // Sized against a fixed sample text, not the legend's own label.
            setLargestPossibleFontSize(
                    legend.labelPaint,
                    legend.labelRect,
                    "Normal conversation"
            );

            // Half the size difference, negated after rounding down. Decibel text at 30 and a
            // label at 20 give -5, so the decibel text shrinks to 20 and both rects move 5 px up;
            // 20 and 30 give 5, and only the label shrinks. Decibel text one size larger than the
            // label gives 0 and leaves both sizes as they are.
            final int textSizeVerticalDeltaInPixels = (int) -Math.floor((legend.decibelLabelPaint.getTextSize() - legend.labelPaint.getTextSize()) / 2F);

            // If the text on the right has to be adjusted to smaller font size,
            // the left label can remain 'as is'
            if (textSizeVerticalDeltaInPixels < 0) {
                legend.decibelLabelPaint.setTextSize(legend.labelPaint.getTextSize());
                legend.labelRect.offset(0, textSizeVerticalDeltaInPixels);
                legend.decibelLabelRect.offset(0, textSizeVerticalDeltaInPixels);
            } else if (textSizeVerticalDeltaInPixels > 0) {
                legend.labelPaint.setTextSize(legend.decibelLabelPaint.getTextSize());
            }
        }

        // The outer rounded rectangle extends marginAroundBars beyond the bars on every side.
        barContainer = new RectF(
                left0 - marginAroundBars,
                top0 - marginAroundBars,
                right0 + marginAroundBars - 1,
                top0 + calculatedHeight + marginAroundBars - 1
        );

        innerBarContainerRect = new Rect(
                left0,
                top0,
                right0,
                top0 + calculatedHeight
        );

        /// ----------------------
        /// labels
        final int labelsWidth = (getWidth() - (marginEdgeHorizontal * 2)) / 5;
        // The headline texts share the space above the bar container.
        final int labelsHeight = (int) (barContainer.top - marginEdgeVertical);

        // The value rect spans the second to fourth fifths of the width, and its bottom sits 50 px
        // plus two vertical margins above labelsHeight.
        decibelValueRect = new Rect(
                marginEdgeHorizontal + labelsWidth,
                marginEdgeVertical,
                marginEdgeHorizontal + labelsWidth * 4,
                labelsHeight - marginEdgeVertical * 2 - 50
        );

        // The unit label takes the lower half of the value rect's height, to its right, so both
        // texts share one baseline.
        decibelLabelRect = new Rect(
                decibelValueRect.right + marginEdgeHorizontal,
                decibelValueRect.bottom - decibelValueRect.height() / 2,
                getWidth() - marginEdgeHorizontal,
                decibelValueRect.bottom
        );

        decibelValuePaint = new Paint();
        decibelValuePaint.setTextAlign(Paint.Align.RIGHT);
        decibelValuePaint.setAntiAlias(true);
        decibelValuePaint.setColor(Color.WHITE);
        final Rect bounds_decibelValue = setLargestPossibleFontSize(decibelValuePaint, decibelValueRect, "999.0");

        decibelLabelPaint = new Paint();
        decibelLabelPaint.setTextAlign(Paint.Align.LEFT);
        decibelLabelPaint.setAntiAlias(true);
        decibelLabelPaint.setColor(Color.WHITE);
        final Rect bounds_decibelLabel = setLargestPossibleFontSize(decibelLabelPaint, decibelLabelRect, "dB(A)");

        // move the unit label to the right edge and the value next to it
        decibelLabelRect.left = getWidth() - bounds_decibelLabel.width() - marginEdgeHorizontal;
        // The value's right edge follows the label's final left edge, so it must be set after the
        // label is sized; the elapsed-time rect below starts from this edge.
        decibelValueRect.right = decibelLabelRect.left - marginEdgeHorizontal;

        // This bottom only bounds the font search. The bottom is then reset to the top margin plus
        // the measured time height, and the text's baseline is drawn there.
        elapsedTimeRect = new Rect(
                decibelValueRect.right,
                marginEdgeVertical,
                (getWidth() - (marginEdgeHorizontal)),
                labelsHeight - bounds_decibelValue.height()
        );
        elapsedTimePaint = new Paint();
        elapsedTimePaint.setTextAlign(Paint.Align.RIGHT);
        elapsedTimePaint.setAntiAlias(true);
        elapsedTimePaint.setColor(Color.WHITE);
        // Sized against "00:00:00" so that the hours form still fits.
        final Rect bounds_elapsedTime = setLargestPossibleFontSize(elapsedTimePaint, elapsedTimeRect, "00:00:00");


        // "pad" a bit below
        elapsedTimeRect.bottom = marginEdgeVertical + bounds_elapsedTime.height();

    }

    /*
     * Set the largest possible font size, so that the string fits into the width and height defined by the rect
     */
    private Rect setLargestPossibleFontSize(Paint paint, Rect rect, String measureText) {
        // Grows the size until the text's bounds exceed the rect in width or height, then steps
        // back one size; the returned bounds are those measured at the size that did not fit. If
        // even the largest tried size fits, the paint stays at 249 and the bounds are for that
        // size.
        Rect bounds = new Rect();
        for (float textSize = MEASURE_FONT_SIZE_SMALLEST + MEASURE_FONT_SIZE_STEP;
             textSize < MEASURE_FONT_SIZE_LARGEST;
             textSize += MEASURE_FONT_SIZE_STEP) {

            paint.setTextSize(textSize);
            paint.getTextBounds(measureText, 0, measureText.length(), bounds);
            if (bounds.width() > rect.width() || bounds.height() > rect.height()) {
                paint.setTextSize(textSize - MEASURE_FONT_SIZE_STEP);
                return bounds;
            }
        }
        return bounds;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                heightMeasureSpec);
    }

    /**
     * Uptime at initMeasuring; the live clock and getElapsedTimeInMillis subtract it.
     */
    private long startTime;
    boolean measuring = false;
    /**
     * Highest peak passed to addMeasurement since initMeasuring; it starts at 0, so peaks below 0
     * never raise it.
     */
    private double maxPeak = 0;
    private double currentAverageDecibel = 0;
    private double currentPeakDecibel = 0;
    private double totalAverageDecibel = 0;
    private double finalMaxPeak = 0;
    /**
     * Elapsed time frozen by stopMeasuring, shown instead of the live clock when not measuring.
     */
    private long totalElapsedTime = 0;

    /**
     * Meter scale: bars per decibel step, the decibel value of the bottom line and the width of
     * each step. Only setupDrawing reads them, so after the first layout a change shows only on
     * the next size change.
     */
    int barsPerStep = 4;
    double startDecibel = 40d;
    double stepDecibel = 10d;


    /**
     * Returns elapsed time in milliseconds.
     */
    public long getElapsedTimeInMillis() {
        // Before any initMeasuring, startTime is 0, so this returns the full uptime; after
        // stopMeasuring it keeps growing, while totalElapsedTime holds the stopped value.
        return SystemClock.uptimeMillis() - startTime;
    }

    /**
     * Clears the running values and starts the clock; totals from a previous run stay until
     * resetMeasuring or the next stopMeasuring.
     */
    public void initMeasuring() {
        measurements = new ArrayList<>();
        maxPeak = 0;
        currentAverageDecibel = 0;
        currentPeakDecibel = 0;
        measuring = true;
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Clears only the values shown after a run; maxPeak and the current readings are left for
     * initMeasuring to clear.
     */
    public void resetMeasuring() {
        totalAverageDecibel = 0;
        finalMaxPeak = 0;
        totalElapsedTime = 0;
    }

    public void addMeasurement(double averageDecibel, double peakDecibel) {
        // Ignored outside a run, which also keeps it away from measurements while that list is
        // still null before the first initMeasuring.
        if (!measuring) return;

        maxPeak = Math.max(peakDecibel, maxPeak);
        measurements.add(averageDecibel);

        // The view is not redrawn here. The values appear on the next draw.
        currentAverageDecibel = averageDecibel;
        currentPeakDecibel = peakDecibel;
    }

    /**
     * From here on, onDraw hides the bars and shows this total and the frozen elapsed time.
     */
    public void stopMeasuring(double totalAverageDecibel) {
        measuring = false;
        this.totalAverageDecibel = totalAverageDecibel;
        finalMaxPeak = maxPeak;
        totalElapsedTime = SystemClock.uptimeMillis() - startTime;
    }

    /**
     * Returns the running maximum, which stays after stopMeasuring until the next initMeasuring.
     */
    public double getMaxPeakDecibel() {
        return maxPeak;
    }

    public double getTotalAverageDecibel() {
        return totalAverageDecibel;
    }

    /**
     * Changes only the value shown once measuring has stopped; during a run, onDraw shows the
     * current average.
     */
    public void setTotalAverageDecibel(double totalAverageDecibel) {
        this.totalAverageDecibel = totalAverageDecibel;
    }
}
