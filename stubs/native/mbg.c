/*
 * Stand-in for the native library Calnovex.Core: the mailbox gateway, through which outside tools
 * reach the slaves' mailboxes over UDP. MBGStart on a port opens a UDP socket on 127.0.0.1 at that
 * port for the gateway of a master (bound to its network), refused when another master's gateway
 * has the port or the socket cannot be bound; MBGStop stops it and closes the socket; the statistics
 * count the requests that arrive while it runs. Each datagram is an EtherCAT mailbox frame: a 2-byte
 * EtherCAT header (length in bits 0-10, type 5 = mailbox in bits 12-15), the mailbox header (length,
 * address = a slave's configured station address or 0 for the master, channel/priority, type and
 * counter) and its data; the reply goes back to the sender in the same framing. A CoE SDO upload or
 * download request (mailbox type 3, CoE service 2) is answered with the SDO response or abort that
 * SDOread_ex/SDOwrite_ex give (the master's own OD for address 0); a request of another type is
 * answered with as many bytes (the request sent back). Tests can also make a request arrive with the
 * control command
 *   mbg <master> <slave> <bytes>     a request of <bytes> bytes for <slave> (0 = the master itself)
 * A request shorter than a mailbox header (6 bytes; for a datagram: not a whole mailbox frame) is an
 * invalid frame; one for a slave that does not exist is dropped as an unknown target; one for a
 * slave without a running mailbox (no protocol, or not in PREOP, SAFEOP, OP) is forwarded but fails,
 * as is an SDO request the slave's mailbox does not answer (no CoE); any other is forwarded and
 * answered with as many bytes. The command returns 0, or -1 when the gateway does not run.
 */
#include "calnovex.h"

#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/* The SDO services of coe.c, as coe().sdoRead/sdoWrite reach them. */
void   *SDOread_ex(int16_t m, int16_t s, int16_t index, int8_t sub, int32_t ca, int32_t *size, int32_t *abort,
                   int32_t *wkc);
int32_t SDOwrite_ex(int16_t m, int16_t s, int16_t index, int8_t sub, int32_t ca, const void *data, int32_t len,
                    int32_t *abort, int32_t *wkc);

/* MbgStatsNative, 128 bytes. */
typedef struct {
    uint64_t rx_packets, rx_bytes, forwarded_ok, forwarded_failed, timeout_count, invalid_frame, unknown_target,
             unsupported_type, tx_packets, tx_bytes, master_requests;
    uint16_t udp_port;
    uint8_t  is_running, reserved, _pad1[4];
    uint64_t discovery_requests, tcp_connections, tcp_active;
    uint16_t tcp_port;
    uint8_t  tcp_running, selected_master, _pad2[4];
} mbg_stats;
_Static_assert(sizeof(mbg_stats) == 128, "MbgStatsNative is 128 bytes");

typedef struct {
    int       running;
    uint16_t  port;
    mbg_stats st;
    unsigned  gen;          /* generation of the receiver thread that serves the socket */
    pthread_t rx;
} mbg_state;

static mbg_state g_mbg[CNX_MAX_MASTERS + 1];
static unsigned  g_gen;

typedef struct { int m, fd; unsigned gen; } mbg_rx;   /* what a receiver thread serves */

static void mbg_release(cnx_master *m)
{
    /* the receiver closes the socket itself once it sees the gateway gone */
    if (g_mbg[m->index].running) pthread_detach(g_mbg[m->index].rx);
    memset(&g_mbg[m->index], 0, sizeof g_mbg[m->index]);
}
CNX_HOOK(CNX_HOOK_RELEASE, mbg_release)

/* The gateway of master m, NULL when the master is not bound to a network. */
static mbg_state *mbg_get(int m)
{
    cnx_master *mm = cnx_master_get(m);
    return mm && mm->bound ? &g_mbg[m] : NULL;
}

static void *mbg_main(void *arg);

CNX_EXPORT int32_t MBGStart(int16_t m, int16_t port)
{
    uint16_t p = (uint16_t)port;
    cnx_lock();
    mbg_state *g = mbg_get(m);
    int ok = g && p != 0;
    for (int i = 1; ok && i <= CNX_MAX_MASTERS; i++)
        if (i != m && g_mbg[i].running && g_mbg[i].port == p) ok = 0;
    if (ok && g->running && g->port != p) ok = 0;
    if (ok && !g->running) {
        int fd = socket(AF_INET, SOCK_DGRAM, 0);
        struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(p), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
        mbg_rx *rx = malloc(sizeof *rx);
        ok = fd >= 0 && rx && bind(fd, (struct sockaddr *)&a, sizeof a) == 0;
        if (ok) *rx = (mbg_rx){m, fd, g->gen = ++g_gen};
        if (ok && pthread_create(&g->rx, NULL, mbg_main, rx) != 0) ok = 0;
        if (!ok && fd >= 0) close(fd);
        if (!ok) free(rx);
    }
    if (ok) { g->running = 1; g->port = p; }
    cnx_unlock();
    cnx_log(ok ? 2 : 0, "MBGStart: master %d port %u %s", m, p, ok ? "running" : "refused");
    return ok;
}

