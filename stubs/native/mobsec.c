/*
 * Stand-in for the native library "mobsec" that JNIFactory's natives bind to.
 * The real library can't be had; this one does the same jobs in plain form:
 * - the app key is the package name; the cipher XORs each byte with the key
 *   byte at the same position (modulo the key length), as lower-case hex;
 * - signatures and aliases are FNV-1a 64 over the package name and inputs;
 * - the store keeps each entry, ciphered, in <filesDir>/mobsec/<alias>;
 * - the token builders write a JSON object of the ten params, each the hex of
 *   its bytes XOR 12, and "type" 1 or 2 for the builder.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(name) Java_com_netease_mobsecurity_factory_JNIFactory_##name

typedef struct {
    char *data;
    int len;
} buf_t;

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig));
}

/* UTF-8 bytes of a Java string; data is NULL for a null string. */
static buf_t utf8(JNIEnv *env, jstring s) {
    buf_t b = {NULL, 0};
    if (s == NULL) return b;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
    b.len = (*env)->GetArrayLength(env, arr);
    b.data = malloc(b.len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, b.len, (jbyte *) b.data);
    b.data[b.len] = 0;
    return b;
}

static jstring new_string(JNIEnv *env, const char *data, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

static buf_t package_name(JNIEnv *env, jobject context) {
    return utf8(env, call_object(env, context, "getPackageName", "()Ljava/lang/String;"));
}

static void xor_key(char *data, int len, buf_t key) {
    for (int i = 0; key.len > 0 && i < len; i++) data[i] ^= key.data[i % key.len];
}

static char *to_hex(const char *data, int len) {
    char *out = malloc(2 * len + 1);
    for (int i = 0; i < len; i++) sprintf(out + 2 * i, "%02x", (unsigned char) data[i]);
    out[2 * len] = 0;
    return out;
}

static int hex_digit(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Bytes of hex text; data is NULL for odd length or a digit that is not hex. */
static buf_t from_hex(const char *hex, int len) {
    buf_t b = {NULL, 0};
    if (hex == NULL || len % 2 != 0) return b;
    b.data = malloc(len / 2 + 1);
    for (int i = 0; i < len / 2; i++) {
        int hi = hex_digit(hex[2 * i]), lo = hex_digit(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(b.data);
            b.data = NULL;
            return b;
        }
        b.data[i] = (char) (hi << 4 | lo);
    }
    b.len = len / 2;
    return b;
}

static jstring fnv_hex(JNIEnv *env, const char *text) {
    uint64_t h = 1469598103934665603ULL;
    for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
        h ^= *p;
        h *= 1099511628211ULL;
    }
    char out[17];
    snprintf(out, sizeof out, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}

/* The cipher of data (changed in place) as hex text. */
static char *cipher_hex(JNIEnv *env, jobject context, char *data, int len) {
    buf_t key = package_name(env, context);
    xor_key(data, len, key);
    free(key.data);
    return to_hex(data, len);
}

static jstring encrypt_bytes(JNIEnv *env, jobject context, char *data, int len) {
    char *hex = cipher_hex(env, context, data, len);
    jstring out = (*env)->NewStringUTF(env, hex);
    free(hex);
    return out;
}

static buf_t decrypt_hex(JNIEnv *env, buf_t key, jstring text) {
    buf_t hex = utf8(env, text);
    buf_t b = from_hex(hex.data, hex.len);
    if (b.data != NULL) xor_key(b.data, b.len, key);
    free(hex.data);
    return b;
}

/* <filesDir>/mobsec/<alias of name>, or NULL for an empty name. */
static char *entry_path(JNIEnv *env, jobject context, jstring name) {
    buf_t n = utf8(env, name);
    if (n.len == 0) {
        free(n.data);
        return NULL;
    }
    buf_t pkg = package_name(env, context);
    char *text = malloc(pkg.len + n.len + 2);
    sprintf(text, "%s/%s", pkg.data, n.data);
    buf_t alias = utf8(env, fnv_hex(env, text));
    jobject dir = call_object(env, context, "getFilesDir", "()Ljava/io/File;");
    buf_t files = utf8(env, call_object(env, dir, "getAbsolutePath", "()Ljava/lang/String;"));
    char *path = malloc(files.len + alias.len + 9);
    sprintf(path, "%s/mobsec", files.data);
    mkdir(path, 0700);
    sprintf(path, "%s/mobsec/%s", files.data, alias.data);
    free(n.data), free(pkg.data), free(text), free(alias.data), free(files.data);
    return path;
}

/* The stored bytes of name, deciphered; data is NULL when there are none. */
static buf_t load_entry(JNIEnv *env, jobject context, jstring name) {
    buf_t b = {NULL, 0};
    char *path = entry_path(env, context, name);
    FILE *f = path ? fopen(path, "rb") : NULL;
    free(path);
    if (f == NULL) return b;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *hex = malloc(size + 1);
    size = (long) fread(hex, 1, size, f);
    fclose(f);
    b = from_hex(hex, (int) size);
    free(hex);
    if (b.data != NULL) {
        buf_t key = package_name(env, context);
        xor_key(b.data, b.len, key);
        free(key.data);
    }
    return b;
}

static void throw_sec(JNIEnv *env, int code) {
    jclass cls = (*env)->FindClass(env, "com/netease/mobsecurity/SecException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, init, code));
}

/* getStringByMode(mode, seq) */
JNIEXPORT jstring JNICALL FN(w410e0e9eb51cc6b0)(JNIEnv *env, jobject self, jobject context, jint mode, jint seq) {
    buf_t pkg = package_name(env, context);
    char *text = malloc(pkg.len + 32);
    sprintf(text, "%s:%d:%d", pkg.data, (int) mode, (int) seq);
    jstring out = fnv_hex(env, text);
    free(text), free(pkg.data);
    return out;
}

/* encryptLocation(lat, lon, timestamp): encryptString of "lat,lon,timestamp" */
JNIEXPORT jstring JNICALL FN(w6e685a9adf5af10b)(JNIEnv *env, jobject self, jobject context, jdouble lat, jdouble lon, jstring timestamp) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/String;");
    buf_t a = utf8(env, (*env)->CallStaticObjectMethod(env, cls, value_of, lat));
    buf_t b = utf8(env, (*env)->CallStaticObjectMethod(env, cls, value_of, lon));
    buf_t t = utf8(env, timestamp);
    char *text = malloc(a.len + b.len + t.len + 3);
    int len = sprintf(text, "%s,%s,%s", a.data, b.data, t.data ? t.data : "null");
    jstring out = encrypt_bytes(env, context, text, len);
    free(a.data), free(b.data), free(t.data), free(text);
    return out;
}

/* getSignature() */
JNIEXPORT jstring JNICALL FN(w7aa090cda25562b5)(JNIEnv *env, jobject self, jobject context) {
    buf_t pkg = package_name(env, context);
    jstring out = fnv_hex(env, pkg.data);
    free(pkg.data);
    return out;
}

/* getKeyValue(name): the stored value as text */
JNIEXPORT jstring JNICALL FN(w3270a03dafee4a0a)(JNIEnv *env, jobject self, jobject context, jstring name) {
    buf_t b = load_entry(env, context, name);
    if (b.data == NULL) return NULL;
    jstring out = new_string(env, b.data, b.len);
    free(b.data);
    return out;
}

/* getKeyAlias(name): the file name under which the store keeps name */
JNIEXPORT jstring JNICALL FN(w1228bcedf6204eeb)(JNIEnv *env, jobject self, jobject context, jstring name) {
    buf_t pkg = package_name(env, context);
    buf_t n = utf8(env, name);
    char *text = malloc(pkg.len + n.len + 2);
    sprintf(text, "%s/%s", pkg.data, n.data ? n.data : "");
    jstring out = fnv_hex(env, text);
    free(pkg.data), free(n.data), free(text);
    return out;
}

/* storeBytes(name, bytes): 0 stored, 1 exists, 2 write failed, 3 empty name or value */
JNIEXPORT jint JNICALL FN(w101e1ab92f282335)(JNIEnv *env, jobject self, jobject context, jstring name, jbyteArray value) {
    int len = value ? (*env)->GetArrayLength(env, value) : 0;
    char *path = len > 0 ? entry_path(env, context, name) : NULL;
    if (path == NULL) return 3;
    struct stat st;
    if (stat(path, &st) == 0) {
        free(path);
        return 1;
    }
    char *data = malloc(len);
    (*env)->GetByteArrayRegion(env, value, 0, len, (jbyte *) data);
    char *hex = cipher_hex(env, context, data, len);
    FILE *f = fopen(path, "wb");
    int ok = f != NULL && fwrite(hex, 1, 2 * len, f) == (size_t) (2 * len);
    if (f != NULL && fclose(f) != 0) ok = 0;
    free(path), free(data), free(hex);
    return ok ? 0 : 2;
}

/* loadBytes(name) */
JNIEXPORT jbyteArray JNICALL FN(w5dbd0f6bd72afff7)(JNIEnv *env, jobject self, jobject context, jstring name) {
    buf_t b = load_entry(env, context, name);
    if (b.data == NULL) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, b.len);
    (*env)->SetByteArrayRegion(env, out, 0, b.len, (const jbyte *) b.data);
    free(b.data);
    return out;
}

/* removeEntry(name): 0 removed, 1 no such entry */
JNIEXPORT jint JNICALL FN(w97c82a1471981172)(JNIEnv *env, jobject self, jobject context, jstring name) {
    char *path = entry_path(env, context, name);
    int ret = path != NULL && remove(path) == 0 ? 0 : 1;
    free(path);
    return ret;
}

/* encryptString(s) */
JNIEXPORT jstring JNICALL FN(w183a9e5310205b79)(JNIEnv *env, jobject self, jobject context, jstring src) {
    buf_t b = utf8(env, src);
    if (b.data == NULL) return NULL;
    jstring out = encrypt_bytes(env, context, b.data, b.len);
    free(b.data);
    return out;
}

/* decryptString(h): the clear text, or null when h is not cipher text */
JNIEXPORT jstring JNICALL FN(w92bbe0960670a111)(JNIEnv *env, jobject self, jobject context, jstring src) {
    buf_t key = package_name(env, context);
    buf_t b = decrypt_hex(env, key, src);
    free(key.data);
    if (b.data == NULL) return NULL;
    jstring out = new_string(env, b.data, b.len);
    free(b.data);
    return out;
}

/* decryptBlocks(blocks, alias, mode, length): blocks[0] under the key stored for alias */
JNIEXPORT jstring JNICALL FN(w5c0d1e8a3b7f2946)(JNIEnv *env, jobject self, jobject context, jobjectArray blocks, jstring alias, jint mode, jint length) {
    buf_t a = utf8(env, alias);
    buf_t key = a.len == 0 ? package_name(env, context) : load_entry(env, context, alias);
    free(a.data);
    if (key.data == NULL) {
        throw_sec(env, 104);
        return NULL;
    }
    jstring block = (*env)->GetArrayLength(env, blocks) > 0 ? (*env)->GetObjectArrayElement(env, blocks, 0) : NULL;
    buf_t b = decrypt_hex(env, key, block);
    free(key.data);
    if (b.data == NULL) {
        throw_sec(env, 103);
        return NULL;
    }
    int len = (mode == 11 && length < b.len) ? length : b.len;
    jstring out = new_string(env, b.data, len);
    free(b.data);
    return out;
}

static jstring build_token(JNIEnv *env, jobjectArray params, int type) {
    int n = (*env)->GetArrayLength(env, params);
    int cap = 64, len = 1;
    char *json = malloc(cap);
    strcpy(json, "{");
    for (int i = 0; i < n; i++) {
        buf_t p = utf8(env, (*env)->GetObjectArrayElement(env, params, i));
        for (int j = 0; j < p.len; j++) p.data[j] ^= 12;
        char *hex = to_hex(p.data, p.len);
        cap += 2 * p.len + 16;
        json = realloc(json, cap);
        len += sprintf(json + len, "\"p%d\":\"%s\",", i, hex);
        free(p.data), free(hex);
    }
    sprintf(json + len, "\"type\":%d}", type);
    jstring out = (*env)->NewStringUTF(env, json);
    free(json);
    return out;
}

/* generate(params) */
JNIEXPORT jstring JNICALL FN(wb3f1c07d9e4a5218)(JNIEnv *env, jobject self, jobject context, jobjectArray params) {
    return build_token(env, params, 1);
}

/* generateSecondary(params) */
JNIEXPORT jstring JNICALL FN(w0e7d4a92c6b18f35)(JNIEnv *env, jobject self, jobject context, jobjectArray params) {
    return build_token(env, params, 2);
}
