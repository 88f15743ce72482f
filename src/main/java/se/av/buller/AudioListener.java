package se.av.buller;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import timber.log.Timber;

/**
 * Background thread that measures microphone levels until stopRecording() is called. It talks to
 * the handler through NoiseMeterActivity's message codes: MESSAGE_MEASERUMENT carries Leq and peak
 * levels, MESSAGE_MEASURING_STARTED means recording started and MESSAGE_MEASURING_STOPPED, sent
 * here, means setup failed.
 */
public class AudioListener extends Thread {

  // Log
  private static final String LOGTAG_AUDIOLISTENER = "AudioListener";

  // Values for audio recording
  public static final int SAMPLE_RATE_IN_HZ = 44100;
  private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
  private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
  public static final int POLLS_PER_SECOND = 4;
  /**
   * Levels travel as int hundredths of a decibel in arg1 and arg2. For example, 63.47 dB is sent
   * as 6347.
   */
  public static final int SCALE_FACTOR_IN_MESSAGE = 100;

  // Private objects
  private final Handler noiseLevelHandler;
  private final float calibrationValue;
  private AudioRecord recorder;
  private int audioSource;
  private volatile boolean running = true;

  private double grandTotal;
  private long grandTotalReadValues;

  public AudioListener(Handler handler, float actualCalibrationValue) {
    this.noiseLevelHandler = handler;
    this.calibrationValue = actualCalibrationValue;
  }

  public void run() {

    // Increase the thread priority
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);


    // Initialize variables
    int skipFirstNumberOfBuffers = 1;
    double decibel;
    double peakDecibel;
    int bufferSize;
    int bufferReadSize;

    // Setup the audio recorder
    try {
      // The buffer is 44100 * 2 / 4 = 22050 bytes, a quarter second of audio. That gives 11025
      // shorts per read.
      bufferSize = setupAudioRecorder();
    } catch (IllegalStateException e) {
      // The measurement message carries the decibel levels, the stopped message reports the error
      noiseLevelHandler.sendMessage(noiseLevelHandler.obtainMessage(NoiseMeterActivity.MESSAGE_MEASERUMENT, 0, 0));
      // Levels are zeroed before the error is reported, so the listener never shows a stale
      // reading.
      noiseLevelHandler.sendMessage(noiseLevelHandler.obtainMessage(NoiseMeterActivity.MESSAGE_MEASURING_STOPPED));
      stopAndReleaseRecorder();
      return;
    }

    // Create a buffer with the proper size
    // AudioRecord# must be passed a byte buffer of size at least one
    // frame. Since our audio format is PCM 16 bit, it means that one
    // frame is 2 bytes in size. Since the unit of bufferSize is bytes,
    // we therefore divide the bufferSize by two to get the correct size in frames.
    short[] buffer = new short[bufferSize / 2];

    // Notify that recording has started
    noiseLevelHandler.sendMessage(noiseLevelHandler.obtainMessage(NoiseMeterActivity.MESSAGE_MEASURING_STARTED));

