/*
 * Stand-in for the meter's native signal-analysis runner (libAinaRunner), loaded by
 * com.alveren.aina.AinaRunner. It has no audio input and no sensor, and it sends nothing by
 * itself: it only records what it is given, appends log lines to the log file named at create,
 * and answers the debug console's messages (see answer_debug below).
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define LOG_TAG "AinaRunner"
#define MAX_FIELDS 16

typedef struct {
    jint testType;
    jint sampleRate;
    jint bufferSize;
    jshort hysteresis;
    char *logPath;      /* debug log file, NULL when none */
    char *csvPath;      /* CSV file set by DEBUG_CSV_FILE_PATH, NULL when none */
    char *lastStatus;   /* last status given to handleUIDoneEvent */
    int fatalError;
    int headsetConnected;
    int fileLogging;
    int audioLogging;
    int hasConfig;      /* set by DEBUG_CONFIG_MSG */
    int alternating;    /* LED mode is RED_BLUE_ALTERNATING */
    long led1Duty;
    long led2Duty;
    long analyses;      /* DEBUG_ANALYZE_STRIP calls answered so far */
    int hasValues;
    jint red;
    jint blue;
} Runner;

static Runner *runner_of(jlong handle) {
    return (Runner *) (intptr_t) handle;
}

/* Appends the UTF-8 form of a code point to out; returns the number of bytes written. */
static size_t put_utf8(char *out, unsigned long cp) {
    if (cp < 0x80) {
        out[0] = (char) cp;
        return 1;
    }
    if (cp < 0x800) {
        out[0] = (char) (0xC0 | (cp >> 6));
        out[1] = (char) (0x80 | (cp & 0x3F));
        return 2;
    }
    if (cp < 0x10000) {
        out[0] = (char) (0xE0 | (cp >> 12));
        out[1] = (char) (0x80 | ((cp >> 6) & 0x3F));
        out[2] = (char) (0x80 | (cp & 0x3F));
        return 3;
    }
    out[0] = (char) (0xF0 | (cp >> 18));
    out[1] = (char) (0x80 | ((cp >> 12) & 0x3F));
    out[2] = (char) (0x80 | ((cp >> 6) & 0x3F));
    out[3] = (char) (0x80 | (cp & 0x3F));
    return 4;
}

/*
 * Returns a malloc'd standard UTF-8 copy of a Java string (an unpaired surrogate becomes '?'),
 * or NULL for a null string or no memory.
 */
static char *copy_string(JNIEnv *env, jstring str) {
    jsize length;
    jsize i;
    const jchar *chars;
    char *copy;
    size_t n = 0;

    if (str == NULL)
        return NULL;
    length = (*env)->GetStringLength(env, str);
    chars = (*env)->GetStringChars(env, str, NULL);
    if (chars == NULL)
        return NULL;
    /* Each UTF-16 unit takes at most 3 bytes; a surrogate pair takes 4 for its two units. */
    copy = malloc((size_t) length * 3 + 1);
    if (copy != NULL) {
        for (i = 0; i < length; i++) {
            unsigned long c = chars[i];
            if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length
                    && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
                c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
                i++;
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                c = '?';
            }
            n += put_utf8(copy + n, c);
        }
        copy[n] = '\0';
    }
    (*env)->ReleaseStringChars(env, str, chars);
    return copy;
}

/* Appends "<level>/<tag>: <msg>" to the log file; does nothing when it cannot be opened. */
static void write_log(const Runner *runner, jchar level, const char *tag, const char *msg) {
    FILE *file;
    char levelText[4];

    if (runner == NULL || runner->logPath == NULL)
        return;
    file = fopen(runner->logPath, "a");
    if (file == NULL)
        return;
    levelText[put_utf8(levelText, level >= 0xD800 && level <= 0xDFFF ? '?' : level)] = '\0';
    fprintf(file, "%s/%s: %s\n", levelText,
            tag != NULL ? tag : "null", msg != NULL ? msg : "null");
    fclose(file);
}

/* Splits buf in place at each comma; returns the number of fields (empty ones included). */
static int split_fields(char *buf, char **fields, int max) {
    int count = 0;
    char *p = buf;

    while (count < max) {
        char *comma = strchr(p, ',');
        fields[count++] = p;
        if (comma == NULL)
            break;
        *comma = '\0';
        p = comma + 1;
    }
    return count;
}

static int present(char **fields, int count, int index) {
    return index < count && fields[index][0] != '\0';
}

/* Parses a whole number, clamped to the int range; anything unparsable reads as 0. */
static long parse_long(const char *text) {
    long value = strtol(text, NULL, 10);
    if (value > INT_MAX)
        return INT_MAX;
    if (value < INT_MIN)
        return INT_MIN;
    return value;
}

