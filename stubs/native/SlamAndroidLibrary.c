/*
 * Stand-in for the native game engine, libSlamAndroidLibrary.so. The real engine runs the game;
 * this one has a function for every native method of the Java runtime, and each only prints its
 * name and arguments on one line.
 */
#include <jni.h>
#include <stdio.h>

#define FN(cls, name) Java_com_dortalix_androidruntime_##cls##_##name

static void printLine(JNIEnv *env, const char *name, int count, jstring *strings, const char *rest)
{
	printf("%s(", name);
	for (int i = 0; i < count; i++)
	{
		const char *s = strings[i] ? (*env)->GetStringUTFChars(env, strings[i], NULL) : NULL;
		printf("%s%s", i ? ", " : "", s ? s : "null");
		if (s)
			(*env)->ReleaseStringUTFChars(env, strings[i], s);
	}
	printf("%s)\n", rest);
	fflush(stdout);
}

JNIEXPORT void JNICALL FN(SlamActivity, AppInitialize)(JNIEnv *env, jclass cls, jstring package, jstring files, jstring cache, jstring external, jstring expansion)
{
	jstring s[] = { package, files, cache, external, expansion };
	printLine(env, "AppInitialize", 5, s, "");
}

static void printFile(JNIEnv *env, const char *name, jstring file, jlong a, jlong b)
{
	char rest[64];
	snprintf(rest, sizeof rest, ", %lld, %lld", (long long)a, (long long)b);
	printLine(env, name, 1, &file, rest);
}

JNIEXPORT void JNICALL FN(SlamActivity, AppAddDataFile)(JNIEnv *env, jclass cls, jstring file, jlong offset, jlong size)
{
	printFile(env, "AppAddDataFile", file, offset, size);
}

JNIEXPORT void JNICALL FN(SlamActivity, AppAddExpansionFile)(JNIEnv *env, jclass cls, jstring file, jlong offset, jlong size)
{
	printFile(env, "AppAddExpansionFile", file, offset, size);
}

JNIEXPORT void JNICALL FN(SlamActivity, AppLocalDataFile)(JNIEnv *env, jclass cls, jstring file, jlong size, jboolean onInternal)
{
	char rest[64];
	snprintf(rest, sizeof rest, ", %lld, %s", (long long)size, onInternal ? "true" : "false");
	printLine(env, "AppLocalDataFile", 1, &file, rest);
}

JNIEXPORT void JNICALL FN(SlamActivity, AppSetScreenSize)(JNIEnv *env, jclass cls, jfloat screenSize)
{
	printf("AppSetScreenSize(%.2f)\n", screenSize);
	fflush(stdout);
}

#define INITIALIZE_NDK(cls) \
	JNIEXPORT void JNICALL FN(cls, initializeNDK)(JNIEnv *env, jobject self, jobject helper) \
	{ \
		printf(#cls ".initializeNDK()\n"); \
		fflush(stdout); \
	}

INITIALIZE_NDK(Audio)
INITIALIZE_NDK(AutoSave)
INITIALIZE_NDK(Keyboard)
INITIALIZE_NDK(MyBusyIndicator)
INITIALIZE_NDK(MyFlurry)
INITIALIZE_NDK(MyOpenFeint)
INITIALIZE_NDK(MyTapjoy)
INITIALIZE_NDK(Store)

JNIEXPORT void JNICALL FN(MyTapjoy, tapjoyResult)(JNIEnv *env, jobject self, jint request, jstring success, jstring data)
{
	char number[12];
	snprintf(number, sizeof number, "%d", (int)request);
	jstring s[] = { (*env)->NewStringUTF(env, number), success, data };
	printLine(env, "MyTapjoy.tapjoyResult", 3, s, "");
}
