/*
 * Stand-in for libMusePad2, the app's native engine (its renderer and music logic), which is not
 * in this repository and is not rebuilt here. It implements each native method that the Java
 * code calls, and only those, with plain state:
 *   - the message FIFO (putMessage, isMessageAvailable, getMessage),
 *   - the key-to-path table (associateKeyToPath, pathByKey),
 *   - the initialized flag (set by initializeProject) and the lite flag,
 *   - the FIFOs the Java side polls: instrument commands with their volumes and prefixes, and
 *     pending sound-effect names,
 *   - three answers: requested orientation, back captured, redraw wanted (by default
 *     ANY_ORIENTATION, false, false).
 * Every other call is added, with its arguments, as one line to a text log. stubs.StandInEngine
 * (test class path only) plays the engine's side: it fills the FIFOs, sets the answers, resets
 * the state and takes the log.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FIFO_SIZE 256
#define MAX_PATHS 16

typedef struct { int items[FIFO_SIZE]; int head, count; } IntFifo;
typedef struct { float items[FIFO_SIZE]; int head, count; } FloatFifo;
typedef struct { char *items[FIFO_SIZE]; int head, count; } StringFifo;

static IntFifo messages, commands;
static FloatFifo volumes;
static StringFifo prefixes, soundEffects;
static char *pathKeys[MAX_PATHS], *pathValues[MAX_PATHS];
static int pathCount;
static jboolean initialized, lite, backCaptured, redrawWanted;
static jint requestedOrientation; /* 0: ANY_ORIENTATION */
static char *logText;
static size_t logLength;

/* ---- helpers ---------------------------------------------------------------------------- */

static void logLine(const char *format, ...) {
	char line[1024];
	va_list args;
	va_start(args, format);
	int n = vsnprintf(line, sizeof line - 1, format, args);
	va_end(args);
	if (n < 0) return;
	if (n > (int) sizeof line - 2) n = sizeof line - 2;
	line[n++] = '\n';
	logText = realloc(logText, logLength + n + 1);
	memcpy(logText + logLength, line, n);
	logLength += n;
	logText[logLength] = '\0';
}

static char *copyString(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static jstring newString(JNIEnv *env, const char *s) {
	return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

#define PUSH(fifo, value) do { \
	if ((fifo).count < FIFO_SIZE) \
		(fifo).items[((fifo).head + (fifo).count++) % FIFO_SIZE] = (value); \
} while (0)

/* Takes the oldest item into out; an empty FIFO leaves out unchanged. */
#define POP(fifo, out) do { \
	if ((fifo).count > 0) { \
		(out) = (fifo).items[(fifo).head]; \
		(fifo).head = ((fifo).head + 1) % FIFO_SIZE; \
		(fifo).count--; \
	} \
} while (0)

static void clearStrings(StringFifo *fifo) {
	char *s = NULL;
	while (fifo->count > 0) { POP(*fifo, s); free(s); }
	fifo->head = 0;
}

/* Pops a string and hands it to Java; the empty FIFO gives null. */
static jstring popString(JNIEnv *env, StringFifo *fifo) {
	char *s = NULL;
	POP(*fifo, s);
	jstring result = newString(env, s);
	free(s);
	return result;
}

#define ACTIVITY(name) Java_core_SingleGLWindowActivity_##name
#define WINDOW(name) Java_core_SingleGLWindow_##name

/* ---- es.selbetia.musepad.MusePadActivity ------------------------------------------------ */

JNIEXPORT void JNICALL Java_es_selbetia_musepad_MusePadActivity_registerCallbacks(JNIEnv *env, jclass c) {
	logLine("registerCallbacks");
}

/* ---- core.SingleGLWindowActivity -------------------------------------------------------- */

JNIEXPORT void JNICALL ACTIVITY(setAppToLite)(JNIEnv *env, jclass c, jboolean on) {
	lite = on;
	logLine("setAppToLite %d", on);
}

JNIEXPORT void JNICALL ACTIVITY(initializeFramework)(JNIEnv *env, jclass c) {
	logLine("initializeFramework");
}

JNIEXPORT jboolean JNICALL ACTIVITY(isInitialized)(JNIEnv *env, jclass c) {
	return initialized;
}

JNIEXPORT jboolean JNICALL ACTIVITY(onBackPressedIsCaptured)(JNIEnv *env, jclass c) {
	return backCaptured;
}

JNIEXPORT void JNICALL ACTIVITY(initializeProject)(JNIEnv *env, jclass c) {
	initialized = JNI_TRUE;
	logLine("initializeProject");
}

