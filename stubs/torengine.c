/*
 * Stand-in for the native network engine, libtorEngine.so, which cannot be had here. It is not the
 * engine: it routes nothing through a tor network. It connects straight to the request's host over
 * TCP, sends the request bytes as given and hands the answer back through TorJni's static callbacks,
 * so that the library's own Java code runs end to end. Built by the Maven build into
 * target/libtorEngine.so. It also holds the native body of com.network.rdns.Rdns.getHostByName.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define ENGINE_VERSION "1.0.0-stub"
#define ERROR_INVALID_TASK (-10)
#define ERROR_TASK_CANCELED (-12)

static JavaVM *g_vm;
static jclass g_torJni;
static jclass g_hashMap;
static jmethodID g_onInform, g_onReady, g_onRestored, g_onRequestData, g_onTaskReport, g_onReport;
static jmethodID g_mapInit, g_mapPut;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_connected;
static int g_timedOut;
static char *g_params;
static jlong g_nextId = 1;

struct request {
    jlong id;
    int canceled;
    int fd;
    char *host;
    char *port;
    char *url;
    unsigned char *data;
    int len;
    int respType;
    int timeoutSeconds;
    struct request *next;
};

/* The requests in flight. */
static struct request *g_requests;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    /* Taken here, where the loading class loader is in force; a native thread's FindClass is not. */
    jclass tor = (*env)->FindClass(env, "com/peltavel/domain/TorJni");
    jclass map = (*env)->FindClass(env, "java/util/HashMap");
    if (tor == NULL || map == NULL) {
        return JNI_ERR;
    }
    g_torJni = (*env)->NewGlobalRef(env, tor);
    g_hashMap = (*env)->NewGlobalRef(env, map);
    g_onInform = (*env)->GetStaticMethodID(env, tor, "onInform", "(IJJLjava/lang/String;)I");
    g_onReady = (*env)->GetStaticMethodID(env, tor, "onConnectionReady", "()V");
    g_onRestored = (*env)->GetStaticMethodID(env, tor, "onConnectionRestored", "()V");
    g_onRequestData = (*env)->GetStaticMethodID(env, tor, "onRequestData", "(JI[BIZ)I");
    g_onTaskReport = (*env)->GetStaticMethodID(env, tor, "onTaskReport", "(JFIIIIIIIII)V");
    g_onReport = (*env)->GetStaticMethodID(env, tor, "onReport", "(Ljava/lang/String;Ljava/util/Map;)I");
    g_mapInit = (*env)->GetMethodID(env, map, "<init>", "()V");
    g_mapPut = (*env)->GetMethodID(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    return JNI_VERSION_1_6;
}

static JNIEnv *attach(void) {
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    return env;
}

/* An exception thrown by a Java callback is printed and cleared, so the engine thread goes on. */
static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void inform(JNIEnv *env, int event, jlong p1, jlong p2, const char *message) {
    jstring text = message == NULL ? NULL : (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, g_torJni, g_onInform, event, p1, p2, text);
    clear_exception(env);
    if (text != NULL) {
        (*env)->DeleteLocalRef(env, text);
    }
}

static void call_void(JNIEnv *env, jmethodID method) {
    (*env)->CallStaticVoidMethod(env, g_torJni, method);
    clear_exception(env);
}

