/*
 * Stand-in for the native side of com.codecs.G729 (the audio codec library com.codecs is not
 * served): real G.729 through Debian's libbcg729. 8 kHz, 80 16-bit samples <-> one 10-byte frame.
 * encode takes the whole 80-sample frames of what it is given, decode the whole 10-byte frames.
 * The coder states live in the instance's long fields "encoder" and "decoder" (0 while closed).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define FRAME_SAMPLES 80
#define FRAME_BYTES 10

static jfieldID field(JNIEnv *env, jobject thiz, const char *name)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, "J");
}

static void *get_state(JNIEnv *env, jobject thiz, const char *name)
{
	return (void *) (intptr_t) (*env)->GetLongField(env, thiz, field(env, thiz, name));
}

static void set_state(JNIEnv *env, jobject thiz, const char *name, void *state)
{
	(*env)->SetLongField(env, thiz, field(env, thiz, name), (jlong) (intptr_t) state);
}

JNIEXPORT void JNICALL Java_com_codecs_G729_init(JNIEnv *env, jobject thiz)
{
	if (get_state(env, thiz, "encoder") == NULL)
		set_state(env, thiz, "encoder", initBcg729EncoderChannel(0));
	if (get_state(env, thiz, "decoder") == NULL)
		set_state(env, thiz, "decoder", initBcg729DecoderChannel());
}

JNIEXPORT void JNICALL Java_com_codecs_G729_close(JNIEnv *env, jobject thiz)
{
	bcg729EncoderChannelContextStruct *encoder = get_state(env, thiz, "encoder");
	bcg729DecoderChannelContextStruct *decoder = get_state(env, thiz, "decoder");

	if (encoder != NULL)
		closeBcg729EncoderChannel(encoder);
	if (decoder != NULL)
		closeBcg729DecoderChannel(decoder);
	set_state(env, thiz, "encoder", NULL);
	set_state(env, thiz, "decoder", NULL);
}

JNIEXPORT jint JNICALL Java_com_codecs_G729_encode(JNIEnv *env, jobject thiz, jshortArray in,
	jint offset, jbyteArray out, jint size)
{
	bcg729EncoderChannelContextStruct *encoder = get_state(env, thiz, "encoder");
	int frames = size > 0 ? size / FRAME_SAMPLES : 0;
	int16_t samples[FRAME_SAMPLES];
	uint8_t bits[FRAME_BYTES];
	uint8_t length;
	int written = 0, i;

	if (encoder == NULL)
		return 0;
	for (i = 0; i < frames; i++) {
		(*env)->GetShortArrayRegion(env, in, offset + i * FRAME_SAMPLES, FRAME_SAMPLES, samples);
		if ((*env)->ExceptionCheck(env))
			return written;
		length = 0;
		bcg729Encoder(encoder, samples, bits, &length);
		(*env)->SetByteArrayRegion(env, out, written, length, (const jbyte *) bits);
		if ((*env)->ExceptionCheck(env))
			return written;
		written += length;
	}
	return written;
}

JNIEXPORT jint JNICALL Java_com_codecs_G729_decode(JNIEnv *env, jobject thiz, jbyteArray in,
	jshortArray out, jint size)
{
	bcg729DecoderChannelContextStruct *decoder = get_state(env, thiz, "decoder");
	int frames = size > 0 ? size / FRAME_BYTES : 0;
	uint8_t bits[FRAME_BYTES];
	int16_t samples[FRAME_SAMPLES];
	int i;

	if (decoder == NULL)
		return 0;
	for (i = 0; i < frames; i++) {
		(*env)->GetByteArrayRegion(env, in, i * FRAME_BYTES, FRAME_BYTES, (jbyte *) bits);
		if ((*env)->ExceptionCheck(env))
			return i * FRAME_SAMPLES;
		bcg729Decoder(decoder, bits, FRAME_BYTES, 0, 0, 0, samples);
		(*env)->SetShortArrayRegion(env, out, i * FRAME_SAMPLES, FRAME_SAMPLES, samples);
		if ((*env)->ExceptionCheck(env))
			return i * FRAME_SAMPLES;
	}
	return frames * FRAME_SAMPLES;
}
