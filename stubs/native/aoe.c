/*
 * Stand-in for the native library Calnovex.Core: AoE (ADS over EtherCAT). Each slave that the
 * segment file gives AoE holds a memory addressed by (index group, index offset): a write stores
 * its bytes at that offset of the group, a read returns the bytes there and fails (ADS error 0x703,
 * invalid offset) where nothing was written; a read-write writes first. It also has device info
 * (version and name), an ADS state and a device state (set by AOEWriteControl), device notifications
 * (AOEAddNotification: a range of a group, with a cycle time in 100 ns) and the AMS routing config
 * (target and source NetId and port). SendCommand answers with the bytes it was sent.
 * Two index groups are no memory: CoE 0xF302 (offset index << 16 | sub-index) reaches the slave's
 * object dictionary as an SDO does (coe.c), SoE 0xF420 (offset = IDN) the value of an IDN of drive 0
 * (soe.c; a write of a new IDN creates it). Their failures count as ADS errors: no object, sub-index
 * or IDN 0x703, access rights or state 0x704, length (also a read length too small) 0x705, else 0x700.
 * A write that touches a notification's range makes the slave send the range's bytes as they are
 * now (bytes never written read 0), at most once per cycle time (0: on every such write). While the
 * master's notification listener runs (AOEStartNotificationListener), a notification goes to the
 * callbacks registered (AOERegisterNotification) for its slave, group and offset, called with
 * (master, slave, notification handle, timestamp in ns, data, length, context) on the writing thread.
 *
 * Segment lines under a slave:
 *   aoe-device <major>.<minor>.<build> <ads state> <device state> <name...>
 *                      device info and start state; without it: version 0.0.0, states 0, the slave's name
 */
#include "calnovex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define AOE_TYPE    0x01
#define AOE_NOTIFS  32
#define AOE_REGS    32
#define AOE_IG_COE  0xF302u
#define AOE_IG_SOE  0xF420u

typedef void (*aoe_notify_fn)(int16_t m, int16_t s, int32_t handle, int64_t timestamp, void *data, int32_t len,
                              void *ctx);

typedef struct aoe_block {
    uint32_t ig, io;
    int      len;
    uint8_t *data;
    struct aoe_block *next;    /* newer blocks first */
} aoe_block;

/* A device notification: a range of a group, its cycle time and when it was last sent. */
typedef struct {
    uint32_t handle, ig, io;   /* handle 0 = free */
    int      len;
    int64_t  cycle_ns, sent_ns;
} aoe_notif;

typedef struct {
    aoe_block *mem;
    uint8_t    major, minor;
    uint16_t   build;
    char       name[64];
    uint16_t   ads_state, dev_state;
    aoe_notif  notif[AOE_NOTIFS];
    uint32_t   next_handle;
    uint8_t    target[6], source[6];
    uint16_t   target_port, source_port;
} aoe_slave;

