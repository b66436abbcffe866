/*
 * Stand-in for the native library Calnovex.Core: distributed clocks (DC). It simulates the DC units
 * of the slaves the segment file marks dc=1 on a line (slave i is reached from slave i-1):
 *  - the reference clock is the first DC slave that is not lost; the master's DC time is the
 *    monotonic clock in ns (EcState.DCtime follows it each process-data cycle while there is a
 *    reference clock);
 *  - SYNC0/SYNC1 cycles, the shift and the sync mode (0 FreeRun, 1 SM, 2 DC SYNC0, 3 DC SYNC0+1) are
 *    stored per slave and read back; SetSyncBySlaveIndex(0, 0, DC_SHIFT_UNSPECIFIED) switches SYNC off.
 *    A slave CalnovexMasterDcRollbackFreeRun set back to free run reads as demoted until it is given
 *    a sync mode or SYNC0 again.
 *    AssignActivate is 0x0300 with SYNC0 on, 0x0700 with SYNC1 too. An unspecified shift reads back
 *    as the calculated one: the bus transit time (largest propagation delay) when auto shift is on or
 *    AutoCalculateDCShift ran, else 0. A slave in mode 2/3 whose SYNC0 (mode 3: SYNC1 too) is off
 *    refuses PRE-OP -> SAFE-OP with AL status 0x0030 (invalid DC SYNC configuration);
 *  - propagation delays are measured by UpdatePropagationDelays, ConfigureDCAll, AutoCalculateDCShift
 *    (and every interval while continuous measurement is on; 0 s means 1 s): each slave is "hop" ns
 *    from the one before it (100 ns unless the slave's line "dc hop=<ns>" says otherwise); a DC
 *    slave's delay is the sum of the hops from the reference clock to it, and its port receive
 *    times are latched as a frame passes (port 0 on the way out, port 1 on the way back). Before the
 *    first measurement delays and receive times read 0;
 *  - a slave's SYNC0 is armed while SYNC0 is on and the slave is in SAFE-OP or OP. An armed slave
 *    other than the reference clock is in the sync window while its clock difference to the
 *    reference clock is within the window threshold (any difference while no threshold is set).
 *    Leaving the window logs "[ECM-DCEVT4] master=<m> Slave <s> ..." and fires the DC-sync-lost
 *    callback with the slave's out-of-sync count; coming back logs "[ECM-DCEVT5] ... 失步持续=<us>".
 *    Each process-data cycle samples every armed slave's difference into its SYNC0 phase statistics;
 *    drift compensation, while on, corrects a slave's difference by 1/control of it each cycle.
 * Other event lines: DCEVT2 (arming refused), DCEVT3 (SYNC asked of a slave without a DC unit),
 * DCEVT8/9 (propagation delays measured anew / unchanged).
 * The segment has no drifting clocks, so tests move one with the control command
 *   dc-drift <master> <slave> <ns>    sets the slave's clock difference to the reference clock
 * It returns 0, or -1 when the slave has no DC unit or is the reference clock.
 */
#include "calnovex.h"

#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DC_SHIFT_UNSPECIFIED INT32_MIN
#define DC_HOP_DEFAULT       100
#define AL_INVALID_DC_SYNC   0x0030

/* Reasons DcSync0Armed reports. */
enum { ARMED = 0, NOT_DC = 1, SYNC0_OFF = 2, STATE_LOW = 3, SLAVE_LOST = 4 };

typedef struct {
    int32_t  hop;                 /* ns from the slave before it */
    int32_t  sync0, sync1, shift; /* shift DC_SHIFT_UNSPECIFIED = unspecified */
    int32_t  shift_auto;
    uint8_t  mode;
    int32_t  pdelay;
    uint32_t rt[4];               /* receive times of ports 0..3 */
    int32_t  offset;              /* clock difference to the reference clock */
    int      win_valid, out;      /* window statistics started; now outside the window */
    int32_t  win_max, win_min;
    uint32_t out_count;
    int64_t  lost_at;
    uint32_t jit_count;
    int32_t  jit_min, jit_max;
    int64_t  jit_sum;
    int      demoted;             /* set back to free run by CalnovexMasterDcRollbackFreeRun */
} dc_slave;

