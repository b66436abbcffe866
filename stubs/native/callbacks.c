/*
 * Stand-in for the native library Calnovex.Core: callback registration and logging. It keeps the
 * callbacks the Java side registers and delivers the stand-in's events (slave state changes,
 * discovery, process-data cycles, emergencies, log lines, ...) to them, never under the lock.
 */
#include "calnovex.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef void (*cb_cyclic)(int16_t m);
typedef void (*cb_state)(int16_t m, int16_t s, int32_t old_state, int32_t new_state);
typedef void (*cb_emcy)(int16_t m, int16_t s, int16_t code, int16_t detail, int8_t reg, int16_t d0, int16_t d1);
typedef void (*cb_discovery)(int16_t m, int16_t s, int32_t present);
typedef void (*cb_redundancy)(int16_t m, int32_t old_mode, int32_t new_mode);
typedef void (*cb_frame_loss)(int16_t m, int8_t group, int32_t a, int32_t b);
typedef void (*cb_preop)(int16_t m, int16_t s);
typedef void (*cb_dc_lost)(int16_t m, int16_t s, int32_t x);
typedef void (*cb_mismatch)(int16_t m, int16_t s, int32_t e0, int32_t e1, int32_t e2, int32_t a0, int32_t a1, int32_t a2);
typedef void (*cb_port)(int16_t m, int16_t s, int8_t port, int32_t up);
typedef void (*cb_soe_notify)(int16_t m, int16_t s, int8_t drive, int16_t idn, int8_t elem, void *data, int16_t len);
typedef void (*cb_soe_emcy)(int16_t m, int16_t s, int8_t drive, int16_t code);
typedef void (*cb_log)(int32_t level, const char *msg);
typedef void (*cb_crash)(int32_t cause, void *info);

enum { K_CYCLIC, K_STATE, K_EMCY, K_DISCOVERY, K_REDUNDANCY, K_FRAME_LOSS, K_PREOP, K_DC_LOST, K_MISMATCH,
       K_PORT, K_SOE_NOTIFY, K_SOE_EMCY, K_LOG, K_KINDS };

#define MAX_CB 8
static void *g_cb[K_KINDS][MAX_CB];
static void *g_crash;

static void cb_add(int k, void *fn)
{
    if (!fn) return;
    cnx_lock();
    int free_slot = -1, have = 0;
    for (int i = 0; i < MAX_CB; i++) {
        if (g_cb[k][i] == fn) have = 1;
        if (!g_cb[k][i] && free_slot < 0) free_slot = i;
    }
    if (!have && free_slot >= 0) g_cb[k][free_slot] = fn;
    cnx_unlock();
}

static void cb_remove(int k, void *fn)
{
    cnx_lock();
    for (int i = 0; i < MAX_CB; i++)
        if (g_cb[k][i] == fn) g_cb[k][i] = NULL;
    cnx_unlock();
}

#define REG(name, kind)   CNX_EXPORT void name(void *cb) { cb_add(kind, cb); }
#define UNREG(name, kind) CNX_EXPORT void name(void *cb) { cb_remove(kind, cb); }
REG(RegisterProcessDataCyclicCallbackSync, K_CYCLIC)
REG(RegisterSlaveStateChangeCallbackSync, K_STATE)
REG(RegisterEmergencyEventCallback, K_EMCY)
REG(RegisterSlaveDiscoveryCallbackSync, K_DISCOVERY)
REG(RegisterRedundancyModeChangedCallback, K_REDUNDANCY)
REG(RegisterPDOFrameLossCallback, K_FRAME_LOSS)
REG(RegisterSlavePreOpReconfigCallback, K_PREOP)
REG(RegisterSlaveIdentityMismatchCallback, K_MISMATCH)
REG(RegisterSlavePortLinkChangedCallback, K_PORT)
REG(RegisterSoENotificationCallback, K_SOE_NOTIFY)
REG(RegisterSoEEmergencyCallback, K_SOE_EMCY)
UNREG(UnregisterProcessDataCyclicCallbackSync, K_CYCLIC)
UNREG(UnregisterSlaveStateChangeCallbackSync, K_STATE)
UNREG(UnregisterEmergencyEventCallback, K_EMCY)
UNREG(UnregisterSlaveDiscoveryCallbackSync, K_DISCOVERY)
UNREG(UnregisterPDOFrameLossCallback, K_FRAME_LOSS)
UNREG(UnregisterRedundancyModeChangedCallback, K_REDUNDANCY)
UNREG(UnregisterSlavePreOpReconfigCallback, K_PREOP)
UNREG(UnregisterSlaveIdentityMismatchCallback, K_MISMATCH)
UNREG(UnregisterSlavePortLinkChangedCallback, K_PORT)
UNREG(UnregisterSoENotificationCallback, K_SOE_NOTIFY)
UNREG(UnregisterSoEEmergencyCallback, K_SOE_EMCY)

