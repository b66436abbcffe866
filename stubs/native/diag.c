/*
 * Stand-in for the native library Calnovex.Core: diagnostics, statistics, the working counter (WKC),
 * slave liveness, the real-OP judges, the recovery ladder and the realtime counters.
 *
 * Every counter counts what the stand-in did. Each cycle of the process-data thread is one frame
 * per group: its period and jitter against the loop cycle, the WKC it brought back (cnx_actual_wkc
 * against the expected one, or the one SetExpectedWKC set), and whether it came back at all (it is
 * lost while every slave of the segment is unplugged: nothing closes the line). RecordPDOCycleStart
 * and RecordWKC feed the same figures from the caller's own cycle. Port error counters are the
 * slaves' ESC registers 0x0300-0x0313. Each slave counts the cycles in which it added less than its
 * share to the WKC (lost, or outputs not yet in OP): its cyclic WC error counter, the ETG.1510
 * 0xAnnn:0E the master's OD (coe.c) reports. The stand-in has no kernel driver, realtime scheduler, SMI
 * counter or WDK path, so those counters stay zero.
 *
 * Slave loss is simulated with two CalnovexSimControl commands:
 *   unplug <master> <slave>   the slave drops off the segment: it is lost, answers nothing, adds
 *                             nothing to the WKC; its neighbour towards the master counts a lost
 *                             link on port 1; its mailbox turns degraded; the discovery callback
 *                             reports it absent; the recovery ladder holds it (class A).
 *   replug <master> <slave>   the slave is back, powered up in INIT; the discovery callback reports
 *                             it present and the recovery ladder (level L1) brings it back to the
 *                             state of the other slaves, step by step through the ESM.
 * Both return 0, or -1 when the slave does not exist or is already in that condition.
 */
#include "calnovex.h"

#include <stdio.h>
#include <string.h>

/* ------------------------------------------------------------------ native layouts */

/* internal_diagnostics_t, 287,520 bytes, natural alignment. */
typedef struct {
    uint32_t CacheCnt, RTcnt, cycle_count, ErrorCacheCnt, ErrorCnt;
    int16_t  WKC, ExpectedWKC;
    int32_t  CycleTimeSpan;
    uint32_t frame_errors, lost_frames, checksum_errors, timeout_frames;
    int32_t  rx_error_count[2048], tx_error_count[2048];
    uint16_t lost_link_count[2048], invalid_frame_count[2048];
    uint16_t working_counter_errors, consecutive_wkc_errors;
    uint32_t total_wkc_mismatches;
    int64_t  cycle_start_time;
    double   cycle_time_accumulator;
    int64_t  last_snapshot_time;
    uint32_t snapshot_cycle_count;
    double   last_cycle_time_us;
    double   cur_sec_jitter_acc, cur_sec_jitter_max;
    uint32_t cur_sec_jitter_count;
    uint8_t  _rest[287520 - 24692];
} diag_block;
_Static_assert(sizeof(diag_block) == 287520, "internal_diagnostics_t is 287,520 bytes");
_Static_assert(offsetof(diag_block, lost_link_count) == 16428, "lost_link_count@16428");
_Static_assert(offsetof(diag_block, cycle_start_time) == 24632, "cycle_start_time@24632");
_Static_assert(offsetof(diag_block, cur_sec_jitter_count) == 24688, "cur_sec_jitter_count@24688");

/* diagnostics_summary_t, 192 bytes, natural alignment. */
typedef struct {
    int32_t  total_errors;
    double   error_rate_per_1000;
    int16_t  worst_link_quality;
    uint16_t worst_slave_index;
    int32_t  redundancy_active, primary_port_ok, secondary_port_ok;
    uint32_t primary_port_errors_window, secondary_port_errors_window;
    int32_t  rt_frequency, cycle_time_us;
    double   packet_loss_percent, mailbox_avg_latency_us, mailbox_max_latency_us, avg_cycle_time_us,
             bus_avg_jitter_us, bus_max_jitter_us, bus_clean_max_jitter_us;
    int32_t  bus_cycle_hz;
    double   bus_roundtrip_us;
    uint32_t smi_count;
    double   smi_peak_us;
    uint8_t  topology_mode, _reserved;
    uint16_t break_point_count;
    int32_t  rt_alarm[9];
    int64_t  rt_alarm_last_tick_ms;
    int32_t  dc_max_drift_ns;
    uint16_t dc_ref_clock_slave;
    uint8_t  dc_all_in_sync, dc_has_dc;
} diag_summary;
_Static_assert(sizeof(diag_summary) == 192, "diagnostics_summary_t is 192 bytes");
_Static_assert(offsetof(diag_summary, smi_count) == 120, "smi_count@120");
_Static_assert(offsetof(diag_summary, rt_alarm_last_tick_ms) == 176, "rt_alarm_last_tick_ms@176");

typedef struct {
    int32_t TotalCycles, SuccessfulCycles, FailedCycles, TimeoutCycles;
    double  AverageCycleTimeUs, MaxCycleTimeUs, MinCycleTimeUs;
} comm_stats;
_Static_assert(sizeof(comm_stats) == 40, "CommunicationStats is 40 bytes");

typedef struct {
    int32_t size, version, verdict, slave_count, op_count, degraded_count, unknown_count, wkc_actual,
            wkc_expected, flags;
} real_op_result;
_Static_assert(sizeof(real_op_result) == 40, "EcRealOpResult is 40 bytes");

typedef struct {
    uint8_t  level, step, last_step, fail_reason;
    uint16_t fail_alsc, retry_count;
    uint32_t backoff_remain_ms, step_elapsed_ms, skip_frames, _pad0;
    int64_t  seq;
    uint8_t  flags, last_result_ok, reserved0, reserved1;
} ladder_status;
_Static_assert(sizeof(ladder_status) == 40, "LadderStatusNative is 40 bytes");

typedef struct {
    uint8_t rebuild_req_pending, rebuild_active, rebuild_fail, alarm_only, handoff_busy, a_suppressed,
            bad_persistent, ladder_exhausted;
    int32_t backoff_remain_ms, trigger_blocked_total, bad_since_ms, rebuild_total;
    int64_t seq;
} master_ladder;
_Static_assert(sizeof(master_ladder) == 32, "MasterLadderNative is 32 bytes");

typedef struct {
    int32_t  seq;
    int16_t  slave;
    uint8_t  kind, from_level, to_level, from_step, to_step, reason, ok;
    uint16_t alsc;
    uint32_t tick_ms;
} recovery_event;
_Static_assert(sizeof(recovery_event) == 20, "RecoveryEventNative is 20 bytes");

