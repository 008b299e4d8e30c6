/*
 * Stand-in for the native communication library (mimcomm / mimcomm64) that the driver's
 * NativeConnection loads. The real library cannot be had; this one is written from what
 * NativeConnection declares and reads. It carries the driver's packets unchanged over TCP to the
 * server named in ccom_open, and answers ccom_query with its own version text.
 *
 * Build (stubs/mimcomm/build.sh does this):
 *   gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux -o libmimcomm64.so mimcomm.c
 *
 * The control block cb (int[7]) as NativeConnection uses it:
 *   cb[0]  error code of the last call, 0 on success
 *   cb[1]  this library's own: the socket descriptor + 1 (0 when nothing is open)
 *   cb[2]  this library's own: errno (or resolver error) behind the last error
 *   cb[3]  bytes moved by the last send/read (-1 at end of stream); after open, the buffer size
 *   cb[4]  this library's own: which step failed (STEP_*), for ccom_get_error
 *   cb[5]  cleared by the driver before each call
 *   cb[6]  read timeout in seconds (ccom_read's last argument says whether it applies)
 *
 * Names come in two encodings: the plain entry points take ISO-8859-1 bytes, the _unicode ones
 * three bytes a character (a big-endian 24-bit code point). Open gets the server name and the
 * port number; an empty server is localhost and an empty port is 1360.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <sys/uio.h>
#include <unistd.h>

#define VERSION_TEXT "mimcomm stand-in 1.0 (TCP to the stand-in server)"
#define PARAMETER_METHOD "Get/SetByteArrayRegion copies"

/* The driver's code for any failure of this library (08S01, or 08001 while opening). */
#define COMM_ERROR (-18594)
/* The port when the URL gives none (a named protocol blanks the driver's default). */
#define DEFAULT_PORT "1360"
/* The request code of the cancel packet, the one NativeConnection passes to ccom_cancel. */
#define CANCEL_REQUEST (-184)

enum { STEP_NONE, STEP_MODE, STEP_PORT, STEP_RESOLVE, STEP_CONNECT, STEP_NOT_OPEN, STEP_SEND,
       STEP_READ, STEP_NO_ANSWER };

#define CHUNK 65536
#define NAME_MAX_BYTES 1024

/* -- Control block -- */

static void cb_get(JNIEnv *env, jintArray cb, jint *v) {
    (*env)->GetIntArrayRegion(env, cb, 0, 7, v);
}

static void cb_set(JNIEnv *env, jintArray cb, int index, jint value) {
    (*env)->SetIntArrayRegion(env, cb, index, 1, &value);
}

/* Sets code, the cause and the step of a failure. */
static void fail(JNIEnv *env, jintArray cb, int step, int cause) {
    cb_set(env, cb, 2, cause);
    cb_set(env, cb, 4, step);
    cb_set(env, cb, 0, COMM_ERROR);
}

static void ok(JNIEnv *env, jintArray cb, jint count) {
    cb_set(env, cb, 3, count);
    cb_set(env, cb, 4, STEP_NONE);
    cb_set(env, cb, 0, 0);
}

/* -- Text -- */

static int put_utf8(char *dst, int pos, int max, unsigned int c) {
    char b[4];
    int n;
    if (c < 0x80) { b[0] = (char)c; n = 1; }
    else if (c < 0x800) { b[0] = (char)(0xC0 | c >> 6); b[1] = (char)(0x80 | (c & 0x3F)); n = 2; }
    else if (c < 0x10000) {
        b[0] = (char)(0xE0 | c >> 12); b[1] = (char)(0x80 | (c >> 6 & 0x3F));
        b[2] = (char)(0x80 | (c & 0x3F)); n = 3;
    } else {
        b[0] = (char)(0xF0 | c >> 18); b[1] = (char)(0x80 | (c >> 12 & 0x3F));
        b[2] = (char)(0x80 | (c >> 6 & 0x3F)); b[3] = (char)(0x80 | (c & 0x3F)); n = 4;
    }
    if (pos + n >= max)
        return pos;
    memcpy(dst + pos, b, n);
    return pos + n;
}

/* A name from the driver as a NUL-terminated UTF-8 string; a null array gives "". */
static void name_text(JNIEnv *env, jbyteArray a, int unicode, char *dst, int max) {
    int pos = 0;
    dst[0] = 0;
    if (a == NULL)
        return;
    jsize len = (*env)->GetArrayLength(env, a);
    if (len > NAME_MAX_BYTES)
        len = NAME_MAX_BYTES;
    unsigned char b[NAME_MAX_BYTES];
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)b);
    if (unicode) {
        for (int i = 0; i + 3 <= len; i += 3)
            pos = put_utf8(dst, pos, max, (unsigned)b[i] << 16 | (unsigned)b[i + 1] << 8 | b[i + 2]);
    } else {
        for (int i = 0; i < len; i++)
            pos = put_utf8(dst, pos, max, b[i]);
    }
    dst[pos] = 0;
}