JNIEXPORT void JNICALL ACTIVITY(setRecommendedScreenSizeId)(JNIEnv *env, jclass c, jint sizeId) {
	logLine("setRecommendedScreenSizeId %d", sizeId);
}

JNIEXPORT jint JNICALL ACTIVITY(getRequestedOrientationNative)(JNIEnv *env, jclass c) {
	return requestedOrientation;
}

JNIEXPORT jboolean JNICALL ACTIVITY(isMessageAvailable)(JNIEnv *env, jclass c) {
	return messages.count > 0;
}

JNIEXPORT jint JNICALL ACTIVITY(getMessage)(JNIEnv *env, jclass c) {
	jint message = 0;
	POP(messages, message);
	return message;
}

JNIEXPORT void JNICALL ACTIVITY(putMessage)(JNIEnv *env, jclass c, jint message) {
	PUSH(messages, message);
}

/* ---- core.SingleGLWindow ---------------------------------------------------------------- */

JNIEXPORT void JNICALL WINDOW(notifyGLContextChanged)(JNIEnv *env, jclass c) {
	logLine("notifyGLContextChanged");
}

JNIEXPORT void JNICALL WINDOW(resizeWindow)(JNIEnv *env, jclass c, jint width, jint height) {
	logLine("resizeWindow %d %d", width, height);
}

JNIEXPORT void JNICALL WINDOW(drawWindow)(JNIEnv *env, jclass c) {
	logLine("drawWindow");
}

JNIEXPORT jboolean JNICALL WINDOW(shouldScheduleRedraw)(JNIEnv *env, jclass c) {
	return redrawWanted;
}

JNIEXPORT void JNICALL WINDOW(onPointerEvent)(JNIEnv *env, jclass c, jint event, jint pid, jfloat x, jfloat y) {
	logLine("onPointerEvent %d %d %g %g", event, pid, x, y);
}

/* ---- core.DialogManager ----------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_core_DialogManager_initializeNative(JNIEnv *env, jclass c) {
	logLine("DialogManager.initializeNative");
}

JNIEXPORT void JNICALL Java_core_DialogManager_replyYesNo(JNIEnv *env, jclass c, jboolean yes) {
	logLine("replyYesNo %d", yes);
}

JNIEXPORT void JNICALL Java_core_DialogManager_replyTextInput(JNIEnv *env, jclass c, jstring text) {
	char *s = copyString(env, text);
	logLine("replyTextInput %s", s);
	free(s);
}

/* ---- core.Log --------------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_core_Log_disableNativeLogging(JNIEnv *env, jclass c) {
	logLine("disableNativeLogging");
}

JNIEXPORT void JNICALL Java_core_Log_enableNativeLoggingWithTag(JNIEnv *env, jclass c, jstring tag) {
	char *s = copyString(env, tag);
	logLine("enableNativeLoggingWithTag %s", s);
	free(s);
}

/* ---- core.PathManager ------------------------------------------------------------------- */

JNIEXPORT jstring JNICALL Java_core_PathManager_pathByKey(JNIEnv *env, jclass c, jstring key) {
	char *k = copyString(env, key);
	const char *path = NULL;
	for (int i = 0; i < pathCount && k != NULL; i++)
		if (strcmp(pathKeys[i], k) == 0) path = pathValues[i];
	free(k);
	return newString(env, path);
}

JNIEXPORT void JNICALL Java_core_PathManager_associateKeyToPath(JNIEnv *env, jclass c, jstring key, jstring path) {
	char *k = copyString(env, key), *p = copyString(env, path);
	if (k == NULL || p == NULL) { free(k); free(p); return; }
	logLine("associateKeyToPath %s %s", k, p);
	for (int i = 0; i < pathCount; i++) {
		if (strcmp(pathKeys[i], k) == 0) {
			free(k);
			free(pathValues[i]);
			pathValues[i] = p;
			return;
		}
	}
	if (pathCount < MAX_PATHS) {
		pathKeys[pathCount] = k;
		pathValues[pathCount++] = p;
	} else {
		free(k);
		free(p);
	}
}

/* ---- core.TexMgrHelper ------------------------------------------------------------------ */

JNIEXPORT void JNICALL Java_core_TexMgrHelper_notifyGLContextValid(JNIEnv *env, jclass c) {
	logLine("notifyGLContextValid");
}

JNIEXPORT void JNICALL Java_core_TexMgrHelper_notifyGLContextInvalid(JNIEnv *env, jclass c) {
	logLine("notifyGLContextInvalid");
}