typedef struct {
    double  error_per_sec, cycle_hz, avg_jitter_us;
    int32_t filled, reserved;
} cs_window_stats;
_Static_assert(sizeof(cs_window_stats) == 32, "CsWindowStatsNative is 32 bytes");

typedef struct {
    int32_t CyclicLostFrames, AcyclicLostFrames, CyclicFramesPerSec, AcyclicFramesPerSec;
    int16_t MasterState;
} master_diag_data;
_Static_assert(sizeof(master_diag_data) == 20, "MasterDiagData is 20 bytes");

/* ------------------------------------------------------------------ per-master state */

/* Recovery ladder values (SlaveRecoveryLevel, Step, Reason, EventKind, Class, Result). */
enum { LV_IDLE = 0, LV_CLASSIFY = 1, LV_HOLD_A = 2, LV_L1_STATE = 3, LV_DONE = 8, LV_FAIL_WAIT = 9 };
enum { ST_NONE = 0, ST_PREFLIGHT_ADDR = 1, ST_PREFLIGHT_IDENT = 2, ST_WAIT_PREOP = 5, ST_WAIT_SAFEOP = 7,
       ST_VERIFY_EXIT = 10, ST_DONE = 16 };
enum { RS_NONE = 0, RS_FRAME_NOT_SENT = 6, RS_OP_NOT_REACHED = 8, RS_CLASS_A_PAUSED = 12 };
enum { EV_STEP = 0, EV_LEVEL = 1, EV_L1_RESULT = 2, EV_PAUSE_A = 7 };
#define CLASS_A      1
#define FLAG_PAUSED  0x01
#define RING         256
#define CS_WINDOW    16

/* Liveness reason codes of SlaveLivenessReason. */
enum { LIVE_PROBE_REPLIED = 1, LIVE_DATA_CONTRIBUTED = 2, LIVE_PROBE_STREAK_LOST = 3, LIVE_UNCONFIGURED = 6 };

typedef struct {
    int      lost_state;          /* state the slave held when it was unplugged */
    int      mbx_degraded;
    uint32_t degraded_count;
    uint32_t clean_op_cycles;     /* consecutive cycles in clean OP */
    int      wc;                  /* contribution in the last cycle (-1 before the first) */
    uint32_t wc_errors;           /* cycles it added less than its share to the WKC */
    int      probe_act, probe_exp;
    int64_t  probe_ns;            /* when the per-slave WKC probe last sampled (0 = never) */
    uint8_t  port_stats[16];      /* GetSlavePortErrorStats: rx, invalid, lost, forwarded rx (4 ports each) */
    ladder_status ladder;
} diag_slave;

typedef struct {
    diag_block    blk;
    diag_summary  sum;
    comm_stats    comm;
    int           enabled;
    uint16_t      expected_override;     /* SetExpectedWKC, 0 = none */
    int64_t       cycles_at_bind;
    /* timing */
    int64_t       last_ns, sec_start_ns;
    uint32_t      sec_cycles, late_frames;
    double        jitter_sum, jitter_max;   /* since reset, µs */
    uint64_t      jitter_n;
    double        comm_sum_us;               /* periods since ResetCommunicationStats, and how many */
    uint32_t      comm_n;
    /* frames and WKC */
    uint32_t      frames;
    int           have_wkc;
    uint16_t      wkc_act, wkc_exp;          /* last cycle */
    int64_t       wc_seq;
    uint32_t      lost_total[8], lost_consec[8], lost_max[8];
    /* per-slave probe */
    int16_t       probe_mode;
    /* CS window */
    struct { int64_t ns, errors, cycles; } cs[CS_WINDOW];
    int           cs_n, cs_head;
    /* recovery ladder */
    recovery_event ev[RING];
    int64_t       seq;
    int64_t       bad_since_ns;
    diag_slave    sl[CNX_MAX_SLAVES + 1];
} diag_master;

static diag_master g_dm[CNX_MAX_MASTERS + 1];

/* The diagnostics of master m when it is bound to a network; NULL otherwise. */
static diag_master *dm_of(int m, cnx_master **out)
{
    cnx_master *mm = cnx_master_get(m);
    if (out) *out = mm;
    return mm && mm->bound ? &g_dm[m] : NULL;
}

static void diag_bind(cnx_master *m)
{
    diag_master *d = &g_dm[m->index];
    memset(d, 0, sizeof *d);
    d->enabled = 1;
    d->cycles_at_bind = m->cycles;
    for (int s = 0; s <= CNX_MAX_SLAVES; s++) d->sl[s].wc = -1;
}
CNX_HOOK(CNX_HOOK_BIND, diag_bind)

static void diag_release(cnx_master *m) { memset(&g_dm[m->index], 0, sizeof g_dm[m->index]); }
CNX_HOOK(CNX_HOOK_RELEASE, diag_release)

static int nib(int s) { return s & 0x0F; }

static int expected_wkc(cnx_master *m, diag_master *d)
{
    return d->expected_override ? d->expected_override : cnx_expected_wkc(m);
}

/* What slave s adds to the WKC now (inputs from SAFEOP, outputs in OP), and what it should add. */
static int slave_wkc(cnx_master *m, int s, int expected)
{
    cnx_slave *sl = &m->slaves[s];
    int in = sl->def.in_bytes > 0, out = sl->def.out_bytes > 0, st = nib(sl->state);
    if (expected) return in + 2 * out;
    if (sl->lost || st < CNX_SAFEOP || st == CNX_BOOT) return 0;
    return in + (st == CNX_OP ? 2 * out : 0);
}

static int all_lost(cnx_master *m)
{
    for (int s = 1; s <= m->nslaves; s++)
        if (!m->slaves[s].lost) return 0;
    return m->nslaves > 0;
}

static int cycled(cnx_master *m, diag_master *d) { return m->cycles > d->cycles_at_bind; }

/* Contribution of slave s: 1 contributed, 0 not, 0xFF unknown (no process data, or no cycle yet). */
static int wc_state(cnx_master *m, diag_master *d, int s)
{
    cnx_slave *sl = &m->slaves[s];
    if (!sl->def.in_bytes && !sl->def.out_bytes) return 0xFF;
    if (!cycled(m, d)) return 0xFF;
    if (!m->pdo_running) return 0;
    return slave_wkc(m, s, 0) > 0;
}

/* ------------------------------------------------------------------ what a cycle counts */

