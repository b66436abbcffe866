/*
 * Stand-in for the native library Calnovex.Core: FoE (File over EtherCAT). Each slave that the
 * segment file gives FoE keeps a file store: FOEWrite stores a file, FOERead gives it back. A file
 * stored with a password (non-zero) is read and overwritten only with that password. A transfer
 * goes in packets of 506 bytes (a 512-byte mailbox less the 6-byte FoE header) on the calling
 * thread: the progress hook gets (slave, packets done, packets in all) after each packet, and a
 * FOERequestCancel stops it before its next packet (and every later transfer until FOEClearCancel).
 *
 * Segment lines under a slave:
 *   foe-file <name> <password> <hex data|->   a file the slave holds from the start
 *   foe-busy <count> [text]                   after the last packet of each write the slave answers
 *                                             BUSY <count> times; the busy hook gets each answer
 */
#include "calnovex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FOE_TYPE   0x04
#define FOE_PACKET 506

/* Result codes FOERead leaves in *size on failure (FoE.mapDllFoEError reads them). */
#define FOE_RC_ABORTED   5
#define FOE_RC_NOT_FOUND 10
#define FOE_RC_DENIED    12

typedef void (*foe_progress_fn)(int16_t slave, int32_t done, int32_t total);
typedef void (*foe_busy_fn)(int16_t slave, int16_t done, int16_t entire, const char *text, int32_t retry);

typedef struct foe_file {
    char            *name;
    uint32_t         password;
    uint8_t         *data;
    int              len;
    struct foe_file *next;
} foe_file;

typedef struct {
    foe_file *files;
    int       cancel;
    int       busy;
    char      busy_text[64];
} foe_slave;

static foe_slave g_foe[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];
static void     *g_progress[CNX_MAX_MASTERS + 1], *g_busy[CNX_MAX_MASTERS + 1];

static foe_file *foe_find(int m, int s, const char *name)
{
    for (foe_file *f = g_foe[m][s].files; f; f = f->next)
        if (!strcmp(f->name, name)) return f;
    return NULL;
}

/* Stores a file (the data is taken over). */
static void foe_store(int m, int s, const char *name, uint32_t password, uint8_t *data, int len)
{
    foe_file *f = foe_find(m, s, name);
    if (!f) {
        f = calloc(1, sizeof *f);
        f->name = strdup(name);
        f->next = g_foe[m][s].files;
        g_foe[m][s].files = f;
    }
    free(f->data);
    f->data = data;
    f->len = len;
    f->password = password;
}

static void foe_bind(cnx_master *m)
{
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave_def *d = &m->slaves[s].def;
        for (int l = 0; l < d->nlines; l++) {
            char name[128], hex[4096];
            unsigned pw;
            int n = 0;
            uint8_t *data;
            if (sscanf(d->lines[l], "foe-file %127s %i %4095s", name, (int *)&pw, hex) == 3) {
                int len = cnx_mbx_hex(hex, &data);
                if (len >= 0) foe_store(m->index, s, name, pw, data, len);
            } else if (sscanf(d->lines[l], "foe-busy %d %n", &g_foe[m->index][s].busy, &n) == 1 && n > 0) {
                snprintf(g_foe[m->index][s].busy_text, sizeof g_foe[m->index][s].busy_text, "%s", d->lines[l] + n);
            }
        }
    }
}
CNX_HOOK(CNX_HOOK_BIND, foe_bind)

static void foe_release(cnx_master *m)
{
    for (int s = 0; s <= CNX_MAX_SLAVES; s++) {
        foe_slave *fs = &g_foe[m->index][s];
        while (fs->files) {
            foe_file *f = fs->files;
            fs->files = f->next;
            free(f->name);
            free(f->data);
            free(f);
        }
        memset(fs, 0, sizeof *fs);
    }
    g_progress[m->index] = g_busy[m->index] = NULL;
}
CNX_HOOK(CNX_HOOK_RELEASE, foe_release)

static void foe_record(int m, int s, int ok, int code)
{
    cnx_lock();
    cnx_mbx_record(cnx_master_get(m), s, FOE_TYPE, ok, code);
    cnx_unlock();
}

/* Runs the packets of a transfer of len bytes, without the lock: cancel is checked before each
 * packet and the progress hook fires after it. 0 when all went, -1 when cancelled. */
static int foe_packets(int m, int s, int len)
{
    int total = len > 0 ? (len + FOE_PACKET - 1) / FOE_PACKET : 1;
    for (int done = 1; done <= total; done++) {
        cnx_lock();
        int cancel = g_foe[m][s].cancel;
        foe_progress_fn cb = (foe_progress_fn)g_progress[m];
        cnx_unlock();
        if (cancel) return -1;
        if (cb) cb((int16_t)s, done, total);
    }
    return 0;
}