static aoe_slave g_aoe[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

typedef struct { int used, slave; uint32_t ig, io; void *cb, *ctx; } aoe_reg;
static aoe_reg g_regs[CNX_MAX_MASTERS + 1][AOE_REGS];
static int     g_listening[CNX_MAX_MASTERS + 1];

/* A notification on its way to one registered callback. */
typedef struct { void *cb, *ctx; uint32_t handle; uint8_t *data; int len; } aoe_send;

static void aoe_bind(cnx_master *m)
{
    for (int s = 1; s <= m->nslaves; s++) {
        aoe_slave *a = &g_aoe[m->index][s];
        cnx_slave_def *d = &m->slaves[s].def;
        snprintf(a->name, sizeof a->name, "%s", d->name);
        for (int l = 0; l < d->nlines; l++) {
            unsigned major, minor, build, ads, dev;
            int n = 0;
            if (sscanf(d->lines[l], "aoe-device %u.%u.%u %i %i %n", &major, &minor, &build, &ads, &dev, &n) == 5 && n) {
                a->major = (uint8_t)major;
                a->minor = (uint8_t)minor;
                a->build = (uint16_t)build;
                a->ads_state = (uint16_t)ads;
                a->dev_state = (uint16_t)dev;
                snprintf(a->name, sizeof a->name, "%s", d->lines[l] + n);
            }
        }
    }
}
CNX_HOOK(CNX_HOOK_BIND, aoe_bind)

static void aoe_release(cnx_master *m)
{
    for (int s = 0; s <= CNX_MAX_SLAVES; s++) {
        aoe_slave *a = &g_aoe[m->index][s];
        while (a->mem) {
            aoe_block *b = a->mem;
            a->mem = b->next;
            free(b->data);
            free(b);
        }
        memset(a, 0, sizeof *a);
    }
    memset(g_regs[m->index], 0, sizeof g_regs[m->index]);
    g_listening[m->index] = 0;
}
CNX_HOOK(CNX_HOOK_RELEASE, aoe_release)

/* Ends a call: counts it with its ADS error code (0 = ok) and unlocks. */
static int32_t aoe_done(int m, int s, uint32_t ads_error)
{
    cnx_mbx_record(cnx_master_get(m), s, AOE_TYPE, !ads_error, (int)ads_error);
    cnx_unlock();
    if (ads_error) cnx_log(1, "AoE: master %d slave %d: ADS error 0x%X", m, s, ads_error);
    return !ads_error;
}

static void mem_write(aoe_slave *a, uint32_t ig, uint32_t io, const uint8_t *data, int len)
{
    /* older blocks the new one covers whole are dropped */
    for (aoe_block **pp = &a->mem; *pp; ) {
        aoe_block *o = *pp;
        if (o->ig == ig && o->io >= io && (uint64_t)o->io + (uint64_t)o->len <= (uint64_t)io + (uint64_t)len) {
            *pp = o->next;
            free(o->data);
            free(o);
        } else {
            pp = &o->next;
        }
    }
    aoe_block *b = calloc(1, sizeof *b);
    b->ig = ig;
    b->io = io;
    b->len = len;
    b->data = malloc((size_t)len);
    memcpy(b->data, data, (size_t)len);
    b->next = a->mem;
    a->mem = b;
}

/* Fills out[0..len) from the newest block covering each byte; 0 when a byte was never written (that
 * byte is left as it was). */
static int mem_read(aoe_slave *a, uint32_t ig, uint32_t io, uint8_t *out, int len)
{
    int all = 1;
    for (int i = 0; i < len; i++) {
        uint64_t at = (uint64_t)io + (uint64_t)i;
        aoe_block *b = a->mem;
        while (b && !(b->ig == ig && at >= b->io && at < (uint64_t)b->io + (uint64_t)b->len)) b = b->next;
        if (b) out[i] = b->data[at - b->io]; else all = 0;
    }
    return all;
}

/* After a write of [io, io + len) in group ig: the notifications it makes the slave send, one entry per
 * registered callback (at most max). Call under the lock; the sends happen after it. */
static int notify_collect(int m, int s, uint32_t ig, uint32_t io, int len, aoe_send *out, int max)
{
    aoe_slave *a = &g_aoe[m][s];
    int64_t now = cnx_now_ns();
    int n = 0;
    for (int i = 0; g_listening[m] && i < AOE_NOTIFS; i++) {
        aoe_notif *nt = &a->notif[i];
        if (!nt->handle || nt->ig != ig || (uint64_t)nt->io >= (uint64_t)io + (uint64_t)len
            || (uint64_t)nt->io + (uint64_t)nt->len <= io || (nt->sent_ns && now - nt->sent_ns < nt->cycle_ns)) continue;
        nt->sent_ns = now;
        for (int r = 0; r < AOE_REGS && n < max; r++) {
            aoe_reg *g = &g_regs[m][r];
            if (!g->used || g->slave != s || g->ig != ig || g->io != nt->io) continue;
            out[n] = (aoe_send){g->cb, g->ctx, nt->handle, calloc(1, (size_t)nt->len), nt->len};
            if (out[n].data) mem_read(a, ig, nt->io, out[n].data, nt->len);
            n++;
        }
    }
    return n;
}

static void notify_send(int m, int s, aoe_send *send, int n)
{
    for (int i = 0; i < n; i++) {
        ((aoe_notify_fn)send[i].cb)((int16_t)m, (int16_t)s, (int32_t)send[i].handle, cnx_now_ns(), send[i].data,
                                    send[i].data ? send[i].len : 0, send[i].ctx);
        free(send[i].data);
    }
}

/* The ADS error for an SDO abort code or SoE error code (0 = ok). */
static uint32_t ads_error(uint32_t code)
{
    if (code == 0x06020000u || code == 0x06090011u || code == 0x1001) return 0x703;
    if ((code >> 16) == 0x0601 || code == 0x08000022u) return 0x704;
    if ((code >> 16) == 0x0607) return 0x705;
    return code ? 0x700 : 0;
}

/* A read-write on the CoE or SoE index group (under the lock): write first, then read. */
static int32_t via_od(int m, int s, uint32_t ig, uint32_t io, int read_len, int write_len, const uint8_t *write,
                      void **out, int32_t *out_len)
{
    cnx_master *mm = cnx_master_get(m);
    int coe = ig == AOE_IG_COE, len = 0;
    uint32_t code = 0, err = 0;
    if (write_len > 0)
        code = coe ? cnx_od_write(mm, s, (uint16_t)(io >> 16), (uint8_t)io, write, write_len)
                   : (uint32_t)cnx_soe_put(m, s, 0, (uint16_t)io, write, write_len);
    uint8_t *buf = read_len > 0 && !code ? malloc((size_t)read_len) : NULL;
    const uint8_t *v = NULL;
    if (buf && coe) code = cnx_od_read(mm, s, (uint16_t)(io >> 16), (uint8_t)io, buf, read_len, &len);
    else if (buf && !(code = (uint32_t)cnx_soe_get(m, s, 0, (uint16_t)io, &v, &len)) && len > read_len) err = 0x705;
    else if (buf && !code && len) memcpy(buf, v, (size_t)len);
    if (!err) err = ads_error(code);
    if (out && buf && !err) { *out = buf; if (out_len) *out_len = len; } else free(buf);
    return aoe_done(m, s, err);
}

CNX_EXPORT int32_t AOEReadWrite(int16_t m, int16_t s, int32_t ig, int32_t io, int32_t read_len, int32_t write_len,
                                const uint8_t *write, void **out, int32_t *out_len, int32_t t)
{
    (void)t;
    if (out) *out = NULL;
    if (out_len) *out_len = 0;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_AOE, 0) || read_len < 0 || write_len < 0 || (write_len > 0 && !write)
        || read_len + write_len == 0) {
        cnx_unlock();
        return 0;
    }
    if ((uint32_t)ig == AOE_IG_COE || (uint32_t)ig == AOE_IG_SOE)
        return via_od(m, s, (uint32_t)ig, (uint32_t)io, read_len, write_len, write, out, out_len);
    aoe_slave *a = &g_aoe[m][s];
    aoe_send send[AOE_REGS];
    int nsend = 0;
    if (write_len > 0) {
        mem_write(a, (uint32_t)ig, (uint32_t)io, write, write_len);
        nsend = notify_collect(m, s, (uint32_t)ig, (uint32_t)io, write_len, send, AOE_REGS);
    }
    uint8_t *buf = read_len > 0 ? malloc((size_t)read_len) : NULL;
    uint32_t err = buf && !mem_read(a, (uint32_t)ig, (uint32_t)io, buf, read_len) ? 0x703 : 0;
    if (out && buf && !err) { *out = buf; if (out_len) *out_len = read_len; } else free(buf);
    int ok = aoe_done(m, s, err);
    notify_send(m, s, send, nsend);
    return ok;
}