static double nominal_us(cnx_master *m)
{
    int c = m->ecs->LoopCycle > 0 ? m->ecs->LoopCycle : 1000;
    return c < 1000 ? 1000 : c;   /* the PDO thread sleeps at least a millisecond */
}

/* The start of a cycle: its period, jitter and lateness. */
static void count_cycle_start(cnx_master *m, diag_master *d, int64_t now)
{
    diag_block *b = &d->blk;
    b->cycle_count++;
    b->cycle_start_time = now;
    d->sec_cycles++;
    if (!d->sec_start_ns) d->sec_start_ns = now;
    if (now - d->sec_start_ns >= 1000000000LL) {
        b->RTcnt = d->sec_cycles;
        d->sec_cycles = 0;
        d->sec_start_ns = now;
        b->cur_sec_jitter_acc = b->cur_sec_jitter_max = 0;
        b->cur_sec_jitter_count = 0;
    }
    if (d->last_ns) {
        double us = (double)(now - d->last_ns) / 1000.0, nom = nominal_us(m);
        double jit = us > nom ? us - nom : nom - us;
        b->CycleTimeSpan = (int32_t)(us + 0.5);
        b->last_cycle_time_us = us;
        b->cycle_time_accumulator += us;
        b->cur_sec_jitter_acc += jit;
        b->cur_sec_jitter_count++;
        if (jit > b->cur_sec_jitter_max) b->cur_sec_jitter_max = jit;
        d->jitter_sum += jit;
        d->jitter_n++;
        if (jit > d->jitter_max) d->jitter_max = jit;
        if (us > 1.5 * nom) d->late_frames++;
        comm_stats *c = &d->comm;
        d->comm_sum_us += us;
        c->AverageCycleTimeUs = d->comm_sum_us / ++d->comm_n;
        if (us > c->MaxCycleTimeUs) c->MaxCycleTimeUs = us;
        if (c->MinCycleTimeUs == 0 || us < c->MinCycleTimeUs) c->MinCycleTimeUs = us;
    }
    d->last_ns = now;
}

/* A working counter seen in a cycle (or reported with RecordWKC). */
static void count_wkc(cnx_master *m, diag_master *d, int wkc, int lost_frame)
{
    diag_block *b = &d->blk;
    int exp = expected_wkc(m, d);
    b->WKC = (int16_t)wkc;
    b->ExpectedWKC = (int16_t)exp;
    d->frames++;
    comm_stats *c = &d->comm;
    c->TotalCycles++;
    if (lost_frame) {
        b->lost_frames++;
        c->TimeoutCycles++;
    }
    if (lost_frame || wkc != exp) {
        c->FailedCycles++;
        if (b->working_counter_errors < 0xFFFF) b->working_counter_errors++;
        if (b->consecutive_wkc_errors < 0xFFFF) b->consecutive_wkc_errors++;
        b->total_wkc_mismatches++;
    } else {
        c->SuccessfulCycles++;
        b->consecutive_wkc_errors = 0;
    }
    b->ErrorCnt = b->lost_frames + b->total_wkc_mismatches;
}

static void diag_cycle(cnx_master *m)
{
    diag_master *d = &g_dm[m->index];
    if (!m->bound) return;
    int64_t now = cnx_now_ns();
    int lost_frame = all_lost(m), act = lost_frame ? 0 : cnx_actual_wkc(m);
    /* the kernel's view: kept whether or not diagnostics are enabled */
    d->have_wkc = 1;
    d->wkc_act = (uint16_t)act;
    d->wkc_exp = (uint16_t)expected_wkc(m, d);
    for (int s = 1; s <= m->nslaves; s++) {
        diag_slave *ds = &d->sl[s];
        cnx_slave *sl = &m->slaves[s];
        int wc = slave_wkc(m, s, 0) > 0;
        if (ds->wc != wc) { d->wc_seq += ds->wc >= 0; ds->wc = wc; }
        ds->wc_errors += slave_wkc(m, s, 0) < slave_wkc(m, s, 1);
        if (!sl->lost && sl->state == CNX_OP) ds->clean_op_cycles++;
        else ds->clean_op_cycles = 0;
        if (d->probe_mode) {
            ds->probe_act = lost_frame ? 0 : slave_wkc(m, s, 0);
            ds->probe_exp = slave_wkc(m, s, 1);
            ds->probe_ns = now;
        }
    }
    for (int g = 0; g < 8; g++) {
        int used = 0;
        for (int s = 1; s <= m->nslaves; s++)
            used |= m->slaves[s].group == g && (m->slaves[s].def.in_bytes || m->slaves[s].def.out_bytes);
        if (!used) continue;
        if (lost_frame) {
            d->lost_total[g]++;
            if (++d->lost_consec[g] > d->lost_max[g]) d->lost_max[g] = d->lost_consec[g];
        } else {
            d->lost_consec[g] = 0;
        }
    }
    if (!d->enabled) { d->last_ns = 0; return; }
    count_cycle_start(m, d, now);
    count_wkc(m, d, act, lost_frame);
}
CNX_HOOK(CNX_HOOK_CYCLE, diag_cycle)

uint32_t cnx_wc_error_cycles(cnx_master *m, int s)
{
    diag_master *d = dm_of(m->index, NULL);
    return d && s >= 1 && s <= m->nslaves ? d->sl[s].wc_errors : 0;
}

/* ------------------------------------------------------------------ plain numbers and WKC */

#define MASTER_NUMBER(type, name, expr, dflt)           \
    CNX_EXPORT type name(int16_t mi)                     \
    {                                                    \
        cnx_lock();                                      \
        cnx_master *m;                                   \
        diag_master *d = dm_of(mi, &m);                  \
        type v = d ? (type)(expr) : (type)(dflt);        \
        cnx_unlock();                                    \
        return v;                                        \
    }

