/*
 * Stand-in for the native library Calnovex.Core: EoE (Ethernet over EtherCAT). Each slave that the
 * segment file gives EoE has four EoE ports, each keeping what was set on it (IP, subnet mask,
 * gateway, DNS server and host name, MAC, up to 16 address filter entries) and giving it back; all
 * start at zero. The Ethernet side of a simulated slave is a loopback: a frame sent to a port comes
 * back from it, into the port's receive queue (EOEReceiveFrame takes it) and to the master's receive
 * hook, called with (master, slave, frame, length) on the sending thread.
 */
#include "calnovex.h"

#include <stdlib.h>
#include <string.h>

#define EOE_TYPE      0x02
#define EOE_PORTS     4
#define EOE_FILTERS   16
#define EOE_MAX_FRAME 2016
#define EOE_QUEUE     16

typedef void (*eoe_hook_fn)(int16_t m, int16_t s, void *data, int32_t len);

typedef struct {
    uint8_t *data;
    int      len;
} eoe_frame;

typedef struct {
    int32_t   ip, mask, gw, dns;
    char      host[33];
    uint8_t   mac[6];
    int       nfilter;
    uint8_t   filter[EOE_FILTERS][6];
    eoe_frame rx[EOE_QUEUE];
    int       rx_head, rx_count;
} eoe_port;

static eoe_port g_eoe[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1][EOE_PORTS];
static void    *g_hook[CNX_MAX_MASTERS + 1];

static void eoe_release(cnx_master *m)
{
    for (int s = 0; s <= CNX_MAX_SLAVES; s++)
        for (int p = 0; p < EOE_PORTS; p++)
            for (int i = 0; i < EOE_QUEUE; i++) free(g_eoe[m->index][s][p].rx[i].data);
    memset(g_eoe[m->index], 0, sizeof g_eoe[m->index]);
    g_hook[m->index] = NULL;
}
CNX_HOOK(CNX_HOOK_RELEASE, eoe_release)

/* The port when the call may reach the slave (under the lock); the call is counted by the caller. */
static eoe_port *eoe_port_get(int m, int s, int port)
{
    if (!cnx_mbx_slave(m, s, CNX_MBX_EOE, 0) || port < 0 || port >= EOE_PORTS) return NULL;
    return &g_eoe[m][s][port];
}

