/*
 * The infoct library behind com.galnolix.reportinfo.jni.Native and NativeInfo: each function asks
 * the system directly (sysinfo, uname, statfs, stat, getifaddrs, ioctl, prctl, the dynamic linker
 * and /proc/self) and hands the answer back unchanged.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statfs.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>
#include <unistd.h>

extern char **environ;

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_galnolix_reportinfo_jni_Native_##name

static jobjectArray to_string_array(JNIEnv *env, char **items, int count) {
    jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        jstring item = (*env)->NewStringUTF(env, items[i]);
        (*env)->SetObjectArrayElement(env, array, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    return array;
}

static int is_vpn_name(const char *name) {
    return strncmp(name, "tun", 3) == 0 || strncmp(name, "ppp", 3) == 0;
}

NATIVE(jlong, getMemTotalSize)(JNIEnv *env, jclass cls) {
    struct sysinfo info;
    if (sysinfo(&info) != 0) return -1;
    return (jlong) info.totalram * info.mem_unit;
}

NATIVE(jobjectArray, uname)(JNIEnv *env, jclass cls) {
    struct utsname name;
    if (uname(&name) != 0) return NULL;
    char *fields[] = {name.sysname, name.nodename, name.release, name.version, name.machine};
    return to_string_array(env, fields, 5);
}

NATIVE(jlong, getFsType)(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL) return -1;
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    struct statfs fs;
    int rc = statfs(cpath, &fs);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return rc == 0 ? (jlong) fs.f_type : -1;
}

NATIVE(jlong, getDataUserAccessTime)(JNIEnv *env, jclass cls) {
    struct stat st;
    return stat("/data/user", &st) == 0 ? (jlong) st.st_atime : -1;
}

NATIVE(jint, checkVpnUsage)(JNIEnv *env, jclass cls) {
    struct ifaddrs *list, *ifa;
    int found = 0;
    if (getifaddrs(&list) != 0) return -1;
    for (ifa = list; ifa != NULL; ifa = ifa->ifa_next) {
        if ((ifa->ifa_flags & IFF_UP) && is_vpn_name(ifa->ifa_name)) found = 1;
    }
    freeifaddrs(list);
    return found;
}

NATIVE(jstring, checkVpnByIoctl)(JNIEnv *env, jclass cls) {
    char buf[4096], names[2048] = "";
    struct ifconf conf = {.ifc_len = sizeof(buf), .ifc_buf = buf};
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0 || ioctl(fd, SIOCGIFCONF, &conf) != 0) {
        if (fd >= 0) close(fd);
        return (*env)->NewStringUTF(env, strerror(errno));
    }
    close(fd);
    for (int i = 0; i < conf.ifc_len / (int) sizeof(struct ifreq); i++) {
        if (names[0]) strncat(names, ",", sizeof(names) - strlen(names) - 1);
        strncat(names, conf.ifc_req[i].ifr_name, sizeof(names) - strlen(names) - 1);
    }
    return (*env)->NewStringUTF(env, names);
}

NATIVE(jobjectArray, getEnvironmentVariables)(JNIEnv *env, jclass cls) {
    int count = 0;
    while (environ[count] != NULL) count++;
    return to_string_array(env, environ, count);
}

static jstring symbol_address(JNIEnv *env, const char *symbol) {
    char text[32] = "0";
    void *address = dlsym(RTLD_DEFAULT, symbol);
    if (address != NULL) snprintf(text, sizeof(text), "%p", address);
    return (*env)->NewStringUTF(env, text);
}

NATIVE(jstring, getRtldDbDlactivityAddress)(JNIEnv *env, jclass cls) {
    return symbol_address(env, "rtld_db_dlactivity");
}

NATIVE(jlong, getRtldDbDlactivityValue)(JNIEnv *env, jclass cls) {
    int64_t *address = dlsym(RTLD_DEFAULT, "rtld_db_dlactivity");
    return address != NULL ? (jlong) *address : 0;
}

NATIVE(jstring, getDlStartAddress)(JNIEnv *env, jclass cls) {
    return symbol_address(env, "_dl_start");
}

NATIVE(jint, getDumpableStatus)(JNIEnv *env, jclass cls) {
    return prctl(PR_GET_DUMPABLE);
}

NATIVE(jint, getDumpableDebugStatus)(JNIEnv *env, jclass cls) {
    char line[256];
    int tracer = -1;
    FILE *status = fopen("/proc/self/status", "r");
    if (status == NULL) return -1;
    while (fgets(line, sizeof(line), status) != NULL) {
        if (sscanf(line, "TracerPid: %d", &tracer) == 1) break;
    }
    fclose(status);
    return tracer;
}

static int write_file(JNIEnv *env, jstring target, const void *data, size_t size) {
    if (target == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, target, path);
    if (out == NULL) return -1;
    size_t written = fwrite(data, 1, size, out);
    return fclose(out) == 0 && written == size ? 0 : -1;
}

NATIVE(jint, getVvar)(JNIEnv *env, jclass cls, jint size, jstring target) {
    char line[512];
    unsigned long start = 0, end = 0;
    FILE *maps = fopen("/proc/self/maps", "r");
    if (maps == NULL || size <= 0) return -1;
    while (fgets(line, sizeof(line), maps) != NULL) {
        if (strstr(line, "[vvar]") != NULL && sscanf(line, "%lx-%lx", &start, &end) == 2) break;
        start = 0;
    }
    fclose(maps);
    if (start == 0) return -2;
    size_t length = (size_t) size < end - start ? (size_t) size : end - start;
    char *data = malloc(length);
    int mem = open("/proc/self/mem", O_RDONLY);
    ssize_t got = mem >= 0 ? pread(mem, data, length, (off_t) start) : -1;
    if (mem >= 0) close(mem);
    /* Kernels that map [vvar] as raw page frames refuse it through /proc/self/mem with EIO; the
       mapping itself is still readable from inside the process. */
    if (got < 0 && errno == EIO) {
        memcpy(data, (const void *) start, length);
        got = (ssize_t) length;
    }
    int rc = got == (ssize_t) length ? write_file(env, target, data, length) : -3;
    free(data);
    return rc;
}