static jint clamp_int(long long value) {
    if (value > INT_MAX)
        return INT_MAX;
    if (value < INT_MIN)
        return INT_MIN;
    return (jint) value;
}

static const char *set_csv_file(Runner *runner, const char *path) {
    FILE *file;
    char *copy;

    if (path[0] == '\0')
        return "";
    file = fopen(path, "w");
    if (file == NULL)
        return "";
    fputs("red,blue\n", file);
    fclose(file);
    copy = malloc(strlen(path) + 1);
    if (copy == NULL)
        return "";
    strcpy(copy, path);
    free(runner->csvPath);
    runner->csvPath = copy;
    return "OK";
}

/*
 * The stand-in's analysis: with n the number of analyses so far (this one included),
 * red = LED1 duty cycle * n and blue = LED2 duty cycle * n in alternating mode, else
 * LED1 duty cycle * n. Both are clamped to the int range. It needs a config first.
 */
static const char *analyze_strip(Runner *runner) {
    FILE *file;

    if (!runner->hasConfig)
        return "";
    if (runner->analyses < INT_MAX)
        runner->analyses++;
    runner->red = clamp_int((long long) runner->led1Duty * runner->analyses);
    runner->blue = clamp_int((long long) (runner->alternating ? runner->led2Duty
                                                              : runner->led1Duty)
                             * runner->analyses);
    runner->hasValues = 1;
    if (runner->csvPath != NULL) {
        file = fopen(runner->csvPath, "a");
        if (file != NULL) {
            fprintf(file, "%d,%d\n", (int) runner->red, (int) runner->blue);
            fclose(file);
        }
    }
    return "OK";
}

/*
 * Answers one debug console message (buf is modified). "OK" for a known command whose fields
 * are present, "" for an unknown command or missing fields. DEBUG_GET_ANALYZED_VALUES writes
 * "<red>,<blue>" to out instead.
 */
static const char *answer_debug(Runner *runner, char *buf, char *out, size_t outSize) {
    char *fields[MAX_FIELDS];
    int count;
    int i;

    /* The path is the whole rest of the message, so it may hold commas. */
    if (strncmp(buf, "DEBUG_CSV_FILE_PATH,", 20) == 0)
        return set_csv_file(runner, buf + 20);
    if (strncmp(buf, "DEBUG_PHONE_INFO,", 17) == 0) {
        if (buf[17] == '\0')
            return "";
        write_log(runner, 'I', LOG_TAG, buf + 17);
        return "OK";
    }

    count = split_fields(buf, fields, MAX_FIELDS);
    if (strcmp(fields[0], "DEBUG_CONFIG_MSG") == 0) {
        /* gain, ATIME, LED mode, LED1 duty cycle and period, then LED2's when alternating */
        int alternating;
        for (i = 1; i <= 5; i++) {
            if (!present(fields, count, i))
                return "";
        }
        alternating = strcmp(fields[3], "RED_BLUE_ALTERNATING") == 0;
        if (alternating && (!present(fields, count, 6) || !present(fields, count, 7)))
            return "";
        runner->alternating = alternating;
        runner->led1Duty = parse_long(fields[4]);
        runner->led2Duty = alternating ? parse_long(fields[6]) : 0;
        runner->hasConfig = 1;
        return "OK";
    }
    if (strcmp(fields[0], "DEBUG_CALIB_MSG") == 0) {
        /* device ID, then four red and four blue values */
        for (i = 1; i <= 9; i++) {
            if (!present(fields, count, i))
                return "";
        }
        return "OK";
    }
    if (strcmp(fields[0], "DEBUG_FILE_LOGGING") == 0
            || strcmp(fields[0], "DEBUG_AUDIO_LOGGING") == 0) {
        int enabled;
        if (count != 2 || (strcmp(fields[1], "0") != 0 && strcmp(fields[1], "1") != 0))
            return "";
        enabled = fields[1][0] == '1';
        if (strcmp(fields[0], "DEBUG_FILE_LOGGING") == 0)
            runner->fileLogging = enabled;
        else
            runner->audioLogging = enabled;
        return "OK";
    }
    if (count == 1 && strcmp(fields[0], "DEBUG_ANALYZE_STRIP") == 0)
        return analyze_strip(runner);
    if (count == 1 && strcmp(fields[0], "DEBUG_GET_ANALYZED_VALUES") == 0) {
        if (!runner->hasValues)
            return "";
        snprintf(out, outSize, "%d,%d", (int) runner->red, (int) runner->blue);
        return out;
    }
    return "";
}

