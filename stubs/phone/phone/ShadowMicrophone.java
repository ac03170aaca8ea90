// Stand-in for the phone's microphone (a device), on for every run through robolectric.properties:
// a MediaRecorder that records from the sound file the run names in the system property
// "microphone.input" (16-bit PCM WAV; none means silence). getMaxAmplitude reports that input's
// loudness over the time that has passed since the last call, the maximum duration ends the
// recording, prepare opens the output file for writing as the phone's MediaRecorder does (and
// fails as it does where that file cannot be written), and at stop or release the recorded part
// is written to the output file as WAV and handed to Robolectric's MediaPlayer shadow so that it
// can play the file back.
package phone;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

	public static final String INPUT_PROPERTY = "microphone.input";
	private static final float SILENCE_RATE = 8000f;

	@RealObject
	private MediaRecorder realRecorder;

	private short[] input = new short[0];
	private float sampleRate = SILENCE_RATE;
	private long startedAt;
	private int readUpTo;
	private boolean maxDurationReported;
	private boolean written;

	@Implementation
	@Override
	protected void prepare() {
		try {
			new RandomAccessFile(getOutputPath(), "rw").close();
		} catch (IOException e) {
			ShadowMicrophone.<RuntimeException>rethrow(e);
		}
		super.prepare();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}

	@Implementation
	@Override
	protected void start() {
		super.start();
		loadInput();
		startedAt = SystemClock.uptimeMillis();
		readUpTo = 0;
	}

	@Implementation
	protected int getMaxAmplitude() {
		int upTo = samplesUntilNow();
		int max = 0;
		for (int i = readUpTo; i < upTo && i < input.length; i++) {
			max = Math.max(max, Math.abs((int) input[i]));
		}
		readUpTo = Math.max(readUpTo, upTo);
		long elapsed = SystemClock.uptimeMillis() - startedAt;
		if (getMaxDuration() > 0 && elapsed >= getMaxDuration() && !maxDurationReported && getInfoListener() != null) {
			maxDurationReported = true;
			final MediaRecorder.OnInfoListener listener = getInfoListener();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onInfo(realRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
				}
			});
		}
		return max;
	}

	@Implementation
	@Override
	protected void stop() {
		writeRecording();
		super.stop();
	}

	@Implementation
	@Override
	protected void release() {
		writeRecording();
		super.release();
	}

	private int samplesUntilNow() {
		long elapsed = SystemClock.uptimeMillis() - startedAt;
		if (getMaxDuration() > 0) {
			elapsed = Math.min(elapsed, getMaxDuration());
		}
		return (int) (elapsed * sampleRate / 1000);
	}

	private void loadInput() {
		String name = System.getProperty(INPUT_PROPERTY);
		if (name == null) {
			return;
		}
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new File(name));
			AudioFormat format = in.getFormat();
			if (format.getSampleSizeInBits() != 16 || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
				throw new IllegalArgumentException("microphone input must be 16-bit PCM: " + format);
			}
			byte[] bytes = in.readAllBytes();
			in.close();
			ByteBuffer buffer = ByteBuffer.wrap(bytes).order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			int channels = format.getChannels();
			input = new short[bytes.length / (2 * channels)];
			for (int i = 0; i < input.length; i++) {
				input[i] = buffer.getShort(i * 2 * channels);
			}
			sampleRate = format.getSampleRate();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read microphone input " + name, e);
		}
	}

	private void writeRecording() {
		if (written || startedAt == 0 || getOutputPath() == null) {
			return;
		}
		written = true;
		int count = samplesUntilNow();
		ByteBuffer pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			pcm.putShort(i < input.length ? input[i] : 0);
		}
		File out = new File(getOutputPath());
		try {
			AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, count),
					AudioFileFormat.Type.WAVE, out);
		} catch (Exception e) {
			throw new IllegalStateException("cannot write recording " + out, e);
		}
		int durationMs = (int) (count * 1000 / sampleRate);
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(out)), info);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getAbsolutePath()), info);
	}
}
