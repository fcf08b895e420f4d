#include <jni.h>
JNIEXPORT jint JNICALL Java_demo_Nat_add(JNIEnv *env, jobject self, jint a, jint b) { return a + b; }
JNIEXPORT jint JNICALL Java_demo_Nat_twice(JNIEnv *env, jclass cls, jint a) { return 2 * a; }
