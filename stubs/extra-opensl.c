/*
 * Stand-in for the native library extra-opensl, the OpenSL ES microphone and speaker (a device
 * this machine lacks), with only the functions FilterPlayer calls.
 * Mic: reads 16-bit mono PCM, little-endian as on x86 and Arm, from the file named by the
 * environment variable EXTRA_OPENSL_MIC, and hands it out in buffers of 1024 samples while it
 * is recording, not paused and data remain.
 * Speaker: appends each buffer given to openslSetBuffer, in the same format, to the file named by
 * EXTRA_OPENSL_SPEAKER, unless muted.
 * With a variable unset, that side stays silent.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define BUFFER_SAMPLES 1024
#define FN(name) Java_extra_chan_audio_extralimiter_FilterPlayer_##name

static FILE *mic = NULL;
static int recording = 0, paused = 0, muted = 0;
static jshort next[BUFFER_SAMPLES];
static size_t nextCount = 0;

static void readNext(void) {
	nextCount = mic ? fread(next, sizeof(jshort), BUFFER_SAMPLES, mic) : 0;
}

JNIEXPORT jboolean JNICALL FN(openslCreateEngine)(JNIEnv *env, jclass cls) {
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(openslCreateBufferQueueAudioPlayer)(JNIEnv *env, jclass cls) {
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(openslCreateAudioRecorder)(JNIEnv *env, jclass cls) {
	const char *path = getenv("EXTRA_OPENSL_MIC");
	if (mic) fclose(mic);
	mic = path ? fopen(path, "rb") : NULL;
	readNext();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(openslStartRecording)(JNIEnv *env, jclass cls) {
	recording = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(openslSetPause)(JNIEnv *env, jclass cls, jboolean flag) {
	paused = flag;
}

JNIEXPORT void JNICALL FN(openslSetMute)(JNIEnv *env, jclass cls, jboolean flag) {
	muted = flag;
}

JNIEXPORT void JNICALL FN(openslSetBuffer)(JNIEnv *env, jclass cls, jshortArray buffer) {
	const char *path = getenv("EXTRA_OPENSL_SPEAKER");
	if (muted || !path) return;
	FILE *speaker = fopen(path, "ab");
	if (!speaker) return;
	jsize length = (*env)->GetArrayLength(env, buffer);
	jshort *samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	fwrite(samples, sizeof(jshort), length, speaker);
	(*env)->ReleaseShortArrayElements(env, buffer, samples, JNI_ABORT);
	fclose(speaker);
}

JNIEXPORT jshortArray JNICALL FN(openslGetBuffer)(JNIEnv *env, jclass cls) {
	jshortArray buffer = (*env)->NewShortArray(env, nextCount);
	(*env)->SetShortArrayRegion(env, buffer, 0, nextCount, next);
	readNext();
	return buffer;
}

JNIEXPORT jboolean JNICALL FN(openslIsBufferReady)(JNIEnv *env, jclass cls) {
	return recording && !paused && nextCount > 0;
}

JNIEXPORT void JNICALL FN(openslShutdown)(JNIEnv *env, jclass cls) {
	if (mic) fclose(mic);
	mic = NULL;
	nextCount = 0;
	recording = paused = muted = 0;
}
