/*
 * mbdhostHarrierWrapper.c - plain stand-in for libmbdhostHarrierWrapper.so
 *
 * The real library is the MX board maker's host-side signal processing ("MMXBI"): it decodes the
 * board's serial protocol and reports parameter groups (SpO2, pulse rate, system exceptions,
 * waveform, ...). No package registry serves it and it is not rebuilt here. This file does none of
 * that processing. It decodes a simple record stream, defined below, keeps what the records carry
 * per handle, and hands it back through the JNI methods declared in
 * com.dalvono.harrier.jni.adapter.MXAdapter. It returns nothing that the records did not carry.
 *
 * Record format (multi-byte fields little-endian):
 *
 *   offset size field
 *   0      1    sync      0xA5
 *   1      4    group     parameter group code, uint32 (MMXBIParamGrp / MXParamGrpConst), e.g.
 *                         0x00021000 SpO2, 0x00021001 pulse rate, 0x00021009 system exceptions
 *                         (as MMXBIParamGrp codes it), 0x10020000 waveform. 0 is invalid.
 *   5      1    item      item index within the group (MXParamGrpConst HARBI_PARAM_*, HARBI_WAVEFORM_*)
 *   6      1    encoding  MMXBIDataEncodingEnums code, int8, -1..18
 *   7      1    flags     bit 0 APPEND: add the values to those the item holds since the group's last
 *                         mmxbiClearDataReady (streams such as the waveform); without it the values
 *                         replace what the item holds (current readings such as SpO2). A record of a
 *                         group that an earlier mmxbiReadMX reported ready and that was not cleared
 *                         since starts a new frame: the group is first cleared as by
 *                         mmxbiClearDataReady.
 *                         bit 1 MORE: more records of this group's frame follow (e.g. the
 *                         waveform's data item before its quality item); the group is not
 *                         reported ready until a record of it without MORE is stored. Other bits
 *                         must be 0.
 *   8      1    count     number of values, 0..255
 *   9      4*n  values    int32 each
 *
 *   A record is 9 + 4*count bytes. Records may be split across mmxbiReadMX calls: the incomplete
 *   tail is kept per handle. A byte where a record should start but no valid header does (wrong
 *   sync, group 0, encoding out of range, unknown flag bits) is skipped.
 *
 * Command records (never stored, never reported ready):
 *   group 0xFFFFFFFF WRITE  the library calls MXAdapter.write(1000, bytes) with the record's own
 *                           bytes, header included, as received.
 *   group 0xFFFFFFFE BAUD   the library calls MXAdapter.setUsbSerialDriverBaudrate(values[0])
 *                           (needs count >= 1).
 *   Callbacks run after the bytes of the call are parsed and outside the library's lock, on the
 *   thread that called mmxbiReadMX, on the adapter that nativeSetup registered before the handle's
 *   mmxbiInit. A Java exception thrown by a callback stops the remaining callbacks and is left
 *   pending; mmxbiReadMX then returns null.
 *
 * Methods (all instance methods of MXAdapter):
 *   nativeSetup(adapter)          keeps a global ref to the adapter and the callback method ids.
 *   mmxbiInit()                   new handle (non-zero), or 0 when no slot or memory is left.
 *   mmxbiReadMX(h, bytes)         parses the records, returns an MMXBIParamGroupReadyList of every
 *                                 group that records filled since its last mmxbiClearDataReady and
 *                                 whose last record had no MORE, in the order they became ready;
 *                                 null for an unknown handle.
 *   mmxbiGetData(h, group, requestOffset, itemCount, long[] values, int[] encodings)
 *                                 requestOffset is the item index. Copies up to itemCount of the
 *                                 item's values (oldest first) into the long[] and, for each, the
 *                                 item's key into the int[], and returns how many it copied (0
 *                                 when the item holds none). MXAdapter names the long[]
 *                                 "timestamps" and the int[] "data"; this follows MX, the only
 *                                 caller, which reads values from the long[] and passes an entry
 *                                 of the int[] to mmxbiGetDataEncoding. Values of the UINT*
 *                                 encodings are zero-extended, all others sign-extended from int32.
 *   mmxbiGetDataEncoding(h, key)  encoding of the newest value of the item whose key mmxbiGetData
 *                                 gave; MMXBI_DATA_UNKNOWN when the item holds none. (MXAdapter
 *                                 names the key "parameterGroup".)
 *   mmxbiClearDataReady(h, group) clears the group's ready mark and empties its APPEND (stream)
 *                                 items; replaced (current-reading) items stay readable.
 *   mmxbiProcessBI(h, tick)       does nothing: the records carry finished readings.
 *   mmxbiReset(h), mmxbiShutdown(h) drop all stored data and the partial record.
 *   mmxbiDone(h)                  frees the handle; later calls with it do nothing.
 *
 * Handles are slot numbers with a generation, never pointers, so a call with a stale or unknown
 * handle is ignored. One mutex guards all state, since MX calls the library from the serial
 * loop's thread and from the main thread.
 *
 * Build (from the repository root; any gcc, x86 or Arm, nothing arch-specific):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libmbdhostHarrierWrapper.so stubs/native/mbdhostHarrierWrapper.c -lpthread
 */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---- constants mirrored from the Java side ---------------------------------------------- */

