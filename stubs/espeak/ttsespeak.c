/*
 * Stand-in for the native speech library "ttsespeak" that com.beldetia.espeak.SpeechSynthesis
 * loads: a small JNI library written from that class's native declarations, handing the work to
 * Debian's libespeak-ng (package libespeak-ng-dev). Synthesis runs in espeak's synchronous mode,
 * so the 16-bit mono PCM reaches nativeSynthCallback on the calling thread, chunk by chunk.
 * libespeak-ng 1.51 can't be terminated and started again safely, so espeak is started once per
 * data path and nativeClose only marks the engine closed. It keeps its data path in a 160-byte
 * buffer and builds longer file names from it, so a long path is handed to it as a short symbolic
 * link, and a start that ends on any other data than the app's is reported as a failure.
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <espeak-ng/espeak_ng.h>
#include <espeak-ng/speak_lib.h>

static jmethodID synth_callback;
static char started_path[PATH_MAX];
static int sample_rate;
static int open_engine;
static char link_dir[32];
static char link_path[40];

/* The path itself when it is short; otherwise a link to it in a new folder of its own, after
 * the previous link is removed. */
static const char *short_path(const char *path) {
    if (strlen(path) < 100) return path;
    if (link_dir[0]) {
        unlink(link_path);
        rmdir(link_dir);
    }
    strcpy(link_dir, "/tmp/ttsespeak-XXXXXX");
    if (mkdtemp(link_dir) == NULL) {
        link_dir[0] = 0;
        return NULL;
    }
    snprintf(link_path, sizeof(link_path), "%s/d", link_dir);
    return symlink(path, link_path) == 0 ? link_path : NULL;
}

struct call {
    JNIEnv *env;
    jobject self;
};

static int on_synth(short *wav, int samples, espeak_EVENT *events) {
    struct call *call = events ? (struct call *) events[0].user_data : NULL;
    if (call == NULL || wav == NULL || samples <= 0) return 0;
    JNIEnv *env = call->env;
    jbyteArray pcm = (*env)->NewByteArray(env, samples * 2);
    if (pcm == NULL) return 1;
    (*env)->SetByteArrayRegion(env, pcm, 0, samples * 2, (const jbyte *) wav);
    (*env)->CallVoidMethod(env, call->self, synth_callback, pcm);
    (*env)->DeleteLocalRef(env, pcm);
    return (*env)->ExceptionCheck(env) ? 1 : 0;
}

JNIEXPORT jboolean JNICALL
Java_com_beldetia_espeak_SpeechSynthesis_nativeClassInit(JNIEnv *env, jclass type) {
    synth_callback = (*env)->GetMethodID(env, type, "nativeSynthCallback", "([B)V");
    return synth_callback != NULL;
}

JNIEXPORT jint JNICALL
Java_com_beldetia_espeak_SpeechSynthesis_nativeCreate(JNIEnv *env, jobject self, jstring data) {
    if (data == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, data, NULL);
    if (path == NULL) return -1;
    char folder[PATH_MAX];
    struct stat info;
    int usable = strlen(path) + 16 < sizeof(folder);
    if (usable) {
        /* A folder without espeak-ng-data/ is refused, so espeak never falls back to the
         * system's data. */
        strcpy(folder, path);
        strcat(folder, "/espeak-ng-data");
        usable = stat(folder, &info) == 0 && S_ISDIR(info.st_mode);
    }
    jint rate = -1;
    if (usable && sample_rate > 0 && strcmp(started_path, path) == 0) {
        rate = sample_rate;
    } else if (usable) {
        const char *handed = short_path(path);
        const char *used = NULL;
        if (handed != NULL) {
            espeak_ng_InitializePath(handed);
            espeak_Info(&used);
            snprintf(folder, sizeof(folder), "%s/espeak-ng-data", handed);
        }
        if (used != NULL && strcmp(used, folder) == 0 && espeak_ng_Initialize(NULL) == ENS_OK
                && espeak_ng_InitializeOutput(ENOUTPUT_MODE_SYNCHRONOUS, 0, NULL) == ENS_OK) {
            espeak_SetSynthCallback(on_synth);
            strcpy(started_path, path);
            sample_rate = rate = espeak_ng_GetSampleRate();
        } else {
            started_path[0] = 0;
            sample_rate = 0;
        }
    }
    (*env)->ReleaseStringUTFChars(env, data, path);
    open_engine = rate > 0;
    return rate;
}

JNIEXPORT jboolean JNICALL
Java_com_beldetia_espeak_SpeechSynthesis_nativeSetVoiceByName(JNIEnv *env, jobject self,
                                                             jstring name) {
    if (!open_engine || name == NULL) return JNI_FALSE;
    const char *voice = (*env)->GetStringUTFChars(env, name, NULL);
    if (voice == NULL) return JNI_FALSE;
    espeak_ng_STATUS status = espeak_ng_SetVoiceByName(voice);
    (*env)->ReleaseStringUTFChars(env, name, voice);
    return status == ENS_OK;
}

JNIEXPORT jboolean JNICALL
Java_com_beldetia_espeak_SpeechSynthesis_nativeSetParameter(JNIEnv *env, jobject self,
                                                           jint parameter, jint value) {
    if (!open_engine) return JNI_FALSE;
    return espeak_ng_SetParameter((espeak_PARAMETER) parameter, value, 0) == ENS_OK;
}

JNIEXPORT jboolean JNICALL
Java_com_beldetia_espeak_SpeechSynthesis_nativeSynthesize(JNIEnv *env, jobject self,
                                                         jstring text, jboolean fileMode) {
    if (!open_engine || text == NULL) return JNI_FALSE;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) return JNI_FALSE;
    struct call call = {env, self};
    espeak_ng_STATUS status = espeak_ng_Synthesize(chars, strlen(chars) + 1, 0, POS_CHARACTER,
                                                   0, espeakCHARS_UTF8, NULL, &call);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return status == ENS_OK && !(*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL
Java_com_beldetia_espeak_SpeechSynthesis_nativeClose(JNIEnv *env, jobject self) {
    open_engine = 0;
}
