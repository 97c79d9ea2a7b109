/*
 * Stand-in for the maker's native ECC libraries Ecc192, Ecc256 and Ecc384, which can't be had
 * here. stubs/Makefile builds this file once for each (BITS=192, 256, 384); the curve work is
 * done by OpenSSL's libcrypto. Keys and data are hex strings, written in upper case.
 *
 * Private key d: F random bytes mod n. Public key Q = d*G in Jacobian form X||Y||Z (3F bytes);
 * the affine form x||y (2F bytes) is accepted wherever a public key is.
 * Signature with message recovery over one block m of F bytes, nonce k:
 *   R = k*G, c = m ^ H(R.x), e = H(c) mod n, s = k - d*e mod n; signature c||s.
 *   addSign with d2: s' = s - d2*e.  verify: R = s*G + e*Q (Q1 + Q2 for two keys), m = c ^ H(R.x).
 * H is SHA-256 (its first 24 bytes for 192) or SHA-384 for 384.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/evp.h>

#if BITS == 192
#define CURVE NID_X9_62_prime192v1
#define F 24
#define MD EVP_sha256()
#elif BITS == 256
#define CURVE NID_X9_62_prime256v1
#define F 32
#define MD EVP_sha256()
#else
#define CURVE NID_secp384r1
#define F 48
#define MD EVP_sha384()
#endif

#define PASTE(a, b, c, d, e) a##b##c##d##e
#define NAME(a, b, c, d, e) PASTE(a, b, c, d, e)
#define WSC(m) NAME(Java_com_norreto_security_wsc_CpoEcc, BITS, _, m, )
#define WSC_SHA(pre, post) NAME(Java_com_norreto_security_wsc_CpoEcc, BITS, _##pre, BITS, post)

static EC_GROUP *grp;
static const BIGNUM *n;
static BIGNUM *p;

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    grp = EC_GROUP_new_by_curve_name(CURVE);
    n = EC_GROUP_get0_order(grp);
    p = BN_new();
    EC_GROUP_get_curve(grp, p, NULL, NULL, NULL);
    return JNI_VERSION_1_6;
}

static void *fail(JNIEnv *env, const char *message) {
    if (!(*env)->ExceptionCheck(env))
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), message);
    return NULL;
}

/* the bytes of a hex string, OPENSSL_free'd by the caller; NULL with an exception when bad or
   when an earlier call already threw */
static unsigned char *unhex(JNIEnv *env, jstring s, long *len) {
    unsigned char *b = NULL;
    if ((*env)->ExceptionCheck(env)) return NULL;
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (c && *c == 0) {
        b = OPENSSL_malloc(1);
        *len = 0;
    } else if (c) {
        b = OPENSSL_hexstr2buf(c, len);
    }
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return b ? b : fail(env, "invalid hex string");
}

