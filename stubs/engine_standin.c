/*
 * Stand-in for the game engine's native side, which the engine supplies and which can't be had
 * here. It defines UnrealEngine.UE4StatusCallback.NativeMessageCallback and records the pointer,
 * status code and result it is given; standin.EngineSide reads them back. 004_viveport's build
 * compiles it with gcc against the JNI headers of the JDK in use.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jlong last_pointer;
static jint last_status;
static char *last_result;
static jint calls;

JNIEXPORT void JNICALL
Java_com_htc_viveport_impl_UnrealEngine_00024UE4StatusCallback_NativeMessageCallback(
        JNIEnv *env, jobject self, jlong pointer, jint status, jstring result)
{
    const char *chars = result ? (*env)->GetStringUTFChars(env, result, NULL) : "";
    free(last_result);
    last_result = strdup(chars);
    if (result) {
        (*env)->ReleaseStringUTFChars(env, result, chars);
    }
    last_pointer = pointer;
    last_status = status;
    calls++;
}

JNIEXPORT jlong JNICALL Java_standin_EngineSide_lastPointer(JNIEnv *env, jclass cls)
{
    return last_pointer;
}

JNIEXPORT jint JNICALL Java_standin_EngineSide_lastStatus(JNIEnv *env, jclass cls)
{
    return last_status;
}

JNIEXPORT jstring JNICALL Java_standin_EngineSide_lastResult(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, last_result ? last_result : "");
}

JNIEXPORT jint JNICALL Java_standin_EngineSide_calls(JNIEnv *env, jclass cls)
{
    return calls;
}