CNX_EXPORT int32_t MBGStop(int16_t m)
{
    cnx_lock();
    mbg_state *g = mbg_get(m);
    int join = g && g->running;
    pthread_t rx = join ? g->rx : 0;
    if (g) { g->running = 0; g->port = 0; }
    cnx_unlock();
    if (join) pthread_join(rx, NULL);   /* the receiver closes the socket */
    return g != NULL;
}

CNX_EXPORT int32_t MBGIsRunning(int16_t m)
{
    cnx_lock();
    mbg_state *g = mbg_get(m);
    int on = g && g->running;
    cnx_unlock();
    return on;
}

CNX_EXPORT int16_t MBGGetPort(int16_t m)
{
    cnx_lock();
    mbg_state *g = mbg_get(m);
    uint16_t p = g && g->running ? g->port : 0;
    cnx_unlock();
    return (int16_t)p;
}

CNX_EXPORT int32_t MBGGetStats(int16_t m, mbg_stats *out)
{
    cnx_lock();
    mbg_state *g = mbg_get(m);
    if (g && out) {
        *out = g->st;
        out->udp_port = g->running ? g->port : 0;
        out->is_running = (uint8_t)g->running;
        out->selected_master = (uint8_t)m;
    }
    cnx_unlock();
    return g && out;
}

CNX_EXPORT void MBGResetStats(int16_t m)
{
    cnx_lock();
    mbg_state *g = mbg_get(m);
    if (g) memset(&g->st, 0, sizeof g->st);
    cnx_unlock();
}

/* Counts a request of bytes bytes for slave s of mm (0 = the master, -1 = no such slave); 1 when it
 * is forwarded, 0 when it is dropped or fails. */
static int mbg_request(mbg_stats *st, cnx_master *mm, int s, int bytes, int valid)
{
    st->rx_packets++;
    st->rx_bytes += (uint64_t)bytes;
    if (!valid) { st->invalid_frame++; return 0; }
    if (s < 0 || s > mm->nslaves) { st->unknown_target++; return 0; }
    if (s == 0) {
        st->master_requests++;
    } else {
        cnx_slave *sl = &mm->slaves[s];
        int state = sl->state & 0x0F;
        if (sl->lost || !sl->def.mbx || !(state == CNX_PREOP || state == CNX_SAFEOP || state == CNX_OP)) {
            st->forwarded_failed++;
            return 0;
        }
    }
    return 1;
}

static void mbg_answered(mbg_stats *st, int bytes)
{
    st->forwarded_ok++;
    st->tx_packets++;
    st->tx_bytes += (uint64_t)bytes;
}

static int cmd_mbg(const char *args)
{
    int m, s, bytes;
    if (sscanf(args, "%d %d %d", &m, &s, &bytes) != 3 || bytes < 0) return -1;
    mbg_state *g = mbg_get(m);
    if (!g || !g->running) return -1;
    if (mbg_request(&g->st, cnx_master_get(m), s, bytes, bytes >= 6)) mbg_answered(&g->st, bytes);
    return 0;
}
CNX_COMMAND("mbg", cmd_mbg)

/* ---- the UDP side */

static unsigned le16(const uint8_t *p) { return (unsigned)(p[0] | p[1] << 8); }

/* Slave s's answer to the SDO request q (command, index, sub-index, data; mlen bytes of mailbox data
 * in all), as CoE header and SDO after 8 bytes left for the frame headers; NULL when none comes. */