typedef struct {
    int32_t  threshold;           /* <= 0: none */
    int      cm_on, cm_interval_s;
    int64_t  cm_last;
    int      drift_on, drift_filter, drift_control;
    int      measured;
    dc_slave s[CNX_MAX_SLAVES + 1];
} dc_master;

static dc_master g_dc[CNX_MAX_MASTERS + 1];

static int nib(int st) { return st & 0x0F; }

static void dc_bind(cnx_master *m)
{
    dc_master *d = &g_dc[m->index];
    memset(d, 0, sizeof *d);
    char buf[32];
    for (int s = 1; s <= m->nslaves; s++) {
        dc_slave *x = &d->s[s];
        x->hop = DC_HOP_DEFAULT;
        x->shift = DC_SHIFT_UNSPECIFIED;
        const cnx_slave_def *def = &m->slaves[s].def;
        for (int l = 0; l < def->nlines; l++)
            if (!strncmp(def->lines[l], "dc ", 3) && cnx_kv(def->lines[l], "hop", buf, sizeof buf))
                x->hop = (int32_t)strtol(buf, NULL, 0);
    }
}
CNX_HOOK(CNX_HOOK_BIND, dc_bind)

static void dc_release(cnx_master *m) { memset(&g_dc[m->index], 0, sizeof g_dc[m->index]); }
CNX_HOOK(CNX_HOOK_RELEASE, dc_release)

/* The bound master m, or NULL. */
static cnx_master *dc_master_get(int m)
{
    cnx_master *mm = cnx_master_get(m);
    return mm && mm->bound ? mm : NULL;
}

/* Slave s of master m with its DC record, or NULL. */
static dc_slave *dc_slave_get(int m, int s, cnx_slave **sl)
{
    cnx_slave *x = dc_master_get(m) ? cnx_slave_get(m, s) : NULL;
    if (sl) *sl = x;
    return x ? &g_dc[m].s[s] : NULL;
}

static int dc_ref(cnx_master *m)
{
    for (int s = 1; s <= m->nslaves; s++)
        if (m->slaves[s].def.dc && !m->slaves[s].lost) return s;
    return 0;
}

static int arm_reason(cnx_master *m, int s)
{
    cnx_slave *sl = &m->slaves[s];
    int st = nib(sl->state);
    if (!sl->def.dc) return NOT_DC;
    if (sl->lost) return SLAVE_LOST;
    if (g_dc[m->index].s[s].sync0 <= 0) return SYNC0_OFF;
    if (st != CNX_SAFEOP && st != CNX_OP) return STATE_LOW;
    return ARMED;
}

static int32_t max_delay(cnx_master *m)
{
    int32_t mx = 0;
    for (int s = 1; s <= m->nslaves; s++)
        if (m->slaves[s].def.dc && g_dc[m->index].s[s].pdelay > mx) mx = g_dc[m->index].s[s].pdelay;
    return mx;
}

/* Measures the propagation delays and port receive times; returns the number of DC slaves. */
static int dc_measure(cnx_master *m, int say_unchanged)
{
    dc_master *d = &g_dc[m->index];
    int ref = dc_ref(m), n = 0, changed = !d->measured;
    uint32_t base = (uint32_t)cnx_now_ns();
    int64_t at = 0;   /* time the outgoing frame reaches slave s, from slave 1 */
    for (int s = 1; s <= m->nslaves; s++) {
        dc_slave *x = &d->s[s];
        if (s > 1) at += x->hop;
        int64_t back = 0;   /* out and back through the slaves after s */
        for (int k = s + 1; k <= m->nslaves; k++) back += 2 * (int64_t)d->s[k].hop;
        int32_t pd = 0;
        uint32_t rt[4] = {0, 0, 0, 0};
        if (m->slaves[s].def.dc) {
            n++;
            for (int k = ref + 1; ref && k <= s; k++) pd += d->s[k].hop;
            rt[0] = base + (uint32_t)at;
            if (s < m->nslaves) rt[1] = base + (uint32_t)(at + back);
        }
        if (pd != x->pdelay) changed = 1;
        x->pdelay = pd;
        memcpy(x->rt, rt, sizeof rt);
    }
    d->measured = 1;
    d->cm_last = cnx_now_ns();
    if (changed || say_unchanged)
        cnx_log(2, "[ECM-DCEVT%d] master=%d %d DC slaves, largest propagation delay %d ns", changed ? 8 : 9,
                m->index, n, max_delay(m));
    return n;
}