JNIEXPORT jlong JNICALL Java_com_alveren_aina_AinaRunner_create(JNIEnv *env, jclass clazz,
        jint testType, jint sampleRate, jint bufferSize, jshort hysteresis, jstring logPath) {
    Runner *runner;

    (void) clazz;
    if (sampleRate <= 0 || bufferSize <= 0)
        return 0;
    runner = calloc(1, sizeof(Runner));
    if (runner == NULL)
        return 0;
    runner->testType = testType;
    runner->sampleRate = sampleRate;
    runner->bufferSize = bufferSize;
    runner->hysteresis = hysteresis;
    runner->logPath = copy_string(env, logPath);
    runner->fileLogging = 1;
    return (jlong) (intptr_t) runner;
}

JNIEXPORT void JNICALL Java_com_alveren_aina_AinaRunner_dispose(JNIEnv *env, jclass clazz,
        jlong handle) {
    Runner *runner = runner_of(handle);

    (void) env;
    (void) clazz;
    if (runner == NULL)
        return;
    free(runner->logPath);
    free(runner->csvPath);
    free(runner->lastStatus);
    free(runner);
}

JNIEXPORT jboolean JNICALL Java_com_alveren_aina_AinaRunner_loadConfig(JNIEnv *env,
        jclass clazz, jlong handle, jstring configName, jstring path) {
    char *name;
    char *dir;
    char *file = NULL;
    struct stat st;
    jboolean found = JNI_FALSE;

    (void) clazz;
    if (runner_of(handle) == NULL)
        return JNI_FALSE;
    name = copy_string(env, configName);
    dir = copy_string(env, path);
    if (name != NULL && dir != NULL) {
        /* "<path>/<configName>.json" */
        size_t size = strlen(dir) + strlen(name) + 7;
        file = malloc(size);
        if (file != NULL) {
            snprintf(file, size, "%s/%s.json", dir, name);
            found = stat(file, &st) == 0 && S_ISREG(st.st_mode) ? JNI_TRUE : JNI_FALSE;
        }
    }
    free(file);
    free(dir);
    free(name);
    return found;
}

JNIEXPORT void JNICALL Java_com_alveren_aina_AinaRunner_log(JNIEnv *env, jclass clazz,
        jlong handle, jchar level, jstring tag, jstring msg) {
    Runner *runner = runner_of(handle);
    char *tagText;
    char *msgText;

    (void) clazz;
    if (runner == NULL)
        return;
    tagText = copy_string(env, tag);
    msgText = copy_string(env, msg);
    write_log(runner, level, tagText, msgText);
    free(msgText);
    free(tagText);
}

JNIEXPORT void JNICALL Java_com_alveren_aina_AinaRunner_handleUIDoneEvent(JNIEnv *env,
        jclass clazz, jlong handle, jstring status) {
    Runner *runner = runner_of(handle);
    size_t size;
    char *line;

    (void) clazz;
    if (runner == NULL)
        return;
    free(runner->lastStatus);
    runner->lastStatus = copy_string(env, status);
    size = (runner->lastStatus != NULL ? strlen(runner->lastStatus) : 4) + 10;
    line = malloc(size);
    if (line != NULL) {
        snprintf(line, size, "UI done: %s",
                 runner->lastStatus != NULL ? runner->lastStatus : "null");
        write_log(runner, 'I', LOG_TAG, line);
        free(line);
    }
}

JNIEXPORT void JNICALL Java_com_alveren_aina_AinaRunner_handleFatalError(JNIEnv *env,
        jclass clazz, jlong handle) {
    Runner *runner = runner_of(handle);

    (void) env;
    (void) clazz;
    if (runner == NULL)
        return;
    runner->fatalError = 1;
    write_log(runner, 'E', LOG_TAG, "Fatal error");
}

JNIEXPORT void JNICALL Java_com_alveren_aina_AinaRunner_notifyHeadsetState(JNIEnv *env,
        jclass clazz, jlong handle, jboolean connected) {
    Runner *runner = runner_of(handle);

    (void) env;
    (void) clazz;
    if (runner == NULL)
        return;
    runner->headsetConnected = connected ? 1 : 0;
    write_log(runner, 'I', LOG_TAG,
              connected ? "Headset connected" : "Headset disconnected");
}

JNIEXPORT jstring JNICALL Java_com_alveren_aina_AinaRunner_handleDebugMessage(JNIEnv *env,
        jclass clazz, jlong handle, jstring msg) {
    Runner *runner = runner_of(handle);
    char *buf;
    char out[32];
    jstring answer;

    (void) clazz;
    if (runner == NULL)
        return (*env)->NewStringUTF(env, "");
    buf = copy_string(env, msg);
    if (buf == NULL)
        return (*env)->NewStringUTF(env, "");
    answer = (*env)->NewStringUTF(env, answer_debug(runner, buf, out, sizeof(out)));
    free(buf);
    return answer;
}
