/*
 * Stand-in for the native library Calnovex.Core: the mailbox gateway, through which outside tools
 * reach the slaves' mailboxes over UDP. No socket is opened: MBGStart on a port marks the gateway
 * of a master (bound to its network) running there, refused when another master's gateway has the
 * port; MBGStop stops it; the statistics count the requests that arrive while it runs. The segment
 * has no outside tool, so tests make a request arrive with the control command
 *   mbg <master> <slave> <bytes>     a request of <bytes> bytes for <slave> (0 = the master itself)
 * A request shorter than a mailbox header (6 bytes) is an invalid frame; one for a slave that does
 * not exist is dropped as an unknown target; one for a slave without a running mailbox (no protocol, or
 * not in PREOP, SAFEOP, OP) is forwarded but fails; any other is forwarded and answered with as many
 * bytes. The command returns 0, or -1 when the gateway does not run.
 */
#include "calnovex.h"

#include <stdio.h>
#include <string.h>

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
} mbg_state;

static mbg_state g_mbg[CNX_MAX_MASTERS + 1];

static void mbg_release(cnx_master *m)
{
    memset(&g_mbg[m->index], 0, sizeof g_mbg[m->index]);
}
CNX_HOOK(CNX_HOOK_RELEASE, mbg_release)

/* The gateway of master m, NULL when the master is not bound to a network. */
static mbg_state *mbg_get(int m)
{
    cnx_master *mm = cnx_master_get(m);
    return mm && mm->bound ? &g_mbg[m] : NULL;
}

CNX_EXPORT int32_t MBGStart(int16_t m, int16_t port)
{
    uint16_t p = (uint16_t)port;
    cnx_lock();
    mbg_state *g = mbg_get(m);
    int ok = g && p != 0;
    for (int i = 1; ok && i <= CNX_MAX_MASTERS; i++)
        if (i != m && g_mbg[i].running && g_mbg[i].port == p) ok = 0;
    if (ok && g->running && g->port != p) ok = 0;
    if (ok) { g->running = 1; g->port = p; }
    cnx_unlock();
    cnx_log(ok ? 2 : 0, "MBGStart: master %d port %u %s", m, p, ok ? "running" : "refused");
    return ok;
}

CNX_EXPORT int32_t MBGStop(int16_t m)
{
    cnx_lock();
    mbg_state *g = mbg_get(m);
    if (g) { g->running = 0; g->port = 0; }
    cnx_unlock();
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

static int cmd_mbg(const char *args)
{
    int m, s, bytes;
    if (sscanf(args, "%d %d %d", &m, &s, &bytes) != 3 || bytes < 0) return -1;
    mbg_state *g = mbg_get(m);
    if (!g || !g->running) return -1;
    mbg_stats *st = &g->st;
    st->rx_packets++;
    st->rx_bytes += (uint64_t)bytes;
    if (bytes < 6) { st->invalid_frame++; return 0; }
    cnx_master *mm = cnx_master_get(m);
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
    st->forwarded_ok++;
    st->tx_packets++;
    st->tx_bytes += (uint64_t)bytes;
    return 0;
}
CNX_COMMAND("mbg", cmd_mbg)
