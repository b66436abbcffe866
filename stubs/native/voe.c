/*
 * Stand-in for the native library Calnovex.Core: VoE (Vendor specific over EtherCAT). Each slave
 * that the segment file gives VoE loops its vendor messages back: a message sent with VOESend, or
 * with VOESendRaw as a raw frame (6-byte VoE header: vendor id u32 LE, vendor type u16 LE, then the
 * data), comes back into the slave's queue, where VOEReceive takes it (VOEReceiveRaw with its header).
 * While the master's notification listener runs, each arriving message also goes to the registered
 * notifications whose slave (0 = any), vendor id and vendor type (0 = any) match, called with
 * (master, slave, vendor id, vendor type, data, length, user pointer) on the sending thread.
 */
#include "calnovex.h"

#include <stdlib.h>
#include <string.h>

#define VOE_TYPE   0x0F
#define VOE_HEADER 6
#define VOE_QUEUE  16
#define VOE_REGS   16

typedef void (*voe_notify_fn)(int16_t m, int16_t s, int32_t vendor, int16_t type, void *data, int32_t len, void *ud);

typedef struct {
    int32_t  vendor;
    int16_t  type;
    uint8_t *data;
    int      len;
} voe_msg;

typedef struct {
    voe_msg q[VOE_QUEUE];
    int     head, count;
} voe_slave;

typedef struct {
    int      used, slave;
    int32_t  vendor;
    int16_t  type;
    void    *cb, *ud;
} voe_reg;

static voe_slave g_voe[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];
static voe_reg   g_regs[CNX_MAX_MASTERS + 1][VOE_REGS];
static int       g_listening[CNX_MAX_MASTERS + 1];

static void voe_release(cnx_master *m)
{
    for (int s = 0; s <= CNX_MAX_SLAVES; s++)
        for (int i = 0; i < VOE_QUEUE; i++) free(g_voe[m->index][s].q[i].data);
    memset(g_voe[m->index], 0, sizeof g_voe[m->index]);
    memset(g_regs[m->index], 0, sizeof g_regs[m->index]);
    g_listening[m->index] = 0;
}
CNX_HOOK(CNX_HOOK_RELEASE, voe_release)

/* A message arrives at the master from slave s: queued, then the matching notifications fire. */
static int32_t voe_arrive(int16_t m, int16_t s, int32_t vendor, int16_t type, const uint8_t *data, int len)
{
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_VOE, 0) || len < 0 || (len > 0 && !data)) { cnx_unlock(); return 0; }
    voe_slave *v = &g_voe[m][s];
    if (v->count == VOE_QUEUE) {   /* a full queue drops its oldest message */
        free(v->q[v->head].data);
        v->head = (v->head + 1) % VOE_QUEUE;
        v->count--;
    }
    voe_msg *msg = &v->q[(v->head + v->count++) % VOE_QUEUE];
    msg->vendor = vendor;
    msg->type = type;
    msg->len = len;
    msg->data = len ? malloc((size_t)len) : NULL;
    if (len) memcpy(msg->data, data, (size_t)len);
    voe_reg fire[VOE_REGS];
    int n = 0;
    for (int i = 0; g_listening[m] && i < VOE_REGS; i++) {
        voe_reg *r = &g_regs[m][i];
        if (r->used && (!r->slave || r->slave == s) && (!r->vendor || r->vendor == vendor) && (!r->type || r->type == type))
            fire[n++] = *r;
    }
    uint8_t *copy = n && len ? malloc((size_t)len) : NULL;
    if (copy) memcpy(copy, data, (size_t)len);
    cnx_mbx_record(cnx_master_get(m), s, VOE_TYPE, 1, 0);
    cnx_unlock();
    for (int i = 0; i < n; i++) ((voe_notify_fn)fire[i].cb)(m, s, vendor, type, copy, copy ? len : 0, fire[i].ud);
    free(copy);
    return 1;
}

CNX_EXPORT int32_t VOESend(int16_t m, int16_t s, int32_t vendor, int16_t type, const uint8_t *data, int32_t len,
                           int32_t t)
{
    (void)t;
    return voe_arrive(m, s, vendor, type, data, len);
}

