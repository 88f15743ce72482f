/*
 * Finds the calibration offset for one device by walking a calibration XML resource with a pull
 * parser. A device element whose first attribute equals the id, ignoring case, ends the scan. The
 * value comes from the text read after its start tag, and the device is marked as calibrated.
 * Without a match, or when parsing throws, the result uses the first attribute of the last
 * calibration-values element seen, or 10 if there was none. That case is also reported to
 * analytics. The parser is consumed by one call, so each parse needs a fresh parser.
 */
package se.av.buller;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import se.av.buller.remote.Analytics;

public class CalibrationValueParser {

    // Used for log output
    private static final String LOGTAG_CALIBRATIONVALUEPARSER = "CalibrationValueParser";

    // XML tags and events
    private static final String DEVICE_TAG = "device";
    private static final String CALIBRATION_VALUES_TAG = "calibration-values";
    private static final String APP_NOT_CALIBRATED_EVENT = "The app is not calibrated for the user's device";

    // Private objects
    private XmlResourceParser resourceParser;

    CalibrationValueParser(XmlResourceParser xmlResourceParser) {

        this.resourceParser = xmlResourceParser;
    }

    /**
     * Returns at the first matching device, so later duplicates of the same id are never read.
     */
    public CalibratedDevice parseCalibrationValue(String deviceId) {

        // Default calibration value
        float calibrationValue = 10;
        boolean isCalibrated = false;


        // Look up the device in the calibration XML
        try {

            int eventType;

            // Steps past the initial start-document event before reading the first event type, so
            // the loop below starts at real content.
            resourceParser.next();
            eventType = resourceParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    // A calibration-values tag only replaces the fallback value; the scan carries
                    // on looking for the device.
                    if (resourceParser.getName().equalsIgnoreCase(CALIBRATION_VALUES_TAG)) {
                        calibrationValue = Float.parseFloat(resourceParser.getAttributeValue(0));
                    } else if (resourceParser.getName().equalsIgnoreCase(DEVICE_TAG) && resourceParser.getAttributeValue(0).equalsIgnoreCase(deviceId)) {
                        // Moves one event past the device start tag, then nextText reads the
                        // element text from there.
                        resourceParser.next();
                        String deviceCalibrationValue = resourceParser.nextText();
                        Log.i(LOGTAG_CALIBRATIONVALUEPARSER, "Will use a calibration value of " + deviceCalibrationValue);
                        isCalibrated = true;
                        return new CalibratedDevice(Float.parseFloat(deviceCalibrationValue), isCalibrated, null);
                    }
                }
                eventType = resourceParser.next();
            }

        } catch (XmlPullParserException e) {
            Log.e(LOGTAG_CALIBRATIONVALUEPARSER, "Unable to parse device XML file", e);
        } catch (IOException e) {
            Log.e(LOGTAG_CALIBRATIONVALUEPARSER, "Unable to parse device XML file", e);
        }

        // Reached both when no device matched and after a parse exception; a calibration-values
        // value read before the exception is kept.
        Log.w(LOGTAG_CALIBRATIONVALUEPARSER, "Unable to find device with id " + deviceId + ". Will use default value of " + calibrationValue);
        Analytics.logAppNotCalibrated(deviceId);

        return new CalibratedDevice(calibrationValue, isCalibrated, null);
    }
}