/* Ends a parameter call: counts it and unlocks. */
static int32_t eoe_done(int m, int s, int ok)
{
    if (ok) cnx_mbx_record(cnx_master_get(m), s, EOE_TYPE, 1, 0);
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t EOESetIP(int16_t m, int16_t s, int8_t port, int32_t ip, int32_t mask, int32_t gw, int32_t t)
{
    (void)t;
    cnx_lock();
    eoe_port *p = eoe_port_get(m, s, port);
    if (p) { p->ip = ip; p->mask = mask; p->gw = gw; }
    return eoe_done(m, s, p != NULL);
}

CNX_EXPORT int32_t EOEGetIP(int16_t m, int16_t s, int8_t port, int32_t *ip, int32_t *mask, int32_t *gw, int32_t t)
{
    (void)t;
    cnx_lock();
    eoe_port *p = eoe_port_get(m, s, port);
    if (p && ip) *ip = p->ip;
    if (p && mask) *mask = p->mask;
    if (p && gw) *gw = p->gw;
    return eoe_done(m, s, p != NULL);
}

CNX_EXPORT int32_t EOESetMAC(int16_t m, int16_t s, int8_t port, const uint8_t *mac, int32_t t)
{
    (void)t;
    cnx_lock();
    eoe_port *p = mac ? eoe_port_get(m, s, port) : NULL;
    if (p) memcpy(p->mac, mac, 6);
    return eoe_done(m, s, p != NULL);
}

CNX_EXPORT int32_t EOEGetMAC(int16_t m, int16_t s, int8_t port, uint8_t *mac, int32_t t)
{
    (void)t;
    cnx_lock();
    eoe_port *p = eoe_port_get(m, s, port);
    if (p && mac) memcpy(mac, p->mac, 6);
    return eoe_done(m, s, p != NULL);
}

CNX_EXPORT int32_t EOESetDNS(int16_t m, int16_t s, int8_t port, int32_t dns, const char *host, int32_t t)
{
    (void)t;
    cnx_lock();
    eoe_port *p = eoe_port_get(m, s, port);
    if (p) { p->dns = dns; cnx_copy_str(p->host, sizeof p->host, host); }
    return eoe_done(m, s, p != NULL);
}

/* host gets at most 33 bytes (an EoE host name has up to 32 characters). */
CNX_EXPORT int32_t EOEGetDNS(int16_t m, int16_t s, int8_t port, int32_t *dns, char *host, int32_t t)
{
    (void)t;
    cnx_lock();
    eoe_port *p = eoe_port_get(m, s, port);
    if (p && dns) *dns = p->dns;
    if (p && host) cnx_copy_str(host, sizeof p->host, p->host);
    return eoe_done(m, s, p != NULL);
}

CNX_EXPORT int32_t EOESetAddressFilter(int16_t m, int16_t s, int8_t port, int8_t count, const uint8_t *macs, int32_t t)
{
    (void)t;
    int n = (uint8_t)count;
    cnx_lock();
    eoe_port *p = (n <= EOE_FILTERS && (n == 0 || macs)) ? eoe_port_get(m, s, port) : NULL;
    if (p) {
        p->nfilter = n;
        if (n) memcpy(p->filter, macs, (size_t)n * 6);
    }
    return eoe_done(m, s, p != NULL);
}

/* Copies at most max entries into macs; count is the number the port holds. */
CNX_EXPORT int32_t EOEGetAddressFilter(int16_t m, int16_t s, int8_t port, uint8_t *count, uint8_t *macs, int32_t max,
                                       int32_t t)
{
    (void)t;
    cnx_lock();
    eoe_port *p = eoe_port_get(m, s, port);
    if (p && count) *count = (uint8_t)p->nfilter;
    if (p && macs && max > 0) memcpy(macs, p->filter, (size_t)(p->nfilter < max ? p->nfilter : max) * 6);
    return eoe_done(m, s, p != NULL);
}

static int32_t eoe_send(int16_t m, int16_t s, int8_t port, const uint8_t *data, int32_t len)
{
    cnx_lock();
    eoe_port *p = (data && len > 0 && len <= EOE_MAX_FRAME) ? eoe_port_get(m, s, port) : NULL;
    if (!p) { cnx_unlock(); return 0; }
    /* the loopback: a full queue drops its oldest frame */
    if (p->rx_count == EOE_QUEUE) {
        free(p->rx[p->rx_head].data);
        p->rx_head = (p->rx_head + 1) % EOE_QUEUE;
        p->rx_count--;
    }
    eoe_frame *f = &p->rx[(p->rx_head + p->rx_count++) % EOE_QUEUE];
    f->data = malloc((size_t)len);
    memcpy(f->data, data, (size_t)len);
    f->len = len;
    eoe_hook_fn hook = (eoe_hook_fn)g_hook[m];
    uint8_t *copy = hook ? malloc((size_t)len) : NULL;
    if (copy) memcpy(copy, data, (size_t)len);
    cnx_mbx_record(cnx_master_get(m), s, EOE_TYPE, 1, 0);
    cnx_unlock();
    if (copy) {
        hook(m, s, copy, len);
        free(copy);
    }
    return 1;
}

CNX_EXPORT int32_t EOESendFrame(int16_t m, int16_t s, int8_t port, const uint8_t *data, int32_t len, int32_t t)
{
    (void)t;
    return eoe_send(m, s, port, data, len);
}

/* The frame type and number travel in the EoE header only; the frame comes back as sent. */
CNX_EXPORT int32_t EOESendFrameEx(int16_t m, int16_t s, int8_t port, const uint8_t *data, int32_t len, int8_t type,
                                  int32_t frame_no, int32_t t)
{
    (void)t; (void)type; (void)frame_no;
    return eoe_send(m, s, port, data, len);
}

/* Waits up to t µs for a frame; false when none came. */
CNX_EXPORT int32_t EOEReceiveFrame(int16_t m, int16_t s, int8_t port, void **data, int32_t *len, int32_t t)
{
    if (data) *data = NULL;
    if (len) *len = 0;
    int64_t end = cnx_now_ns() + (int64_t)t * 1000;
    for (;;) {
        cnx_lock();
        eoe_port *p = eoe_port_get(m, s, port);
        if (!p) { cnx_unlock(); return 0; }
        if (p->rx_count) {
            eoe_frame f = p->rx[p->rx_head];
            p->rx[p->rx_head].data = NULL;
            p->rx_head = (p->rx_head + 1) % EOE_QUEUE;
            p->rx_count--;
            cnx_mbx_record(cnx_master_get(m), s, EOE_TYPE, 1, 0);
            cnx_unlock();
            if (data) *data = f.data; else free(f.data);
            if (len) *len = f.len;
            return 1;
        }
        cnx_unlock();
        if (!cnx_mbx_pause(end)) break;
    }
    cnx_lock();
    cnx_mbx_record(cnx_master_get(m), s, EOE_TYPE, 0, CNX_MBX_ERR_TIMEOUT);
    cnx_unlock();
    return 0;
}

static int32_t set_hook(int16_t m, void *cb)
{
    cnx_lock();
    int ok = cnx_master_get(m) != NULL;
    if (ok) g_hook[m] = cb;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t EOESetReceiveHook(int16_t m, void *cb) { return cb ? set_hook(m, cb) : 0; }
CNX_EXPORT int32_t EOEClearReceiveHook(int16_t m) { return set_hook(m, NULL); }