CNX_EXPORT int32_t AOESendCommand(int16_t m, int16_t s, int16_t ig, int16_t io, const uint8_t *data, int32_t len,
                                  void **resp, int32_t *resp_len, int32_t t)
{
    (void)t; (void)ig; (void)io;
    if (resp) *resp = NULL;
    if (resp_len) *resp_len = 0;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_AOE, 0) || len < 0 || (len > 0 && !data)) { cnx_unlock(); return 0; }
    if (len > 0 && resp) {
        *resp = malloc((size_t)len);
        memcpy(*resp, data, (size_t)len);
        if (resp_len) *resp_len = len;
    }
    return aoe_done(m, s, 0);
}

CNX_EXPORT int32_t AOEReadDeviceInfo(int16_t m, int16_t s, int8_t *major, int8_t *minor, int16_t *build, char *name,
                                     int32_t n, int32_t t)
{
    (void)t;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_AOE, 0)) { cnx_unlock(); return 0; }
    aoe_slave *a = &g_aoe[m][s];
    if (major) *major = (int8_t)a->major;
    if (minor) *minor = (int8_t)a->minor;
    if (build) *build = (int16_t)a->build;
    if (name) cnx_copy_str(name, n, a->name);
    return aoe_done(m, s, 0);
}

CNX_EXPORT int32_t AOEReadState(int16_t m, int16_t s, int16_t *ads, int16_t *dev, int32_t t)
{
    (void)t;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_AOE, 0)) { cnx_unlock(); return 0; }
    if (ads) *ads = (int16_t)g_aoe[m][s].ads_state;
    if (dev) *dev = (int16_t)g_aoe[m][s].dev_state;
    return aoe_done(m, s, 0);
}

CNX_EXPORT int32_t AOEWriteControl(int16_t m, int16_t s, int16_t ads, int16_t dev, const uint8_t *data, int32_t len,
                                   int32_t t)
{
    (void)t; (void)data; (void)len;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_AOE, 0)) { cnx_unlock(); return 0; }
    g_aoe[m][s].ads_state = (uint16_t)ads;
    g_aoe[m][s].dev_state = (uint16_t)dev;
    return aoe_done(m, s, 0);
}