static int32_t foe_read(int16_t m, int16_t s, const char *name, int32_t password, void **data, int32_t *size)
{
    if (data) *data = NULL;
    if (size) *size = 0;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_FOE, 0) || !name || !*name) { cnx_unlock(); return 0; }
    foe_file *f = foe_find(m, s, name);
    int rc = !f ? FOE_RC_NOT_FOUND : (f->password && f->password != (uint32_t)password) ? FOE_RC_DENIED : 0;
    uint8_t *copy = NULL;
    int len = 0;
    if (!rc && (len = f->len) > 0 && (copy = malloc((size_t)len))) memcpy(copy, f->data, (size_t)len);
    cnx_unlock();
    if (!rc && foe_packets(m, s, len) != 0) rc = FOE_RC_ABORTED;
    if (rc) {
        free(copy);
        foe_record(m, s, 0, rc == FOE_RC_ABORTED ? CNX_MBX_ERR_CANCELLED : rc == FOE_RC_NOT_FOUND ? 0x8001 : 0x8002);
        cnx_log(1, "FoE: master %d slave %d read '%s' failed (%d)", m, s, name, rc);
        if (size) *size = rc;
        return 0;
    }
    foe_record(m, s, 1, 0);
    if (data) *data = copy; else free(copy);
    if (size) *size = len;
    return 1;
}

static int32_t foe_write(int16_t m, int16_t s, const char *name, int32_t password, const void *data, int32_t len)
{
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_FOE, 0) || !name || !*name || len < 0 || (len > 0 && !data)) {
        cnx_unlock();
        return 0;
    }
    foe_file *f = foe_find(m, s, name);
    if (f && f->password && f->password != (uint32_t)password) {
        cnx_mbx_record(cnx_master_get(m), s, FOE_TYPE, 0, 0x8002);
        cnx_unlock();
        cnx_log(1, "FoE: master %d slave %d write '%s' refused: wrong password", m, s, name);
        return 0;
    }
    uint8_t *copy = len > 0 ? malloc((size_t)len) : NULL;
    if (copy) memcpy(copy, data, (size_t)len);
    int busy = g_foe[m][s].busy;
    char text[64];
    snprintf(text, sizeof text, "%s", g_foe[m][s].busy_text);
    cnx_unlock();

    if (foe_packets(m, s, len) != 0) {
        free(copy);
        foe_record(m, s, 0, CNX_MBX_ERR_CANCELLED);
        cnx_log(1, "FoE: master %d slave %d write '%s' cancelled", m, s, name);
        return 0;
    }
    for (int k = 1; k <= busy; k++) {
        cnx_lock();
        foe_busy_fn cb = (foe_busy_fn)g_busy[m];
        cnx_unlock();
        if (cb) cb(s, (int16_t)k, (int16_t)busy, text, k - 1);
    }
    cnx_lock();
    int ok = cnx_slave_get(m, s) != NULL;
    if (ok) foe_store(m, s, name, (uint32_t)password, copy, len);
    else free(copy);
    cnx_mbx_record(cnx_master_get(m), s, FOE_TYPE, ok, 0);
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t FOERead(int16_t m, int16_t s, const char *name, int32_t password, void **data, int32_t *size,
                           int32_t timeout)
{
    (void)timeout;
    return foe_read(m, s, name, password, data, size);
}

/* The options (CRC) change nothing here: the simulated mailbox never corrupts data. */
CNX_EXPORT int32_t FOEReadEx(int16_t m, int16_t s, const char *name, int32_t password, void **data, int32_t *size,
                             int32_t timeout, void *options)
{
    (void)timeout; (void)options;
    return foe_read(m, s, name, password, data, size);
}

CNX_EXPORT int32_t FOEWrite(int16_t m, int16_t s, const char *name, int32_t password, const void *data, int32_t len,
                            int32_t timeout)
{
    (void)timeout;
    return foe_write(m, s, name, password, data, len);
}

CNX_EXPORT int32_t FOEWriteEx(int16_t m, int16_t s, const char *name, int32_t password, const void *data,
                              int32_t len, int32_t timeout, void *options)
{
    (void)timeout; (void)options;
    return foe_write(m, s, name, password, data, len);
}

static int32_t set_hook(void **table, int16_t m, void *cb)
{
    cnx_lock();
    int ok = cnx_master_get(m) != NULL;
    if (ok) table[m] = cb;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t FOESetProgressHook(int16_t m, void *cb) { return set_hook(g_progress, m, cb); }
CNX_EXPORT int32_t FOEClearProgressHook(int16_t m) { return set_hook(g_progress, m, NULL); }
CNX_EXPORT int32_t FOESetBusyHook(int16_t m, void *cb) { return set_hook(g_busy, m, cb); }

static int32_t set_cancel(int16_t m, int16_t s, int on)
{
    cnx_lock();
    int ok = cnx_mbx_slave(m, s, CNX_MBX_FOE, 1) != NULL;
    if (ok) g_foe[m][s].cancel = on;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t FOERequestCancel(int16_t m, int16_t s) { return set_cancel(m, s, 1); }
CNX_EXPORT int32_t FOEClearCancel(int16_t m, int16_t s) { return set_cancel(m, s, 0); }