/* The shift an unspecified one reads back as. */
static void auto_shift(cnx_master *m, int s, int force)
{
    dc_slave *x = &g_dc[m->index].s[s];
    if (x->shift != DC_SHIFT_UNSPECIFIED) return;
    x->shift_auto = (force || m->ecs->dc_auto_shift_enabled) && x->sync0 > 0 ? max_delay(m) : 0;
}

/* Checks every armed slave against the sync window and reports the ones leaving or coming back. */
static void dc_eval(cnx_master *m)
{
    dc_master *d = &g_dc[m->index];
    int ref = dc_ref(m);
    for (int s = 1; s <= m->nslaves; s++) {
        dc_slave *x = &d->s[s];
        if (s == ref || arm_reason(m, s) != ARMED) { x->out = 0; continue; }
        if (!x->win_valid) { x->win_valid = 1; x->win_max = x->win_min = x->offset; }
        if (x->offset > x->win_max) x->win_max = x->offset;
        if (x->offset < x->win_min) x->win_min = x->offset;
        int outside = d->threshold > 0 && abs(x->offset) > d->threshold;
        if (outside && !x->out) {
            x->out = 1;
            x->out_count++;
            x->lost_at = cnx_now_ns();
            cnx_log(1, "[ECM-DCEVT4] master=%d Slave %d 同步窗口超限: 时差 %d ns > 阈值 %d ns", m->index, s, x->offset,
                    d->threshold);
            cnx_fire_dc_sync_lost(m->index, s, (int)x->out_count);
        } else if (!outside && x->out) {
            x->out = 0;
            cnx_log(2, "[ECM-DCEVT5] master=%d Slave %d 同步窗口恢复: 时差 %d ns 失步持续=%lld", m->index, s, x->offset,
                    (long long)((cnx_now_ns() - x->lost_at) / 1000));
        }
    }
}

static void sample(dc_slave *x)
{
    if (!x->jit_count || x->offset < x->jit_min) x->jit_min = x->offset;
    if (!x->jit_count || x->offset > x->jit_max) x->jit_max = x->offset;
    x->jit_sum += x->offset;
    x->jit_count++;
}

static void dc_cycle(cnx_master *m)
{
    dc_master *d = &g_dc[m->index];
    int ref = dc_ref(m);
    if (ref) m->ecs->DCtime = cnx_now_ns();
    int64_t every = (d->cm_interval_s > 0 ? d->cm_interval_s : 1) * 1000000000LL;
    if (d->cm_on && cnx_now_ns() - d->cm_last >= every) dc_measure(m, 0);
    for (int s = 1; s <= m->nslaves; s++) {
        dc_slave *x = &d->s[s];
        if (d->drift_on && s != ref && x->offset) {
            int32_t step = x->offset / (d->drift_control > 1 ? d->drift_control : 1);
            x->offset -= step ? step : (x->offset > 0 ? 1 : -1);
        }
        if (arm_reason(m, s) == ARMED) sample(x);
    }
    dc_eval(m);
}
CNX_HOOK(CNX_HOOK_CYCLE, dc_cycle)

static int dc_transition(cnx_master *m, int s, int from, int to, uint16_t *al_code)
{
    dc_slave *x = &g_dc[m->index].s[s];
    if (from != CNX_PREOP || to != CNX_SAFEOP || x->mode < 2) return 0;
    if (x->sync0 > 0 && (x->mode == 2 || x->sync1 > 0)) return 0;
    *al_code = AL_INVALID_DC_SYNC;
    cnx_log(1, "[ECM-DCEVT2] master=%d Slave %d SYNC%s 未激活, 同步模式 %d 拒绝 SAFE-OP (AL 0x%04X)", m->index, s,
            x->sync0 > 0 ? "1" : "0", x->mode, AL_INVALID_DC_SYNC);
    return 1;
}
CNX_TRANSITION_HOOK(dc_transition)

