#include <jni.h>

/* Adds the first length bytes of one preview frame, read as unsigned 0..255, into the sums of
 * dataTmp at the same index. The sums are ints, so they grow past 255 without wrapping. */
JNIEXPORT void JNICALL Java_com_norvedex_manageclickphoto_MainActivity_updateResultArrayByJNI
		(JNIEnv *env, jobject thiz, jintArray dataTmp, jbyteArray data, jint length) {
	jint *sum = (*env)->GetIntArrayElements(env, dataTmp, NULL);
	jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
	jint i;
	for (i = 0; i < length; i++)
		sum[i] += (unsigned char) frame[i];
	(*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, dataTmp, sum, 0);
}