    // Start listening for sound, unless stopRecording came first
    grandTotal = 0;
    grandTotalReadValues = 0;
    while (running) {

      // Read a buffer
      bufferReadSize = recorder.read(buffer, 0, buffer.length);

      // No reading
      if (bufferReadSize < 0) {
        Log.e(LOGTAG_AUDIOLISTENER, String.format("AudioListener could not read data. Error: %d", bufferReadSize));
        // Skip this iteration on a read error
        continue;
      }

      // Skip the first buffers of reading.
      if (skipFirstNumberOfBuffers > 0) {
        // The first buffer read after start is dropped.
        skipFirstNumberOfBuffers--;
        continue;
      }

      // apply A-Weighting
      performAWeighting(buffer);

      double rawPeakAmplitude = 0;
      double rawTotalAmplitude = 0;

      // Sum the squared samples and track the peak amplitude
      for (int i = 0; i < bufferReadSize; i++) {
        // The square fits in an int because 32768 * 32768 = 1073741824.
        rawTotalAmplitude += (buffer[i] * buffer[i]);
        rawPeakAmplitude = Math.max(rawPeakAmplitude, Math.abs(buffer[i]));

      }

      // A read of zero samples gives 0 / 0, which is NaN. A silent buffer gives log10(0), which is
      // -Infinity. Both are turned into ints when the message is built.
      decibel = DecibelUtil.calculateLeqDecibel(rawTotalAmplitude, bufferReadSize, calibrationValue);
      peakDecibel = DecibelUtil.calculatePeakDecibel(rawPeakAmplitude, calibrationValue);

      // These session-wide sums feed getAverageDecibel() and getNumberOfSamples().
      grandTotal += rawTotalAmplitude;
      grandTotalReadValues += bufferReadSize;
      Timber.d("run: grandTotalReadValues = " + grandTotalReadValues);

      // Send the levels, scaled to integers
      noiseLevelHandler.sendMessage(noiseLevelHandler.obtainMessage(NoiseMeterActivity.MESSAGE_MEASERUMENT, (int) (decibel * SCALE_FACTOR_IN_MESSAGE), (int) (peakDecibel * SCALE_FACTOR_IN_MESSAGE)));
    }

    // Reset the reported levels
    noiseLevelHandler.sendMessage(noiseLevelHandler.obtainMessage(NoiseMeterActivity.MESSAGE_MEASERUMENT, 0, 0));

    stopAndReleaseRecorder();
  }

  /**
   * stop() and release() each have their own try, so release still runs when stop throws.
   */
  private void stopAndReleaseRecorder() {
    try {
      // Stop and release the recorder
      recorder.stop();
    } catch (Exception e) {
      // Ignore
    }
    try {
      recorder.release();
    } catch (Exception e) {
      // Ignore
    }

    // Drop the reference to the released recorder
    recorder = null;
  }

  /***
   * apply A-weighting filter to input.
   *
   */
  public static void performAWeighting(short buffer[]) {
    // The filter state z starts at zero on every call, so no state carries over between buffers.
    // The whole array is filtered, not only the samples read, and each output is clamped to the
    // short range.
    double[] a = new double[]{1, -4.019576181115832, 6.189406442920694, -4.453198903544116, 1.4208429496218766, -0.14182547383030442, 0.004351177233495118};
    double[] b = new double[]{0.2557411252042575, -0.511482250408515, -0.2557411252042575, 1.02296450081703, -0.2557411252042575, -0.511482250408515, 0.2557411252042575};
    int nb = b.length;
    double[] z = new double[6];
    for (int i = 0; i < buffer.length; i++) {
      double x = buffer[i];
      double y = b[0] * x + z[0];
      buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, y));
      int j = 0;
      // Transposed direct form update: each delay takes the next delay plus the weighted input and
      // output.
      for (j = 0; j < nb - 2; j++) {
        z[j] = b[j + 1] * x + z[j + 1] - a[j + 1] * y;
      }
      // After the loop j equals nb - 2, so this uses b[6] and a[6] for the last delay.
      z[nb - 2] = b[j + 1] * x - a[j + 1] * y;
    }
  }

  /**
   * Creates an AudioRecorder and starts recording.
   *
   * @return The buffer size in bytes
   */
  private int setupAudioRecorder() {
    // One poll's worth of 16 bit mono samples, in bytes
    int bufferSize = SAMPLE_RATE_IN_HZ * 2 / POLLS_PER_SECOND;

    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
        SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);

    // Start recording
    recorder.startRecording();

    return bufferSize;
  }

  public void stopRecording() {
    running = false;
  }


  /**
   * Energy average over the whole session, computed the same way as Leq. It returns 0 before any
   * samples are counted.
   */
  public double getAverageDecibel() {
    if (grandTotal != 0 && grandTotalReadValues != 0) {
      return 10.0 * Math.log10(grandTotal / grandTotalReadValues) + calibrationValue;
    } else {
      return 0;
    }
  }

  public long getNumberOfSamples() {
    return grandTotalReadValues;
  }

  interface NoiseLevelListener {
    void noiseLevelUpdated(double average);
  }
}