NATIVE(jint, getSystemLibInodes)(JNIEnv *env, jclass cls, jint limit, jstring target) {
    char line[1024], path[768], key[772], seen[64 * 1024] = "\n", out[128 * 1024] = "";
    unsigned long inode;
    int count = 0;
    FILE *maps = fopen("/proc/self/maps", "r");
    if (maps == NULL) return -1;
    while (count < limit && fgets(line, sizeof(line), maps) != NULL) {
        if (sscanf(line, "%*s %*s %*s %*s %lu %767s", &inode, path) != 2) continue;
        size_t n = strlen(path);
        snprintf(key, sizeof(key), "\n%s\n", path);
        if (n < 3 || strcmp(path + n - 3, ".so") != 0 || strstr(seen, key) != NULL) continue;
        if (strlen(seen) + n + 2 >= sizeof(seen) || strlen(out) + n + 24 >= sizeof(out)) break;
        strcat(seen, key + 1);
        snprintf(out + strlen(out), sizeof(out) - strlen(out), "%s %lu\n", path, inode);
        count++;
    }
    fclose(maps);
    return write_file(env, target, out, strlen(out));
}

JNIEXPORT jstring JNICALL Java_com_galnolix_reportinfo_jni_NativeInfo_getBinderVersion(JNIEnv *env, jobject self) {
    struct { int32_t protocol_version; } version;
    char text[128];
    int fd = open("/dev/binder", O_RDONLY | O_CLOEXEC);
    if (fd < 0 || ioctl(fd, _IOWR('b', 9, version), &version) != 0) {
        snprintf(text, sizeof(text), "%s /dev/binder: %s", fd < 0 ? "open" : "ioctl", strerror(errno));
    } else {
        snprintf(text, sizeof(text), "%d", version.protocol_version);
    }
    if (fd >= 0) close(fd);
    return (*env)->NewStringUTF(env, text);
}