/* One DC sync-lost callback; SetDCSyncLostCallback replaces it, NULL clears it. */
CNX_EXPORT void SetDCSyncLostCallback(void *cb)
{
    cnx_lock();
    memset(g_cb[K_DC_LOST], 0, sizeof g_cb[K_DC_LOST]);
    g_cb[K_DC_LOST][0] = cb;
    cnx_unlock();
}

/* One log callback; SetLogCallback replaces it. */
CNX_EXPORT void SetLogCallback(void *cb)
{
    cnx_lock();
    g_cb[K_LOG][0] = cb;
    cnx_unlock();
}

CNX_EXPORT void UnsetLogCallback(void *cb)
{
    cnx_lock();
    if (g_cb[K_LOG][0] == cb) g_cb[K_LOG][0] = NULL;
    cnx_unlock();
}

/* Crashes are never simulated, so the crash callback is only kept. */
CNX_EXPORT void SetCrashCallback(void *cb) { g_crash = cb; }
CNX_EXPORT void UnsetCrashCallback(void *cb) { if (g_crash == cb) g_crash = NULL; }

static volatile int g_log_pdo, g_log_mbx, g_log_debug;
CNX_EXPORT void SetPDOLogging(int32_t on) { g_log_pdo = on; }
CNX_EXPORT void SetMailboxLogging(int32_t on) { g_log_mbx = on; }
CNX_EXPORT void SetDebugLogging(int32_t on) { g_log_debug = on; }

/* ------------------------------------------------------------------ event queue */

typedef struct event {
    int kind;
    int a[9];
    void *data;             /* owned copy: log text or SoE data */
    struct event *next;
} event;

/* One queue per thread: each thread delivers the events it raised at its own outermost unlock, so a
 * call returns only after its callbacks ran, and another thread (the PDO thread) never takes them. */
static __thread event *g_head, *g_tail;

static void dispatch(event *e)
{
    void *fns[MAX_CB];
    int n = 0;
    cnx_lock();
    for (int i = 0; i < MAX_CB; i++) if (g_cb[e->kind][i]) fns[n++] = g_cb[e->kind][i];
    cnx_unlock_raw();
    for (int i = 0; i < n; i++) {
        int *a = e->a;
        switch (e->kind) {
        case K_CYCLIC: ((cb_cyclic)fns[i])((int16_t)a[0]); break;
        case K_STATE: ((cb_state)fns[i])((int16_t)a[0], (int16_t)a[1], a[2], a[3]); break;
        case K_EMCY: ((cb_emcy)fns[i])((int16_t)a[0], (int16_t)a[1], (int16_t)a[2], (int16_t)a[3], (int8_t)a[4],
                                        (int16_t)a[5], (int16_t)a[6]); break;
        case K_DISCOVERY: ((cb_discovery)fns[i])((int16_t)a[0], (int16_t)a[1], a[2]); break;
        case K_REDUNDANCY: ((cb_redundancy)fns[i])((int16_t)a[0], a[1], a[2]); break;
        case K_FRAME_LOSS: ((cb_frame_loss)fns[i])((int16_t)a[0], (int8_t)a[1], a[2], a[3]); break;
        case K_PREOP: ((cb_preop)fns[i])((int16_t)a[0], (int16_t)a[1]); break;
        case K_DC_LOST: ((cb_dc_lost)fns[i])((int16_t)a[0], (int16_t)a[1], a[2]); break;
        case K_MISMATCH: ((cb_mismatch)fns[i])((int16_t)a[0], (int16_t)a[1], a[2], a[3], a[4], a[5], a[6], a[7]); break;
        case K_PORT: ((cb_port)fns[i])((int16_t)a[0], (int16_t)a[1], (int8_t)a[2], a[3]); break;
        case K_SOE_NOTIFY: ((cb_soe_notify)fns[i])((int16_t)a[0], (int16_t)a[1], (int8_t)a[2], (int16_t)a[3],
                                                   (int8_t)a[4], e->data, (int16_t)a[5]); break;
        case K_SOE_EMCY: ((cb_soe_emcy)fns[i])((int16_t)a[0], (int16_t)a[1], (int8_t)a[2], (int16_t)a[3]); break;
        case K_LOG: ((cb_log)fns[i])(a[0], (const char *)e->data); break;
        }
    }
}