MASTER_NUMBER(int16_t, GetWcDeficit, d->have_wkc && d->wkc_exp > d->wkc_act ? d->wkc_exp - d->wkc_act : 0, 0)
MASTER_NUMBER(int64_t, GetKernelWcStateSeq, d->wc_seq, 0)
MASTER_NUMBER(int16_t, GetMappedSlaveCount, m->nslaves, 0)
MASTER_NUMBER(int16_t, GetWkcActualMirror, d->wkc_act, 0)
MASTER_NUMBER(int16_t, GetWkcExpectedMirror, d->wkc_exp, 0)
MASTER_NUMBER(int16_t, GetEffectiveWkcCycle, d->wkc_act, 0)
MASTER_NUMBER(int16_t, GetWkcExpectedCycle, d->wkc_exp, 0)
MASTER_NUMBER(int16_t, GetPrimaryWkcRt, d->wkc_act, 0)
/* The secondary port sees frames only with a redundant adapter; without one its WKC is unknown. */
MASTER_NUMBER(int16_t, GetSecondaryWKCEx, m->redundant[0] ? 0 : -1, -1)
MASTER_NUMBER(int16_t, GetSecondaryWkcRt, m->redundant[0] ? 0 : -1, -1)
MASTER_NUMBER(int16_t, GetExpectedWKC, expected_wkc(m, d), 0)
MASTER_NUMBER(int32_t, Diagnostics_GetNoProcessData, !m->pdo_running || cnx_expected_wkc(m) == 0, 1)
MASTER_NUMBER(int32_t, GetDiagnosticsEnabled, d->enabled, 0)
MASTER_NUMBER(float, GetPacketLossRate, d->frames ? (float)d->blk.lost_frames / (float)d->frames : 0.0f, 0.0f)
MASTER_NUMBER(float, GetLateFrameRate, d->frames ? (float)d->late_frames / (float)d->frames : 0.0f, 0.0f)
MASTER_NUMBER(int16_t, PerSlaveWkcProbe_GetMode, d->probe_mode, 0)
MASTER_NUMBER(int64_t, RecoveryLadder_GetSeq, d->seq, 0)

/* Monotonic: every cycle the master has run, whatever was reset. */
CNX_EXPORT int64_t GetCycleCount(int16_t mi)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int64_t n = m ? m->cycles : 0;
    cnx_unlock();
    return n;
}

CNX_EXPORT void SetExpectedWKC(int16_t mi, int16_t wkc)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d) d->expected_override = (uint16_t)wkc;
    cnx_unlock();
}

CNX_EXPORT void SetDiagnosticsEnabled(int16_t mi, int32_t on)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d) { d->enabled = on != 0; d->last_ns = 0; }
    cnx_unlock();
}

/* The caller's own cycle: its start and the WKC it saw. */
CNX_EXPORT void RecordPDOCycleStart(int16_t mi)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    if (d && d->enabled) count_cycle_start(m, d, cnx_now_ns());
    cnx_unlock();
}

CNX_EXPORT void RecordWKC(int16_t mi, int16_t wkc)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    if (d && d->enabled) count_wkc(m, d, (uint16_t)wkc, 0);
    cnx_unlock();
}

/* ------------------------------------------------------------------ per-slave liveness */

#define SLAVE_NUMBER(type, name, expr, dflt)                          \
    CNX_EXPORT type name(int16_t mi, int16_t s)                        \
    {                                                                  \
        cnx_lock();                                                    \
        cnx_master *m;                                                 \
        diag_master *d = dm_of(mi, &m);                                \
        cnx_slave *sl = d ? cnx_slave_get(mi, s) : NULL;               \
        diag_slave *ds = sl ? &d->sl[s] : NULL;                        \
        type v = ds ? (type)(expr) : (type)(dflt);                     \
        (void)ds; (void)sl;                                            \
        cnx_unlock();                                                  \
        return v;                                                      \
    }

SLAVE_NUMBER(int8_t, GetSlaveWcState, wc_state(m, d, s), 0xFF)
SLAVE_NUMBER(int8_t, GetSlaveMailboxHealth, !sl->def.mbx ? 0xFF : ds->mbx_degraded ? 1 : 0, 0xFF)
SLAVE_NUMBER(int32_t, GetSlaveHealthDegradedCount, ds->degraded_count, 0)
SLAVE_NUMBER(int32_t, GetSlaveIsLost, sl->lost != 0, 0)
SLAVE_NUMBER(int32_t, Diagnostics_GetSlaveProbeAlive, sl->lost ? 0 : 1, 2)
SLAVE_NUMBER(int32_t, PerSlaveWkcProbe_GetActualWkc, d->probe_mode && ds->probe_ns ? ds->probe_act : -1, -1)
SLAVE_NUMBER(int32_t, PerSlaveWkcProbe_GetExpectedWkc, d->probe_mode && ds->probe_ns ? ds->probe_exp : -1, -1)
SLAVE_NUMBER(int32_t, PerSlaveWkcProbe_GetSampleAgeMs,
             d->probe_mode && ds->probe_ns ? (cnx_now_ns() - ds->probe_ns) / 1000000 : -1, -1)

/* A degraded mailbox recovers once the slave answers again. */
CNX_EXPORT int32_t RecoverSlaveMailboxHealth(int16_t mi, int16_t s)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    cnx_slave *sl = d ? cnx_slave_get(mi, s) : NULL;
    int ok = sl && sl->def.mbx && !sl->lost;
    if (ok) d->sl[s].mbx_degraded = 0;
    cnx_unlock();
    return ok;
}

/* Mode 0 off, any other value samples every slave's WKC share each cycle. */
CNX_EXPORT void PerSlaveWkcProbe_SetMode(int16_t mi, int16_t mode)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d) {
        d->probe_mode = mode;
        for (int s = 0; !mode && s <= CNX_MAX_SLAVES; s++) d->sl[s].probe_ns = 0;
    }
    cnx_unlock();
}

CNX_EXPORT int32_t SlaveLivenessReason(int16_t mi, int16_t s, int32_t *reason)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    int rc = d && s >= 1 ? 0 : -1, r = -1;
    if (!rc) {
        cnx_slave *sl = cnx_slave_get(mi, s);
        if (!sl) r = LIVE_UNCONFIGURED;
        else if (sl->lost) r = LIVE_PROBE_STREAK_LOST;
        else r = wc_state(m, d, s) == 1 ? LIVE_DATA_CONTRIBUTED : LIVE_PROBE_REPLIED;
    }
    if (reason && !rc) *reason = r;
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t Diagnostics_GetLostSlaveCensus(int16_t mi, uint16_t *first)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    int n = 0, f = 0;
    for (int s = 1; d && s <= m->nslaves; s++)
        if (m->slaves[s].lost) { n++; if (!f) f = s; }
    if (first) *first = (uint16_t)f;
    cnx_unlock();
    return n;
}