static void start_thread(void *(*body)(void *), void *arg) {
    pthread_t thread;
    pthread_create(&thread, NULL, body, arg);
    pthread_detach(thread);
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Reports the connect progress, each step with a retry count of 0, then the ready signal. */
static void *connect_core(void *arg) {
    static const int progress[] = {1101, 1102, 1104, 1106, 1108};
    JNIEnv *env = attach();
    for (size_t i = 0; i < sizeof(progress) / sizeof(progress[0]); i++) {
        inform(env, progress[i], 0, 0, NULL);
    }
    inform(env, 1000, 0, 0, NULL);
    pthread_mutex_lock(&g_lock);
    g_connected = 1;
    pthread_mutex_unlock(&g_lock);
    call_void(env, g_onReady);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_peltavel_domain_TorJni_initializeCore(JNIEnv *env, jobject thiz, jstring workPath,
        jstring appKey, jstring releaseId, jobjectArray trackerDomains, jobjectArray seederProxyDomains,
        jstring params) {
    struct stat st;
    const char *path = workPath == NULL ? NULL : (*env)->GetStringUTFChars(env, workPath, NULL);
    int isDir = path != NULL && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, workPath, path);
    }
    if (!isDir) {
        return -1;
    }
    const char *text = params == NULL ? "" : (*env)->GetStringUTFChars(env, params, NULL);
    pthread_mutex_lock(&g_lock);
    free(g_params);
    g_params = strdup(text);
    pthread_mutex_unlock(&g_lock);
    if (params != NULL) {
        (*env)->ReleaseStringUTFChars(env, params, text);
    }
    start_thread(connect_core, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_peltavel_domain_TorJni_unInitializeCore(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    g_connected = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

static int locked_read(const int *value) {
    pthread_mutex_lock(&g_lock);
    int read = *value;
    pthread_mutex_unlock(&g_lock);
    return read;
}

JNIEXPORT jint JNICALL Java_com_peltavel_domain_TorJni_getCnState(JNIEnv *env, jobject thiz) {
    return locked_read(&g_connected);
}

JNIEXPORT jint JNICALL Java_com_peltavel_domain_TorJni_getTtState(JNIEnv *env, jobject thiz) {
    return locked_read(&g_timedOut);
}

/* "<version>,<detail>": the detail is the parameter string the core was initialised with. */
JNIEXPORT jstring JNICALL Java_com_peltavel_domain_TorJni_getVersion(JNIEnv *env, jobject thiz) {
    char version[1024];
    pthread_mutex_lock(&g_lock);
    snprintf(version, sizeof(version), "%s,%s", ENGINE_VERSION, g_params == NULL ? "" : g_params);
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, version);
}

static struct request *find_request(jlong id) {
    for (struct request *r = g_requests; r != NULL; r = r->next) {
        if (r->id == id) {
            return r;
        }
    }
    return NULL;
}

/*
 * Hands one piece to TorJni.onRequestData. PctEngine registers the id only after excuteRequest
 * returns, so -10 is retried for a while; -12, like cancelRequest, stops all further deliveries.
 */
static void deliver(JNIEnv *env, struct request *req, int type, const unsigned char *data, int len, int end) {
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
    for (int tries = 0; tries < 200 && !locked_read(&req->canceled); tries++) {
        int ret = (*env)->CallStaticIntMethod(env, g_torJni, g_onRequestData, req->id, type, bytes, len, end);
        clear_exception(env);
        if (ret == ERROR_TASK_CANCELED) {
            pthread_mutex_lock(&g_lock);
            req->canceled = 1;
            pthread_mutex_unlock(&g_lock);
        }
        if (ret != ERROR_INVALID_TASK) {
            break;
        }
        struct timespec pause = {0, 10 * 1000000L};
        nanosleep(&pause, NULL);
    }
    (*env)->DeleteLocalRef(env, bytes);
}

static void put(JNIEnv *env, jobject map, const char *key, const char *value) {
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->NewStringUTF(env, value);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, g_mapPut, k, v));
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static void put_number(JNIEnv *env, jobject map, const char *key, long long value) {
    char number[32];
    snprintf(number, sizeof(number), "%lld", value);
    put(env, map, key, number);
}

/* The figures the stand-in has: bytes each way, speeds in bytes a second, no failures, one channel. */
static void report(JNIEnv *env, struct request *req, long elapsed, long received) {
    long ms = elapsed > 0 ? elapsed : 1;
    (*env)->CallStaticVoidMethod(env, g_torJni, g_onTaskReport, req->id, 0.0f, 0, 0,
            (jint) (req->len * 1000L / ms), (jint) (received * 1000L / ms), req->len, (jint) received, 1, 1, 1);
    clear_exception(env);

    jobject map = (*env)->NewObject(env, g_hashMap, g_mapInit);
    put_number(env, map, "id", req->id);
    put(env, map, "url", req->url);
    put_number(env, map, "request_bytes", req->len);
    put_number(env, map, "response_bytes", received);
    jstring name = (*env)->NewStringUTF(env, "request");
    (*env)->CallStaticIntMethod(env, g_torJni, g_onReport, name, map);
    clear_exception(env);
}

static int open_connection(struct request *req) {
    struct addrinfo hints, *found;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    int err = getaddrinfo(req->host, req->port, &hints, &found);
    if (err != 0) {
        errno = err == EAI_SYSTEM ? errno : EHOSTUNREACH;
        return -1;
    }
    int fd = -1;
    for (struct addrinfo *a = found; a != NULL && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            int saved = errno;
            close(fd);
            errno = saved;
            fd = -1;
        }
    }
    freeaddrinfo(found);
    if (fd >= 0 && req->timeoutSeconds > 0) {
        struct timeval tv = {req->timeoutSeconds, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    }
    return fd;
}

static int send_all(int fd, const unsigned char *data, int len) {
    while (len > 0) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n <= 0) {
            return -1;
        }
        data += n;
        len -= n;
    }
    return 0;
}

