/*
 * Stand-in for libcopen, the maker's closed native library behind COpenSDK.
 * It talks to the cloud server (stubs/CloudServer.java) over TCP, one text line a frame,
 * "<cmd> <frameId> <data as hex>", the server's cmd 0 being an ack, and calls back
 * COpenSDK.onDataCallBack with an OpenEventBean. Built by Maven into target/libcopen.so.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_calsalio_jni_open_COpenSDK_##name
#define BEAN "com/calsalio/jni/open/bean/"
#define PENDING 64
#define NO_ACK -1       /* heartbeat and replies to pushes */
#define AUTH_QUIET -3   /* oneKeyStart's authorization: sets isAuthed, calls nothing back */

static JavaVM *jvm;
static jobject sdk, bean;
static jclass eventClass, recvClass, serverClass;
static jmethodID onDataCallBack;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t beatChanged = PTHREAD_COND_INITIALIZER;
static pthread_t reader, beater;
static int sock = -1, authed, readerRunning, beatSecs, beating;
static jint dataId, recvId;
static long lastFrame;
static struct { long id; int event; jint hash; int used; } pending[PENDING];

static jmethodID mid(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, mid(env, obj, name, sig), args);
    va_end(args);
}

static jobject make(JNIEnv *env, jclass cls) {
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* a String getter's value as a new C string, "" for null */
static char *text(JNIEnv *env, jobject obj, const char *getter) {
    jstring s = (*env)->CallObjectMethod(env, obj, mid(env, obj, getter, "()Ljava/lang/String;"));
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    char *copy = strdup(c);
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* writes one frame, a new frameId when id < 0; remembers it for its ack unless NO_ACK */
static jint sendFrame(int cmd, long id, const unsigned char *data, int len, int event, jint hash) {
    static const char hex[] = "0123456789abcdef";
    char *line = malloc(len * 2 + 48);
    int n, i;
    pthread_mutex_lock(&lock);
    if (sock < 0) {
        pthread_mutex_unlock(&lock);
        free(line);
        return -1;
    }
    if (id < 0) id = ++lastFrame;
    n = sprintf(line, "%d %ld ", cmd, id);
    for (i = 0; i < len; i++) {
        line[n++] = hex[data[i] >> 4];
        line[n++] = hex[data[i] & 15];
    }
    line[n++] = '\n';
    for (i = 0; event != NO_ACK && i < PENDING; i++) {
        if (!pending[i].used) {
            pending[i].id = id, pending[i].event = event, pending[i].hash = hash, pending[i].used = 1;
            break;
        }
    }
    if (write(sock, line, n) != n) id = -1;
    pthread_mutex_unlock(&lock);
    free(line);
    return (jint) id;
}

static jint sendBytes(JNIEnv *env, int cmd, long id, jbyteArray array, int event, jint hash) {
    jsize len = array ? (*env)->GetArrayLength(env, array) : 0;
    jbyte *bytes = array ? (*env)->GetByteArrayElements(env, array, NULL) : NULL;
    jint frame = sendFrame(cmd, id, (unsigned char *) bytes, len, event, hash);
    if (bytes) (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return frame;
}

static jint sendPacket(JNIEnv *env, jobject packet, long id, int event, jint hash) {
    jshort cmd = (*env)->CallShortMethod(env, packet, mid(env, packet, "getCmd", "()S"));
    jobject data = (*env)->CallObjectMethod(env, packet, mid(env, packet, "getData", "()[B"));
    return sendBytes(env, cmd, id, data, event, hash);
}

/* builds the OpenEventBean and hands it to COpenSDK.onDataCallBack; its PacketData or NULL */
static jobject callback(JNIEnv *env, int event, long frame, int code, jint hash, jobject obj) {
    jobject ev = make(env, eventClass), result;
    call(env, ev, "setMainEvent", "(I)V", event);
    call(env, ev, "setFrameId", "(J)V", (jlong) frame);
    call(env, ev, "setCode", "(I)V", code);
    call(env, ev, "setHashCode", "(I)V", hash);
    call(env, ev, "setObject", "(Ljava/lang/Object;)V", obj);
    result = (*env)->CallObjectMethod(env, sdk, onDataCallBack, ev);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return NULL;
    }
    return result;
}

static int unhex(char c) {
    return isdigit(c) ? c - '0' : tolower(c) - 'a' + 10;
}

static void handle(JNIEnv *env, char *line) {
    char *p;
    long cmd = strtol(line, &p, 10), id = strtol(p, &p, 10);
    unsigned char *data = malloc(strlen(p) / 2 + 1);
    int len = 0, i, event = NO_ACK, code;
    jint hash = 0;
    jobject server = NULL;
    while (*p == ' ') p++;
    for (; isxdigit(p[0]) && isxdigit(p[1]); p += 2) data[len++] = unhex(p[0]) << 4 | unhex(p[1]);
    if (cmd == 0) {
        code = len ? data[0] : 0;
        pthread_mutex_lock(&lock);
        for (i = 0; i < PENDING; i++) {
            if (pending[i].used && pending[i].id == id) {
                event = pending[i].event, hash = pending[i].hash, pending[i].used = 0;
                if (event == 3 || event == AUTH_QUIET) authed = code > 0;
                break;
            }
        }
        pthread_mutex_unlock(&lock);
        if (event == 3) call(env, server = make(env, serverClass), "setCode", "(I)V", code);
        if (event >= 0) callback(env, event, id, code, hash, server);
    } else {
        jobject recv = make(env, recvClass), reply;
        jbyteArray bytes = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (jbyte *) data);
        call(env, recv, "setCmd", "(S)V", (jshort) cmd);
        call(env, recv, "setData", "([B)V", bytes);
        /* 260 is a control command, for the OnCloudReceiver */
        reply = callback(env, 5, id, 0, cmd == 260 ? recvId : dataId, recv);
        if (reply) sendPacket(env, reply, id, NO_ACK, 0);
    }
    free(data);
}

static void *readLoop(void *arg) {
    int fd = (int) (long) arg, mine;
    FILE *in = fdopen(dup(fd), "r");
    char *line = NULL;
    size_t size = 0;
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    while (getline(&line, &size, in) > 0) {
        (*env)->PushLocalFrame(env, 32);
        handle(env, line);
        (*env)->PopLocalFrame(env, NULL);
    }
    free(line);
    fclose(in);
    pthread_mutex_lock(&lock);
    mine = sock == fd;
    if (mine) sock = -1, authed = 0;
    pthread_mutex_unlock(&lock);
    if (mine) close(fd);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void *beatLoop(void *arg) {
    JNIEnv *env;
    struct timespec at;
    char *code;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    for (;;) {
        if (beatSecs <= 0) {
            pthread_cond_wait(&beatChanged, &lock);
            continue;
        }
        clock_gettime(CLOCK_REALTIME, &at);
        at.tv_sec += beatSecs;
        if (pthread_cond_timedwait(&beatChanged, &lock, &at) != ETIMEDOUT || sock < 0 || !bean) continue;
        (*env)->PushLocalFrame(env, 8);
        code = text(env, bean, "getDeviceCode");
        (*env)->PopLocalFrame(env, NULL);
        pthread_mutex_unlock(&lock);
        sendFrame(2, -1, (unsigned char *) code, strlen(code), NO_ACK, 0);
        free(code);
        pthread_mutex_lock(&lock);
    }
    return NULL;
}

static void disconnect(void) {
    int fd;
    pthread_mutex_lock(&lock);
    fd = sock;
    sock = -1, authed = 0;
    memset(pending, 0, sizeof pending);
    pthread_mutex_unlock(&lock);
    if (fd >= 0) shutdown(fd, SHUT_RDWR);
    if (readerRunning) pthread_join(reader, NULL);
    readerRunning = 0;
    if (fd >= 0) close(fd);
}

static jboolean connectTo(JNIEnv *env, jstring ip, jshort port) {
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons((unsigned short) port) };
    const char *host;
    int ok, fd;
    disconnect();
    if (!ip) return JNI_FALSE;
    host = (*env)->GetStringUTFChars(env, ip, NULL);
    ok = inet_pton(AF_INET, host, &addr.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, ip, host);
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (!ok || connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        close(fd);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    sock = fd;
    pthread_mutex_unlock(&lock);
    readerRunning = pthread_create(&reader, NULL, readLoop, (void *) (long) fd) == 0;
    return JNI_TRUE;
}

static void keep(JNIEnv *env, jobject devBean) {
    pthread_mutex_lock(&lock);
    if (bean) (*env)->DeleteGlobalRef(env, bean);
    bean = devBean ? (*env)->NewGlobalRef(env, devBean) : NULL;
    pthread_mutex_unlock(&lock);
}

/* frame 1: the UTF-8 of "deviceCode,deviceKey" */
static jboolean authorize(JNIEnv *env, jobject devBean, int event, jint hash) {
    char *code = text(env, devBean, "getDeviceCode"), *key = text(env, devBean, "getDeviceKey");
    char *both = malloc(strlen(code) + strlen(key) + 2);
    jint frame;
    keep(env, devBean);
    sprintf(both, "%s,%s", code, key);
    frame = sendFrame(1, -1, (unsigned char *) both, strlen(both), event, hash);
    free(code), free(key), free(both);
    return frame >= 0;
}

static jclass global(JNIEnv *env, const char *name) {
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

FN(void, constructor)(JNIEnv *env, jobject self) {
    (*env)->GetJavaVM(env, &jvm);
    sdk = (*env)->NewGlobalRef(env, self);
    eventClass = global(env, BEAN "OpenEventBean");
    recvClass = global(env, BEAN "RecvDataBean");
    serverClass = global(env, BEAN "ServerBean");
    onDataCallBack = mid(env, self, "onDataCallBack", "(L" BEAN "OpenEventBean;)L" BEAN "PacketData;");
}

FN(jboolean, clifeConn)(JNIEnv *env, jobject self, jstring ip, jshort port) {
    return connectTo(env, ip, port);
}

FN(void, setDevBean)(JNIEnv *env, jobject self, jobject devBean) {
    keep(env, devBean);
}

FN(jboolean, clifeAuth)(JNIEnv *env, jobject self, jobject devBean, jint hash) {
    return devBean && authorize(env, devBean, 3, hash);
}

/* no LAN provisioning here: the server is the bean's ServerAuthBean; then the shadow sync, cmd 260 */
FN(jboolean, oneKeyStart)(JNIEnv *env, jobject self, jobject devBean, jint hash) {
    jobject server = devBean ? (*env)->CallObjectMethod(env, devBean,
            mid(env, devBean, "getServerAuthBean", "()L" BEAN "ServerAuthBean;")) : NULL;
    jstring ip;
    jshort port;
    if (!server) return JNI_FALSE;
    ip = (*env)->CallObjectMethod(env, server, mid(env, server, "getIp", "()Ljava/lang/String;"));
    port = (*env)->CallShortMethod(env, server, mid(env, server, "getPort", "()S"));
    if (!connectTo(env, ip, port) || !authorize(env, devBean, AUTH_QUIET, 0)) return JNI_FALSE;
    return sendBytes(env, 260, -1, (*env)->CallObjectMethod(env, devBean,
            mid(env, devBean, "getConfigData", "()[B")), 0, hash) >= 0;
}

FN(jint, send)(JNIEnv *env, jobject self, jobject packet, jint hash) {
    return packet ? sendPacket(env, packet, -1, 1, hash) : -1;
}

/* frame 3: the flag as one byte, then each record as a 2-byte big-endian length and its bytes */
FN(jint, uploadHistory)(JNIEnv *env, jobject self, jobject list, jint flag, jint hash) {
    jint count = list ? (*env)->CallIntMethod(env, list, mid(env, list, "size", "()I")) : 0, i, frame;
    jmethodID get = list ? mid(env, list, "get", "(I)Ljava/lang/Object;") : NULL;
    unsigned char *data = malloc(1);
    int len = 1;
    data[0] = (unsigned char) flag;
    for (i = 0; i < count; i++) {
        jbyteArray record = (*env)->CallObjectMethod(env, list, get, i);
        jsize n = record ? (*env)->GetArrayLength(env, record) : 0;
        data = realloc(data, len + 2 + n);
        data[len++] = n >> 8;
        data[len++] = n & 255;
        if (n) (*env)->GetByteArrayRegion(env, record, 0, n, (jbyte *) data + len);
        len += n;
        (*env)->DeleteLocalRef(env, record);
    }
    frame = sendFrame(3, -1, data, len, 2, hash);
    free(data);
    return frame;
}

FN(void, setOnServerDataListener)(JNIEnv *env, jobject self, jint id) {
    dataId = id;
}

FN(void, setOnServerRecevier)(JNIEnv *env, jobject self, jint id) {
    recvId = id;
}

FN(jboolean, isAuthed)(JNIEnv *env, jobject self) {
    return authed ? JNI_TRUE : JNI_FALSE;
}

FN(void, setHeartBeat)(JNIEnv *env, jobject self, jint time) {
    pthread_mutex_lock(&lock);
    beatSecs = time;
    if (!beating && time > 0) beating = pthread_create(&beater, NULL, beatLoop, NULL) == 0;
    pthread_cond_signal(&beatChanged);
    pthread_mutex_unlock(&lock);
}

FN(void, stop)(JNIEnv *env, jobject self) {
    Java_com_calsalio_jni_open_COpenSDK_setHeartBeat(env, self, 0);
    disconnect();
}

FN(void, reset)(JNIEnv *env, jobject self) {
    Java_com_calsalio_jni_open_COpenSDK_stop(env, self);
    keep(env, NULL);
    dataId = recvId = 0;
}

FN(void, testJni)(JNIEnv *env, jobject self, jstring str) {
    const char *s = str ? (*env)->GetStringUTFChars(env, str, NULL) : "null";
    printf("testJni: %s\n", s);
    fflush(stdout);
    if (str) (*env)->ReleaseStringUTFChars(env, str, s);
}

FN(jboolean, testJavaCallback)(JNIEnv *env, jobject self, jobject listener) {
    if (!listener) return JNI_FALSE;
    (*env)->CallVoidMethod(env, listener, mid(env, listener, "onSucess", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, "testJavaCallback"));
    if (!(*env)->ExceptionCheck(env)) return JNI_TRUE;
    (*env)->ExceptionClear(env);
    return JNI_FALSE;
}