/* Outs: slaves answering the probe, slaves adding to the WKC, slaves whose answer is unknown. */
CNX_EXPORT int32_t Diagnostics_GetProbeTruth(int16_t mi, int32_t *alive, uint16_t *wkc, int32_t *unknown)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    int a = 0, w = 0;
    for (int s = 1; d && s <= m->nslaves; s++) {
        a += !m->slaves[s].lost;
        w += wc_state(m, d, s) == 1;
    }
    if (d) {
        if (alive) *alive = a;
        if (wkc) *wkc = (uint16_t)w;
        if (unknown) *unknown = 0;
    }
    cnx_unlock();
    return d != NULL;
}

/* ------------------------------------------------------------------ real-OP judges */

/* Outs: clean OP (AL state OP without the error flag, slave present), AL status code, and the
 * consecutive cycles it has been so. */
CNX_EXPORT int32_t SlaveCleanOpJudge(int16_t mi, int16_t s, int32_t *op, int32_t *al, int32_t *cycles)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    cnx_slave *sl = d ? cnx_slave_get(mi, s) : NULL;
    if (sl) {
        if (op) *op = !sl->lost && sl->state == CNX_OP;
        if (al) *al = sl->al_code;
        if (cycles) *cycles = (int32_t)d->sl[s].clean_op_cycles;
    }
    cnx_unlock();
    return sl ? 0 : -1;
}

#define REALOP_WKC_DEFICIT 0x08
#define REALOP_UNKNOWN     0x40

/* Counts the master's required slaves (not optional, with process data): in clean OP, or degraded
 * (lost, below OP or with the error flag). Real OP needs every one in clean OP and the full WKC in running process
 * data; without process data the verdict is unknown. The caller stamps size = 40. */
CNX_EXPORT int32_t RealOpJudge(int16_t mi, real_op_result *r)
{
    if (!r) return -1;
    if (r->size != (int32_t)sizeof *r) return -2;
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    if (!d) { cnx_unlock(); return -1; }
    memset(&r->verdict, 0, sizeof *r - offsetof(real_op_result, verdict));
    r->version = 1;
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave *sl = &m->slaves[s];
        if (sl->optional || (!sl->def.in_bytes && !sl->def.out_bytes)) continue;
        r->slave_count++;
        if (!sl->lost && sl->state == CNX_OP) r->op_count++;
        else r->degraded_count++;
    }
    r->wkc_actual = d->wkc_act;
    r->wkc_expected = d->wkc_exp;
    if (!m->pdo_running || !cycled(m, d)) r->flags |= REALOP_UNKNOWN;
    else if (d->wkc_act < d->wkc_exp) r->flags |= REALOP_WKC_DEFICIT;
    if (r->flags & REALOP_UNKNOWN) r->verdict = 2;
    else r->verdict = (r->slave_count == 0 || r->op_count < r->slave_count || r->flags) ? 1 : 0;
    cnx_unlock();
    return 0;
}

/* ------------------------------------------------------------------ RT, SMI and WDK counters */

/* The stand-in has no realtime kernel, SMI counter or WDK path: nothing to count. */
#define ZERO_COUNTER(type, name) CNX_EXPORT type name(int16_t mi) { (void)mi; return 0; }
ZERO_COUNTER(int64_t, GetRtPreemptCount)
ZERO_COUNTER(int32_t, GetRtPreemptPeakNs)
ZERO_COUNTER(int64_t, GetBigGapUnknownCount)
ZERO_COUNTER(int32_t, GetSmiMsrAvailable)
ZERO_COUNTER(int32_t, GetWdkJitterInstrumentVer)
ZERO_COUNTER(int64_t, GetWdkJitterTotalSamples)
ZERO_COUNTER(int32_t, GetWdkJitterMinNs)
ZERO_COUNTER(int32_t, GetWdkJitterLastWakeDeltaNs)
ZERO_COUNTER(int32_t, GetWdkPathCountFast)
ZERO_COUNTER(int32_t, GetWdkPathCountMed)
ZERO_COUNTER(int32_t, GetWdkPathCountSlow)
ZERO_COUNTER(int32_t, GetWdkKtimerWakeNormalCnt)
ZERO_COUNTER(int32_t, GetWdkKtimerWakeOverrunCnt)
ZERO_COUNTER(int32_t, GetWdkDispatchCycleMaxJitterNs)
ZERO_COUNTER(int32_t, GetWdkDrainCycleMaxJitterNs)
/* No WDK thread runs, so it has no CPU. */
CNX_EXPORT int32_t GetWdkRtCpuIndex(int16_t mi) { (void)mi; return -1; }
CNX_EXPORT int32_t GetWdkRxCpuIndex(int16_t mi) { (void)mi; return -1; }
CNX_EXPORT int32_t GetWdkJitterHistBin(int16_t mi, int32_t bin) { (void)mi; (void)bin; return 0; }
CNX_EXPORT int32_t GetWdkDiagCounter(int16_t mi, int32_t slot) { (void)mi; (void)slot; return 0; }

static void put_zero(int32_t *p) { if (p) *p = 0; }

CNX_EXPORT void GetPiggybackConsumeCounters(int32_t *a, int32_t *b, int32_t *c, int32_t *d, int32_t *e)
{
    put_zero(a); put_zero(b); put_zero(c); put_zero(d); put_zero(e);
}

CNX_EXPORT void GetPiggybackCallCounters(int32_t *a, int32_t *b, int32_t *c, int32_t *d)
{
    put_zero(a); put_zero(b); put_zero(c); put_zero(d);
}

/* ------------------------------------------------------------------ port errors and link quality */

/* ESC error counters of slave s: invalid frame 0x300 + 2p, RX error 0x301 + 2p, forwarded RX error
 * 0x308 + p, lost link 0x310 + p. A lost slave answers nothing. */
static int port_errors(cnx_master *m, int s, uint8_t rx[4], uint8_t inval[4], uint8_t lost[4], uint8_t fwd[4])
{
    uint8_t r[0x14];
    cnx_slave *sl = cnx_slave_get(m->index, s);
    if (!sl || sl->lost || cnx_esc_read(m, s, 0x0300, r, sizeof r) != 0) return 0;
    for (int p = 0; p < 4; p++) {
        if (rx) rx[p] = r[2 * p + 1];
        if (inval) inval[p] = r[2 * p];
        if (fwd) fwd[p] = r[0x08 + p];
        if (lost) lost[p] = r[0x10 + p];
    }
    return 1;
}

/* 100 with no port errors, less one per error counted, 0 for a lost slave; -1 for no such slave. */
static int link_quality(cnx_master *m, int s)
{
    uint8_t c[16];
    if (!cnx_slave_get(m->index, s)) return -1;
    if (!port_errors(m, s, c, c + 4, c + 8, c + 12)) return 0;
    int sum = 0;
    for (int i = 0; i < 16; i++) sum += c[i];
    return sum >= 100 ? 0 : 100 - sum;
}

