/*
 * Stand-in for the native library Calnovex.Core: the mailbox statistics and the gate every mailbox
 * protocol call passes. Each transaction the protocol areas simulate is counted per (master, slave,
 * mailbox type) and read back through EcxMbxGetStats; the counters start at zero when the master
 * binds its network. A slave has counters only for the protocols the segment file gives it
 * (mbx=..., fsoe), so the statistics of any other protocol cannot be read. Each transaction of a
 * mailbox protocol (FSoE frames travel in the process data) also advances the slave's mailbox
 * counter 1..7 (GetSlaveMbxCount; 0 before the first since the master bound its network).
 */
#include "calnovex.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* MbxStatsNative, 72 bytes. */
typedef struct {
    uint64_t total_sent, total_received, total_timeout, total_mbx_error, total_proto_error, total_cancelled;
    int32_t  last_error_code, _pad1;
    uint64_t last_error_time_us, total_latency_us;
} mbx_stats;
_Static_assert(sizeof(mbx_stats) == 72, "MbxStatsNative is 72 bytes");

static mbx_stats g_stats[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1][16];
static uint8_t   g_counter[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

/* Mailbox type (AoE 0x01, EoE 0x02, CoE 0x03, FoE 0x04, SoE 0x05, FSoE 0x08, VoE 0x0F) -> support. */
static int has_type(const cnx_slave *sl, int type)
{
    switch (type) {
    case 0x01: return sl->def.mbx & CNX_MBX_AOE;
    case 0x02: return sl->def.mbx & CNX_MBX_EOE;
    case 0x03: return sl->def.mbx & CNX_MBX_COE;
    case 0x04: return sl->def.mbx & CNX_MBX_FOE;
    case 0x05: return sl->def.mbx & CNX_MBX_SOE;
    case 0x08: return sl->def.fsoe;
    case 0x0F: return sl->def.mbx & CNX_MBX_VOE;
    default:   return 0;
    }
}

static void stats_release(cnx_master *m)
{
    memset(g_stats[m->index], 0, sizeof g_stats[m->index]);
    memset(g_counter[m->index], 0, sizeof g_counter[m->index]);
}
CNX_HOOK(CNX_HOOK_RELEASE, stats_release)

void cnx_mbx_record(cnx_master *m, int s, int protocol_type, int ok, int error_code)
{
    if (!m || s < 1 || s > CNX_MAX_SLAVES || protocol_type < 0 || protocol_type > 15) return;
    cnx_lock();
    mbx_stats *st = &g_stats[m->index][s][protocol_type];
    st->total_sent++;
    if (protocol_type != 0x08) g_counter[m->index][s] = (uint8_t)(g_counter[m->index][s] % 7 + 1);
    if (ok) {
        st->total_received++;
    } else {
        if (error_code > 0) { st->total_received++; st->total_proto_error++; }
        else if (error_code == CNX_MBX_ERR_TIMEOUT) st->total_timeout++;
        else if (error_code == CNX_MBX_ERR_CANCELLED) st->total_cancelled++;
        else st->total_mbx_error++;
        st->last_error_code = error_code;
        st->last_error_time_us = (uint64_t)(cnx_now_ns() / 1000);
    }
    cnx_unlock();
    cnx_log(3, "Mailbox: master %d slave %d type 0x%02X %s (code %d)", m->index, s, protocol_type,
            ok ? "ok" : "failed", ok ? 0 : error_code);
}

/* 0 = ok (the Java side treats any other value as a failed read). */
CNX_EXPORT int32_t EcxMbxGetStats(int16_t mi, int16_t s, int8_t type, void *out)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(mi, s);
    int rc = -1;
    if (sl && out && has_type(sl, type)) {
        memcpy(out, &g_stats[mi][s][(int)type], sizeof(mbx_stats));
        rc = 0;
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT int8_t GetSlaveMbxCount(int16_t mi, int16_t s)
{
    cnx_lock();
    int8_t v = cnx_slave_get(mi, s) ? (int8_t)g_counter[mi][s] : 0;
    cnx_unlock();
    return v;
}

CNX_EXPORT void EcxMbxResetStats(int16_t mi, int16_t s, int8_t type)
{
    cnx_lock();
    if (cnx_slave_get(mi, s) && type >= 0 && type <= 15) memset(&g_stats[mi][s][(int)type], 0, sizeof(mbx_stats));
    cnx_unlock();
}

cnx_slave *cnx_mbx_slave(int m, int s, int bit, int local)
{
    cnx_slave *sl = cnx_slave_get(m, s);
    const char *why = NULL;
    if (!sl) why = "no such slave";
    else if (sl->lost) why = "slave lost";
    else if (!(sl->def.mbx & bit)) why = "protocol not supported by the slave";
    else if (!local) {
        int st = sl->state & 0x0F;
        if (!(st == CNX_PREOP || st == CNX_SAFEOP || st == CNX_OP || (st == CNX_BOOT && bit == CNX_MBX_FOE)))
            why = "mailbox not running in this state";
    }
    if (!why) return sl;
    cnx_log(1, "Mailbox: master %d slave %d protocol bit 0x%02X refused: %s", m, s, bit, why);
    return NULL;
}

int cnx_mbx_pause(int64_t end_ns)
{
    if (cnx_now_ns() >= end_ns) return 0;
    struct timespec ts = {0, 1000000};
    nanosleep(&ts, NULL);
    return 1;
}

int cnx_mbx_hex(const char *text, uint8_t **out)
{
    *out = NULL;
    if (!text || !strcmp(text, "-")) return 0;
    size_t n = strlen(text);
    if (n % 2) return -1;
    uint8_t *b = n ? malloc(n / 2) : NULL;
    for (size_t i = 0; i < n / 2; i++) {
        unsigned v;
        if (!isxdigit((unsigned char)text[2 * i]) || !isxdigit((unsigned char)text[2 * i + 1])
            || sscanf(text + 2 * i, "%2x", &v) != 1) { free(b); return -1; }
        b[i] = (uint8_t)v;
    }
    *out = b;
    return (int)(n / 2);
}