static void *run_request(void *arg) {
    struct request *req = arg;
    JNIEnv *env = attach();
    long started = now_ms();
    /* The stand-in has one tunnel: the direct connection. */
    inform(env, 1003, req->id, 1, NULL);

    unsigned char chunk[8192];
    unsigned char *all = NULL;
    long received = 0;
    int failed = 0;
    int fd = open_connection(req);
    if (fd < 0 || send_all(fd, req->data, req->len) != 0) {
        failed = 1;
        inform(env, 1400, req->id, errno, "connect failed");
    } else {
        pthread_mutex_lock(&g_lock);
        req->fd = fd;
        pthread_mutex_unlock(&g_lock);
        ssize_t n;
        while (!locked_read(&req->canceled) && (n = recv(fd, chunk, sizeof(chunk), 0)) != 0) {
            if (n < 0) {
                failed = 1;
                int timedOut = errno == EAGAIN || errno == EWOULDBLOCK;
                inform(env, timedOut ? 1401 : 1400, req->id, errno, timedOut ? "read timed out" : "read failed");
                break;
            }
            if (req->respType == 2) {
                deliver(env, req, 2, chunk, (int) n, 0);
            } else {
                all = realloc(all, received + n);
                memcpy(all + received, chunk, n);
            }
            received += n;
        }
    }
    /* The end: with no data after a failure or after pieces, else the whole answer at once. */
    if (failed || req->respType == 2 || all == NULL) {
        deliver(env, req, 0, (const unsigned char *) "", 0, 1);
    } else {
        deliver(env, req, 0, all, (int) received, 1);
    }

    pthread_mutex_lock(&g_lock);
    int completed = !failed && !req->canceled;
    int restored = completed && g_timedOut;
    g_timedOut = restored ? 0 : g_timedOut;
    for (struct request **p = &g_requests; *p != NULL; p = &(*p)->next) {
        if (*p == req) {
            *p = req->next;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (fd >= 0) {
        close(fd);
    }
    if (restored) {
        call_void(env, g_onRestored);
    }
    if (completed) {
        report(env, req, now_ms() - started, received);
    }
    free(all);
    free(req->host);
    free(req->port);
    free(req->url);
    free(req->data);
    free(req);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Splits "scheme://host[:port]/..." into host and port (80 when none); -1 when it is not that form. */
static int parse_url(const char *url, char **host, char **port) {
    const char *start = strstr(url, "://");
    if (start == NULL || start == url) {
        return -1;
    }
    start += 3;
    const char *slash = strchr(start, '/');
    if (slash == NULL) {
        return -1;
    }
    const char *colon = memchr(start, ':', slash - start);
    const char *hostEnd = colon == NULL ? slash : colon;
    if (hostEnd == start || (colon != NULL && colon + 1 == slash)) {
        return -1;
    }
    *host = strndup(start, hostEnd - start);
    *port = colon == NULL ? strdup("80") : strndup(colon + 1, slash - colon - 1);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_peltavel_domain_TorJni_excuteRequest(JNIEnv *env, jobject thiz, jstring url,
        jbyteArray data, jint len, jstring method, jint respType, jint timeoutSeconds) {
    if (url == NULL || data == NULL || len <= 0) {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, url, NULL);
    struct request *req = calloc(1, sizeof(*req));
    if (parse_url(text, &req->host, &req->port) != 0) {
        (*env)->ReleaseStringUTFChars(env, url, text);
        free(req);
        return 0;
    }
    req->url = strdup(text);
    (*env)->ReleaseStringUTFChars(env, url, text);
    req->data = malloc(len);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) req->data);
    req->len = len;
    req->respType = respType;
    req->timeoutSeconds = timeoutSeconds;
    req->fd = -1;

    pthread_mutex_lock(&g_lock);
    jlong id = req->id = g_nextId++;
    req->next = g_requests;
    g_requests = req;
    pthread_mutex_unlock(&g_lock);
    start_thread(run_request, req);
    return id;
}

JNIEXPORT jint JNICALL Java_com_peltavel_domain_TorJni_cancelRequest(JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&g_lock);
    struct request *req = find_request(id);
    if (req != NULL) {
        req->canceled = 1;
        if (req->fd >= 0) {
            shutdown(req->fd, SHUT_RDWR);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return req != NULL ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_peltavel_domain_TorJni_hasRequest(JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&g_lock);
    struct request *req = find_request(id);
    jboolean found = req != NULL && !req->canceled;
    pthread_mutex_unlock(&g_lock);
    return found;
}

JNIEXPORT void JNICALL Java_com_peltavel_domain_TorJni_sendLog(JNIEnv *env, jobject thiz, jlong id, jstring log) {
    const char *text = log == NULL ? "" : (*env)->GetStringUTFChars(env, log, NULL);
    fprintf(stderr, "torEngine[%lld]: %s\n", (long long) id, text);
    if (log != NULL) {
        (*env)->ReleaseStringUTFChars(env, log, text);
    }
}

/* Marks the link timed out until a later request completes. */
JNIEXPORT jint JNICALL Java_com_peltavel_domain_TorJni_setRequestTimeout(JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&g_lock);
    g_timedOut = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/*
 * Asks the system resolver: dnsType 1 for IPv4 only, 28 for IPv6 only, else both. The stand-in has no
 * DNS server of its own, so dnsName is not used. Writes the addresses as text joined by ';'.
 */
JNIEXPORT jint JNICALL Java_com_network_rdns_Rdns_getHostByName(JNIEnv *env, jobject thiz, jstring hostname,
        jint dnsType, jstring dnsName, jbyteArray result, jint buffsize) {
    const char *host = hostname == NULL ? NULL : (*env)->GetStringUTFChars(env, hostname, NULL);
    struct addrinfo hints, *found = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = dnsType == 1 ? AF_INET : dnsType == 28 ? AF_INET6 : AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int err = host == NULL || host[0] == '\0' || getaddrinfo(host, NULL, &hints, &found) != 0;
    if (host != NULL) {
        (*env)->ReleaseStringUTFChars(env, hostname, host);
    }
    if (err) {
        return -1;
    }
    char text[4096] = "";
    size_t used = 0;
    for (struct addrinfo *a = found; a != NULL && used < sizeof(text) - INET6_ADDRSTRLEN - 1; a = a->ai_next) {
        char address[INET6_ADDRSTRLEN];
        const void *raw = a->ai_family == AF_INET
                ? (const void *) &((struct sockaddr_in *) a->ai_addr)->sin_addr
                : (const void *) &((struct sockaddr_in6 *) a->ai_addr)->sin6_addr;
        if (inet_ntop(a->ai_family, raw, address, sizeof(address)) != NULL) {
            used += snprintf(text + used, sizeof(text) - used, "%s%s", used > 0 ? ";" : "", address);
        }
    }
    freeaddrinfo(found);
    if ((jint) used > buffsize) {
        return -2;
    }
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (const jbyte *) text);
    return (jint) used;
}