/* The next code point of UTF-8 text, advancing *s. */
static unsigned int next_code_point(const unsigned char **s) {
    const unsigned char *p = *s;
    unsigned int c = *p++;
    int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
    if (more)
        c &= 0x3F >> more;
    while (more-- > 0 && (*p & 0xC0) == 0x80)
        c = c << 6 | (*p++ & 0x3F);
    *s = p;
    return c;
}

/* -- Sockets -- */

static int socket_of(JNIEnv *env, jintArray cb) {
    jint v[7];
    cb_get(env, cb, v);
    return v[1] - 1;
}

/* Sends all of the segments; returns 0 or errno. */
static int send_all(int fd, struct iovec *iov, int count) {
    while (count > 0) {
        struct msghdr m;
        memset(&m, 0, sizeof m);
        m.msg_iov = iov;
        m.msg_iovlen = count;
        ssize_t n = sendmsg(fd, &m, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return errno;
        }
        while (count > 0 && (size_t)n >= iov->iov_len) {
            n -= iov->iov_len;
            iov++;
            count--;
        }
        if (count > 0) {
            iov->iov_base = (char *)iov->iov_base + n;
            iov->iov_len -= n;
        }
    }
    return 0;
}

/* The 8-byte cancel packet: length 8 and the request code, big-endian as the stand-in server
 * reads every packet. */
static int send_cancel(int fd, int code) {
    unsigned char p[8] = { 0, 0, 0, 8,
                           (unsigned char)(code >> 24), (unsigned char)(code >> 16),
                           (unsigned char)(code >> 8), (unsigned char)code };
    struct iovec iov = { p, 8 };
    return send_all(fd, &iov, 1);
}

static void do_open(JNIEnv *env, jintArray cb, jbyteArray databaseName, jbyteArray serverName,
                    jbyteArray portNumber, jbyteArray mode, int unicode) {
    char server[NAME_MAX_BYTES], port[NAME_MAX_BYTES], how[NAME_MAX_BYTES];
    name_text(env, serverName, unicode, server, sizeof server);
    name_text(env, portNumber, unicode, port, sizeof port);
    name_text(env, mode, unicode, how, sizeof how);
    (void)databaseName;

    cb_set(env, cb, 1, 0);
    if (strcmp(how, "tcp") != 0) {
        fail(env, cb, STEP_MODE, 0);
        return;
    }
    const char *host = server[0] ? server : "localhost";
    const char *service = port[0] ? port : DEFAULT_PORT;
    char *end;
    long number = strtol(service, &end, 10);
    if (*end != 0 || number <= 0 || number > 65535) {
        fail(env, cb, STEP_PORT, 0);
        return;
    }

    struct addrinfo hints, *list, *a;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, service, &hints, &list);
    if (rc != 0) {
        fail(env, cb, STEP_RESOLVE, rc);
        return;
    }
    int fd = -1, cause = 0;
    for (a = list; a != NULL; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) {
            cause = errno;
            continue;
        }
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0)
            break;
        cause = errno;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(list);
    if (fd < 0) {
        fail(env, cb, STEP_CONNECT, cause);
        return;
    }
    int one = 1, size = 0;
    socklen_t sl = sizeof size;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    if (getsockopt(fd, SOL_SOCKET, SO_SNDBUF, &size, &sl) != 0 || size <= 0)
        size = CHUNK;
    cb_set(env, cb, 1, fd + 1);
    ok(env, cb, size);
}

/* -- The native methods of NativeConnection -- */

JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1open(
        JNIEnv *env, jobject self, jintArray cb, jbyteArray databaseName, jbyteArray serverName,
        jbyteArray portNumber, jbyteArray mode) {
    do_open(env, cb, databaseName, serverName, portNumber, mode, 0);
}

JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1open_1unicode(
        JNIEnv *env, jobject self, jintArray cb, jbyteArray databaseName, jbyteArray serverName,
        jbyteArray portNumber, jbyteArray mode) {
    do_open(env, cb, databaseName, serverName, portNumber, mode, 1);
}

