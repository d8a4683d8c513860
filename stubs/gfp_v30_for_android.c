/*
 * Stand-in for the reader maker's native library libgfp_v30_for_android, which is not to be had:
 * the nine natives of GfpVerifyWell, on the reader's frame and a plain block-mean feature.
 * It is no fingerprint algorithm.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_zenvozo_verify_GfpVerifyWell_##name
#define GET(arr) (unsigned char *) (*env)->GetByteArrayElements(env, arr, NULL)
#define FREE(arr, p) (*env)->ReleaseByteArrayElements(env, arr, (jbyte *) p, JNI_ABORT)
#define LEN 258

static int score(const unsigned char *tpt, const unsigned char *ftr)
{
	int i, diff = 0;
	for (i = 2; i < LEN; i++)
		diff += abs(tpt[i] - ftr[i]);
	return 100 - diff / 256;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *buf, int len)
{
	jbyteArray arr = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) buf);
	return arr;
}

JNIEXPORT jint FN(FPMatch)(JNIEnv *env, jobject o, jbyteArray tpt, jbyteArray ftr, jint threshold)
{
	unsigned char *t = GET(tpt), *f = GET(ftr);
	int s = score(t, f);
	FREE(tpt, t);
	FREE(ftr, f);
	return s >= threshold ? s : 0;
}

JNIEXPORT jint FN(SearchMatch)(JNIEnv *env, jobject o, jint cnt, jbyteArray tpts, jbyteArray ftr, jintArray id)
{
	unsigned char *t = GET(tpts), *f = GET(ftr);
	jint best = 0, i, s;
	for (i = 0; i < cnt; i++)
		if ((s = score(t + i * LEN, f)) >= 80 && s > best) {
			best = s;
			(*env)->SetIntArrayRegion(env, id, 0, 1, &i);
		}
	FREE(tpts, t);
	FREE(ftr, f);
	return best;
}

JNIEXPORT jbyteArray FN(FPGetTemplate)(JNIEnv *env, jobject o, jbyteArray f1, jbyteArray f2, jbyteArray f3)
{
	unsigned char *a = GET(f1), *b = GET(f2), *c = GET(f3), tpt[LEN];
	int i;
	for (i = 0; i < LEN; i++)
		tpt[i] = (a[i] + b[i] + c[i]) / 3;
	FREE(f1, a);
	FREE(f2, b);
	FREE(f3, c);
	return bytes(env, tpt, LEN);
}

JNIEXPORT jbyteArray FN(FPGetFeature)(JNIEnv *env, jobject o, jbyteArray image, jint width, jint height, jint top)
{
	unsigned char *img = GET(image), ftr[LEN] = { 0x03, 0x01 };
	int bw = width / 16, bh = (height - top) / 16, i, x, y;
	for (i = 0; i < 256; i++) {
		long sum = 0;
		for (y = top + i / 16 * bh; y < top + (i / 16 + 1) * bh; y++)
			for (x = i % 16 * bw; x < (i % 16 + 1) * bw; x++)
				sum += img[y * width + x];
		ftr[2 + i] = sum / (bw * bh);
	}
	FREE(image, img);
	return bytes(env, ftr, LEN);
}

/* The 1078 bytes before the pixels of an 8-bit grey bottom-up BMP, in upper-case hex. */
static jstring bmp_header(JNIEnv *env, unsigned int w, unsigned int h)
{
	unsigned char b[1078] = { 'B', 'M' };
	unsigned int fields[8][2] = { { 2, 1078 + w * h }, { 10, 1078 }, { 14, 40 }, { 18, w },
		{ 22, h }, { 26, 1 | 8 << 16 }, { 34, w * h }, { 46, 256 } };
	char hex[2 * 1078 + 1];
	int i;
	for (i = 0; i < 32; i++)
		b[fields[i / 4][0] + i % 4] = fields[i / 4][1] >> (8 * (i % 4));
	for (i = 0; i < 256; i++)
		b[54 + 4 * i] = b[55 + 4 * i] = b[56 + 4 * i] = i;
	for (i = 0; i < 1078; i++)
		sprintf(hex + 2 * i, "%02X", b[i]);
	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring FN(GetFpc1020BmpHeader)(JNIEnv *env, jobject o) { return bmp_header(env, 192, 192); }

JNIEXPORT jstring FN(GetFpc1011BmpHeader)(JNIEnv *env, jobject o) { return bmp_header(env, 152, 200); }

JNIEXPORT jint FN(GetDataLen)(JNIEnv *env, jobject o, jbyteArray frame)
{
	unsigned char *f = GET(frame);
	int len = f[5] << 8 | f[6];
	FREE(frame, f);
	return len;
}

JNIEXPORT jbyte FN(CheckSum)(JNIEnv *env, jobject o, jbyteArray buf, jint offset, jint len)
{
	unsigned char *b = GET(buf), sum = 0;
	int i;
	for (i = offset; i < offset + len; i++)
		sum += b[i];
	FREE(buf, b);
	return sum;
}

JNIEXPORT jbyteArray FN(PackData)(JNIEnv *env, jobject o, jbyte cmd, jbyte p1, jbyte p2, jbyte paraH, jbyteArray data, jint len)
{
	unsigned char *f = malloc(9 + len);
	int i;
	jbyteArray frame;
	f[0] = 0xEF, f[1] = cmd, f[2] = p1, f[3] = p2, f[4] = paraH, f[5] = len >> 8, f[6] = len;
	if (len > 0)
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) f + 7);
	for (f[7 + len] = 0, i = 1; i < 7 + len; i++)
		f[7 + len] += f[i];
	f[8 + len] = 0x0D;
	frame = bytes(env, f, 9 + len);
	free(f);
	return frame;
}
