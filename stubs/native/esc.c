/*
 * Stand-in for the native library Calnovex.Core: the slaves' ESC registers. Each bound slave has a
 * 4 KiB register image with 8 FMMUs (0x0600) and 8 SyncManagers (0x0800), the watchdog registers
 * (divider 0x0400, PDI time 0x0410, process-data time 0x0420, status 0x0440), the EEPROM control
 * (0x0500) and the DL control (0x0100). At first use after SetNetwork it holds the ESC's reset values
 * and the mailbox SyncManagers the master writes in INIT (from the EEPROM). Going from PRE-OP to
 * SAFE-OP the master programs the process-data SyncManagers and FMMUs (the slave's place in the
 * process image); leaving SAFE-OP downwards deactivates them. Station address, alias, AL status and
 * the watchdog status are read from the live slave: the process-data watchdog of a slave in OP runs
 * out while no cyclic frames arrive.
 *
 * Watchdog times are set in milliseconds and stored in divider units ((divider + 2) x 40 ns, 100 us
 * by default). A time that doesn't fit the 16-bit register is refused with errno 87, nothing written.
 * A process-data watchdog shorter than two process-data cycles is raised to that floor and written,
 * with errno 0x20000011. No segment keywords of its own.
 */
#include "calnovex.h"

#include <errno.h>
#include <string.h>

#define ESC_BYTES          4096
#define ERR_INVALID_PARAM  87
#define ERR_WD_RAISED      0x20000011

static uint8_t g_esc[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1][ESC_BYTES];
static int     g_init[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

static uint16_t r16(const uint8_t *p) { return (uint16_t)(p[0] | p[1] << 8); }
static void w16(uint8_t *p, unsigned v) { p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); }
static void w32(uint8_t *p, uint32_t v) { w16(p, v & 0xFFFF); w16(p + 2, v >> 16); }

static void sm_write(uint8_t *r, int sm, unsigned start, unsigned len, int ctrl, int enable)
{
    uint8_t *p = r + 0x0800 + 8 * sm;
    w16(p, start);
    w16(p + 2, len);
    p[4] = (uint8_t)ctrl;
    p[6] = (uint8_t)(enable != 0);
}

static void fmmu_write(uint8_t *r, int f, uint32_t log, unsigned len, int log_start_bit, int log_end_bit,
                       unsigned phys, int phys_bit, int type, int enable)
{
    uint8_t *p = r + 0x0600 + 16 * f;
    memset(p, 0, 16);
    w32(p, log);
    w16(p + 4, len);
    p[6] = (uint8_t)log_start_bit;
    p[7] = (uint8_t)log_end_bit;
    w16(p + 8, phys);
    p[10] = (uint8_t)phys_bit;
    p[11] = (uint8_t)type;
    p[12] = (uint8_t)(enable != 0);
}

/* The process-data SyncManagers and FMMUs the master programs on PRE-OP -> SAFE-OP. */
static void program_pd(cnx_master *m, int s, uint8_t *r)
{
    const cnx_sii_info *in = cnx_slave_info(m, s);
    cnx_slave *sl = &m->slaves[s];
    int f = 0;
    for (int i = 0; in && i < in->nsm; i++) {
        int out = in->sm[i].type == 3, bytes = out ? sl->def.out_bytes : sl->def.in_bytes;
        if (in->sm[i].type != 3 && in->sm[i].type != 4) continue;
        sm_write(r, i, in->sm[i].start, (unsigned)bytes, in->sm[i].ctrl, bytes > 0);
        if (bytes > 0)
            fmmu_write(r, f++, (uint32_t)(out ? sl->out_offset : sl->in_offset), (unsigned)bytes, 0, 7,
                       in->sm[i].start, 0, out ? 2 : 1, 1);
    }
}

static void unprogram_pd(cnx_master *m, int s, uint8_t *r)
{
    const cnx_sii_info *in = cnx_slave_info(m, s);
    for (int i = 0; in && i < in->nsm; i++)
        if (in->sm[i].type == 3 || in->sm[i].type == 4) r[0x0806 + 8 * i] = 0;
    for (int f = 0; f < 8; f++) r[0x060C + 16 * f] = 0;
}