static uint8_t *mbg_sdo(int m, int s, const uint8_t *q, int mlen, int *rn)
{
    int ccs = q[0] >> 5, ca = q[0] >> 4 & 1, exp = q[0] >> 1 & 1;
    int32_t len = 0, ab = 0x05040001, wkc = 1;   /* command specifier not valid */
    int16_t index = (int16_t)le16(q + 1);
    uint8_t *v = NULL;
    if (ccs == 2) v = SDOread_ex((int16_t)m, (int16_t)s, index, (int8_t)q[3], ca, &len, &ab, &wkc);
    if (ccs == 1) {
        int32_t n = exp ? ((q[0] & 1) ? 4 - (q[0] >> 2 & 3) : 4) : (int32_t)(le16(q + 4) | le16(q + 6) << 16);
        if (!exp && (n < 0 || n > mlen - 10)) ab = 0x06070010;   /* data type does not match the length */
        else SDOwrite_ex((int16_t)m, (int16_t)s, index, (int8_t)q[3], ca, exp ? q + 4 : q + 8, n, &ab, &wkc);
    }
    uint8_t *r = wkc > 0 ? calloc(1, 18 + (size_t)len) : NULL;
    if (r) {
        uint8_t *p = r + 10;
        r[9] = ab ? 0x20 : 0x30;                  /* CoE service: abort as SDO request, else SDO response */
        memcpy(p + 1, q + 1, 3);
        if (ab) p[0] = 0x80, p[4] = (uint8_t)ab, p[5] = (uint8_t)(ab >> 8), p[6] = (uint8_t)(ab >> 16), p[7] = (uint8_t)(ab >> 24);
        else if (ccs == 1) p[0] = 0x60;
        else if (len > 0 && len <= 4) p[0] = (uint8_t)(0x43 | (4 - len) << 2 | ca << 4), memcpy(p + 4, v, (size_t)len);
        else p[0] = (uint8_t)(0x41 | ca << 4), p[4] = (uint8_t)len, p[5] = (uint8_t)(len >> 8), memcpy(p + 8, v, (size_t)len);
        *rn = ab || ccs == 1 || len <= 4 ? 18 : 18 + len;
    }
    free(v);
    return r;
}

/* One datagram f of n bytes for master m's gateway g (under the lock): the reply (malloc'd, *rn bytes) or NULL. */
static uint8_t *mbg_udp(mbg_state *g, int m, const uint8_t *f, int n, int *rn)
{
    cnx_master *mm = cnx_master_get(m);
    int mlen = n >= 8 ? (int)le16(f + 2) : 0, elen = n >= 8 ? (int)(le16(f) & 0x7FF) : 0;
    int valid = n >= 8 && f[1] >> 4 == 5 && 6 + mlen <= elen && 2 + elen <= n;
    int addr = valid ? (int)le16(f + 4) : 0, s = addr ? -1 : 0;
    for (int i = 1; addr && i <= mm->nslaves; i++)
        if (mm->slaves[i].station == addr) s = i;
    if (!mbg_request(&g->st, mm, s, n, valid)) return NULL;
    uint8_t *r;
    if ((f[7] & 0x0F) == 3 && mlen >= 10 && f[9] >> 4 == 2) {
        if (!(r = mbg_sdo(m, s, f + 10, mlen, rn))) { g->st.forwarded_failed++; return NULL; }
        int dl = *rn - 8;
        r[0] = (uint8_t)(dl + 6), r[1] = (uint8_t)(0x50 | ((dl + 6) >> 8 & 0x07));
        r[2] = (uint8_t)dl, r[3] = (uint8_t)(dl >> 8);
        memcpy(r + 4, f + 4, 4);                  /* address, channel/priority, type and counter as asked */
    } else if ((r = malloc((size_t)n))) {
        memcpy(r, f, (size_t)n);
        *rn = n;
    }
    if (r) mbg_answered(&g->st, *rn);
    return r;
}

/* Serves the gateway's socket until the gateway that started it stops, then closes the socket. */
static void *mbg_main(void *arg)
{
    mbg_rx rx = *(mbg_rx *)arg;
    free(arg);
    uint8_t f[65536];
    for (;;) {
        struct pollfd pf = {rx.fd, POLLIN, 0};
        int ready = poll(&pf, 1, 20) > 0;
        struct sockaddr_in from;
        socklen_t fl = sizeof from;
        uint8_t *r = NULL;
        int rn = 0;
        cnx_lock();
        mbg_state *g = &g_mbg[rx.m];
        if (!g->running || g->gen != rx.gen) { cnx_unlock(); break; }
        int n = ready ? (int)recvfrom(rx.fd, f, sizeof f, MSG_DONTWAIT, (struct sockaddr *)&from, &fl) : -1;
        if (n >= 0) r = mbg_udp(g, rx.m, f, n, &rn);
        cnx_unlock();
        if (r) sendto(rx.fd, r, (size_t)rn, 0, (struct sockaddr *)&from, fl);
        free(r);
    }
    close(rx.fd);
    return NULL;
}