/* ------------------------------------------------------------------ master settings */

CNX_EXPORT void SetMasterDCCycleTime(int16_t m, int32_t ns)
{
    cnx_lock();
    cnx_master *mm = cnx_master_get(m);
    if (mm && ns >= 0) mm->ecs->DcCycle = ns;
    cnx_unlock();
}

/* Sets every DC slave to mode (0..3) with SYNC0 (and for mode 3 SYNC1) at cycle ns, 0 = the master's
 * DC cycle; returns the number of DC slaves configured, -1 when refused. */
CNX_EXPORT int32_t ConfigureDCAll(int16_t m, int32_t mode, int32_t cycle)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    if (mm && cycle <= 0) cycle = mm->ecs->DcCycle;
    if (!mm || mode < 0 || mode > 3 || (mode >= 2 && cycle <= 0)) {
        cnx_unlock();
        cnx_log(0, "ConfigureDCAll: master %d mode %d cycle %d refused", m, mode, cycle);
        return -1;
    }
    if (cycle > 0) mm->ecs->DcCycle = cycle;
    int n = dc_measure(mm, 1);
    for (int s = 1; s <= mm->nslaves; s++) {
        if (!mm->slaves[s].def.dc) continue;
        dc_slave *x = &g_dc[m].s[s];
        x->mode = (uint8_t)mode;
        x->sync0 = mode >= 2 ? cycle : 0;
        x->sync1 = mode == 3 ? cycle : 0;
        x->shift = DC_SHIFT_UNSPECIFIED;
        auto_shift(mm, s, 0);
    }
    dc_eval(mm);
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t AutoCalculateDCShift(int16_t m)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    int n = -1;
    if (mm) {
        dc_measure(mm, 0);
        n = 0;
        for (int s = 1; s <= mm->nslaves; s++) {
            dc_slave *x = &g_dc[m].s[s];
            if (!mm->slaves[s].def.dc || x->sync0 <= 0 || x->shift != DC_SHIFT_UNSPECIFIED) continue;
            auto_shift(mm, s, 1);
            n++;
        }
    }
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t UpdatePropagationDelays(int16_t m)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    int n = mm ? dc_measure(mm, 1) : -1;
    cnx_unlock();
    return n;
}

/* The callers pass the interval in seconds (0 = the default, 1 s). */
CNX_EXPORT void EnableContinuousMeasurement(int16_t m, int32_t on, int32_t interval_s)
{
    cnx_lock();
    if (cnx_master_get(m)) {
        g_dc[m].cm_on = on != 0;
        g_dc[m].cm_interval_s = interval_s > 0 ? interval_s : 0;
    }
    cnx_unlock();
}

CNX_EXPORT void EnableDriftCompensation(int16_t m, int32_t on, int32_t filter, int32_t control)
{
    cnx_lock();
    if (cnx_master_get(m)) {
        g_dc[m].drift_on = on != 0;
        g_dc[m].drift_filter = filter;
        g_dc[m].drift_control = control;
    }
    cnx_unlock();
}

CNX_EXPORT void SetDCAutoShiftEnabled(int16_t m, int32_t on)
{
    cnx_lock();
    cnx_master *mm = cnx_master_get(m);
    if (mm) mm->ecs->dc_auto_shift_enabled = on != 0;
    cnx_unlock();
}

CNX_EXPORT int32_t GetDCAutoShiftEnabled(int16_t m)
{
    cnx_lock();
    cnx_master *mm = cnx_master_get(m);
    int on = mm && mm->ecs->dc_auto_shift_enabled;
    cnx_unlock();
    return on;
}