/* Sends the segments (a null array or a length 0 is an empty segment); cb[3] is the total. */
static void do_send(JNIEnv *env, jintArray cb, jbyteArray *bufs, jint *starts, jint *lens, int count) {
    int fd = socket_of(env, cb);
    if (fd < 0) {
        fail(env, cb, STEP_NOT_OPEN, 0);
        return;
    }
    jint total = 0;
    for (int s = 0; s < count; s++) {
        if (bufs[s] == NULL || lens[s] <= 0)
            continue;
        for (jint done = 0; done < lens[s]; ) {
            char chunk[CHUNK];
            jint n = lens[s] - done < CHUNK ? lens[s] - done : CHUNK;
            (*env)->GetByteArrayRegion(env, bufs[s], starts[s] + done, n, (jbyte *)chunk);
            if ((*env)->ExceptionCheck(env))
                return;
            struct iovec iov = { chunk, (size_t)n };
            int rc = send_all(fd, &iov, 1);
            if (rc != 0) {
                fail(env, cb, STEP_SEND, rc);
                return;
            }
            done += n;
        }
        total += lens[s];
    }
    ok(env, cb, total);
}

JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1send(
        JNIEnv *env, jobject self, jintArray cb, jbyteArray buf, jint start, jint len) {
    jbyteArray bufs[1] = { buf };
    jint starts[1] = { start }, lens[1] = { len };
    do_send(env, cb, bufs, starts, lens, 1);
}

JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1send2(
        JNIEnv *env, jobject self, jintArray cb, jbyteArray buf1, jint start1, jint len1,
        jbyteArray buf2, jint start2, jint len2) {
    jbyteArray bufs[2] = { buf1, buf2 };
    jint starts[2] = { start1, start2 }, lens[2] = { len1, len2 };
    do_send(env, cb, bufs, starts, lens, 2);
}

/* Waits for data up to seconds; returns 1 when readable, 0 on expiry, -errno on failure. */
static int wait_readable(int fd, int seconds) {
    struct pollfd p = { fd, POLLIN, 0 };
    for (;;) {
        int rc = poll(&p, 1, seconds * 1000);
        if (rc >= 0)
            return rc > 0;
        if (errno != EINTR)
            return -errno;
    }
}

/*
 * Reads what has arrived, at most len bytes; cb[3] is the count, -1 at end of stream. With a
 * timeout (cb[6] seconds, when the flag is set) and nothing arrived, the request is cancelled as
 * the TCP transport does, and the server's one reply to it is awaited for as long again; a server
 * that still says nothing is cut off.
 */
JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1read(
        JNIEnv *env, jobject self, jintArray cb, jbyteArray buf, jint start, jint len, jint timeout) {
    jint v[7];
    cb_get(env, cb, v);
    int fd = v[1] - 1;
    if (fd < 0) {
        fail(env, cb, STEP_NOT_OPEN, 0);
        return;
    }
    if (timeout != 0 && v[6] > 0) {
        int rc = wait_readable(fd, v[6]);
        if (rc == 0) {
            rc = send_cancel(fd, CANCEL_REQUEST);
            if (rc != 0) {
                fail(env, cb, STEP_SEND, rc);
                return;
            }
            rc = wait_readable(fd, v[6]);
            if (rc == 0) {
                shutdown(fd, SHUT_RDWR);
                fail(env, cb, STEP_NO_ANSWER, 0);
                return;
            }
        }
        if (rc < 0) {
            fail(env, cb, STEP_READ, -rc);
            return;
        }
    }
    if (len <= 0) {
        ok(env, cb, 0);
        return;
    }
    char chunk[CHUNK];
    ssize_t n;
    do
        n = recv(fd, chunk, len < CHUNK ? (size_t)len : CHUNK, 0);
    while (n < 0 && errno == EINTR);
    if (n < 0) {
        fail(env, cb, STEP_READ, errno);
        return;
    }
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buf, start, (jsize)n, (jbyte *)chunk);
    ok(env, cb, n > 0 ? (jint)n : -1);
}

JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1close(
        JNIEnv *env, jobject self, jintArray cb) {
    int fd = socket_of(env, cb);
    if (fd >= 0)
        close(fd);
    cb_set(env, cb, 1, 0);
    ok(env, cb, 0);
}

/* Sends the cancel packet [8, code] on the connection, beside a read that may be waiting. */
JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1cancel(
        JNIEnv *env, jobject self, jintArray cb, jint requestCode) {
    int fd = socket_of(env, cb);
    if (fd >= 0)
        send_cancel(fd, requestCode);
}

