/* Stand-in for the native crypto library libacrypto, for tests and the start: Bc's native methods
 * (com.lorsalin.crypto.Bc create/init/update/final0) over OpenSSL's EVP API. It is not the original.
 * Mode bits as in B.java: cipher AES128/192/256 (bits 0-7); operation ECB, CBC, CTR, OFB, CFB1,
 * CFB8, CFB128 (bits 16-23; PCBC is not supported); PKCS#7 padding unless NO_PADDING (bits 24-31);
 * direction ENCRYPT/DECRYPT from init's dir, or from the mode's bits 8-15 when dir is 0.
 * State: Bc.mode = the mode, Bc.blockSize = the cipher's block size, Bc.data = the EVP_CIPHER_CTX
 * pointer as bytes (set by init, freed and cleared by final0 or by a failed update).
 * Bad input throws IllegalArgumentException; a call out of order or a failed decrypt (bad padding)
 * throws IllegalStateException. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static int fail(JNIEnv *env, const char *cls, const char *msg) {
	jclass c = (*env)->FindClass(env, cls);
	if (c) (*env)->ThrowNew(env, c, msg);
	return -1;
}
#define BAD_ARG(msg) fail(env, "java/lang/IllegalArgumentException", msg)
#define BAD_STATE(msg) fail(env, "java/lang/IllegalStateException", msg)

/* The EVP cipher named by the mode bits, or NULL. */
static const EVP_CIPHER *cipher_of(jint mode) {
	const char *op;
	char name[32];
	int c = mode & 0xFF;
	if ((c & 0xF0) != 0x20 || (c & 0x0F) > 2) return NULL;
	switch (mode & 0x00FF0000) {
	case 0x00000000: op = "ecb"; break;
	case 0x00100000: op = "cbc"; break;
	case 0x00300000: op = "ctr"; break;
	case 0x00900000: op = "ofb"; break;
	case 0x00800000: op = "cfb1"; break;
	case 0x00810000: op = "cfb8"; break;
	case 0x00820000: op = "cfb"; break;
	default: return NULL;
	}
	if ((mode & 0xFE000000) != 0) return NULL; /* the only padding bit is NO_PADDING */
	snprintf(name, sizeof name, "aes-%d-%s", 128 + 64 * (c & 0x0F), op);
	return EVP_get_cipherbyname(name);
}

static jfieldID field(JNIEnv *env, jobject self, const char *name, const char *sig) {
	jclass c = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, c, name, sig);
}

static EVP_CIPHER_CTX *get_ctx(JNIEnv *env, jobject self) {
	EVP_CIPHER_CTX *ctx = NULL;
	jbyteArray h = (*env)->GetObjectField(env, self, field(env, self, "data", "[B"));
	if (h == NULL || (*env)->GetArrayLength(env, h) != sizeof ctx) return NULL;
	(*env)->GetByteArrayRegion(env, h, 0, sizeof ctx, (jbyte *)&ctx);
	return ctx;
}

static void set_ctx(JNIEnv *env, jobject self, EVP_CIPHER_CTX *ctx) {
	jbyteArray h = NULL;
	if (ctx) {
		h = (*env)->NewByteArray(env, sizeof ctx);
		if (h == NULL) return;
		(*env)->SetByteArrayRegion(env, h, 0, sizeof ctx, (const jbyte *)&ctx);
	}
	(*env)->SetObjectField(env, self, field(env, self, "data", "[B"), h);
}

static void drop_ctx(JNIEnv *env, jobject self) {
	EVP_CIPHER_CTX_free(get_ctx(env, self));
	set_ctx(env, self, NULL);
}

JNIEXPORT void JNICALL Java_com_lorsalin_crypto_Bc_create(JNIEnv *env, jobject self, jint mode) {
	const EVP_CIPHER *ci = cipher_of(mode);
	if (ci == NULL) { BAD_ARG("unsupported cipher, operation mode or padding"); return; }
	(*env)->SetIntField(env, self, field(env, self, "mode", "I"), mode);
	(*env)->SetIntField(env, self, field(env, self, "blockSize", "I"), EVP_CIPHER_block_size(ci));
}

