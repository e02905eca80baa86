/*
 * The whistle detector of AndroidWhistlerService. It judges the 1600 samples (0.2 s at 8000 Hz)
 * that one read fills, in blocks of 256: a block is tonal when it is loud enough and nearly all its
 * power lies around one peak from 500 Hz up. A whistle is tonal in all blocks but one.
 */
#include <jni.h>
#include <math.h>

#define FRAME 1600
#define BLOCK 256
#define HALF (BLOCK / 2)
#define LOW_BIN 16 /* 500 Hz: a bin is 8000 / 256 = 31.25 Hz wide */

static int tonal(const jshort *samples, double min_rms, double min_purity)
{
	double mean = 0, energy = 0, total = 0, around_peak = 0, windowed[BLOCK], power[HALF];
	int n, k, peak = 1;

	for (n = 0; n < BLOCK; n++)
		mean += samples[n];
	mean /= BLOCK;
	for (n = 0; n < BLOCK; n++) {
		double value = samples[n] - mean;
		energy += value * value;
		windowed[n] = value * (0.5 - 0.5 * cos(2 * M_PI * n / BLOCK)); /* Hann window */
	}
	if (sqrt(energy / BLOCK) < min_rms)
		return 0;

	for (k = 1; k < HALF; k++) { /* Goertzel: the power of bin k */
		double coefficient = 2 * cos(2 * M_PI * k / BLOCK), s1 = 0, s2 = 0;
		for (n = 0; n < BLOCK; n++) {
			double s = windowed[n] + coefficient * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		power[k] = s1 * s1 + s2 * s2 - coefficient * s1 * s2;
		total += power[k];
		if (power[k] > power[peak])
			peak = k;
	}
	if (peak < LOW_BIN)
		return 0;
	/* A Hann-windowed pure tone keeps its power within two bins of its peak. */
	for (k = peak - 2; k <= peak + 2; k++)
		if (k < HALF)
			around_peak += power[k];
	return around_peak >= min_purity * total;
}

/* Returns 1 if the frame holds a whistle, else 0. Sensitivity 1 (low) to 5 (high) lowers the
 * loudness and purity that a tone needs. */
JNIEXPORT jint JNICALL Java_com_TaldeDex_AndroidWhistlerService_WhistleProcessAndDetect(
		JNIEnv *env, jobject self, jshortArray audioBuffer, jshort sensitivity)
{
	double min_rms = ldexp(2000, 1 - sensitivity);
	double min_purity = 0.9 - 0.1 * sensitivity;
	jsize length = (*env)->GetArrayLength(env, audioBuffer);
	int blocks = (length < FRAME ? length : FRAME) / BLOCK, tonal_blocks = 0, b;
	jshort *samples = (*env)->GetShortArrayElements(env, audioBuffer, NULL);

	if (samples == NULL)
		return 0;
	for (b = 0; b < blocks; b++)
		tonal_blocks += tonal(samples + b * BLOCK, min_rms, min_purity);
	(*env)->ReleaseShortArrayElements(env, audioBuffer, samples, JNI_ABORT);
	return blocks > 0 && tonal_blocks >= blocks - 1;
}