JNIEXPORT void JNICALL Java_core_TexMgrHelper_notifyTexInfoData(JNIEnv *env, jclass c, jint texId,
		jint imgW, jint imgH, jint texW, jint texH) {
	logLine("notifyTexInfoData %d %d %d %d %d", texId, imgW, imgH, texW, texH);
}

/* ---- audio.SampleInstrumentMgr ---------------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_audio_SampleInstrumentMgr_isCommandAvailable(JNIEnv *env, jobject o) {
	return commands.count > 0;
}

JNIEXPORT jint JNICALL Java_audio_SampleInstrumentMgr_getCommand(JNIEnv *env, jobject o) {
	jint command = 0;
	POP(commands, command);
	return command;
}

JNIEXPORT jfloat JNICALL Java_audio_SampleInstrumentMgr_getVolume(JNIEnv *env, jobject o) {
	jfloat volume = 0;
	POP(volumes, volume);
	return volume;
}

JNIEXPORT jstring JNICALL Java_audio_SampleInstrumentMgr_getPrefix(JNIEnv *env, jobject o) {
	return popString(env, &prefixes);
}

JNIEXPORT void JNICALL Java_audio_SampleInstrumentMgr_notifyInstrumentCreated(JNIEnv *env, jobject o,
		jint instrumentId, jboolean available) {
	logLine("notifyInstrumentCreated %d %d", instrumentId, available);
}

/* ---- audio.SimpleSoundFX ---------------------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_audio_SimpleSoundFX_isPendingSFX(JNIEnv *env, jclass c) {
	return soundEffects.count > 0;
}

JNIEXPORT jstring JNICALL Java_audio_SimpleSoundFX_getPendingSFX(JNIEnv *env, jclass c) {
	return popString(env, &soundEffects);
}

/* ---- midi.MidiMgr ----------------------------------------------------------------------- */

JNIEXPORT void JNICALL Java_midi_MidiMgr_notifyPlayerPosition(JNIEnv *env, jclass c, jdouble position) {
	logLine("notifyPlayerPosition %g", position);
}

JNIEXPORT void JNICALL Java_midi_MidiMgr_onResumeNative(JNIEnv *env, jclass c) {
	logLine("MidiMgr.onResumeNative");
}

JNIEXPORT void JNICALL Java_midi_MidiMgr_onPauseNative(JNIEnv *env, jclass c) {
	logLine("MidiMgr.onPauseNative");
}

/* ---- stubs.StandInEngine: the engine's side, for tests and tries ------------------------ */

JNIEXPORT void JNICALL Java_stubs_StandInEngine_pushCommand(JNIEnv *env, jclass c, jint command) {
	PUSH(commands, command);
}

JNIEXPORT void JNICALL Java_stubs_StandInEngine_pushVolume(JNIEnv *env, jclass c, jfloat volume) {
	PUSH(volumes, volume);
}

JNIEXPORT void JNICALL Java_stubs_StandInEngine_pushPrefix(JNIEnv *env, jclass c, jstring prefix) {
	PUSH(prefixes, copyString(env, prefix));
}

JNIEXPORT void JNICALL Java_stubs_StandInEngine_pushSoundEffect(JNIEnv *env, jclass c, jstring name) {
	PUSH(soundEffects, copyString(env, name));
}

JNIEXPORT void JNICALL Java_stubs_StandInEngine_setRequestedOrientation(JNIEnv *env, jclass c, jint orientation) {
	requestedOrientation = orientation;
}

JNIEXPORT void JNICALL Java_stubs_StandInEngine_setBackCaptured(JNIEnv *env, jclass c, jboolean captured) {
	backCaptured = captured;
}

JNIEXPORT void JNICALL Java_stubs_StandInEngine_setRedrawWanted(JNIEnv *env, jclass c, jboolean wanted) {
	redrawWanted = wanted;
}

JNIEXPORT jstring JNICALL Java_stubs_StandInEngine_takeLog(JNIEnv *env, jclass c) {
	jstring result = newString(env, logText == NULL ? "" : logText);
	free(logText);
	logText = NULL;
	logLength = 0;
	return result;
}

JNIEXPORT void JNICALL Java_stubs_StandInEngine_reset(JNIEnv *env, jclass c) {
	messages.head = messages.count = 0;
	commands.head = commands.count = 0;
	volumes.head = volumes.count = 0;
	clearStrings(&prefixes);
	clearStrings(&soundEffects);
	for (int i = 0; i < pathCount; i++) { free(pathKeys[i]); free(pathValues[i]); }
	pathCount = 0;
	initialized = lite = backCaptured = redrawWanted = JNI_FALSE;
	requestedOrientation = 0;
	free(logText);
	logText = NULL;
	logLength = 0;
}
