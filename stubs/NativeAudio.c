/*
 * Stand-in for the native audio library (JNI): reports version 1 and "plays" a stream by
 * reading it to its end, writing the bytes to the file named by RP_SPEAKER (the stand-in
 * sound card) when that is set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_NativeAudio_jGetDllVer(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT void JNICALL Java_NativeAudio_jStreamPlay(JNIEnv *env, jobject self, jobject stream)
{
	jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "()I");
	const char *speakerName = getenv("RP_SPEAKER");
	FILE *speaker = speakerName ? fopen(speakerName, "wb") : NULL;
	long played = 0;
	jint b;

	while ((b = (*env)->CallIntMethod(env, stream, read)) != -1 && !(*env)->ExceptionCheck(env)) {
		if (speaker)
			fputc(b, speaker);
		played++;
	}
	if (speaker)
		fclose(speaker);
	printf("played %ld bytes\n", played);
	fflush(stdout);
}
