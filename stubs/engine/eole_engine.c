/*
 * Stand-in for the game's native engine (libEoleFree.so), which the project does not hold.
 * It draws nothing and keeps no game: it logs each call it gets, with its arguments, through
 * android.util.Log under the tag "EoleEngine", so that the start and the tests see what reached it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

#define NATIVE(type, name, ...) \
	JNIEXPORT type JNICALL Java_com_drasavex_EoleFree_EoleJNILib_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define BOOL(b) ((b) ? "true" : "false")

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char message[512];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "EoleEngine"),
			(*env)->NewStringUTF(env, message));
}

/* Logs prefix (the call's name and any numbers), then the string value. */
static void engine_log_string(JNIEnv *env, const char *prefix, jstring value)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	engine_log(env, "%s %s", prefix, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

NATIVE(jboolean, nativeBackButton)
{
	engine_log(env, "nativeBackButton");
	return JNI_FALSE;
}

NATIVE(jboolean, nativeRestoreContext, jint w, jint h)
{
	engine_log(env, "nativeRestoreContext %d %d", w, h);
	return JNI_TRUE;
}

NATIVE(void, nativeInit, jint w, jint h, jstring loc)
{
	char prefix[64];
	snprintf(prefix, sizeof prefix, "nativeInit %d %d", w, h);
	engine_log_string(env, prefix, loc);
}

NATIVE(void, nativeTouchScreen, jint x, jint y, jboolean isPressed)
{
	engine_log(env, "nativeTouchScreen %d %d %s", x, y, BOOL(isPressed));
}

NATIVE(void, nativeAcceleroMeter, jfloat x, jfloat y, jfloat z)
{
	engine_log(env, "nativeAcceleroMeter %g %g %g", x, y, z);
}

NATIVE(void, nativeResize, jint w, jint h)
{
	engine_log(env, "nativeResize %d %d", w, h);
}

/* Called every frame, so not logged: it takes about one frame (16 ms) and asks for a swap. */
NATIVE(jboolean, nativeUpdate)
{
	struct timespec frame = { 0, 16000000 };
	nanosleep(&frame, NULL);
	return JNI_TRUE;
}

NATIVE(void, nativeRender)
{
	engine_log(env, "nativeRender");
}

NATIVE(void, nativeDone)
{
	engine_log(env, "nativeDone");
}

NATIVE(void, nativePause)
{
	engine_log(env, "nativePause");
}

NATIVE(void, nativeSetLocale, jstring lang)
{
	engine_log_string(env, "nativeSetLocale", lang);
}

NATIVE(void, nativeSetPlayerName, jstring playerName)
{
	engine_log_string(env, "nativeSetPlayerName", playerName);
}

NATIVE(void, nativeDesactiveAds, jint duration)
{
	engine_log(env, "nativeDesactiveAds %d", duration);
}
