/*
 * Stand-in for the native engine Gltest2jni, the game's engine and renderer, which is not part of
 * this repository. It holds only the JNI entry points of GlTest2Renderer's native methods and does
 * nothing in them, so that the Java side can load the library and run.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_evvonix_android_GlTest2Renderer_NativeInit(JNIEnv *env, jclass cls,
		jobject data_buf, jobject send_buf, jobject receive_buf) {}
JNIEXPORT void JNICALL Java_jp_evvonix_android_GlTest2Renderer_NativeCommon(JNIEnv *env, jclass cls,
		jint window_num) {}
JNIEXPORT void JNICALL Java_jp_evvonix_android_GlTest2Renderer_NativeTerm(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_jp_evvonix_android_GlTest2Renderer_NativeResume(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_jp_evvonix_android_GlTest2Renderer_NativePause(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_jp_evvonix_android_GlTest2Renderer_NativeDraw(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_jp_evvonix_android_GlTest2Renderer_NativeUpdate(JNIEnv *env, jclass cls,
		jshortArray touch_tbl) {}