JNIEXPORT void JNICALL Java_com_lorsalin_crypto_Bc_init(JNIEnv *env, jobject self, jint dir,
		jbyteArray key, jbyteArray iv) {
	jint mode = (*env)->GetIntField(env, self, field(env, self, "mode", "I"));
	const EVP_CIPHER *ci = cipher_of(mode);
	unsigned char k[EVP_MAX_KEY_LENGTH], v[EVP_MAX_IV_LENGTH];
	int ivlen, enc;
	EVP_CIPHER_CTX *ctx;
	if (ci == NULL) { BAD_STATE("not created"); return; }
	ivlen = EVP_CIPHER_iv_length(ci);
	dir = (dir ? dir : mode) & 0x0000FF00;
	if (dir != 0x100 && dir != 0x200) { BAD_ARG("direction is neither ENCRYPT nor DECRYPT"); return; }
	enc = dir == 0x100;
	if (key == NULL || (*env)->GetArrayLength(env, key) != EVP_CIPHER_key_length(ci)) {
		BAD_ARG("missing key or wrong key length"); return;
	}
	if (ivlen > 0 && (iv == NULL || (*env)->GetArrayLength(env, iv) != ivlen)) {
		BAD_ARG("missing IV or wrong IV length"); return;
	}
	(*env)->GetByteArrayRegion(env, key, 0, EVP_CIPHER_key_length(ci), (jbyte *)k);
	if (ivlen > 0) (*env)->GetByteArrayRegion(env, iv, 0, ivlen, (jbyte *)v);
	drop_ctx(env, self);
	ctx = EVP_CIPHER_CTX_new();
	if (ctx == NULL || !EVP_CipherInit_ex(ctx, ci, NULL, k, ivlen > 0 ? v : NULL, enc)) {
		EVP_CIPHER_CTX_free(ctx);
		BAD_STATE("cipher init failed"); return;
	}
	EVP_CIPHER_CTX_set_padding(ctx, (mode & 0x01000000) == 0);
	set_ctx(env, self, ctx);
}

/* Copies n bytes of buf to out[off..], or throws if they don't fit. */
static int put(JNIEnv *env, jbyteArray out, jint off, const unsigned char *buf, int n) {
	if (out == NULL || off < 0 || off > (*env)->GetArrayLength(env, out)
			|| n > (*env)->GetArrayLength(env, out) - off)
		return BAD_ARG("output array missing or too short");
	(*env)->SetByteArrayRegion(env, out, off, n, (const jbyte *)buf);
	return n;
}

JNIEXPORT jint JNICALL Java_com_lorsalin_crypto_Bc_update(JNIEnv *env, jobject self, jbyteArray out,
		jint off, jbyteArray in) {
	EVP_CIPHER_CTX *ctx = get_ctx(env, self);
	jsize len;
	jbyte *src;
	unsigned char *buf;
	int n = 0, ok;
	if (ctx == NULL) return BAD_STATE("init not called");
	if (in == NULL) return BAD_ARG("input array missing");
	len = (*env)->GetArrayLength(env, in);
	buf = malloc(len + EVP_MAX_BLOCK_LENGTH);
	src = (*env)->GetByteArrayElements(env, in, NULL);
	if (buf == NULL || src == NULL) {
		free(buf);
		if (src) (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
		return BAD_STATE("out of memory");
	}
	ok = EVP_CipherUpdate(ctx, buf, &n, (unsigned char *)src, len);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	if (!ok) { drop_ctx(env, self); n = BAD_STATE("cipher update failed"); }
	else n = put(env, out, off, buf, n);
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL Java_com_lorsalin_crypto_Bc_final0(JNIEnv *env, jobject self, jbyteArray out,
		jint off) {
	EVP_CIPHER_CTX *ctx = get_ctx(env, self);
	unsigned char buf[EVP_MAX_BLOCK_LENGTH];
	int n = 0, ok;
	if (ctx == NULL) return BAD_STATE("init not called");
	ok = EVP_CipherFinal_ex(ctx, buf, &n);
	drop_ctx(env, self);
	if (!ok) return BAD_STATE("cipher final failed (bad padding or partial block)");
	return put(env, out, off, buf, n);
}