static void post(int kind, const int *a, int na, const void *data, int len)
{
    event *e = calloc(1, sizeof *e);
    if (!e) return;
    e->kind = kind;
    memcpy(e->a, a, sizeof(int) * (size_t)na);
    if (data && len > 0 && (e->data = malloc((size_t)len))) memcpy(e->data, data, (size_t)len);
    cnx_lock();
    if (g_tail) g_tail->next = e; else g_head = e;
    g_tail = e;
    cnx_unlock();   /* delivers it at once unless an outer lock is held */
}

void cnx_flush_events(void)
{
    for (;;) {
        cnx_lock();
        event *e = g_head;
        g_head = g_tail = NULL;
        cnx_unlock_raw();   /* no recursion into this flush */
        if (!e) return;
        while (e) {
            event *next = e->next;
            dispatch(e);
            free(e->data);
            free(e);
            e = next;
        }
    }
}

/* ------------------------------------------------------------------ fire helpers */

void cnx_log(int level, const char *fmt, ...)
{
    if ((level == 3 && !g_log_mbx) || (level == 4 && !g_log_pdo) || (level == 5 && !g_log_debug)) return;
    if (!g_cb[K_LOG][0]) return;
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    int a[1] = {level};
    post(K_LOG, a, 1, buf, (int)strlen(buf) + 1);
}

void cnx_fire_slave_state(int m, int s, int o, int n) { int a[] = {m, s, o, n}; post(K_STATE, a, 4, NULL, 0); }
void cnx_fire_discovery(int m, int s, int p) { int a[] = {m, s, p}; post(K_DISCOVERY, a, 3, NULL, 0); }
void cnx_fire_cyclic(int m)
{
    for (int i = 0; i < MAX_CB; i++)
        if (g_cb[K_CYCLIC][i]) { int a[] = {m}; post(K_CYCLIC, a, 1, NULL, 0); return; }
}
void cnx_fire_emergency(int m, int s, int code, int detail, int reg, int d0, int d1)
{ int a[] = {m, s, code, detail, reg, d0, d1}; post(K_EMCY, a, 7, NULL, 0); }
void cnx_fire_pdo_frame_loss(int m, int g, int x, int y) { int a[] = {m, g, x, y}; post(K_FRAME_LOSS, a, 4, NULL, 0); }
void cnx_fire_dc_sync_lost(int m, int s, int x) { int a[] = {m, s, x}; post(K_DC_LOST, a, 3, NULL, 0); }
void cnx_fire_redundancy_mode(int m, int o, int n) { int a[] = {m, o, n}; post(K_REDUNDANCY, a, 3, NULL, 0); }
void cnx_fire_preop_reconfig(int m, int s) { int a[] = {m, s}; post(K_PREOP, a, 2, NULL, 0); }
void cnx_fire_identity_mismatch(int m, int s, const int32_t e[3], const int32_t x[3])
{ int a[] = {m, s, e[0], e[1], e[2], x[0], x[1], x[2]}; post(K_MISMATCH, a, 8, NULL, 0); }
void cnx_fire_port_link(int m, int s, int port, int up) { int a[] = {m, s, port, up}; post(K_PORT, a, 4, NULL, 0); }
void cnx_fire_soe_notification(int m, int s, int drive, int idn, int elem, void *data, int len)
{ int a[] = {m, s, drive, idn, elem, len}; post(K_SOE_NOTIFY, a, 6, data, len); }
void cnx_fire_soe_emergency(int m, int s, int drive, int code) { int a[] = {m, s, drive, code}; post(K_SOE_EMCY, a, 4, NULL, 0); }
