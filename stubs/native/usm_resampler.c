/*
 * Stands for the bundled native r8brain build (usm_resampler) that R8brainResampler loads from
 * /native/; no registry serves it. The same four JNI functions are written here over Debian's
 * libsoxr: one mono stream resampler per handle, doubles in and out. soxr removes its own filter
 * delay, so the output starts with the first input sample; early calls may return nothing until
 * the filter is filled, and the zeros that the Java side feeds after the input flush the rest.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        stubs/native/usm_resampler.c -lsoxr -o target/classes/native/libusm_resampler.so
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <soxr.h>

typedef struct {
    soxr_t soxr;
    int max_in;
    int capacity;
    double *in;
    double *out;
} resampler;

static void throw_io(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

static void release(resampler *r) {
    if (r->soxr != NULL) {
        soxr_delete(r->soxr);
    }
    free(r->in);
    free(r->out);
    free(r);
}

JNIEXPORT jlong JNICALL Java_com_js_usongmanage_export_R8brainResampler_create(
        JNIEnv *env, jclass cls, jdouble source_rate, jdouble target_rate, jint max_in) {
    (void) cls;
    if (!(source_rate > 0) || !(target_rate > 0) || max_in < 1) {
        throw_io(env, "Invalid resampler arguments");
        return 0;
    }
    resampler *r = calloc(1, sizeof *r);
    if (r == NULL) {
        throw_io(env, "Out of memory for the resampler");
        return 0;
    }
    r->max_in = max_in;
    /* One block of input gives at most its scaled length; the margin covers what soxr holds back
     * from one call and releases with the next. */
    r->capacity = (int) ceil(max_in * (target_rate / source_rate)) + 1024;
    r->in = malloc(sizeof(double) * (size_t) max_in);
    r->out = malloc(sizeof(double) * (size_t) r->capacity);
    soxr_io_spec_t io = soxr_io_spec(SOXR_FLOAT64_I, SOXR_FLOAT64_I);
    soxr_quality_spec_t quality = soxr_quality_spec(SOXR_VHQ, 0);
    soxr_error_t error = NULL;
    if (r->in != NULL && r->out != NULL) {
        r->soxr = soxr_create(source_rate, target_rate, 1, &error, &io, &quality, NULL);
    }
    if (r->soxr == NULL) {
        release(r);
        throw_io(env, error != NULL ? error : "Could not create the resampler");
        return 0;
    }
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_com_js_usongmanage_export_R8brainResampler_outputCapacity(
        JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    return ((resampler *) (intptr_t) handle)->capacity;
}

JNIEXPORT jint JNICALL Java_com_js_usongmanage_export_R8brainResampler_process(
        JNIEnv *env, jclass cls, jlong handle, jdoubleArray input, jint frames, jdoubleArray output) {
    (void) cls;
    resampler *r = (resampler *) (intptr_t) handle;
    if (frames < 0 || frames > r->max_in) {
        throw_io(env, "Resampler block is larger than its maximum input length");
        return 0;
    }
    (*env)->GetDoubleArrayRegion(env, input, 0, frames, r->in);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    /* soxr may take less input than offered when the output space runs short, so it is called
     * until the whole block is used. */
    size_t used = 0;
    size_t produced = 0;
    while (used < (size_t) frames) {
        size_t in_done = 0;
        size_t out_done = 0;
        soxr_error_t error = soxr_process(r->soxr, r->in + used, (size_t) frames - used, &in_done,
                r->out + produced, (size_t) r->capacity - produced, &out_done);
        if (error != NULL) {
            throw_io(env, error);
            return 0;
        }
        used += in_done;
        produced += out_done;
        if (in_done == 0 && out_done == 0) {
            throw_io(env, "Resampler output exceeds its capacity");
            return 0;
        }
    }
    if ((size_t) (*env)->GetArrayLength(env, output) < produced) {
        throw_io(env, "Resampler output block is too small");
        return 0;
    }
    (*env)->SetDoubleArrayRegion(env, output, 0, (jsize) produced, r->out);
    return (jint) produced;
}

JNIEXPORT void JNICALL Java_com_js_usongmanage_export_R8brainResampler_destroy(
        JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    release((resampler *) (intptr_t) handle);
}
