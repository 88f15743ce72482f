package se.av.buller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Measures on the meter screen as a user does, with a tone at the microphone. */
final class Meter {

    /** Feeds a 1 kHz sine of the given amplitude to the microphone, where A-weighting is 0 dB. */
    static void feedTone(double amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 1000 * sample / 44100.0));
                }
                return size;
            }
        });
    }

    static void waitFor(TestClock clock, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            clock.advance(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the on/off button and waits out the countdown until recording runs. */
    static OnOffButton start(TestClock clock, NoiseMeterActivity activity) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OnOffButton button = activity.findViewById(R.id.buttonRecordingOnOff);
        button.performClick();
        clock.advance(5000);
        waitFor(clock, () -> button.isOn() && button.isEnabled());
        return button;
    }

    /** Starts recording, records a while and taps the on/off button again. */
    static void measure(TestClock clock, NoiseMeterActivity activity) throws InterruptedException {
        OnOffButton button = start(clock, activity);
        Thread.sleep(300);
        clock.advance(100);
        button.performClick();
        waitFor(clock, () -> button.isOff() && button.isEnabled());
    }
}