/* The register image of slave s, set up on first use; NULL when there is no such slave. */
static uint8_t *esc_image(cnx_master *m, int s)
{
    if (!m || !cnx_slave_get(m->index, s)) return NULL;
    uint8_t *r = g_esc[m->index][s];
    if (!g_init[m->index][s]) {
        g_init[m->index][s] = 1;
        memset(r, 0, ESC_BYTES);
        r[0x0004] = 8;             /* FMMUs */
        r[0x0005] = 8;             /* SyncManagers */
        w16(r + 0x0400, 2498);     /* watchdog divider: 100 us */
        w16(r + 0x0410, 1000);     /* PDI watchdog 100 ms */
        w16(r + 0x0420, 1000);     /* process-data watchdog 100 ms */
        r[0x0502] = 0x40;          /* 8-byte EEPROM reads */
        const cnx_sii_info *in = cnx_slave_info(m, s);
        for (int i = 0; in && i < in->nsm; i++)
            if (in->sm[i].type == 1 || in->sm[i].type == 2)
                sm_write(r, i, in->sm[i].start, in->sm[i].len, in->sm[i].ctrl, in->sm[i].enable);
        int st = m->slaves[s].state & 0x0F;
        if (st == CNX_SAFEOP || st == CNX_OP) program_pd(m, s, r);
    }
    /* what the slave itself shows */
    cnx_slave *sl = &m->slaves[s];
    const cnx_sii_info *in = cnx_slave_info(m, s);
    w16(r + 0x0010, sl->station);
    w16(r + 0x0012, in ? in->alias : 0);
    w16(r + 0x0130, sl->state);
    w16(r + 0x0134, sl->al_code);
    int expired = (sl->state & 0x0F) == CNX_OP && r16(r + 0x0420) != 0 && !m->pdo_running;
    w16(r + 0x0440, expired ? 0 : 1);
    return r;
}

static void esc_bind(cnx_master *m) { memset(g_init[m->index], 0, sizeof g_init[m->index]); }
CNX_HOOK(CNX_HOOK_BIND, esc_bind)

static int esc_transition(cnx_master *m, int s, int from, int to, uint16_t *al_code)
{
    (void)al_code;
    uint8_t *r = esc_image(m, s);
    if (r && from == CNX_PREOP && to == CNX_SAFEOP) program_pd(m, s, r);
    if (r && (from == CNX_SAFEOP || from == CNX_OP) && (to == CNX_PREOP || to == CNX_INIT)) unprogram_pd(m, s, r);
    return 0;
}
CNX_TRANSITION_HOOK(esc_transition)

int cnx_esc_read(cnx_master *m, int s, uint16_t addr, void *buf, int len)
{
    uint8_t *r = esc_image(m, s);
    if (!r || len < 0 || addr + len > ESC_BYTES) return -1;
    if (buf) memcpy(buf, r + addr, (size_t)len);
    return 0;
}

int cnx_esc_write(cnx_master *m, int s, uint16_t addr, const void *data, int len)
{
    uint8_t *r = esc_image(m, s);
    if (!r || len < 0 || addr + len > ESC_BYTES || (!data && len)) return -1;
    if (len) memcpy(r + addr, data, (size_t)len);
    return 0;
}