CNX_EXPORT void SetSyncWindowThreshold(int16_t m, int32_t ns)
{
    cnx_lock();
    cnx_master *mm = cnx_master_get(m);
    if (mm) {
        g_dc[m].threshold = ns > 0 ? ns : 0;
        if (mm->bound) dc_eval(mm);
    }
    cnx_unlock();
}

CNX_EXPORT int32_t GetSyncWindowThreshold(int16_t m)
{
    cnx_lock();
    int t = cnx_master_get(m) ? g_dc[m].threshold : 0;
    cnx_unlock();
    return t;
}

CNX_EXPORT int32_t GetMaxPropagationDelay(int16_t m)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    int32_t v = mm ? max_delay(mm) : 0;
    cnx_unlock();
    return v;
}

CNX_EXPORT int32_t GetMaxSyncDifference(int16_t m)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    int32_t mx = 0;
    if (mm) {
        dc_eval(mm);
        int ref = dc_ref(mm);
        for (int s = 1; s <= mm->nslaves; s++)
            if (s != ref && arm_reason(mm, s) == ARMED && abs(g_dc[m].s[s].offset) > mx) mx = abs(g_dc[m].s[s].offset);
    }
    cnx_unlock();
    return mx;
}

/* True when there is at least one armed slave besides the reference clock and all of them are in the
 * sync window. */
CNX_EXPORT int32_t IsAllSlavesInSync(int16_t m)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    int armed = 0, all = 1;
    if (mm) {
        dc_eval(mm);
        int ref = dc_ref(mm);
        for (int s = 1; s <= mm->nslaves; s++) {
            if (s == ref || arm_reason(mm, s) != ARMED) continue;
            armed++;
            if (g_dc[m].s[s].out) all = 0;
        }
    }
    cnx_unlock();
    return armed > 0 && all;
}

CNX_EXPORT int64_t GetMasterDCTime(int16_t m)
{
    cnx_lock();
    cnx_master *mm = cnx_master_get(m);
    int64_t t = mm ? cnx_now_ns() : 0;
    if (mm && mm->bound && dc_ref(mm)) mm->ecs->DCtime = t;
    cnx_unlock();
    return t;
}

CNX_EXPORT int16_t GetReferenceClockSlaveIndex(int16_t m)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    int ref = mm ? dc_ref(mm) : 0;
    cnx_unlock();
    return (int16_t)ref;
}

/* ------------------------------------------------------------------ per slave */

CNX_EXPORT void SetSyncBySlaveIndex(int16_t m, int16_t s, int32_t sync0, int32_t sync1, int32_t shift)
{
    cnx_lock();
    cnx_slave *sl;
    dc_slave *x = dc_slave_get(m, s, &sl);
    if (x && (sync0 < 0 || sync1 < 0)) {
        cnx_log(0, "SetSyncBySlaveIndex: master %d slave %d negative cycle refused", m, s);
    } else if (x && !sl->def.dc) {
        if (sync0 || sync1)
            cnx_log(1, "[ECM-DCEVT3] master=%d Slave %d 无 DC 单元, SYNC0 %d ns 未配置", m, s, sync0);
    } else if (x) {
        x->sync0 = sync0;
        x->sync1 = sync0 > 0 ? sync1 : 0;
        x->shift = shift;
        auto_shift(cnx_master_get(m), s, 0);
        dc_eval(cnx_master_get(m));
    }
    cnx_unlock();
}

/* Sets every DC setting of the slave back to free run: 1 when something changed, 0 when it already
 * ran free, -1 when there is no such slave. */
CNX_EXPORT int32_t CalnovexMasterDcRollbackFreeRun(int16_t m, int16_t s)
{
    cnx_lock();
    dc_slave *x = dc_slave_get(m, s, NULL);
    int rc = -1;
    if (x) {
        rc = x->mode || x->sync0 || x->sync1 || x->shift != DC_SHIFT_UNSPECIFIED;
        x->mode = 0;
        x->sync0 = x->sync1 = 0;
        x->shift = DC_SHIFT_UNSPECIFIED;
        x->shift_auto = 0;
        if (rc) x->demoted = 1;
    }
    cnx_unlock();
    if (rc > 0) cnx_log(2, "DC: master %d slave %d rolled back to free run", m, s);
    return rc;
}