CNX_EXPORT int16_t GetSlaveLinkQuality(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m;
    int q = dm_of(mi, &m) ? link_quality(m, s) : -1;
    cnx_unlock();
    return (int16_t)q;
}

CNX_EXPORT int32_t ReadSlavePortErrorCounters(int16_t mi, int16_t s, uint8_t *rx, uint8_t *inval, uint8_t *lost)
{
    cnx_lock();
    cnx_master *m;
    int ok = dm_of(mi, &m) && port_errors(m, s, rx, inval, lost, NULL);
    cnx_unlock();
    return ok;
}

/* Slave 0 clears every slave's counters (as writing 0x0300 does in an ESC). */
CNX_EXPORT int32_t ResetSlavePortErrorCounters(int16_t mi, int16_t s)
{
    static const uint8_t zero[0x14];
    cnx_lock();
    cnx_master *m;
    int ok = dm_of(mi, &m) != NULL && (s == 0 || cnx_slave_get(mi, s));
    for (int k = 1; ok && m && k <= m->nslaves; k++) {
        if (s && k != s) continue;
        if (m->slaves[k].lost || cnx_esc_write(m, k, 0x0300, zero, sizeof zero) != 0) ok = s == 0;
    }
    cnx_unlock();
    return ok;
}

/* Copies every answering slave's counters into the diagnostics block; returns how many answered. */
static int collect_esc_errors(cnx_master *m, diag_master *d)
{
    int n = 0;
    for (int s = 1; s <= m->nslaves && s <= 2048; s++) {
        uint8_t rx[4], inval[4], lost[4];
        if (!port_errors(m, s, rx, inval, lost, NULL)) continue;
        n++;
        int r = 0, iv = 0, l = 0;
        for (int p = 0; p < 4; p++) { r += rx[p]; iv += inval[p]; l += lost[p]; }
        d->blk.rx_error_count[s - 1] = r;
        d->blk.invalid_frame_count[s - 1] = (uint16_t)iv;
        d->blk.lost_link_count[s - 1] = (uint16_t)l;
    }
    return n;
}

CNX_EXPORT int32_t ReadAllSlavePortErrorCounters(int16_t mi)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    int n = d ? collect_esc_errors(m, d) : -1;
    cnx_unlock();
    return n;
}

CNX_EXPORT void UpdateDiagnosticsWithESCErrors(int16_t mi)
{
    ReadAllSlavePortErrorCounters(mi);
}

/* 16 bytes: RX errors [0..3], invalid frames [4..7], lost links [8..11], forwarded RX errors [12..15]. */
CNX_EXPORT void *GetSlavePortErrorStats(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    uint8_t *p = NULL;
    if (d && cnx_slave_get(mi, s)) {
        p = d->sl[s].port_stats;
        if (!port_errors(m, s, p, p + 4, p + 8, p + 12)) p = NULL;
    }
    cnx_unlock();
    return p;
}

/* ------------------------------------------------------------------ blocks and reports */

CNX_EXPORT void *GetDiagnosticsPointer(int16_t mi)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    cnx_unlock();
    return d ? &d->blk : NULL;
}

CNX_EXPORT void *GetDetailedDiagnostics(int16_t mi) { return GetDiagnosticsPointer(mi); }

/* Zeroes the counters since the last reset (the cycle count of GetCycleCount goes on). */
CNX_EXPORT void ResetDiagnostics(int16_t mi)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d) {
        memset(&d->blk, 0, sizeof d->blk);
        d->last_ns = d->sec_start_ns = 0;
        d->sec_cycles = d->late_frames = d->frames = 0;
        d->jitter_sum = d->jitter_max = 0;
        d->jitter_n = 0;
    }
    cnx_unlock();
}

CNX_EXPORT void UpdateDiagnosticsSnapshot(int16_t mi)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d) {
        d->blk.last_snapshot_time = cnx_now_ns();
        d->blk.snapshot_cycle_count = d->blk.cycle_count;
    }
    cnx_unlock();
}

CNX_EXPORT void *GetCommunicationStats(int16_t mi)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    cnx_unlock();
    return d ? &d->comm : NULL;
}

CNX_EXPORT void ResetCommunicationStats(int16_t mi)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d) { memset(&d->comm, 0, sizeof d->comm); d->comm_sum_us = 0; d->comm_n = 0; }
    cnx_unlock();
}

CNX_EXPORT void *GetSummaryPointer(int16_t mi)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    if (!d) { cnx_unlock(); return NULL; }
    diag_summary *u = &d->sum;
    diag_block *b = &d->blk;
    memset(u, 0, sizeof *u);
    u->total_errors = (int32_t)b->ErrorCnt;
    u->error_rate_per_1000 = b->cycle_count ? 1000.0 * b->ErrorCnt / b->cycle_count : 0;
    u->worst_link_quality = -1;
    for (int s = 1; s <= m->nslaves; s++) {
        int q = link_quality(m, s);
        if (u->worst_link_quality < 0 || q < u->worst_link_quality) {
            u->worst_link_quality = (int16_t)q;
            u->worst_slave_index = (uint16_t)s;
        }
        if (m->slaves[s].def.dc && !u->dc_has_dc) { u->dc_has_dc = 1; u->dc_ref_clock_slave = (uint16_t)s; }
    }
    u->redundancy_active = m->redundant[0] != 0;
    u->primary_port_ok = cnx_topo_phy_mask(m) & 1;
    u->secondary_port_ok = (cnx_topo_phy_mask(m) >> 1) & 1;
    u->break_point_count = (uint16_t)cnx_topo_break_count(m);
    u->primary_port_errors_window = b->lost_frames;
    u->rt_frequency = m->pdo_running ? (int32_t)b->RTcnt : 0;
    u->bus_cycle_hz = m->pdo_running ? (int32_t)b->RTcnt : 0;
    u->cycle_time_us = (int32_t)nominal_us(m);
    u->packet_loss_percent = d->frames ? 100.0 * b->lost_frames / d->frames : 0;
    u->avg_cycle_time_us = d->jitter_n ? b->cycle_time_accumulator / (double)d->jitter_n : 0;
    u->bus_avg_jitter_us = d->jitter_n ? d->jitter_sum / (double)d->jitter_n : 0;
    u->bus_max_jitter_us = d->jitter_max;
    u->bus_clean_max_jitter_us = d->jitter_max;
    cnx_unlock();
    return u;
}

