/*
 * Stand-in for libssc, the sync client's native library that StrataSyncClient loads with
 * System.loadLibrary("ssc") and that cannot be had here.
 *
 * Each native of com.daldevex.fit.stratasync.StrataSyncClient is bound below. The work is handed
 * to the static methods of the Java class libssc.SscLibrary (stubs/app), which runs the session
 * against the sync server stand-in and makes the callbacks on the client; this file only passes
 * the client object and the arguments across.
 *
 * Built by the pom: gcc -shared -fPIC -I${java.home}/include -I${java.home}/include/linux
 */
#include <stdarg.h>
#include <jni.h>

#define LIB_CLASS "libssc/SscLibrary"
#define CLIENT "Lcom/daldevex/fit/stratasync/StrataSyncClient;"
#define STR "Ljava/lang/String;"

/* The Java half, found through the loader of StrataSyncClient (the caller of every native). */
static jclass lib(JNIEnv *env)
{
    return (*env)->FindClass(env, LIB_CLASS);
}

static jint callInt(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c = lib(env);
    if (c == NULL)
        return -1;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL)
        return -1;
    va_list args;
    va_start(args, sig);
    jint r = (*env)->CallStaticIntMethodV(env, c, m, args);
    va_end(args);
    return r;
}

static jstring callString(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass c = lib(env);
    if (c == NULL)
        return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL)
        return NULL;
    va_list args;
    va_start(args, sig);
    jstring r = (jstring) (*env)->CallStaticObjectMethodV(env, c, m, args);
    va_end(args);
    return r;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_daldevex_fit_stratasync_StrataSyncClient_##name

NATIVE(jint, tscInit)(JNIEnv *env, jobject self, jstring clientFolder, jstring serverUrl, jstring proxyUrl, jstring techName, jstring techId)
{
    return callInt(env, "tscInit", "(" CLIENT STR STR STR STR STR ")I", self, clientFolder, serverUrl, proxyUrl, techName, techId);
}

NATIVE(jint, tscLookup)(JNIEnv *env, jobject self, jstring serverUrl, jstring proxyUrl, jstring userName, jstring password)
{
    /* No caller; a lookup of a server is not offered by the stand-in. */
    return 6; /* TSC_ERR_GENERAL_ERROR */
}

NATIVE(jint, tscSync)(JNIEnv *env, jobject self, jstring clientFolder, jstring server, jstring proxy, jstring attribsFile)
{
    return callInt(env, "tscSync", "(" CLIENT STR STR STR STR ")I", self, clientFolder, server, proxy, attribsFile);
}

NATIVE(jint, tscDestroy)(JNIEnv *env, jobject self)
{
    return callInt(env, "tscDestroy", "(" CLIENT ")I", self);
}

NATIVE(jint, tscAbortSync)(JNIEnv *env, jobject self, jint when, jstring sessionId)
{
    /* No caller (CancelSync is empty); a running session is not interrupted. */
    return 0;
}

NATIVE(jstring, tscGetClientVersion)(JNIEnv *env, jobject self)
{
    return callString(env, "tscGetClientVersion", "()" STR);
}

NATIVE(jint, tscSkipUpgrade)(JNIEnv *env, jobject self, jstring name)
{
    return callInt(env, "tscSkipUpgrade", "(" CLIENT STR ")I", self, name);
}

NATIVE(jint, tscSkipOption)(JNIEnv *env, jobject self, jstring name, jint when)
{
    return callInt(env, "tscSkipOption", "(" CLIENT STR "I)I", self, name, when);
}

NATIVE(jint, tscUpgradeComplete)(JNIEnv *env, jobject self)
{
    /* No caller; nothing to report. */
    return 1;
}

NATIVE(jint, tscGetState)(JNIEnv *env, jobject self)
{
    return callInt(env, "tscGetState", "(" CLIENT ")I", self);
}

NATIVE(jstring, tscGetResultDesc)(JNIEnv *env, jobject self, jint result)
{
    return callString(env, "tscGetResultDesc", "(I)" STR, result);
}

NATIVE(jstring, tscGetStateDesc)(JNIEnv *env, jobject self, jint state)
{
    return callString(env, "tscGetStateDesc", "(I)" STR, state);
}

NATIVE(jstring, tscGetServerTypeDesc)(JNIEnv *env, jobject self, jint type)
{
    return callString(env, "tscGetServerTypeDesc", "(I)" STR, type);
}

NATIVE(jstring, tscGetSyncTypeDesc)(JNIEnv *env, jobject self, jint type)
{
    return callString(env, "tscGetSyncTypeDesc", "(I)" STR, type);
}

NATIVE(jint, tscDiagnostics)(JNIEnv *env, jobject self, jint level)
{
    return callInt(env, "tscDiagnostics", "(" CLIENT "I)I", self, level);
}

NATIVE(jint, tscWriteErrorToLogFile)(JNIEnv *env, jobject self, jint facility, jint severity, jstring message)
{
    /* No caller; the session log is the server's. */
    return 1;
}

NATIVE(jint, fsSetPreferedTmpDir)(JNIEnv *env, jobject self, jstring tmpDirName)
{
    return callInt(env, "fsSetPreferedTmpDir", "(" CLIENT STR ")I", self, tmpDirName);
}

NATIVE(void, fsGetSendFileSegmentDataCallbackCleanup)(JNIEnv *env, jobject self)
{
    /* Files are sent whole, so no segment buffers are held between callbacks. */
}

NATIVE(void, fsFileSegmentReceivedCallbackCleanup)(JNIEnv *env, jobject self)
{
    /* Received files are written whole to the temp folder, so no segment buffers are held. */
}