/* Modes 0..3; DC modes (2, 3) need a DC unit. */
CNX_EXPORT int32_t SetDcSyncMode(int16_t m, int16_t s, int8_t mode)
{
    cnx_lock();
    cnx_slave *sl;
    dc_slave *x = dc_slave_get(m, s, &sl);
    int ok = x && mode >= 0 && mode <= 3 && (mode < 2 || sl->def.dc);
    if (ok) x->mode = (uint8_t)mode;
    cnx_unlock();
    if (x && !ok) cnx_log(0, "SetDcSyncMode: master %d slave %d mode %d refused", m, s, mode);
    return ok;
}

/* 0xFF when there is no such slave. */
CNX_EXPORT int8_t GetDcSyncMode(int16_t m, int16_t s)
{
    cnx_lock();
    dc_slave *x = dc_slave_get(m, s, NULL);
    int8_t v = x ? (int8_t)x->mode : (int8_t)0xFF;
    cnx_unlock();
    return v;
}

/* Slave 0: whether any slave has a DC unit. */
CNX_EXPORT int32_t GetSlaveHasDC(int16_t m, int16_t s)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    int has = 0;
    for (int i = 1; mm && i <= mm->nslaves; i++)
        if ((s == 0 || s == i) && mm->slaves[i].def.dc) has = 1;
    cnx_unlock();
    return has;
}

CNX_EXPORT int32_t DcSync0Armed(int16_t m, int16_t s, int32_t *armed, int32_t *reason)
{
    cnx_lock();
    dc_slave *x = dc_slave_get(m, s, NULL);
    int r = x ? arm_reason(cnx_master_get(m), s) : -1;
    cnx_unlock();
    if (!x) return -1;
    if (armed) *armed = r == ARMED;
    if (reason) *reason = r;
    return 0;
}

/* Outs: current difference, max, min, in-sync flag, out-of-sync count; false for a slave without DC. */
CNX_EXPORT int32_t GetSlaveSyncWindowStatus(int16_t m, int16_t s, int32_t *diff, int32_t *max, int32_t *min,
                                            int32_t *in_sync, int32_t *out_count)
{
    cnx_lock();
    cnx_slave *sl;
    dc_slave *x = dc_slave_get(m, s, &sl);
    int ok = x && sl->def.dc;
    if (ok) {
        cnx_master *mm = cnx_master_get(m);
        dc_eval(mm);
        if (diff) *diff = x->offset;
        if (max) *max = x->win_valid ? x->win_max : 0;
        if (min) *min = x->win_valid ? x->win_min : 0;
        if (in_sync) *in_sync = arm_reason(mm, s) == ARMED && !x->out;
        if (out_count) *out_count = (int32_t)x->out_count;
    }
    cnx_unlock();
    return ok;
}

/* Slave 0: all slaves. */
CNX_EXPORT void ResetSlaveSyncWindowStats(int16_t m, int16_t s)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    for (int i = 1; mm && i <= mm->nslaves; i++)
        if (s == 0 || s == i) { g_dc[m].s[i].win_valid = 0; g_dc[m].s[i].out_count = 0; }
    if (mm) dc_eval(mm);
    cnx_unlock();
}

/* SYNC0 phase (difference to the reference clock) over the samples taken while armed; false when the
 * slave has no DC unit or nothing was sampled. */