CNX_EXPORT void GetPDOFrameLossStats(int16_t mi, int8_t g, int32_t *total, int32_t *consec, int32_t *max)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    int ok = d && g >= 0 && g < 8;
    if (total) *total = ok ? (int32_t)d->lost_total[g] : 0;
    if (consec) *consec = ok ? (int32_t)d->lost_consec[g] : 0;
    if (max) *max = ok ? (int32_t)d->lost_max[g] : 0;
    cnx_unlock();
}

CNX_EXPORT void ResetPDOFrameLossStats(int16_t mi, int8_t g)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d && g >= 0 && g < 8) d->lost_total[g] = d->lost_consec[g] = d->lost_max[g] = 0;
    cnx_unlock();
}

CNX_EXPORT int32_t GetMasterDiagData(int16_t mi, master_diag_data *out)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    if (d && out) {
        memset(out, 0, sizeof *out);
        out->CyclicLostFrames = (int32_t)d->blk.lost_frames;
        out->CyclicFramesPerSec = m->pdo_running ? (int32_t)d->blk.RTcnt : 0;
        out->MasterState = m->ecs->State;
    }
    cnx_unlock();
    return d && out;
}

/* One header line and one line of figures; 0 when written, -1 otherwise. */
CNX_EXPORT int32_t ec_perf_export_csv(int16_t mi, const char *path)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    FILE *f = d && path && *path ? fopen(path, "w") : NULL;
    if (f) {
        diag_block *b = &d->blk;
        fprintf(f, "master,cycles,cycle_time_us,avg_jitter_us,max_jitter_us,wkc,expected_wkc,wkc_errors,"
                   "lost_frames,late_frames\n");
        fprintf(f, "%d,%lld,%d,%.3f,%.3f,%u,%u,%u,%u,%u\n", mi, (long long)m->cycles, b->CycleTimeSpan,
                d->jitter_n ? d->jitter_sum / (double)d->jitter_n : 0.0, d->jitter_max, d->wkc_act, d->wkc_exp,
                b->total_wkc_mismatches, b->lost_frames, d->late_frames);
    }
    int rc = f && fclose(f) == 0 ? 0 : -1;
    cnx_unlock();
    return rc;
}

/* ------------------------------------------------------------------ NIC health */

/* 0 healthy, 1 no frame comes back (nothing answers on the adapter), -1 no bound master. */
static int nic_health(int16_t mi)
{
    cnx_lock();
    cnx_master *m;
    int rc = dm_of(mi, &m) ? all_lost(m) : -1;
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t DiagnoseNicHealth(int16_t mi) { return nic_health(mi); }
CNX_EXPORT int32_t VerifyNicHealth(int16_t mi, int32_t samples, int32_t timeoutMs)
{
    (void)samples; (void)timeoutMs;
    return nic_health(mi);
}
/* Nothing a driver reset could mend: a missing partner stays missing. */
CNX_EXPORT int32_t AutoRecoverNic(int16_t mi) { return nic_health(mi); }

/* ------------------------------------------------------------------ CS window */

/* Each sample is (errors, cycles) since the previous one; the window keeps the last 16. */
CNX_EXPORT void DiagCsWindow_Sample(int16_t mi, int64_t errors, int64_t cycles)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d && errors >= 0 && cycles >= 0) {
        d->cs[d->cs_head].ns = cnx_now_ns();
        d->cs[d->cs_head].errors = errors;
        d->cs[d->cs_head].cycles = cycles;
        d->cs_head = (d->cs_head + 1) % CS_WINDOW;
        if (d->cs_n < CS_WINDOW) d->cs_n++;
    }
    cnx_unlock();
}

CNX_EXPORT void DiagCsWindow_Reset(int16_t mi)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    if (d) d->cs_n = d->cs_head = 0;
    cnx_unlock();
}

/* Rates over the time the window spans: filled needs two samples at least. */
CNX_EXPORT int32_t DiagCsWindow_GetStats(int16_t mi, cs_window_stats *out)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    int ok = d && out && d->cs_n >= 2;
    if (ok) {
        int oldest = (d->cs_head - d->cs_n + CS_WINDOW) % CS_WINDOW;
        int64_t span = d->cs[(d->cs_head + CS_WINDOW - 1) % CS_WINDOW].ns - d->cs[oldest].ns;
        int64_t e = 0, c = 0;
        for (int i = 1; i < d->cs_n; i++) {   /* the oldest sample only opens the window */
            e += d->cs[(oldest + i) % CS_WINDOW].errors;
            c += d->cs[(oldest + i) % CS_WINDOW].cycles;
        }
        double sec = span > 0 ? (double)span / 1e9 : 0;
        memset(out, 0, sizeof *out);
        out->error_per_sec = sec > 0 ? (double)e / sec : 0;
        out->cycle_hz = sec > 0 ? (double)c / sec : 0;
        out->avg_jitter_us = d->jitter_n ? d->jitter_sum / (double)d->jitter_n : 0;
        out->filled = d->cs_n;
    }
    cnx_unlock();
    return ok;
}

/* ------------------------------------------------------------------ recovery ladder */

static void ladder_event(diag_master *d, int s, int kind, int to_level, int to_step, int reason, int ok,
                         uint16_t alsc)
{
    ladder_status *l = &d->sl[s].ladder;
    recovery_event *e = &d->ev[d->seq % RING];
    e->seq = (int32_t)++d->seq;
    e->slave = (int16_t)s;
    e->kind = (uint8_t)kind;
    e->from_level = l->level;
    e->from_step = l->step;
    e->to_level = (uint8_t)to_level;
    e->to_step = (uint8_t)to_step;
    e->reason = (uint8_t)reason;
    e->ok = (uint8_t)ok;
    e->alsc = alsc;
    e->tick_ms = (uint32_t)(cnx_now_ns() / 1000000);
    if (to_step != l->step) l->last_step = l->step;
    l->level = (uint8_t)to_level;
    l->step = (uint8_t)to_step;
    l->seq = d->seq;
}

