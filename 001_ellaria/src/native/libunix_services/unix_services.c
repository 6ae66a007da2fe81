/*
 * libunix_services: the UNIX native part of SWINS, loaded by AdapterUtilities
 * (ResourceService.loadLibrary("libunix_services"), found as lib/<platform>/libunix_services.so).
 *
 * AdapterUtilities.setValue(value, key) encrypts a value recorded as secret (a silent property
 * whose name ends in .encrypted) and getValue(text, key) gives it back. The key given by the
 * user (-key, SWINS_SILENT_K) is turned into an AES-256 key with PBKDF2-HMAC-SHA256 and a random
 * salt; the value is encrypted with AES-256-GCM and a random IV. The text is the base64 of
 * salt, IV, cipher text and GCM tag, which fits a properties line. Without a key, with another
 * key or with text that does not decrypt, the result is null.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define SALT_LEN 16
#define IV_LEN 12
#define TAG_LEN 16
#define KEY_LEN 32
#define ITERATIONS 100000

static int derive(const char *key, const unsigned char *salt, unsigned char *out)
{
    return PKCS5_PBKDF2_HMAC(key, (int) strlen(key), salt, SALT_LEN, ITERATIONS, EVP_sha256(), KEY_LEN, out);
}

/* AES-256-GCM of in (len bytes) into out; returns the length written, or -1 */
static int crypt_gcm(int encrypt, const unsigned char *aes, const unsigned char *iv,
                     const unsigned char *in, int len, unsigned char *out, unsigned char *tag)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, m = 0, ok = ctx != NULL
        && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL, encrypt)
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, IV_LEN, NULL)
        && EVP_CipherInit_ex(ctx, NULL, NULL, aes, iv, encrypt)
        && EVP_CipherUpdate(ctx, out, &n, in, len)
        && (encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag))
        && EVP_CipherFinal_ex(ctx, out + n, &m)
        && (!encrypt || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag));
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n + m : -1;
}

/* the key as UTF-8, or NULL when there is none */
static const char *key_chars(JNIEnv *env, jstring key)
{
    const char *k = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
    if (k != NULL && k[0] == '\0') {
        (*env)->ReleaseStringUTFChars(env, key, k);
        return NULL;
    }
    return k;
}

JNIEXPORT jstring JNICALL
Java_com_ellaria_installation_installer_adapters_AdapterUtilities_setValue(JNIEnv *env, jclass cls,
                                                                          jstring value, jstring key)
{
    const char *k, *v;
    jstring result = NULL;
    if (value == NULL || (k = key_chars(env, key)) == NULL) {
        return NULL;
    }
    v = (*env)->GetStringUTFChars(env, value, NULL);
    if (v != NULL) {
        int len = (int) strlen(v);
        unsigned char aes[KEY_LEN];
        unsigned char *raw = malloc(SALT_LEN + IV_LEN + len + TAG_LEN);
        char *text = malloc(4 * ((SALT_LEN + IV_LEN + len + TAG_LEN + 2) / 3) + 1);
        if (raw != NULL && text != NULL
            && RAND_bytes(raw, SALT_LEN + IV_LEN) == 1
            && derive(k, raw, aes)
            && crypt_gcm(1, aes, raw + SALT_LEN, (const unsigned char *) v, len,
                         raw + SALT_LEN + IV_LEN, raw + SALT_LEN + IV_LEN + len) == len) {
            EVP_EncodeBlock((unsigned char *) text, raw, SALT_LEN + IV_LEN + len + TAG_LEN);
            result = (*env)->NewStringUTF(env, text);
        }
        OPENSSL_cleanse(aes, sizeof aes);
        free(raw);
        free(text);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_ellaria_installation_installer_adapters_AdapterUtilities_getValue(JNIEnv *env, jclass cls,
                                                                          jstring parameter, jstring key)
{
    const char *k, *t;
    jstring result = NULL;
    if (parameter == NULL || (k = key_chars(env, key)) == NULL) {
        return NULL;
    }
    t = (*env)->GetStringUTFChars(env, parameter, NULL);
    if (t != NULL) {
        int tlen = (int) strlen(t);
        unsigned char *raw = malloc(tlen / 4 * 3 + 1);
        int len = tlen % 4 == 0 && raw != NULL ? EVP_DecodeBlock(raw, (const unsigned char *) t, tlen) : -1;
        /* the decoded length counts the padding */
        if (len > 0 && t[tlen - 1] == '=') len--;
        if (len > 0 && t[tlen - 2] == '=') len--;
        len -= SALT_LEN + IV_LEN + TAG_LEN;
        if (len >= 0) {
            unsigned char aes[KEY_LEN];
            char *plain = malloc(len + 1);
            if (plain != NULL && derive(k, raw, aes)
                && crypt_gcm(0, aes, raw + SALT_LEN, raw + SALT_LEN + IV_LEN, len, (unsigned char *) plain,
                             raw + SALT_LEN + IV_LEN + len) == len) {
                plain[len] = '\0';
                result = (*env)->NewStringUTF(env, plain);
                OPENSSL_cleanse(plain, len);
            }
            OPENSSL_cleanse(aes, sizeof aes);
            free(plain);
        }
        free(raw);
        (*env)->ReleaseStringUTFChars(env, parameter, t);
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    return result;
}