#define ENC_UNKNOWN            (-1)
#define ENC_MAX                18

/* ---- record format ------------------------------------------------------------------------ */

#define REC_SYNC               0xA5
#define REC_HDR                9
#define REC_MAX                (REC_HDR + 4 * 255)
#define REC_FLAG_APPEND        0x01u
#define REC_FLAG_MORE          0x02u
#define GRP_CMD_WRITE          0xFFFFFFFFu
#define GRP_CMD_BAUD           0xFFFFFFFEu
#define WRITE_TIMEOUT_MS       1000

/* ---- limits ------------------------------------------------------------------------------- */

#define MAX_HANDLES            16
#define MAX_GROUPS             64
#define MAX_ITEMS              256       /* (group, item) pairs per handle */
#define MAX_VALUES             4096      /* values an item keeps; the oldest go first */
#define RX_CAP                 (2 * REC_MAX + 16)

typedef struct {
    uint32_t group;
    int index;
    int stream;                          /* last record had APPEND */
    int count, cap;
    int32_t *values;
    int8_t *enc;
} item_t;

typedef struct {
    uint32_t code;
    int ready;
    int more;                            /* last record had MORE: frame not complete */
    int reported;                        /* in a ready list since the last clear */
    unsigned long ready_seq;
} group_t;

typedef struct {
    int used;
    unsigned gen;
    jobject adapter;                     /* global ref; callbacks go here */
    unsigned char rx[RX_CAP];
    size_t rx_len;
    item_t items[MAX_ITEMS];
    int n_items;
    group_t groups[MAX_GROUPS];
    int n_groups;
    unsigned long seq;
} mxh_t;

/* A queued callback: WRITE keeps the record bytes, BAUD the rate. */
typedef struct {
    int is_write;
    int baud;
    unsigned char *bytes;
    int len;
} cmd_t;

typedef struct {
    cmd_t *v;
    int n, cap;
} cmdq_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static mxh_t *g_handles[MAX_HANDLES];
static unsigned g_gen = 0;

static jobject g_adapter = NULL;         /* global ref from nativeSetup */
static jmethodID g_mid_write = NULL;
static jmethodID g_mid_baud = NULL;

/* ---- Java classes used for return values ---------------------------------------------------- */

enum { C_ENC, C_READY, C_COUNT };
static const char *const k_class_names[C_COUNT] = {
    "com/dalvono/harrier/jni/MMXBIDataEncodingEnums",
    "com/dalvono/harrier/jni/MMXBIParamGroupReadyList",
};
static const char *const k_ctor_sigs[C_COUNT] = { "(I)V", "(I[I)V" };
static jclass g_cls[C_COUNT];
static jmethodID g_ctor[C_COUNT];