CNX_EXPORT int32_t RecoveryLadder_GetSlaveStatus(int16_t mi, int16_t s, ladder_status *out)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    int ok = d && out && cnx_slave_get(mi, s);
    if (ok) *out = d->sl[s].ladder;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t RecoveryLadder_GetMasterStatus(int16_t mi, master_ladder *out)
{
    cnx_lock();
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    int ok = d && out;
    if (ok) {
        memset(out, 0, sizeof *out);
        int held = 0;
        for (int s = 1; s <= m->nslaves; s++) held |= d->sl[s].ladder.level == LV_HOLD_A;
        out->bad_persistent = (uint8_t)held;
        out->a_suppressed = (uint8_t)held;
        out->bad_since_ms = held ? (int32_t)((cnx_now_ns() - d->bad_since_ns) / 1000000) : 0;
        out->seq = d->seq;
    }
    cnx_unlock();
    return ok;
}

/* The events after sinceSeq, oldest first, as many as the ring still holds. */
CNX_EXPORT int32_t RecoveryLadder_GetEvents(int16_t mi, int32_t since, recovery_event *out, int32_t max)
{
    cnx_lock();
    diag_master *d = dm_of(mi, NULL);
    int n = 0;
    if (d && out) {
        int64_t from = since < 0 ? 0 : since, oldest = d->seq > RING ? d->seq - RING : 0;
        if (from < oldest) from = oldest;
        for (int64_t q = from + 1; q <= d->seq && n < max; q++) out[n++] = d->ev[(q - 1) % RING];
    }
    cnx_unlock();
    return n;
}

/* ------------------------------------------------------------------ slave loss */

CNX_EXPORT int32_t SetSlaveStateWithTimeout(int16_t idx, int16_t s, int32_t state, int32_t timeoutMs);

static int cmd_unplug(const char *args)
{
    int mi, s;
    if (sscanf(args, "%i %i", &mi, &s) != 2) return -1;
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    cnx_slave *sl = d ? cnx_slave_get(mi, s) : NULL;
    if (!sl || sl->lost) return -1;
    diag_slave *ds = &d->sl[s];
    sl->lost = 1;
    ds->lost_state = nib(sl->state);
    if (sl->def.mbx && !ds->mbx_degraded) { ds->mbx_degraded = 1; ds->degraded_count++; }
    if (s > 1 && !m->slaves[s - 1].lost) {   /* the neighbour's port 1 loses its link */
        uint8_t c;
        if (cnx_esc_read(m, s - 1, 0x0311, &c, 1) == 0 && c < 0xFF) { c++; cnx_esc_write(m, s - 1, 0x0311, &c, 1); }
    }
    int held = 0;
    for (int k = 1; k <= m->nslaves; k++) held |= d->sl[k].ladder.level == LV_HOLD_A;
    if (!held) d->bad_since_ns = cnx_now_ns();
    ladder_status *l = &ds->ladder;
    ladder_event(d, s, EV_LEVEL, LV_CLASSIFY, ST_NONE, RS_FRAME_NOT_SENT, 0, 0);
    l->reserved0 = CLASS_A;
    ladder_event(d, s, EV_LEVEL, LV_HOLD_A, ST_NONE, RS_CLASS_A_PAUSED, 0, 0);
    ladder_event(d, s, EV_PAUSE_A, LV_HOLD_A, ST_NONE, RS_CLASS_A_PAUSED, 0, 0);
    l->flags |= FLAG_PAUSED;
    l->fail_reason = RS_CLASS_A_PAUSED;
    cnx_log(1, "Slave %d of master %d lost", s, mi);
    cnx_fire_discovery(mi, s, 0);
    cnx_update_master_state(m);
    return 0;
}
CNX_COMMAND("unplug", cmd_unplug)

static int cmd_replug(const char *args)
{
    static const int up[] = {CNX_PREOP, CNX_SAFEOP, CNX_OP};
    int mi, s;
    if (sscanf(args, "%i %i", &mi, &s) != 2) return -1;
    cnx_master *m;
    diag_master *d = dm_of(mi, &m);
    cnx_slave *sl = d ? cnx_slave_get(mi, s) : NULL;
    if (!sl || !sl->lost) return -1;
    diag_slave *ds = &d->sl[s];
    /* back on the line, powered up in INIT */
    int old = sl->state;
    sl->lost = 0;
    sl->state = CNX_INIT;
    sl->al_code = 0;
    cnx_log(2, "Slave %d of master %d found again", s, mi);
    cnx_fire_discovery(mi, s, 1);
    if (nib(old) != CNX_INIT) cnx_fire_slave_state(mi, s, nib(old), CNX_INIT);
    /* L1: back to the state of the other slaves (the one it left if none is left) */
    int target = 0;
    for (int k = 1; k <= m->nslaves; k++)
        if (k != s && !m->slaves[k].lost && (!target || nib(m->slaves[k].state) < target)) target = nib(m->slaves[k].state);
    if (!target || target == CNX_BOOT) target = ds->lost_state == CNX_BOOT ? CNX_INIT : ds->lost_state;
    ladder_status *l = &ds->ladder;
    l->flags &= (uint8_t)~FLAG_PAUSED;
    ladder_event(d, s, EV_LEVEL, LV_L1_STATE, ST_PREFLIGHT_ADDR, RS_NONE, 0, 0);
    ladder_event(d, s, EV_STEP, LV_L1_STATE, ST_PREFLIGHT_IDENT, RS_NONE, 1, 0);
    int ok = 1;
    for (int i = 0; i < 3 && ok && up[i] <= target; i++) {
        ladder_event(d, s, EV_STEP, LV_L1_STATE, up[i] == CNX_PREOP ? ST_WAIT_PREOP : up[i] == CNX_SAFEOP ? ST_WAIT_SAFEOP
                                                                                                      : ST_VERIFY_EXIT, RS_NONE, 1, 0);
        ok = SetSlaveStateWithTimeout((int16_t)mi, (int16_t)s, up[i], 0);
    }
    l->last_result_ok = (uint8_t)ok;
    ladder_event(d, s, EV_L1_RESULT, LV_L1_STATE, l->step, ok ? RS_NONE : RS_OP_NOT_REACHED, ok, sl->al_code);
    if (ok) {
        l->fail_reason = RS_NONE;
        l->fail_alsc = 0;
        l->reserved0 = 0;
        ladder_event(d, s, EV_LEVEL, LV_DONE, ST_DONE, RS_NONE, 1, 0);
    } else {
        l->fail_reason = RS_OP_NOT_REACHED;
        l->fail_alsc = sl->al_code;
        l->retry_count++;
        ladder_event(d, s, EV_LEVEL, LV_FAIL_WAIT, l->step, RS_OP_NOT_REACHED, 0, sl->al_code);
    }
    cnx_update_master_state(m);
    return 0;
}
CNX_COMMAND("replug", cmd_replug)
