/*
 * Stand-in for the app's native heatmap renderer, libdailysync_native_map (C++ not in this repo;
 * a renderer). Plain: a load keeps the tiles' revision and their vertex and path counts (DLVT
 * header, little-endian u32 at bytes 8 and 12), render returns the revision of the mesh it has
 * uploaded, and every pick misses. Nothing is drawn. Built by the Maven build with gcc for the
 * machine it runs on.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
  jlong loaded_revision;
  jlong uploaded_revision;
  jint vertex_count;
  jint path_count;
} Renderer;

#define JNI(name) Java_expo_modules_dailysyncnativemap_DailySyncHeatmapLayerHost_##name
#define RENDERER(handle) ((Renderer *)(intptr_t)(handle))

static uint32_t u32(const jbyte *bytes, int offset) {
  const unsigned char *b = (const unsigned char *)bytes + offset;
  return (uint32_t)b[0] | ((uint32_t)b[1] << 8) | ((uint32_t)b[2] << 16) | ((uint32_t)b[3] << 24);
}

JNIEXPORT jlong JNICALL JNI(nativeCreate)(JNIEnv *env, jobject self) {
  return (jlong)(intptr_t)calloc(1, sizeof(Renderer));
}

JNIEXPORT void JNICALL JNI(nativeDestroy)(JNIEnv *env, jobject self, jlong handle) {
  free(RENDERER(handle));
}

JNIEXPORT jboolean JNICALL JNI(nativeLoadTiles)(JNIEnv *env, jobject self, jlong handle, jobjectArray tiles,
                                                jobjectArray demKeys, jobjectArray demHeights, jlong revision,
                                                jboolean requireComplete) {
  Renderer *renderer = RENDERER(handle);
  jint vertices = 0, paths = 0;
  jsize count = (*env)->GetArrayLength(env, tiles);
  for (jsize i = 0; i < count; i++) {
    jbyteArray tile = (jbyteArray)(*env)->GetObjectArrayElement(env, tiles, i);
    jsize size = (*env)->GetArrayLength(env, tile);
    jbyte *bytes = (*env)->GetByteArrayElements(env, tile, NULL);
    int valid = size >= 32 && memcmp(bytes, "DLVT", 4) == 0;
    if (valid) {
      vertices += (jint)u32(bytes, 8);
      paths += (jint)u32(bytes, 12);
    }
    (*env)->ReleaseByteArrayElements(env, tile, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, tile);
    if (!valid && requireComplete) return JNI_FALSE;
  }
  renderer->loaded_revision = revision;
  renderer->vertex_count = vertices;
  renderer->path_count = paths;
  return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI(nativeCancelPendingLoads)(JNIEnv *env, jobject self, jlong handle) {}

JNIEXPORT void JNICALL JNI(nativeClearGeometry)(JNIEnv *env, jobject self, jlong handle) {
  Renderer *renderer = RENDERER(handle);
  renderer->loaded_revision = 0;
  renderer->vertex_count = 0;
  renderer->path_count = 0;
}

JNIEXPORT void JNICALL JNI(nativeInitialize)(JNIEnv *env, jobject self, jlong handle) {}

JNIEXPORT void JNICALL JNI(nativeDeinitialize)(JNIEnv *env, jobject self, jlong handle) {
  RENDERER(handle)->uploaded_revision = 0;
}

JNIEXPORT jlong JNICALL JNI(nativeRender)(JNIEnv *env, jobject self, jlong handle, jdoubleArray matrix, jfloat width,
                                          jfloat height, jboolean terrainEnabled) {
  Renderer *renderer = RENDERER(handle);
  renderer->uploaded_revision = renderer->loaded_revision;
  return renderer->uploaded_revision;
}

JNIEXPORT void JNICALL JNI(nativeSetOpacity)(JNIEnv *env, jobject self, jlong handle, jfloat opacity) {}

JNIEXPORT void JNICALL JNI(nativeSetMulticolor)(JNIEnv *env, jobject self, jlong handle, jboolean multicolor) {}

JNIEXPORT void JNICALL JNI(nativeSetHeatmapPalette)(JNIEnv *env, jobject self, jlong handle, jintArray packed) {}

JNIEXPORT jint JNICALL JNI(nativeGetVertexCount)(JNIEnv *env, jobject self, jlong handle) {
  return RENDERER(handle)->vertex_count;
}

JNIEXPORT jint JNICALL JNI(nativeGetPathCount)(JNIEnv *env, jobject self, jlong handle) {
  return RENDERER(handle)->path_count;
}

JNIEXPORT void JNICALL JNI(nativeSetLineWidth)(JNIEnv *env, jobject self, jlong handle, jfloat widthPx) {}

JNIEXPORT void JNICALL JNI(nativeSetReferencePoint)(JNIEnv *env, jobject self, jlong handle, jdouble relativeX,
                                                    jdouble relativeY, jfloat mapboxX, jfloat mapboxY) {}

JNIEXPORT jobjectArray JNICALL JNI(nativePickActivity)(JNIEnv *env, jobject self, jlong handle, jfloat x, jfloat y,
                                                       jdoubleArray matrix, jfloat width, jfloat height,
                                                       jfloat hitRadiusPx, jfloatArray outMetrics) {
  return NULL;
}

JNIEXPORT void JNICALL JNI(nativeSetHighlightedActivity)(JNIEnv *env, jobject self, jlong handle, jstring activityId) {}