CNX_EXPORT int32_t VOESendRaw(int16_t m, int16_t s, const uint8_t *frame, int32_t len, int32_t t)
{
    (void)t;
    if (!frame || len < VOE_HEADER) return 0;
    int32_t vendor = (int32_t)((uint32_t)frame[0] | (uint32_t)frame[1] << 8 | (uint32_t)frame[2] << 16 | (uint32_t)frame[3] << 24);
    int16_t type = (int16_t)(frame[4] | frame[5] << 8);
    return voe_arrive(m, s, vendor, type, frame + VOE_HEADER, len - VOE_HEADER);
}

/* Takes the next message, waiting up to t µs; false when none came. */
static int voe_take(int16_t m, int16_t s, int32_t t, voe_msg *out)
{
    int64_t end = cnx_now_ns() + (int64_t)t * 1000;
    for (;;) {
        cnx_lock();
        if (!cnx_mbx_slave(m, s, CNX_MBX_VOE, 0)) { cnx_unlock(); return 0; }
        voe_slave *v = &g_voe[m][s];
        if (v->count) {
            *out = v->q[v->head];
            v->q[v->head].data = NULL;
            v->head = (v->head + 1) % VOE_QUEUE;
            v->count--;
            cnx_mbx_record(cnx_master_get(m), s, VOE_TYPE, 1, 0);
            cnx_unlock();
            return 1;
        }
        cnx_unlock();
        if (!cnx_mbx_pause(end)) break;
    }
    cnx_lock();
    cnx_mbx_record(cnx_master_get(m), s, VOE_TYPE, 0, CNX_MBX_ERR_TIMEOUT);
    cnx_unlock();
    return 0;
}

CNX_EXPORT int32_t VOEReceive(int16_t m, int16_t s, int32_t *vendor, int16_t *type, void **data, int32_t *len, int32_t t)
{
    if (data) *data = NULL;
    if (len) *len = 0;
    voe_msg msg;
    if (!voe_take(m, s, t, &msg)) return 0;
    if (vendor) *vendor = msg.vendor;
    if (type) *type = msg.type;
    if (data) *data = msg.data; else free(msg.data);
    if (len && data) *len = msg.len;
    return 1;
}

CNX_EXPORT int32_t VOEReceiveRaw(int16_t m, int16_t s, void **data, int32_t *len, int32_t t)
{
    if (data) *data = NULL;
    if (len) *len = 0;
    voe_msg msg;
    if (!voe_take(m, s, t, &msg)) return 0;
    uint8_t *frame = malloc((size_t)(VOE_HEADER + msg.len));
    uint32_t v = (uint32_t)msg.vendor;
    uint8_t header[VOE_HEADER] = {v & 0xFF, v >> 8 & 0xFF, v >> 16 & 0xFF, v >> 24, msg.type & 0xFF, msg.type >> 8 & 0xFF};
    memcpy(frame, header, VOE_HEADER);
    if (msg.len) memcpy(frame + VOE_HEADER, msg.data, (size_t)msg.len);
    free(msg.data);
    if (data) *data = frame; else free(frame);
    if (len && data) *len = VOE_HEADER + msg.len;
    return 1;
}

static int32_t set_listening(int16_t m, int on)
{
    cnx_lock();
    int ok = cnx_master_get(m) != NULL;
    if (ok) g_listening[m] = on;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t VOEStartNotificationListener(int16_t m) { return set_listening(m, 1); }
CNX_EXPORT int32_t VOEStopNotificationListener(int16_t m) { return set_listening(m, 0); }

CNX_EXPORT int32_t VOEIsNotificationListening(int16_t m)
{
    cnx_lock();
    int on = cnx_master_get(m) && g_listening[m];
    cnx_unlock();
    return on;
}

/* A handle >= 0, or -1. */
CNX_EXPORT int32_t VOERegisterNotification(int16_t m, int16_t s, int32_t vendor, int16_t type, void *cb, void *ud)
{
    cnx_lock();
    int h = -1;
    for (int i = 0; cb && cnx_master_get(m) && h < 0 && i < VOE_REGS; i++)
        if (!g_regs[m][i].used) {
            g_regs[m][i] = (voe_reg){1, s, vendor, type, cb, ud};
            h = i;
        }
    cnx_unlock();
    return h;
}

CNX_EXPORT int32_t VOEUnregisterNotification(int16_t m, int32_t handle)
{
    cnx_lock();
    int ok = cnx_master_get(m) && handle >= 0 && handle < VOE_REGS && g_regs[m][handle].used;
    if (ok) g_regs[m][handle].used = 0;
    cnx_unlock();
    return ok;
}