CNX_EXPORT int32_t GetSlaveSync0JitterStats(int16_t m, int16_t s, int32_t *min, int32_t *max, int32_t *avg,
                                            int32_t *count)
{
    cnx_lock();
    cnx_slave *sl;
    dc_slave *x = dc_slave_get(m, s, &sl);
    int ok = x && sl->def.dc && x->jit_count > 0;
    if (ok) {
        if (min) *min = x->jit_min;
        if (max) *max = x->jit_max;
        if (avg) *avg = (int32_t)(x->jit_sum / x->jit_count);
        if (count) *count = (int32_t)x->jit_count;
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT void ResetSlaveSync0JitterStats(int16_t m, int16_t s)
{
    cnx_lock();
    cnx_master *mm = dc_master_get(m);
    for (int i = 1; mm && i <= mm->nslaves; i++)
        if (s == 0 || s == i) { g_dc[m].s[i].jit_count = 0; g_dc[m].s[i].jit_sum = 0; }
    cnx_unlock();
}

/* One int field of a DC slave (0 for a slave without DC or none at all). */
#define DC_GETTER(name, type, expr)                          \
    CNX_EXPORT type name(int16_t m, int16_t s)               \
    {                                                        \
        cnx_lock();                                          \
        cnx_slave *sl;                                       \
        dc_slave *x = dc_slave_get(m, s, &sl);               \
        type v = x && sl->def.dc ? (type)(expr) : 0;         \
        cnx_unlock();                                        \
        return v;                                            \
    }

DC_GETTER(GetSlaveDCActive, int16_t, x->sync0 > 0 ? (x->sync1 > 0 ? 0x0700 : 0x0300) : 0)
/* Rolled back to free run, and given no sync mode or SYNC0 since. */
DC_GETTER(GetSlaveFreeRunDemoted, int8_t, x->demoted && !x->mode && !x->sync0)
DC_GETTER(GetSlaveDCCycle0, int32_t, x->sync0)
DC_GETTER(GetSlaveDCCycle1, int32_t, x->sync1)
DC_GETTER(GetSlaveDCShift, int32_t, x->shift != DC_SHIFT_UNSPECIFIED ? x->shift : x->shift_auto)
DC_GETTER(GetSlavePropagationDelay, int32_t, x->pdelay)
DC_GETTER(GetSlavePDelay, int32_t, x->pdelay)
DC_GETTER(GetSlaveDCReceiveTimeA, int32_t, x->rt[0])
DC_GETTER(GetSlaveDCReceiveTimeB, int32_t, x->rt[1])
DC_GETTER(GetSlaveDCReceiveTimeC, int32_t, x->rt[2])
DC_GETTER(GetSlaveDCReceiveTimeD, int32_t, x->rt[3])

/* The DC slaves before and after s on the line (0 = none). */
static int dc_neighbour(int m, int s, int dir)
{
    cnx_master *mm = dc_master_get(m);
    if (!mm || s < 1 || s > mm->nslaves || !mm->slaves[s].def.dc) return 0;
    for (int i = s + dir; i >= 1 && i <= mm->nslaves; i += dir)
        if (mm->slaves[i].def.dc) return i;
    return 0;
}

CNX_EXPORT int16_t GetSlaveDCNext(int16_t m, int16_t s)
{
    cnx_lock();
    int v = dc_neighbour(m, s, 1);
    cnx_unlock();
    return (int16_t)v;
}

CNX_EXPORT int16_t GetSlaveDCPrevious(int16_t m, int16_t s)
{
    cnx_lock();
    int v = dc_neighbour(m, s, -1);
    cnx_unlock();
    return (int16_t)v;
}

/* The port of the slave before it through which the slave is reached: 1 on a line, 0 for the first
 * slave (reached from the master); -1 when there is no such slave. */
CNX_EXPORT int32_t GetSlaveDCParentPort(int16_t m, int16_t s)
{
    cnx_lock();
    int v = dc_slave_get(m, s, NULL) ? (s > 1 ? 1 : 0) : -1;
    cnx_unlock();
    return v;
}

/* ------------------------------------------------------------------ simulation control */

static int cmd_drift(const char *args)
{
    int m, s, ns;
    if (sscanf(args, "%d %d %d", &m, &s, &ns) != 3) return -1;
    cnx_slave *sl;
    dc_slave *x = dc_slave_get(m, s, &sl);
    cnx_master *mm = cnx_master_get(m);
    if (!x || !sl->def.dc || s == dc_ref(mm)) return -1;
    x->offset = ns;
    if (arm_reason(mm, s) == ARMED) sample(x);
    dc_eval(mm);
    return 0;
}
CNX_COMMAND("dc-drift", cmd_drift)
