/*
 * libhost_scan: the natives of com.valvania.lan.scanner.main.HostScan.
 * getmacaddr reads the kernel's neighbour table; gethostnamenew asks a host for its NetBIOS name
 * with a node status query to UDP port 137.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/time.h>

#define NO_MAC "00:00:00:00:00:00"
#define NBNS_TIMEOUT_MS 1000

JNIEXPORT jstring JNICALL Java_com_valvania_lan_scanner_main_HostScan_getmacaddr(JNIEnv *env, jobject self, jstring jip) {
    const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
    char mac[18] = NO_MAC;
    char line[256], addr[64], hw[32];
    FILE *arp = fopen("/proc/net/arp", "r");
    if (arp) {
        while (fgets(line, sizeof line, arp)) {
            if (sscanf(line, "%63s %*s %*s %31s", addr, hw) == 2 && strcmp(addr, ip) == 0 && strlen(hw) == 17) {
                strcpy(mac, hw);
                break;
            }
        }
        fclose(arp);
    }
    (*env)->ReleaseStringUTFChars(env, jip, ip);
    return (*env)->NewStringUTF(env, mac);
}

/* A node status request for the name "*": header, encoded name, type NBSTAT, class IN. */
static int build_query(unsigned char *q) {
    static const unsigned char header[12] = {0x13, 0x37, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    int n = 0, i;
    memcpy(q, header, 12);
    n = 12;
    q[n++] = 32;
    for (i = 0; i < 16; i++) {
        unsigned char c = i == 0 ? '*' : 0;
        q[n++] = 'A' + (c >> 4);
        q[n++] = 'A' + (c & 0x0f);
    }
    q[n++] = 0;
    q[n++] = 0; q[n++] = 0x21;   /* NBSTAT */
    q[n++] = 0; q[n++] = 0x01;   /* IN */
    return n;
}

/*
 * The answer's name table: the first unique name with suffix 0x00 (the workstation), else the
 * first name, as ASCII. Returns its length after trailing spaces are cut, 0 when the answer is
 * malformed.
 */
static int parse_node_status(const unsigned char *r, int len, char *name) {
    int p = 12, count, i, pick = -1;
    if (len < 12 || (r[3] & 0x0f) != 0 || r[7] == 0) return 0;
    if (p < len && (r[p] & 0xc0) == 0xc0) {
        p += 2;
    } else {
        while (p < len && r[p] != 0) p += r[p] + 1;
        p++;
    }
    p += 10;                     /* type, class, TTL, data length */
    if (p >= len) return 0;
    count = r[p++];
    for (i = 0; i < count && p + 18 * (i + 1) <= len; i++) {
        const unsigned char *e = r + p + 18 * i;
        if (pick < 0) pick = i;
        if (e[15] == 0x00 && !(e[16] & 0x80)) { pick = i; break; }
    }
    if (pick < 0) return 0;
    for (i = 0; i < 15; i++) {
        unsigned char c = r[p + 18 * pick + i];
        name[i] = c >= 0x20 && c < 0x7f ? c : ' ';
    }
    for (i = 15; i > 0 && name[i - 1] == ' '; i--);
    name[i] = 0;
    return i;
}

JNIEXPORT jstring JNICALL Java_com_valvania_lan_scanner_main_HostScan_gethostnamenew(JNIEnv *env, jobject self, jstring jip) {
    const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
    unsigned char query[64], reply[1024];
    char name[16] = "";
    struct sockaddr_in to;
    struct timeval tv = {NBNS_TIMEOUT_MS / 1000, (NBNS_TIMEOUT_MS % 1000) * 1000};
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    memset(&to, 0, sizeof to);
    to.sin_family = AF_INET;
    to.sin_port = htons(137);
    if (s >= 0 && inet_pton(AF_INET, ip, &to.sin_addr) == 1) {
        int n = build_query(query);
        setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        if (sendto(s, query, n, 0, (struct sockaddr *) &to, sizeof to) == n) {
            int got = recv(s, reply, sizeof reply, 0);
            if (got > 0) parse_node_status(reply, got, name);
        }
    }
    if (s >= 0) close(s);
    (*env)->ReleaseStringUTFChars(env, jip, ip);
    return (*env)->NewStringUTF(env, name);
}
