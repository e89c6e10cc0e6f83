/*
 * Stand-in for the native real-time sync client "lanravo_yojimbo_jni" that
 * com.lanravo.sync.YojimboSyncBridge loads: the game's real-time server and its native client
 * can't be had here, so this small JNI library plays a local match with no server. Connecting
 * succeeds for the local player alone (the bridge is told the match can start), data sent is
 * delivered to no one, nobody ever disconnects, the server time is this machine's clock, and
 * completing the match is answered at once (the bridge is told to report the score), from the
 * client's own thread as a real client's network answer arrives, after send_match_completed has
 * returned.
 *
 * Built by the pom (antrun, gcc) into target/native/liblanravo_yojimbo_jni.so.
 */
#include <jni.h>
#include <pthread.h>
#include <time.h>

static volatile int connected;
static volatile int match_completed;

/* Calls YojimboSyncBridge.startMatch(): the connection is up and the game may start. */
static void notify_match_started(JNIEnv *env, jclass bridge)
{
    jmethodID start_match = (*env)->GetStaticMethodID(env, bridge, "startMatch", "()V");
    if (start_match != NULL) {
        (*env)->CallStaticVoidMethod(env, bridge, start_match);
    }
}

/* Calls new YojimboSyncBridge().onMatchCompleted(true): the match is over, report the score. */
static void notify_match_completed(JNIEnv *env, jclass bridge)
{
    jmethodID init = (*env)->GetMethodID(env, bridge, "<init>", "()V");
    jmethodID on_completed = (*env)->GetMethodID(env, bridge, "onMatchCompleted", "(Z)V");
    if (init == NULL || on_completed == NULL) {
        return;
    }
    jobject delegate = (*env)->NewObject(env, bridge, init);
    if (delegate != NULL) {
        (*env)->CallVoidMethod(env, delegate, on_completed, JNI_TRUE);
        (*env)->DeleteLocalRef(env, delegate);
    }
}

JNIEXPORT jboolean JNICALL Java_com_lanravo_sync_YojimboSyncBridge_connect_1client(
        JNIEnv *env, jclass bridge, jstring connect_token, jstring matchmaker_match_id, jstring player_id,
        jint num_expected_players, jint pregame_disconnect_millis, jint max_disconnect_millis, jstring server_url)
{
    connected = 1;
    match_completed = 0;
    notify_match_started(env, bridge);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lanravo_sync_YojimboSyncBridge_disconnect_1client(JNIEnv *env, jclass bridge)
{
    connected = 0;
}

JNIEXPORT void JNICALL Java_com_lanravo_sync_YojimboSyncBridge_start_1internal_1thread_1analytics(
        JNIEnv *env, jclass bridge, jboolean log_yojimbo_stats, jint frequency)
{
    /* No server to measure. */
}

JNIEXPORT void JNICALL Java_com_lanravo_sync_YojimboSyncBridge_stop_1analytics(JNIEnv *env, jclass bridge)
{
}

JNIEXPORT jboolean JNICALL Java_com_lanravo_sync_YojimboSyncBridge_is_1match_1completed(JNIEnv *env, jclass bridge)
{
    return match_completed ? JNI_TRUE : JNI_FALSE;
}

static JavaVM *vm;

/* The client's thread: tells the bridge (a global reference) that the match is over. */
static void *answer_match_completed(void *bridge)
{
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    notify_match_completed(env, (jclass) bridge);
    if ((*env)->ExceptionCheck(env)) {
        /* Nobody on this thread catches what the bridge threw: print it. */
        (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteGlobalRef(env, (jobject) bridge);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_lanravo_sync_YojimboSyncBridge_send_1match_1completed(JNIEnv *env, jclass bridge)
{
    pthread_t thread;
    jobject global_bridge = (*env)->NewGlobalRef(env, bridge);
    match_completed = 1;
    (*env)->GetJavaVM(env, &vm);
    if (pthread_create(&thread, NULL, answer_match_completed, global_bridge) == 0) {
        pthread_detach(thread);
    } else {
        (*env)->DeleteGlobalRef(env, global_bridge);
    }
}

JNIEXPORT void JNICALL Java_com_lanravo_sync_YojimboSyncBridge_send_1game_1data(
        JNIEnv *env, jclass bridge, jbyteArray data, jint len)
{
    /* The local player is alone: there is no one to deliver to. */
}

JNIEXPORT jint JNICALL Java_com_lanravo_sync_YojimboSyncBridge_get_1connected_1player_1count(JNIEnv *env, jclass bridge)
{
    return connected ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_com_lanravo_sync_YojimboSyncBridge_get_1remaining_1reconnect_1time(
        JNIEnv *env, jclass bridge, jlong player_id)
{
    /* Nobody is disconnected, so nobody is waiting to reconnect. */
    return 0;
}

/* Seconds since the epoch, from this machine's clock. */
JNIEXPORT jdouble JNICALL Java_com_lanravo_sync_YojimboSyncBridge_get_1server_1time(JNIEnv *env, jclass bridge)
{
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    return (jdouble) now.tv_sec + (jdouble) now.tv_nsec / 1e9;
}

JNIEXPORT void JNICALL Java_com_lanravo_sync_YojimboSyncBridge_set_1yojimbo_1logging_1enabled(
        JNIEnv *env, jclass bridge, jboolean yojimbo_logging_enabled)
{
}

JNIEXPORT void JNICALL Java_com_lanravo_sync_YojimboSyncBridge_set_1game_1activity_1paused(
        JNIEnv *env, jclass bridge, jboolean game_activity_paused)
{
}
