package com.TaldeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger reads = new AtomicInteger();

	@After
	public void stopRecording() {
		AndroidWhistlerAppActivity.GlobalIsRecording = false;
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void whistleStartsTheTalkingClockAndStopsRecording() throws Exception {
		Intent started = record(tone(2000, 10000, 1600));
		assertEquals(AndroidWhistlerServiceMusic.class.getName(), started.getComponent().getClassName());
		assertEquals(1, reads.get());
		assertFalse(AndroidWhistlerAppActivity.GlobalIsRecording);
	}

	@Test
	public void noiseKeepsRecordingWithoutTalking() throws Exception {
		assertNull(record(noise(tone(0, 0, 0), 8000)));
		assertTrue(reads.get() >= 5);
		assertTrue(AndroidWhistlerAppActivity.GlobalIsRecording);
	}

	@Test
	public void engineFindsOnlyAWhistleAsLoudAndCleanAsTheSensitivityAsks() {
		AndroidWhistlerService engine = new AndroidWhistlerService();
		assertEquals(0, engine.WhistleProcessAndDetect(tone(0, 0, 0), (short) 5));
		assertEquals(0, engine.WhistleProcessAndDetect(noise(tone(0, 0, 0), 8000), (short) 5));
		assertEquals(0, engine.WhistleProcessAndDetect(tone(200, 10000, 1600), (short) 5));
		assertEquals(0, engine.WhistleProcessAndDetect(tone(2000, 10000, 400), (short) 5));
		assertEquals(1, engine.WhistleProcessAndDetect(tone(3000, 10000, 1600), (short) 1));

		short[] quietAndNoisy = noise(tone(1500, 400, 1600), 150);
		assertEquals(1, engine.WhistleProcessAndDetect(quietAndNoisy, (short) 5));
		assertEquals(0, engine.WhistleProcessAndDetect(quietAndNoisy, (short) 1));
	}

	/** Runs the detector service as the app starts it, feeding the frame to every read. */
	private Intent record(short[] frame) throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				System.arraycopy(frame, 0, audioData, offset, size);
				reads.incrementAndGet();
				return size;
			}
		});
		AndroidWhistlerAppActivity.GlobalAllPermissionsGranted = 170;
		Robolectric.buildService(AndroidWhistlerService.class).create().startCommand(0, 1);
		Intent started = null;
		for (int i = 0; i < 100 && reads.get() < 5 && started == null; i++) {
			Thread.sleep(50);
			started = shadowOf(app).getNextStartedService();
		}
		Thread.sleep(100);
		return started;
	}

	/** A tone of the given frequency and amplitude over the first samples of a 3200-sample buffer. */
	private static short[] tone(double hertz, double amplitude, int length) {
		short[] samples = new short[3200];
		for (int i = 0; i < length; i++)
			samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * hertz * i / 8000));
		return samples;
	}

	private static short[] noise(short[] samples, double deviation) {
		Random random = new Random(7);
		for (int i = 0; i < 1600; i++)
			samples[i] = (short) Math.max(-32768, Math.min(32767, samples[i] + random.nextGaussian() * deviation));
		return samples;
	}
}