/* The callers pass (ig, io, length, transmission mode, max delay, cycle time, &handle, timeout). */
CNX_EXPORT int32_t AOEAddNotification(int16_t m, int16_t s, int32_t ig, int32_t io, int32_t length, int32_t mode,
                                      int32_t max_delay, int32_t cycle, int32_t *handle, int32_t t)
{
    (void)t; (void)mode; (void)max_delay;
    if (handle) *handle = 0;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_AOE, 0)) { cnx_unlock(); return 0; }
    aoe_slave *a = &g_aoe[m][s];
    if (length <= 0) return aoe_done(m, s, 0x705);   /* invalid size */
    int slot = 0;
    while (slot < AOE_NOTIFS && a->notif[slot].handle) slot++;
    if (slot == AOE_NOTIFS) return aoe_done(m, s, 0x716);   /* no more handles */
    a->notif[slot].handle = ++a->next_handle;
    a->notif[slot].ig = (uint32_t)ig;
    a->notif[slot].io = (uint32_t)io;
    a->notif[slot].len = length;
    a->notif[slot].cycle_ns = (int64_t)cycle * 100;
    a->notif[slot].sent_ns = 0;
    if (handle) *handle = (int32_t)a->notif[slot].handle;
    return aoe_done(m, s, 0);
}

CNX_EXPORT int32_t AOEDelNotification(int16_t m, int16_t s, int32_t handle, int32_t t)
{
    (void)t;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_AOE, 0)) { cnx_unlock(); return 0; }
    aoe_slave *a = &g_aoe[m][s];
    for (int i = 0; handle && i < AOE_NOTIFS; i++)
        if (a->notif[i].handle == (uint32_t)handle) {
            a->notif[i].handle = 0;
            return aoe_done(m, s, 0);
        }
    return aoe_done(m, s, 0x714);   /* invalid notification handle */
}

/* The routing config is the master's own: it needs no mailbox. */
CNX_EXPORT int32_t AOESetConfig(int16_t m, int16_t s, const uint8_t *target, int16_t target_port,
                                const uint8_t *source, int16_t source_port)
{
    cnx_lock();
    int ok = cnx_mbx_slave(m, s, CNX_MBX_AOE, 1) && target && source;
    if (ok) {
        aoe_slave *a = &g_aoe[m][s];
        memcpy(a->target, target, 6);
        memcpy(a->source, source, 6);
        a->target_port = (uint16_t)target_port;
        a->source_port = (uint16_t)source_port;
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t AOEGetConfig(int16_t m, int16_t s, uint8_t *target, int16_t *target_port, uint8_t *source,
                                int16_t *source_port)
{
    cnx_lock();
    int ok = cnx_mbx_slave(m, s, CNX_MBX_AOE, 1) != NULL;
    if (ok) {
        aoe_slave *a = &g_aoe[m][s];
        if (target) memcpy(target, a->target, 6);
        if (source) memcpy(source, a->source, 6);
        if (target_port) *target_port = (int16_t)a->target_port;
        if (source_port) *source_port = (int16_t)a->source_port;
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t AOEStartNotificationListener(int16_t m)
{
    cnx_lock();
    int ok = cnx_master_get(m) != NULL;
    if (ok) g_listening[m] = 1;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t AOEIsNotificationListening(int16_t m)
{
    cnx_lock();
    int on = cnx_master_get(m) && g_listening[m];
    cnx_unlock();
    return on;
}

/* The callers pass (ig, io, cycle time, max delay, callback, context); a handle >= 0, or -1. */
CNX_EXPORT int32_t AOERegisterNotification(int16_t m, int16_t s, int32_t ig, int32_t io, int32_t cycle,
                                           int32_t max_delay, void *cb, void *ctx)
{
    (void)cycle; (void)max_delay;
    cnx_lock();
    int h = -1;
    for (int i = 0; cb && cnx_master_get(m) && h < 0 && i < AOE_REGS; i++)
        if (!g_regs[m][i].used) {
            g_regs[m][i] = (aoe_reg){1, s, (uint32_t)ig, (uint32_t)io, cb, ctx};
            h = i;
        }
    cnx_unlock();
    return h;
}

CNX_EXPORT int32_t AOEUnregisterNotification(int16_t m, int32_t handle)
{
    cnx_lock();
    int ok = cnx_master_get(m) && handle >= 0 && handle < AOE_REGS && g_regs[m][handle].used;
    if (ok) g_regs[m][handle].used = 0;
    cnx_unlock();
    return ok;
}
