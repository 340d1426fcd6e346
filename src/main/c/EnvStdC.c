/*
 * Native part of com.torbetix.util.EnvStdC: reads and sets the process environment with the
 * C library's getenv and setenv. Names and values pass as ISO-8859-1, one byte a character, as
 * the CGI request reads its query string. Built by the Maven build into target/libEnvStdC.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Copies a Java string into a new C string, one byte a character; free it after use. */
static char *toBytes(JNIEnv *jenv, jstring s)
{
  jsize len = (*jenv)->GetStringLength(jenv, s);
  const jchar *chars = (*jenv)->GetStringChars(jenv, s, NULL);
  char *bytes = malloc(len + 1);
  jsize i;

  if (chars == NULL || bytes == NULL) {
    free(bytes);
    if (chars != NULL)
      (*jenv)->ReleaseStringChars(jenv, s, chars);
    return NULL;
  }
  for (i = 0; i < len; i++)
    bytes[i] = (char)chars[i];
  bytes[len] = '\0';
  (*jenv)->ReleaseStringChars(jenv, s, chars);
  return bytes;
}

JNIEXPORT jstring JNICALL
Java_com_torbetix_util_EnvStdC_getEnv(JNIEnv *jenv, jobject self, jstring name)
{
  char *cname;
  const char *value;
  jchar *chars;
  jstring result;
  size_t len, i;

  if (name == NULL || (cname = toBytes(jenv, name)) == NULL)
    return NULL;
  value = getenv(cname);
  free(cname);
  if (value == NULL)
    return NULL;

  len = strlen(value);
  chars = malloc((len + 1) * sizeof(jchar));
  if (chars == NULL)
    return NULL;
  for (i = 0; i < len; i++)
    chars[i] = (unsigned char)value[i];
  result = (*jenv)->NewString(jenv, chars, (jsize)len);
  free(chars);
  return result;
}

/* A null value removes the variable. */
JNIEXPORT void JNICALL
Java_com_torbetix_util_EnvStdC_setEnv(JNIEnv *jenv, jobject self, jstring name, jstring value)
{
  char *cname, *cvalue;

  if (name == NULL || (cname = toBytes(jenv, name)) == NULL)
    return;
  if (value == NULL) {
    unsetenv(cname);
  } else if ((cvalue = toBytes(jenv, value)) != NULL) {
    setenv(cname, cvalue, 1);
    free(cvalue);
  }
  free(cname);
}