/* Finds and caches class k; returns 0 (with the exception cleared when asked) on failure. */
static int load_class(JNIEnv *env, int k, int clear_on_fail)
{
    int ok;
    pthread_mutex_lock(&g_lock);
    ok = g_cls[k] != NULL;
    pthread_mutex_unlock(&g_lock);
    if (ok)
        return 1;

    jclass local = (*env)->FindClass(env, k_class_names[k]);
    if (local == NULL) {
        if (clear_on_fail)
            (*env)->ExceptionClear(env);
        return 0;
    }
    jmethodID ctor = (*env)->GetMethodID(env, local, "<init>", k_ctor_sigs[k]);
    if (ctor == NULL) {
        if (clear_on_fail)
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, local);
        return 0;
    }
    jclass global = (jclass)(*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    if (global == NULL)
        return 0;

    pthread_mutex_lock(&g_lock);
    if (g_cls[k] == NULL) {
        g_cls[k] = global;
        g_ctor[k] = ctor;
        global = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    if (global != NULL)
        (*env)->DeleteGlobalRef(env, global);
    return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env = NULL;
    (void)reserved;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    /* Cache now, with the loading class's class loader; a class missing here is retried on use. */
    for (int k = 0; k < C_COUNT; k++)
        load_class(env, k, 1);
    return JNI_VERSION_1_6;
}

/* ---- handles -------------------------------------------------------------------------------- */

static jlong make_handle(int slot, unsigned gen)
{
    return ((jlong)(gen & 0xFFFFFFu) << 8) | (jlong)(slot + 1);
}

/* Caller holds g_lock. */
static mxh_t *find_handle(jlong handle)
{
    if (handle <= 0)
        return NULL;
    int slot = (int)(handle & 0xFF) - 1;
    unsigned gen = (unsigned)((handle >> 8) & 0xFFFFFFu);
    if (slot < 0 || slot >= MAX_HANDLES || (handle >> 32) != 0)
        return NULL;
    mxh_t *h = g_handles[slot];
    if (h == NULL || !h->used || (h->gen & 0xFFFFFFu) != gen)
        return NULL;
    return h;
}

static void clear_data(mxh_t *h)
{
    for (int i = 0; i < h->n_items; i++) {
        free(h->items[i].values);
        free(h->items[i].enc);
    }
    memset(h->items, 0, sizeof(h->items));
    h->n_items = 0;
    memset(h->groups, 0, sizeof(h->groups));
    h->n_groups = 0;
}

static group_t *find_group(mxh_t *h, uint32_t code, int create)
{
    for (int i = 0; i < h->n_groups; i++)
        if (h->groups[i].code == code)
            return &h->groups[i];
    if (!create || h->n_groups >= MAX_GROUPS)
        return NULL;
    group_t *g = &h->groups[h->n_groups++];
    memset(g, 0, sizeof(*g));
    g->code = code;
    return g;
}

static item_t *find_item(mxh_t *h, uint32_t group, int index, int create)
{
    for (int i = 0; i < h->n_items; i++)
        if (h->items[i].group == group && h->items[i].index == index)
            return &h->items[i];
    if (!create || h->n_items >= MAX_ITEMS)
        return NULL;
    item_t *it = &h->items[h->n_items++];
    memset(it, 0, sizeof(*it));
    it->group = group;
    it->index = index;
    return it;
}

/* Clears the group's ready mark and empties its APPEND (stream) items. Caller holds g_lock. */
static void clear_ready(mxh_t *h, group_t *g)
{
    g->ready = g->reported = 0;
    for (int i = 0; i < h->n_items; i++)
        if (h->items[i].group == g->code && h->items[i].stream)
            h->items[i].count = 0;
}

static int is_unsigned_encoding(int enc)
{
    /* UINT8, UINT16, UINT16_10 .. UINT16_10000, UINT32, UINT8_PACKED */
    return enc == 0 || (enc >= 6 && enc <= 10) || enc == 13 || enc == 17;
}

/* ---- parsing -------------------------------------------------------------------------------- */

static uint32_t rd_u32(const unsigned char *p)
{
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static int header_valid(const unsigned char *p)
{
    int enc = (int)(int8_t)p[6];
    return p[0] == REC_SYNC && rd_u32(p + 1) != 0 && enc >= ENC_UNKNOWN && enc <= ENC_MAX
        && (p[7] & ~(REC_FLAG_APPEND | REC_FLAG_MORE)) == 0;
}

static void cmdq_push(cmdq_t *q, cmd_t c)
{
    if (q->n == q->cap) {
        int ncap = q->cap ? 2 * q->cap : 4;
        cmd_t *nv = realloc(q->v, (size_t)ncap * sizeof(cmd_t));
        if (nv == NULL) {
            free(c.bytes);
            return;
        }
        q->v = nv;
        q->cap = ncap;
    }
    q->v[q->n++] = c;
}

/* Stores one complete, valid record. Caller holds g_lock. */
static void take_record(mxh_t *h, const unsigned char *p, cmdq_t *q)
{
    uint32_t group = rd_u32(p + 1);
    int index = p[5];
    int enc = (int)(int8_t)p[6];
    int append = (p[7] & REC_FLAG_APPEND) != 0;
    int count = p[8];
    const unsigned char *vals = p + REC_HDR;

    if (group == GRP_CMD_WRITE) {
        cmd_t c = { 1, 0, malloc((size_t)(REC_HDR + 4 * count)), REC_HDR + 4 * count };
        if (c.bytes != NULL) {
            memcpy(c.bytes, p, (size_t)c.len);
            cmdq_push(q, c);
        }
        return;
    }
    if (group == GRP_CMD_BAUD) {
        if (count >= 1) {
            cmd_t c = { 0, (int)(int32_t)rd_u32(vals), NULL, 0 };
            cmdq_push(q, c);
        }
        return;
    }

    group_t *g = find_group(h, group, 1);
    item_t *it = g ? find_item(h, group, index, 1) : NULL;
    if (it == NULL)
        return;                          /* tables full: record dropped */
    if (g->reported)                     /* a new frame; the app left the last one uncleared */
        clear_ready(h, g);

    if (!(append && g->ready))
        it->count = 0;
    it->stream = append;

    if (it->count + count > MAX_VALUES) {    /* keep the newest MAX_VALUES */
        int drop = it->count + count - MAX_VALUES;
        if (drop > it->count)
            drop = it->count;
        memmove(it->values, it->values + drop, (size_t)(it->count - drop) * sizeof(int32_t));
        memmove(it->enc, it->enc + drop, (size_t)(it->count - drop));
        it->count -= drop;
    }
    if (it->count + count > it->cap) {
        int ncap = it->cap ? it->cap : 16;
        while (ncap < it->count + count)
            ncap *= 2;
        if (ncap > MAX_VALUES)
            ncap = MAX_VALUES;
        int32_t *nv = realloc(it->values, (size_t)ncap * sizeof(int32_t));
        if (nv == NULL)
            return;
        it->values = nv;
        int8_t *ne = realloc(it->enc, (size_t)ncap);
        if (ne == NULL)
            return;
        it->enc = ne;
        it->cap = ncap;
    }
    for (int i = 0; i < count; i++) {
        it->values[it->count] = (int32_t)rd_u32(vals + 4 * i);
        it->enc[it->count] = (int8_t)enc;
        it->count++;
    }

    g->more = (p[7] & REC_FLAG_MORE) != 0;
    if (!g->ready) {
        g->ready = 1;
        g->ready_seq = ++h->seq;
    }
}

/* Parses h->rx, keeps an incomplete tail. Caller holds g_lock. */
static void parse_rx(mxh_t *h, cmdq_t *q)
{
    size_t pos = 0;
    for (;;) {
        while (pos < h->rx_len && h->rx[pos] != REC_SYNC)
            pos++;
        if (h->rx_len - pos < REC_HDR)
            break;
        if (!header_valid(h->rx + pos)) {
            pos++;
            continue;
        }
        size_t need = REC_HDR + 4u * h->rx[pos + 8];
        if (h->rx_len - pos < need)
            break;
        take_record(h, h->rx + pos, q);
        pos += need;
    }
    memmove(h->rx, h->rx + pos, h->rx_len - pos);
    h->rx_len -= pos;
}

/* ---- JNI methods ------------------------------------------------------------------------- */

#define JNI_FN(name) Java_com_dalvono_harrier_jni_adapter_MXAdapter_##name

JNIEXPORT void JNICALL JNI_FN(nativeSetup)(JNIEnv *env, jobject thiz, jobject adapter)
{
    (void)thiz;
    if (adapter == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, adapter);
    jmethodID mw = (*env)->GetMethodID(env, cls, "write", "(I[B)Z");
    if (mw == NULL)
        return;                          /* NoSuchMethodError pending */
    jmethodID mb = (*env)->GetMethodID(env, cls, "setUsbSerialDriverBaudrate", "(I)V");
    if (mb == NULL)
        return;
    jobject ref = (*env)->NewGlobalRef(env, adapter);
    pthread_mutex_lock(&g_lock);
    jobject old = g_adapter;
    g_adapter = ref;
    g_mid_write = mw;
    g_mid_baud = mb;
    pthread_mutex_unlock(&g_lock);
    if (old != NULL)
        (*env)->DeleteGlobalRef(env, old);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jlong JNICALL JNI_FN(mmxbiInit)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    mxh_t *h = calloc(1, sizeof(mxh_t));
    if (h == NULL)
        return 0;

    jlong handle = 0;
    pthread_mutex_lock(&g_lock);
    for (int slot = 0; slot < MAX_HANDLES; slot++) {
        if (g_handles[slot] == NULL) {
            h->used = 1;
            h->gen = ++g_gen;
            if ((h->gen & 0xFFFFFFu) == 0)
                h->gen = ++g_gen;
            h->adapter = (*env)->NewGlobalRef(env, g_adapter);   /* NULL without nativeSetup */
            g_handles[slot] = h;
            handle = make_handle(slot, h->gen);
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (handle == 0)
        free(h);
    return handle;
}

JNIEXPORT jobject JNICALL JNI_FN(mmxbiReadMX)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data)
{
    (void)thiz;
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes = NULL;
    if (n > 0) {
        bytes = (*env)->GetByteArrayElements(env, data, NULL);
        if (bytes == NULL)
            return NULL;                 /* OutOfMemoryError pending */
    }

    cmdq_t q = { NULL, 0, 0 };
    jobject adapter = NULL;
    jmethodID mw, mb;
    jint codes[MAX_GROUPS];
    int n_ready = 0;

    pthread_mutex_lock(&g_lock);
    mxh_t *h = find_handle(handle);
    if (h != NULL) {
        jsize off = 0;
        while (off < n) {
            size_t room = RX_CAP - h->rx_len;
            size_t take = (size_t)(n - off) < room ? (size_t)(n - off) : room;
            memcpy(h->rx + h->rx_len, bytes + off, take);
            h->rx_len += take;
            off += (jsize)take;
            parse_rx(h, &q);
        }
        /* Ready groups in the order they became ready. */
        int used[MAX_GROUPS] = { 0 };
        for (;;) {
            int best = -1;
            for (int i = 0; i < h->n_groups; i++)
                if (h->groups[i].ready && !h->groups[i].more && !used[i]
                    && (best < 0 || h->groups[i].ready_seq < h->groups[best].ready_seq))
                    best = i;
            if (best < 0)
                break;
            used[best] = 1;
            h->groups[best].reported = 1;
            codes[n_ready++] = (jint)h->groups[best].code;
        }
        if (q.n > 0 && h->adapter != NULL)
            adapter = (*env)->NewLocalRef(env, h->adapter);
    }
    mw = g_mid_write;
    mb = g_mid_baud;
    pthread_mutex_unlock(&g_lock);

    if (bytes != NULL)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    int failed = 0;
    for (int i = 0; i < q.n; i++) {
        if (!failed && adapter != NULL && mw != NULL) {
            if (q.v[i].is_write) {
                jbyteArray arr = (*env)->NewByteArray(env, q.v[i].len);
                if (arr != NULL) {
                    (*env)->SetByteArrayRegion(env, arr, 0, q.v[i].len, (const jbyte *)q.v[i].bytes);
                    (*env)->CallBooleanMethod(env, adapter, mw, (jint)WRITE_TIMEOUT_MS, arr);
                    (*env)->DeleteLocalRef(env, arr);
                }
            } else {
                (*env)->CallVoidMethod(env, adapter, mb, (jint)q.v[i].baud);
            }
            if ((*env)->ExceptionCheck(env))
                failed = 1;
        }
        free(q.v[i].bytes);
    }
    free(q.v);
    if (adapter != NULL)
        (*env)->DeleteLocalRef(env, adapter);

    if (h == NULL || failed)
        return NULL;

    if (!load_class(env, C_READY, 0))
        return NULL;
    jintArray arr = (*env)->NewIntArray(env, n_ready);
    if (arr == NULL)
        return NULL;
    if (n_ready > 0)
        (*env)->SetIntArrayRegion(env, arr, 0, n_ready, codes);
    jobject list = (*env)->NewObject(env, g_cls[C_READY], g_ctor[C_READY], (jint)n_ready, arr);
    (*env)->DeleteLocalRef(env, arr);
    return list;
}

JNIEXPORT jint JNICALL JNI_FN(mmxbiGetData)(JNIEnv *env, jobject thiz, jlong handle, jint parameterGroup,
                                            jint requestOffset, jint itemCount, jlongArray timestamps,
                                            jintArray data)
{
    (void)thiz;
    if (itemCount <= 0 || requestOffset < 0 || requestOffset > 255)
        return 0;
    jsize cap = itemCount;
    if (timestamps != NULL && (*env)->GetArrayLength(env, timestamps) < cap)
        cap = (*env)->GetArrayLength(env, timestamps);
    if (data != NULL && (*env)->GetArrayLength(env, data) < cap)
        cap = (*env)->GetArrayLength(env, data);
    if (cap <= 0)
        return 0;

    jlong *vals = malloc((size_t)cap * sizeof(jlong));
    jint *keys = malloc((size_t)cap * sizeof(jint));
    if (vals == NULL || keys == NULL) {
        free(vals);
        free(keys);
        return 0;
    }

    int n = 0;
    pthread_mutex_lock(&g_lock);
    mxh_t *h = find_handle(handle);
    item_t *it = h ? find_item(h, (uint32_t)parameterGroup, requestOffset, 0) : NULL;
    if (it != NULL) {
        n = it->count < cap ? it->count : (int)cap;
        for (int i = 0; i < n; i++) {
            int enc = it->enc[i];
            vals[i] = is_unsigned_encoding(enc) ? (jlong)(uint32_t)it->values[i] : (jlong)it->values[i];
            keys[i] = (jint)(it - h->items);
        }
    }
    pthread_mutex_unlock(&g_lock);

    if (n > 0) {
        if (timestamps != NULL)
            (*env)->SetLongArrayRegion(env, timestamps, 0, n, vals);
        if (data != NULL)
            (*env)->SetIntArrayRegion(env, data, 0, n, keys);
    }
    free(vals);
    free(keys);
    return n;
}

JNIEXPORT jobject JNICALL JNI_FN(mmxbiGetDataEncoding)(JNIEnv *env, jobject thiz, jlong handle, jint key)
{
    (void)thiz;
    int enc = ENC_UNKNOWN;
    pthread_mutex_lock(&g_lock);
    mxh_t *h = find_handle(handle);
    if (h != NULL && key >= 0 && key < h->n_items && h->items[key].count > 0)
        enc = h->items[key].enc[h->items[key].count - 1];
    pthread_mutex_unlock(&g_lock);
    if (!load_class(env, C_ENC, 0))
        return NULL;
    return (*env)->NewObject(env, g_cls[C_ENC], g_ctor[C_ENC], (jint)enc);
}

JNIEXPORT void JNICALL JNI_FN(mmxbiClearDataReady)(JNIEnv *env, jobject thiz, jlong handle, jint parameterGroup)
{
    (void)env;
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    mxh_t *h = find_handle(handle);
    group_t *g = h ? find_group(h, (uint32_t)parameterGroup, 0) : NULL;
    if (g != NULL)
        clear_ready(h, g);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_FN(mmxbiProcessBI)(JNIEnv *env, jobject thiz, jlong handle, jlong timestamp)
{
    (void)env;
    (void)thiz;
    (void)handle;
    (void)timestamp;
}

/* Drops all stored data and the partial record (mmxbiReset and mmxbiShutdown). */
static void drop_data(jlong handle)
{
    pthread_mutex_lock(&g_lock);
    mxh_t *h = find_handle(handle);
    if (h != NULL) {
        clear_data(h);
        h->rx_len = 0;
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL JNI_FN(mmxbiReset)(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env;
    (void)thiz;
    drop_data(handle);
}

JNIEXPORT void JNICALL JNI_FN(mmxbiShutdown)(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env;
    (void)thiz;
    drop_data(handle);
}

JNIEXPORT void JNICALL JNI_FN(mmxbiDone)(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    jobject adapter = NULL;
    pthread_mutex_lock(&g_lock);
    mxh_t *h = find_handle(handle);
    if (h != NULL) {
        g_handles[(handle & 0xFF) - 1] = NULL;
        clear_data(h);
        adapter = h->adapter;
        free(h);
    }
    pthread_mutex_unlock(&g_lock);
    if (adapter != NULL)
        (*env)->DeleteGlobalRef(env, adapter);
}