static jstring hex(JNIEnv *env, const unsigned char *b, long len) {
    char *s = malloc(2 * len + 1);
    for (long i = 0; i < len; i++) sprintf(s + 2 * i, "%02X", b[i]);
    s[2 * len] = 0;
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

/* H(in), cut to F bytes */
static void H(const unsigned char *in, size_t len, unsigned char *out) {
    unsigned char d[EVP_MAX_MD_SIZE];
    EVP_Digest(in, len, d, NULL, MD, NULL);
    memcpy(out, d, F);
}

/* a hex scalar mod n into r */
static int scalar(JNIEnv *env, jstring s, BIGNUM *r, BN_CTX *ctx) {
    long len;
    unsigned char *b = unhex(env, s, &len);
    if (!b) return 0;
    BN_bin2bn(b, len, r);
    OPENSSL_free(b);
    return BN_nnmod(r, r, n, ctx);
}

/* a public key from x||y, or from X||Y||Z with x = X/Z^2, y = Y/Z^3; NULL when off the curve */
static EC_POINT *to_point(const unsigned char *b, long len, BN_CTX *ctx) {
    BN_CTX_start(ctx);
    BIGNUM *x = BN_CTX_get(ctx), *y = BN_CTX_get(ctx), *z = BN_CTX_get(ctx);
    EC_POINT *q = EC_POINT_new(grp);
    int ok = (len == 2 * F || len == 3 * F) && BN_bin2bn(b, F, x) && BN_bin2bn(b + F, F, y);
    if (ok && len == 3 * F) {
        ok = BN_bin2bn(b + 2 * F, F, z) && BN_mod_inverse(z, z, p, ctx)
            && BN_mod_mul(y, y, z, p, ctx) && BN_mod_sqr(z, z, p, ctx)
            && BN_mod_mul(x, x, z, p, ctx) && BN_mod_mul(y, y, z, p, ctx);
    }
    ok = ok && EC_POINT_set_affine_coordinates(grp, q, x, y, ctx);
    BN_CTX_end(ctx);
    if (ok) return q;
    EC_POINT_free(q);
    return NULL;
}

static EC_POINT *point(JNIEnv *env, jstring s, BN_CTX *ctx) {
    long len;
    unsigned char *b = unhex(env, s, &len);
    EC_POINT *q = b ? to_point(b, len, ctx) : NULL;
    OPENSSL_free(b);
    return q ? q : fail(env, "invalid public key");
}

/* x||y, or the Jacobian X||Y||Z taking Z = y (never 0 on these curves), so one point always
   gives one string */
static jstring point_hex(JNIEnv *env, const EC_POINT *q, int jacobian, BN_CTX *ctx) {
    unsigned char b[3 * F];
    BN_CTX_start(ctx);
    BIGNUM *x = BN_CTX_get(ctx), *y = BN_CTX_get(ctx), *t = BN_CTX_get(ctx);
    int ok = EC_POINT_get_affine_coordinates(grp, q, x, y, ctx);
    if (ok && jacobian) {
        BN_bn2binpad(y, b + 2 * F, F);
        ok = BN_mod_sqr(t, y, p, ctx) && BN_mod_mul(x, x, t, p, ctx) && BN_mod_sqr(y, t, p, ctx);
    }
    ok = ok && BN_bn2binpad(x, b, F) == F && BN_bn2binpad(y, b + F, F) == F;
    BN_CTX_end(ctx);
    return ok ? hex(env, b, jacobian ? 3 * F : 2 * F) : fail(env, "point at infinity");
}

/* e = H(c) mod n for the signature block sig = c||s */
static int challenge(const unsigned char *sig, BIGNUM *e, BN_CTX *ctx) {
    unsigned char h[F];
    H(sig, F, h);
    return BN_bin2bn(h, F, e) && BN_nnmod(e, e, n, ctx);
}

/* sig ^= H((k*G).x) over F bytes */
static int mask(const BIGNUM *k, const EC_POINT *q, const BIGNUM *e, unsigned char *sig, BN_CTX *ctx) {
    unsigned char h[F];
    EC_POINT *r = EC_POINT_new(grp);
    BN_CTX_start(ctx);
    BIGNUM *x = BN_CTX_get(ctx);
    int ok = EC_POINT_mul(grp, r, k, q, e, ctx) && EC_POINT_get_affine_coordinates(grp, r, x, NULL, ctx);
    if (ok) {
        BN_bn2binpad(x, h, F);
        H(h, F, h);
        for (int i = 0; i < F; i++) sig[i] ^= h[i];
    }
    BN_CTX_end(ctx);
    EC_POINT_free(r);
    return ok;
}

/* signs the block m (F bytes) with d and nonce k into sig (2F bytes) */
static int sign_block(const unsigned char *m, const BIGNUM *d, const BIGNUM *k, unsigned char *sig, BN_CTX *ctx) {
    BN_CTX_start(ctx);
    BIGNUM *e = BN_CTX_get(ctx);
    memcpy(sig, m, F);
    int ok = mask(k, NULL, NULL, sig, ctx) && challenge(sig, e, ctx)
        && BN_mod_mul(e, d, e, n, ctx) && BN_mod_sub(e, k, e, n, ctx) && BN_bn2binpad(e, sig + F, F) == F;
    BN_CTX_end(ctx);
    return ok;
}

/* s = s - d*e in place */
static int add_sign_block(unsigned char *sig, const BIGNUM *d, BN_CTX *ctx) {
    BN_CTX_start(ctx);
    BIGNUM *e = BN_CTX_get(ctx), *s = BN_CTX_get(ctx);
    int ok = challenge(sig, e, ctx) && BN_bin2bn(sig + F, F, s) && BN_mod_mul(e, d, e, n, ctx)
        && BN_mod_sub(s, s, e, n, ctx) && BN_bn2binpad(s, sig + F, F) == F;
    BN_CTX_end(ctx);
    return ok;
}

/* recovers the block of sig (2F bytes) into m (F bytes) */
static int verify_block(const unsigned char *sig, const EC_POINT *q, unsigned char *m, BN_CTX *ctx) {
    BN_CTX_start(ctx);
    BIGNUM *e = BN_CTX_get(ctx), *s = BN_CTX_get(ctx);
    memcpy(m, sig, F);
    int ok = challenge(sig, e, ctx) && BN_bin2bn(sig + F, F, s) && mask(s, q, e, m, ctx);
    BN_CTX_end(ctx);
    return ok;
}

/* Blocks of framed data, as the block codecs lay them: length byte, up to F - 2 data bytes,
   zero fill, and a checksum byte, the low byte of the sum of the others. */
static void frame(const unsigned char *data, long len, unsigned char *block) {
    unsigned char sum = 0;
    memset(block, 0, F);
    block[0] = (unsigned char) len;
    memcpy(block + 1, data, len);
    for (int i = 0; i < F - 1; i++) sum += block[i];
    block[F - 1] = sum;
}

static int unframe(const unsigned char *block) {
    unsigned char sum = 0;
    int len = block[0];
    if (len > F - 2) return -1;
    for (int i = len + 1; i < F - 1; i++) if (block[i]) return -1;
    for (int i = 0; i < F - 1; i++) sum += block[i];
    return block[F - 1] == sum ? len : -1;
}

/* Signs plain as one block of F bytes with the nonce rand or, framed, as blocks of F - 2 bytes,
   each with its own nonce H(rand || block number). */
static jstring sign_hex(JNIEnv *env, jstring plain, jstring priv, jstring rand, int framed) {
    long len, rlen, blocks;
    BN_CTX *ctx = BN_CTX_new();
    BN_CTX_start(ctx);
    BIGNUM *d = BN_CTX_get(ctx), *k = BN_CTX_get(ctx);
    unsigned char *data = unhex(env, plain, &len), *r = unhex(env, rand, &rlen), *sig = NULL;
    unsigned char block[F], nonce[F], *seed = r ? OPENSSL_malloc(rlen + 4) : NULL;
    jstring result = NULL;
    if (!data || !r || !scalar(env, priv, d, ctx)) goto end;
    if (framed ? len == 0 : len != F) {
        fail(env, "invalid data length");
        goto end;
    }
    blocks = framed ? (len - 1) / (F - 2) + 1 : 1;
    sig = OPENSSL_malloc(blocks * 2 * F);
    memcpy(seed, r, rlen);
    for (long i = 0; i < blocks; i++) {
        long sl = i < blocks - 1 ? F - 2 : len - i * (F - 2);
        if (framed) {
            frame(data + i * (F - 2), sl, block);
            for (int j = 0; j < 4; j++) seed[rlen + j] = (unsigned char) (i >> (24 - 8 * j));
            H(seed, rlen + 4, nonce);
            BN_bin2bn(nonce, F, k);
        } else {
            memcpy(block, data, F);
            BN_bin2bn(r, rlen, k);
        }
        if (!BN_nnmod(k, k, n, ctx) || !sign_block(block, d, k, sig + i * 2 * F, ctx)) {
            fail(env, "signing failed");
            goto end;
        }
    }
    result = hex(env, sig, blocks * 2 * F);
end:
    OPENSSL_free(data);
    OPENSSL_free(r);
    OPENSSL_free(seed);
    OPENSSL_free(sig);
    BN_CTX_end(ctx);
    BN_CTX_free(ctx);
    return result;
}

/* Recovers each block of sig with pub1 (plus pub2 when given); framed blocks must unframe, or
   the result is NULL with no exception. */
static jstring verify_hex(JNIEnv *env, jstring sig, jstring pub1, jstring pub2, int framed) {
    long len, out = 0;
    BN_CTX *ctx = BN_CTX_new();
    EC_POINT *q = point(env, pub1, ctx), *q2 = pub2 && q ? point(env, pub2, ctx) : NULL;
    unsigned char *b = q && (!pub2 || q2) ? unhex(env, sig, &len) : NULL, *m = NULL;
    jstring result = NULL;
    if (!b) goto end;
    if (len == 0 || len % (2 * F)) {
        fail(env, "invalid data length");
        goto end;
    }
    if (q2 && !EC_POINT_add(grp, q, q, q2, ctx)) goto end;
    m = OPENSSL_malloc(len / 2);
    for (long i = 0; i < len / (2 * F); i++) {
        if (!verify_block(b + i * 2 * F, q, m + out, ctx)) {
            fail(env, "verify failed");
            goto end;
        }
        if (framed) {
            int sl = unframe(m + out);
            if (sl < 0) goto end;
            memmove(m + out, m + out + 1, sl);
            out += sl;
        } else {
            out += F;
        }
    }
    result = hex(env, m, out);
end:
    OPENSSL_free(b);
    OPENSSL_free(m);
    EC_POINT_free(q);
    EC_POINT_free(q2);
    BN_CTX_free(ctx);
    return result;
}

static jstring add_sign_hex(JNIEnv *env, jstring sig, jstring priv) {
    long len;
    BN_CTX *ctx = BN_CTX_new();
    BN_CTX_start(ctx);
    BIGNUM *d = BN_CTX_get(ctx);
    unsigned char *b = unhex(env, sig, &len);
    jstring result = NULL;
    if (b && scalar(env, priv, d, ctx)) {
        int ok = len > 0 && len % (2 * F) == 0;
        for (long i = 0; ok && i < len / (2 * F); i++) ok = add_sign_block(b + i * 2 * F, d, ctx);
        result = ok ? hex(env, b, len) : fail(env, "invalid data length");
    }
    OPENSSL_free(b);
    BN_CTX_end(ctx);
    BN_CTX_free(ctx);
    return result;
}

/* k*pub, or k*G when pub is NULL, in the form jacobian picks */
static jstring multiply_hex(JNIEnv *env, jstring k, jstring pub, int jacobian) {
    BN_CTX *ctx = BN_CTX_new();
    BN_CTX_start(ctx);
    BIGNUM *s = BN_CTX_get(ctx);
    EC_POINT *q = pub ? point(env, pub, ctx) : NULL, *r = EC_POINT_new(grp);
    jstring result = NULL;
    if ((!pub || q) && scalar(env, k, s, ctx)) {
        if (q ? EC_POINT_mul(grp, r, NULL, q, s, ctx) : EC_POINT_mul(grp, r, s, NULL, NULL, ctx))
            result = point_hex(env, r, jacobian, ctx);
    }
    EC_POINT_free(q);
    EC_POINT_free(r);
    BN_CTX_end(ctx);
    BN_CTX_free(ctx);
    return result;
}

#if BITS == 192

JNIEXPORT jstring JNICALL Java_com_norreto_security_ecc_CpoEcc_getPublicKey(JNIEnv *env, jobject self, jstring priv) {
    return multiply_hex(env, priv, NULL, 1);
}

JNIEXPORT jstring JNICALL Java_com_norreto_security_kgh_CpoEccBlock_signToHex(JNIEnv *env, jobject self, jstring plain, jstring priv, jstring rand) {
    return sign_hex(env, plain, priv, rand, 0);
}

JNIEXPORT jstring JNICALL Java_com_norreto_security_kgh_CpoEccBlock_verifyToHex(JNIEnv *env, jobject self, jstring sig, jstring pub) {
    return verify_hex(env, sig, pub, NULL, 0);
}

JNIEXPORT jstring JNICALL Java_com_norreto_security_wsc_CpoEccMultiBlocks_signToHex(JNIEnv *env, jobject self, jstring plain, jstring priv, jstring rand) {
    return sign_hex(env, plain, priv, rand, 1);
}

JNIEXPORT jstring JNICALL Java_com_norreto_security_wsc_CpoEccMultiBlocks_verifyToHex(JNIEnv *env, jobject self, jstring sig, jstring pub) {
    return verify_hex(env, sig, pub, NULL, 1);
}

JNIEXPORT jstring JNICALL Java_com_norreto_security_wsc_CpoEccMultiBlocks_verify2ToHex(JNIEnv *env, jobject self, jstring sig, jstring pub1, jstring pub2) {
    return verify_hex(env, sig, pub1, pub2, 1);
}

JNIEXPORT jstring JNICALL Java_com_norreto_security_wsc_CpoEccMultiBlocks_addSignToHex(JNIEnv *env, jobject self, jstring sig, jstring priv) {
    return add_sign_hex(env, sig, priv);
}

JNIEXPORT jstring JNICALL Java_com_norreto_security_wsc_CpoEccMultiBlocks_calcExchangeKey(JNIEnv *env, jobject self, jstring k, jstring pub) {
    return multiply_hex(env, k, pub, 1);
}

#else

JNIEXPORT jstring JNICALL WSC(getPublicKey)(JNIEnv *env, jobject self, jstring priv) {
    return multiply_hex(env, priv, NULL, 1);
}

JNIEXPORT jstring JNICALL WSC(prjPointToCurvePoint)(JNIEnv *env, jobject self, jstring pub) {
    BN_CTX *ctx = BN_CTX_new();
    EC_POINT *q = point(env, pub, ctx);
    jstring result = q ? point_hex(env, q, 0, ctx) : NULL;
    EC_POINT_free(q);
    BN_CTX_free(ctx);
    return result;
}

JNIEXPORT jstring JNICALL WSC(signToHex)(JNIEnv *env, jobject self, jstring plain, jstring priv, jstring rand) {
    return sign_hex(env, plain, priv, rand, 0);
}

JNIEXPORT jstring JNICALL WSC(verifyToHex)(JNIEnv *env, jobject self, jstring sig, jstring pub) {
    return verify_hex(env, sig, pub, NULL, 0);
}

JNIEXPORT jstring JNICALL WSC(verify2ToHex)(JNIEnv *env, jobject self, jstring sig, jstring pub1, jstring pub2) {
    return verify_hex(env, sig, pub1, pub2, 0);
}

JNIEXPORT jstring JNICALL WSC(addSignToHex)(JNIEnv *env, jobject self, jstring sig, jstring priv) {
    return add_sign_hex(env, sig, priv);
}

/* ECDSA over the digest of plain, with the nonce rand mod n, DER-encoded */
JNIEXPORT jstring JNICALL WSC_SHA(signSha, EcdsaToAsn1Hex)(JNIEnv *env, jobject self, jstring plain, jstring priv, jstring rand) {
    long len;
    unsigned char digest[EVP_MAX_MD_SIZE], *der = NULL;
    unsigned int dlen;
    BN_CTX *ctx = BN_CTX_new();
    BN_CTX_start(ctx);
    BIGNUM *d = BN_CTX_get(ctx), *k = BN_CTX_get(ctx), *e = BN_CTX_get(ctx);
    BIGNUM *r = BN_new(), *s = BN_new();
    EC_POINT *R = EC_POINT_new(grp);
    ECDSA_SIG *sig = ECDSA_SIG_new();
    unsigned char *b = unhex(env, plain, &len);
    jstring result = NULL;
    if (b && scalar(env, priv, d, ctx) && scalar(env, rand, k, ctx)) {
        EVP_Digest(b, len, digest, &dlen, MD, NULL);
        /* r = (k*G).x mod n, s = (e + d*r) / k mod n */
        if (BN_bin2bn(digest, dlen, e) && EC_POINT_mul(grp, R, k, NULL, NULL, ctx)
                && EC_POINT_get_affine_coordinates(grp, R, r, NULL, ctx) && BN_nnmod(r, r, n, ctx)
                && BN_mod_mul(s, d, r, n, ctx) && BN_mod_add(s, s, e, n, ctx)
                && BN_mod_inverse(k, k, n, ctx) && BN_mod_mul(s, s, k, n, ctx)
                && ECDSA_SIG_set0(sig, r, s)) {
            r = s = NULL;
            int dl = i2d_ECDSA_SIG(sig, &der);
            result = dl > 0 ? hex(env, der, dl) : NULL;
        }
        if (!result) fail(env, "signing failed");
    }
    OPENSSL_free(b);
    OPENSSL_free(der);
    BN_free(r);
    BN_free(s);
    ECDSA_SIG_free(sig);
    EC_POINT_free(R);
    BN_CTX_end(ctx);
    BN_CTX_free(ctx);
    return result;
}

/* 0 when sig is a valid DER ECDSA signature of plain's digest under the key qx, qy; 1 otherwise */
JNIEXPORT jint JNICALL WSC_SHA(verifySha, EcdsaAsn1ToHex)(JNIEnv *env, jobject self, jstring sigHex, jstring qx, jstring qy, jstring plain) {
    long len, slen, xlen, ylen;
    unsigned char digest[EVP_MAX_MD_SIZE], xy[2 * F];
    unsigned int dlen;
    int valid = 0;
    BN_CTX *ctx = BN_CTX_new();
    BN_CTX_start(ctx);
    BIGNUM *e = BN_CTX_get(ctx), *w = BN_CTX_get(ctx), *u1 = BN_CTX_get(ctx), *u2 = BN_CTX_get(ctx);
    unsigned char *x = unhex(env, qx, &xlen), *y = unhex(env, qy, &ylen), *b = unhex(env, plain, &len);
    unsigned char *s = unhex(env, sigHex, &slen);
    const unsigned char *der = s;
    EC_POINT *q = NULL, *X = EC_POINT_new(grp);
    ECDSA_SIG *sig = s ? d2i_ECDSA_SIG(NULL, &der, slen) : NULL;
    if (x && y && xlen == F && ylen == F) {
        memcpy(xy, x, F);
        memcpy(xy + F, y, F);
        q = to_point(xy, 2 * F, ctx);
    }
    if (q && b && sig) {
        const BIGNUM *r = ECDSA_SIG_get0_r(sig), *sv = ECDSA_SIG_get0_s(sig);
        EVP_Digest(b, len, digest, &dlen, MD, NULL);
        /* X = (e/s)*G + (r/s)*Q; valid when X.x mod n = r */
        valid = !BN_is_zero(r) && !BN_is_zero(sv) && BN_cmp(r, n) < 0 && BN_cmp(sv, n) < 0
            && BN_bin2bn(digest, dlen, e) && BN_mod_inverse(w, sv, n, ctx)
            && BN_mod_mul(u1, e, w, n, ctx) && BN_mod_mul(u2, r, w, n, ctx)
            && EC_POINT_mul(grp, X, u1, q, u2, ctx) && EC_POINT_get_affine_coordinates(grp, X, w, NULL, ctx)
            && BN_nnmod(w, w, n, ctx) && BN_cmp(w, r) == 0;
    }
    /* a key or signature that doesn't parse is only not valid */
    (*env)->ExceptionClear(env);
    ECDSA_SIG_free(sig);
    OPENSSL_free(x);
    OPENSSL_free(y);
    OPENSSL_free(b);
    OPENSSL_free(s);
    EC_POINT_free(q);
    EC_POINT_free(X);
    BN_CTX_end(ctx);
    BN_CTX_free(ctx);
    return valid ? 0 : 1;
}

#endif