CNX_EXPORT int32_t ReadSlaveRegister(int16_t idx, int16_t s, int16_t addr, uint8_t *buf, int32_t len)
{
    cnx_lock();
    int ok = len > 0 && cnx_esc_read(cnx_master_get(idx), s, (uint16_t)addr, buf, len) == 0;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t WriteSlaveRegister(int16_t idx, int16_t s, int16_t addr, const uint8_t *data, int32_t len)
{
    cnx_lock();
    int ok = len > 0 && cnx_esc_write(cnx_master_get(idx), s, (uint16_t)addr, data, len) == 0;
    cnx_unlock();
    return ok;
}

/* DL control byte 1 (0x0101): the loop setting of ports 0..3, two bits each. */
CNX_EXPORT int32_t ReadSlaveDLPORT(int16_t idx, int16_t s, int8_t *value)
{
    uint8_t b = 0;
    cnx_lock();
    int ok = cnx_esc_read(cnx_master_get(idx), s, 0x0101, &b, 1) == 0;
    cnx_unlock();
    if (ok && value) *value = (int8_t)b;
    return ok;
}

CNX_EXPORT int32_t WriteSlaveDLPORT(int16_t idx, int16_t s, int8_t value)
{
    cnx_lock();
    int ok = cnx_esc_write(cnx_master_get(idx), s, 0x0101, &value, 1) == 0;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t ConfigureSyncManager(int16_t idx, int16_t s, int8_t sm, int16_t start, int16_t len, int8_t control,
                                        int32_t enable)
{
    cnx_lock();
    uint8_t *r = esc_image(cnx_master_get(idx), s);
    int ok = r && sm >= 0 && sm < r[0x0005];
    if (ok) sm_write(r, sm, (uint16_t)start, (uint16_t)len, (uint8_t)control, enable);
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t ConfigureFMMU(int16_t idx, int16_t s, int8_t f, int32_t logStart, int16_t len, int8_t logStartBit,
                                 int8_t logEndBit, int16_t physStart, int8_t physStartBit, int8_t type, int32_t enable)
{
    cnx_lock();
    uint8_t *r = esc_image(cnx_master_get(idx), s);
    int ok = r && f >= 0 && f < r[0x0004] && logStartBit >= 0 && logStartBit <= 7 && logEndBit >= 0 && logEndBit <= 7
          && physStartBit >= 0 && physStartBit <= 7 && type >= 0 && type <= 3;
    if (ok) fmmu_write(r, f, (uint32_t)logStart, (uint16_t)len, logStartBit, logEndBit, (uint16_t)physStart,
                       physStartBit, type, enable);
    cnx_unlock();
    return ok;
}

/* Activates or deactivates the SyncManager the EEPROM names for outputs. */
static int output_sm(int16_t idx, int16_t s, int enable)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    uint8_t *r = esc_image(m, s);
    const cnx_sii_info *in = r ? cnx_slave_info(m, s) : NULL;
    int ok = 0;
    for (int i = 0; in && i < in->nsm && !ok; i++)
        if (in->sm[i].type == 3) {
            r[0x0806 + 8 * i] = (uint8_t)(enable != 0);
            ok = 1;
        }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t EnableOutputSyncManager(int16_t idx, int16_t s) { return output_sm(idx, s, 1); }
CNX_EXPORT int32_t DisableOutputSyncManager(int16_t idx, int16_t s) { return output_sm(idx, s, 0); }

/* ------------------------------------------------------------------ watchdogs */

/* Register units for ms on slave s (raised to the floor for the process-data watchdog); 0 ok,
 * else the errno that refuses it. */
static int wd_units(cnx_master *m, int s, int ms, int pdi, unsigned *units, int *raised)
{
    uint8_t *r = esc_image(m, s);
    if (!r) return ENODEV;
    if (ms < 0) return ERR_INVALID_PARAM;
    int cycle_us = m->ecs->LoopCycle > 0 ? m->ecs->LoopCycle : 1000;
    int floor_ms = (2 * cycle_us + 999) / 1000;
    if (!pdi && ms > 0 && ms < floor_ms) {
        ms = floor_ms;
        *raised = 1;
    }
    int64_t unit_ns = ((int64_t)r16(r + 0x0400) + 2) * 40;
    int64_t u = (int64_t)ms * 1000000 / unit_ns;
    if (u > 0xFFFF) return ERR_INVALID_PARAM;
    *units = (unsigned)u;
    return 0;
}

static int wd_set_one(int16_t idx, int16_t s, int ms, int pdi)
{
    unsigned units = 0;
    int raised = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int err = m ? wd_units(m, s, ms, pdi, &units, &raised) : ENODEV;
    if (!err) w16(esc_image(m, s) + (pdi ? 0x0410 : 0x0420), units);
    cnx_unlock();
    if (!err && raised) err = ERR_WD_RAISED;
    errno = err;
    return err == 0;
}

CNX_EXPORT int32_t SetSlaveWatchdog(int16_t idx, int16_t s, int32_t ms) { return wd_set_one(idx, s, ms, 0); }
CNX_EXPORT int32_t SetSlavePdiWatchdog(int16_t idx, int16_t s, int32_t ms) { return wd_set_one(idx, s, ms, 1); }

/* Every slave or none: a refusal on one slave leaves all unwritten. Returns the slaves written. */
static int wd_set_all(int16_t idx, int ms, int pdi)
{
    unsigned units[CNX_MAX_SLAVES + 1];
    int raised = 0, err = 0, n = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (!m || !m->bound) err = ENODEV;
    for (int s = 1; !err && s <= m->nslaves; s++) err = wd_units(m, s, ms, pdi, &units[s], &raised);
    for (int s = 1; !err && s <= m->nslaves; s++, n++) w16(esc_image(m, s) + (pdi ? 0x0410 : 0x0420), units[s]);
    cnx_unlock();
    errno = err ? err : raised ? ERR_WD_RAISED : 0;
    return n;
}

CNX_EXPORT int32_t SetAllSlaveWatchdog(int16_t idx, int32_t ms) { return wd_set_all(idx, ms, 0); }
CNX_EXPORT int32_t SetAllSlavePdiWatchdog(int16_t idx, int32_t ms) { return wd_set_all(idx, ms, 1); }

typedef struct { uint16_t WdDivider, WdTimePdi, WdTimePd; } watchdog_config;
typedef struct { uint8_t WdStatus, WdCounter; uint16_t WdDivider, WdTimePd; uint8_t WdCounterPdi; uint16_t ValidMask; } watchdog_status;
_Static_assert(sizeof(watchdog_status) == 10, "WatchdogStatus is 10 bytes");

CNX_EXPORT int32_t GetSlaveWatchdogConfig(int16_t idx, int16_t s, watchdog_config *c)
{
    cnx_lock();
    uint8_t *r = esc_image(cnx_master_get(idx), s);
    if (r && c) {
        c->WdDivider = r16(r + 0x0400);
        c->WdTimePdi = r16(r + 0x0410);
        c->WdTimePd = r16(r + 0x0420);
    }
    cnx_unlock();
    return r != NULL;
}

CNX_EXPORT int32_t GetSlaveWatchdogStatus(int16_t idx, int16_t s, watchdog_status *st)
{
    cnx_lock();
    uint8_t *r = esc_image(cnx_master_get(idx), s);
    if (r && st) {
        st->WdStatus = (uint8_t)(r[0x0440] & 0x01);
        st->WdCounter = r[0x0442];
        st->WdDivider = r16(r + 0x0400);
        st->WdTimePd = r16(r + 0x0420);
        st->WdCounterPdi = r[0x0443];
        st->ValidMask = 0x1F;
    }
    cnx_unlock();
    return r != NULL;
}
