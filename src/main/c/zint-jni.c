/*
 * JNI side of com.velsatro.freelancer82.zint_android.jni.Zint over libzint (zint.h).
 * Java holds int handles; a table maps each handle (index + 1) to its zint_symbol.
 */
#include <jni.h>
#include <string.h>
#include <zint.h>

#define MAX_SYMBOLS 256
#define JNI_FN(name) Java_com_velsatro_freelancer82_zint_1android_jni_Zint_##name

static struct zint_symbol *symbols[MAX_SYMBOLS];

static struct zint_symbol *symbol_of(jint handle)
{
    if (handle < 1 || handle > MAX_SYMBOLS) return NULL;
    return symbols[handle - 1];
}

/* Copies a Java string into a char array of the given size, always NUL-terminated. */
static void copy_string(JNIEnv *env, jstring value, char *dest, size_t size)
{
    const char *chars;
    if (value == NULL) {
        dest[0] = '\0';
        return;
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return;
    strncpy(dest, chars, size - 1);
    dest[size - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

#define INT_SETTER(name, field) \
    JNIEXPORT void JNICALL JNI_FN(name)(JNIEnv *env, jclass cls, jint handle, jint value) \
    { struct zint_symbol *s = symbol_of(handle); if (s) s->field = value; }

#define STRING_SETTER(name, field) \
    JNIEXPORT void JNICALL JNI_FN(name)(JNIEnv *env, jclass cls, jint handle, jstring value) \
    { struct zint_symbol *s = symbol_of(handle); if (s) copy_string(env, value, (char *) s->field, sizeof(s->field)); }

INT_SETTER(setSymbology, symbology)
INT_SETTER(setHeight, height)
INT_SETTER(setWhitespace_1width, whitespace_width)
INT_SETTER(setBorder_1width, border_width)
INT_SETTER(setOutput_1options, output_options)
INT_SETTER(setOption_11, option_1)
INT_SETTER(setOption_12, option_2)
INT_SETTER(setOption_13, option_3)
INT_SETTER(setShow_1hrt, show_hrt)
INT_SETTER(setInput_1mode, input_mode)
STRING_SETTER(setFgcolour, fgcolour)
STRING_SETTER(setBgcolour, bgcolour)
STRING_SETTER(setOutfile, outfile)
STRING_SETTER(setText, text)
STRING_SETTER(setPrimary, primary)

JNIEXPORT void JNICALL JNI_FN(setScale)(JNIEnv *env, jclass cls, jint handle, jfloat value)
{
    struct zint_symbol *s = symbol_of(handle);
    if (s) s->scale = value;
}

JNIEXPORT jstring JNICALL JNI_FN(getErrtxt)(JNIEnv *env, jclass cls, jint handle)
{
    struct zint_symbol *s = symbol_of(handle);
    return (*env)->NewStringUTF(env, s ? s->errtxt : "");
}

JNIEXPORT jint JNICALL JNI_FN(create)(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < MAX_SYMBOLS; i++) {
        if (symbols[i] == NULL) {
            symbols[i] = ZBarcode_Create();
            return symbols[i] ? i + 1 : 0;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL JNI_FN(clear)(JNIEnv *env, jclass cls, jint handle)
{
    struct zint_symbol *s = symbol_of(handle);
    if (s) ZBarcode_Clear(s);
}

JNIEXPORT void JNICALL JNI_FN(delete)(JNIEnv *env, jclass cls, jint handle)
{
    struct zint_symbol *s = symbol_of(handle);
    if (s) {
        ZBarcode_Delete(s);
        symbols[handle - 1] = NULL;
    }
}

static jint encode_bytes(JNIEnv *env, jint handle, jbyteArray data)
{
    struct zint_symbol *s = symbol_of(handle);
    jsize length;
    jbyte *bytes;
    jint ret;
    if (s == NULL || data == NULL) return ZINT_ERROR_INVALID_DATA;
    length = (*env)->GetArrayLength(env, data);
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return ZINT_ERROR_MEMORY;
    ret = ZBarcode_Encode(s, (const unsigned char *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

/* The string's UTF-8 bytes, by String.getBytes("UTF-8"). */
JNIEXPORT jint JNICALL JNI_FN(encode)(JNIEnv *env, jclass cls, jint handle, jstring text)
{
    jclass stringClass;
    jmethodID getBytes;
    jbyteArray bytes;
    if (text == NULL) return ZINT_ERROR_INVALID_DATA;
    stringClass = (*env)->GetObjectClass(env, text);
    getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (bytes == NULL) return ZINT_ERROR_ENCODING_PROBLEM;
    return encode_bytes(env, handle, bytes);
}

JNIEXPORT jint JNICALL JNI_FN(hexencode)(JNIEnv *env, jclass cls, jint handle, jbyteArray text)
{
    return encode_bytes(env, handle, text);
}

JNIEXPORT jint JNICALL JNI_FN(print)(JNIEnv *env, jclass cls, jint handle, jint outputType)
{
    struct zint_symbol *s = symbol_of(handle);
    if (s == NULL) return ZINT_ERROR_MEMORY;
    return ZBarcode_Print(s, outputType);
}