/* The text of the last failure, composed from cb and the names NativeConnection hands back. */
static void error_text(JNIEnv *env, jintArray cb, jbyteArray databaseName, jbyteArray serverName,
                       jbyteArray mode, jbyteArray portNumber, int unicode, char *msg, int max,
                       const char **state) {
    char db[NAME_MAX_BYTES], server[NAME_MAX_BYTES], port[NAME_MAX_BYTES], how[NAME_MAX_BYTES];
    jint v[7];
    cb_get(env, cb, v);
    name_text(env, databaseName, unicode, db, sizeof db);
    name_text(env, serverName, unicode, server, sizeof server);
    name_text(env, portNumber, unicode, port, sizeof port);
    name_text(env, mode, unicode, how, sizeof how);
    const char *host = server[0] ? server : "localhost";
    const char *service = port[0] ? port : DEFAULT_PORT;
    *state = "08S01";
    switch (v[4]) {
    case STEP_MODE:
        *state = "08001";
        snprintf(msg, max, "Communication mode '%s' is not supported by this library (only tcp)", how);
        break;
    case STEP_PORT:
        *state = "08001";
        snprintf(msg, max, "Invalid port '%s' for database %s", service, db);
        break;
    case STEP_RESOLVE:
        *state = "08001";
        snprintf(msg, max, "Cannot find host %s for database %s: %s", host, db, gai_strerror(v[2]));
        break;
    case STEP_CONNECT:
        *state = "08001";
        snprintf(msg, max, "Cannot connect to %s:%s for database %s: %s", host, service, db,
                 strerror(v[2]));
        break;
    case STEP_NOT_OPEN:
        snprintf(msg, max, "The connection to database %s is not open", db);
        break;
    case STEP_SEND:
        snprintf(msg, max, "Error sending to %s:%s: %s", host, service, strerror(v[2]));
        break;
    case STEP_READ:
        snprintf(msg, max, "Error reading from %s:%s: %s", host, service, strerror(v[2]));
        break;
    case STEP_NO_ANSWER:
        snprintf(msg, max, "No answer from %s:%s after a cancel; the connection is closed", host,
                 service);
        break;
    default:
        snprintf(msg, max, "Communication error %d", (int)v[0]);
        break;
    }
}

/* errmsg_length[0] comes in as the most bytes to write (0: the array's length) and goes out as
 * the bytes written. */
static void do_get_error(JNIEnv *env, jbyteArray message, jintArray errmsg_length, jbyteArray sqlstate,
                         jintArray cb, jbyteArray databaseName, jbyteArray serverName, jbyteArray mode,
                         jbyteArray portNumber, int unicode) {
    char text[1024];
    const char *state;
    error_text(env, cb, databaseName, serverName, mode, portNumber, unicode, text, sizeof text, &state);

    jint max = 0;
    (*env)->GetIntArrayRegion(env, errmsg_length, 0, 1, &max);
    jsize room = (*env)->GetArrayLength(env, message);
    if (max <= 0 || max > room)
        max = room;
    unsigned char out[3 * sizeof text];
    jint n = 0;
    for (const unsigned char *p = (const unsigned char *)text; *p && n < max; ) {
        unsigned int c = next_code_point(&p);
        if (unicode) {
            if (n + 3 > max)
                break;
            out[n++] = (unsigned char)(c >> 16);
            out[n++] = (unsigned char)(c >> 8);
            out[n++] = (unsigned char)c;
        } else {
            out[n++] = (unsigned char)(c > 0xFF ? '?' : c);
        }
    }
    (*env)->SetByteArrayRegion(env, message, 0, n, (jbyte *)out);
    (*env)->SetIntArrayRegion(env, errmsg_length, 0, 1, &n);
    if ((*env)->GetArrayLength(env, sqlstate) >= 5)
        (*env)->SetByteArrayRegion(env, sqlstate, 0, 5, (const jbyte *)state);
}

JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1get_1error(
        JNIEnv *env, jobject self, jbyteArray message, jintArray errmsg_length, jbyteArray sqlstate,
        jintArray cb, jbyteArray databaseName, jbyteArray serverName, jbyteArray mode,
        jbyteArray portNumber) {
    do_get_error(env, message, errmsg_length, sqlstate, cb, databaseName, serverName, mode, portNumber, 0);
}

JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1get_1error_1unicode(
        JNIEnv *env, jobject self, jbyteArray message, jintArray errmsg_length, jbyteArray sqlstate,
        jintArray cb, jbyteArray databaseName, jbyteArray serverName, jbyteArray mode,
        jbyteArray portNumber) {
    do_get_error(env, message, errmsg_length, sqlstate, cb, databaseName, serverName, mode, portNumber, 1);
}

/* Item 1 is the library's version text, item 2 how it reaches Java arrays; others are empty. */
JNIEXPORT void JNICALL Java_com_selnerio_jdbc_NativeConnection_ccom_1query(
        JNIEnv *env, jobject self, jint item_index, jbyteArray value, jintArray length) {
    const char *text = item_index == 1 ? VERSION_TEXT : item_index == 2 ? PARAMETER_METHOD : "";
    jint n = (jint)strlen(text);
    jsize room = (*env)->GetArrayLength(env, value);
    if (n > room)
        n = room;
    (*env)->SetByteArrayRegion(env, value, 0, n, (const jbyte *)text);
    (*env)->SetIntArrayRegion(env, length, 0, 1, &n);
}
