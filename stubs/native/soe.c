/*
 * Stand-in for the native library Calnovex.Core: SoE (Servo drive over EtherCAT). Each slave that
 * the segment file gives SoE keeps its IDNs per drive, each with up to eight elements (data status,
 * name, attribute, unit, minimum, maximum, value, default; element flag bits 0x01..0x80). SoEWrite
 * stores one element: the value of a new IDN creates it, any other element needs an existing IDN.
 * A write that names no element writes the value. SoERead returns the requested elements one after
 * the other and fails when one is missing, with the SoE error code of that element (0x1001 no IDN,
 * 0x2001 no name, 0x4001 no unit, ...) counted in the statistics. SoEReadIDNList lists the drive's
 * IDNs in ascending order. Writing an IDN's number into the value of S-0-0127 (notification request)
 * enables its notification: from then on each write that changes its value fires the SoE
 * notification callback with the new value.
 *
 * Segment lines under a slave:
 *   soe-idn <drive> <idn> <value hex|-> <unit|-> <name...>   an IDN the drive holds from the start
 * Simulation command (CalnovexSimControl):
 *   soe-emcy <m> <s> <drive> <code>   the drive reports an SoE emergency: fires the SoE emergency
 *                                     callback (-1 when the slave has no SoE)
 */
#include "calnovex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SOE_TYPE 0x05
#define SOE_EL_NAME  1
#define SOE_EL_UNIT  3
#define SOE_EL_VALUE 6
#define SOE_IDN_NOTIFY 0x007F   /* S-0-0127 */

typedef struct {
    uint8_t  drive;
    uint16_t idn;
    uint8_t *el[8];
    int      len[8];
    int      has[8];
    int      notify;    /* notification enabled through S-0-0127 */
} soe_idn;

typedef struct {
    soe_idn *idns;
    int      n, cap;
} soe_slave;

static soe_slave g_soe[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

static soe_idn *soe_find(int m, int s, int drive, uint16_t idn, int create)
{
    soe_slave *ss = &g_soe[m][s];
    for (int i = 0; i < ss->n; i++)
        if (ss->idns[i].drive == drive && ss->idns[i].idn == idn) return &ss->idns[i];
    if (!create) return NULL;
    if (ss->n == ss->cap) {
        int cap = ss->cap ? ss->cap * 2 : 16;
        soe_idn *p = realloc(ss->idns, sizeof *p * (size_t)cap);
        if (!p) return NULL;
        ss->idns = p;
        ss->cap = cap;
    }
    soe_idn *e = &ss->idns[ss->n++];
    memset(e, 0, sizeof *e);
    e->drive = (uint8_t)drive;
    e->idn = idn;
    return e;
}

static void soe_set(soe_idn *e, int el, const void *data, int len)
{
    free(e->el[el]);
    e->el[el] = len > 0 ? malloc((size_t)len) : NULL;
    if (e->el[el]) memcpy(e->el[el], data, (size_t)len);
    e->len[el] = e->el[el] ? len : 0;
    e->has[el] = 1;
}

static void soe_bind(cnx_master *m)
{
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave_def *d = &m->slaves[s].def;
        for (int l = 0; l < d->nlines; l++) {
            int drive, idn, n = 0;
            char hex[1024], unit[64];
            if (sscanf(d->lines[l], "soe-idn %i %i %1023s %63s %n", &drive, &idn, hex, unit, &n) != 4 || !n) continue;
            uint8_t *value;
            int len = cnx_mbx_hex(hex, &value);
            soe_idn *e = len >= 0 ? soe_find(m->index, s, drive, (uint16_t)idn, 1) : NULL;
            if (!e) { free(value); continue; }
            soe_set(e, SOE_EL_VALUE, value, len);
            free(value);
            if (strcmp(unit, "-")) soe_set(e, SOE_EL_UNIT, unit, (int)strlen(unit) + 1);
            soe_set(e, SOE_EL_NAME, d->lines[l] + n, (int)strlen(d->lines[l] + n) + 1);
        }
    }
}
CNX_HOOK(CNX_HOOK_BIND, soe_bind)

static void soe_release(cnx_master *m)
{
    for (int s = 0; s <= CNX_MAX_SLAVES; s++) {
        soe_slave *ss = &g_soe[m->index][s];
        for (int i = 0; i < ss->n; i++)
            for (int el = 0; el < 8; el++) free(ss->idns[i].el[el]);
        free(ss->idns);
        memset(ss, 0, sizeof *ss);
    }
}
CNX_HOOK(CNX_HOOK_RELEASE, soe_release)

CNX_EXPORT int32_t SoERead(int16_t m, int16_t s, int8_t drive, int8_t flags, int16_t idn, void **data, int32_t *len,
                           int32_t timeout)
{
    (void)timeout;
    if (data) *data = NULL;
    if (len) *len = 0;
    uint8_t want = (uint8_t)flags;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_SOE, 0) || !want) { cnx_unlock(); return 0; }
    soe_idn *e = soe_find(m, s, drive, (uint16_t)idn, 0);
    int code = e ? 0 : 0x1001, total = 0;
    for (int el = 0; el < 8 && !code; el++) {
        if (!(want & (1 << el))) continue;
        if (!e->has[el]) code = ((el + 1) << 12) | 0x001;
        total += e->len[el];
    }
    uint8_t *out = NULL;
    if (!code && total > 0 && (out = malloc((size_t)total))) {
        int off = 0;
        for (int el = 0; el < 8; el++)
            if ((want & (1 << el)) && e->len[el]) { memcpy(out + off, e->el[el], (size_t)e->len[el]); off += e->len[el]; }
    }
    cnx_mbx_record(cnx_master_get(m), s, SOE_TYPE, !code, code);
    cnx_unlock();
    if (code) {
        cnx_log(1, "SoE: master %d slave %d drive %d IDN 0x%04X elements 0x%02X: error 0x%04X", m, s, drive,
                (uint16_t)idn, want, code);
        return 0;
    }
    if (data) *data = out; else free(out);
    if (len) *len = out ? total : 0;
    return 1;
}

/* Stores element el of an IDN (the value creates it); notification requests and notifications follow
 * the value. Under the lock. */
static soe_idn *soe_store(int m, int s, int drive, int el, uint16_t idn, const uint8_t *data, int len)
{
    soe_idn *e = soe_find(m, s, drive, idn, el == SOE_EL_VALUE);
    int changed = e && el == SOE_EL_VALUE && e->notify
        && (e->len[el] != len || (len && memcmp(e->el[el], data, (size_t)len)));
    if (e) soe_set(e, el, data, len);
    soe_idn *t = e && idn == SOE_IDN_NOTIFY && el == SOE_EL_VALUE && len >= 2
        ? soe_find(m, s, drive, (uint16_t)(data[0] | data[1] << 8), 0) : NULL;
    if (t) t->notify = 1;
    if (changed) cnx_fire_soe_notification(m, s, drive, idn, 1 << el, e->el[el], len);
    return e;
}

CNX_EXPORT int32_t SoEWrite(int16_t m, int16_t s, int8_t drive, int8_t flags, int16_t idn, const uint8_t *data,
                            int32_t len, int32_t timeout)
{
    (void)timeout;
    uint8_t f = flags ? (uint8_t)flags : 1 << SOE_EL_VALUE;
    cnx_lock();
    /* exactly one element per write, the value when none is named */
    if (!cnx_mbx_slave(m, s, CNX_MBX_SOE, 0) || (f & (f - 1)) || len < 0 || (len > 0 && !data)) {
        cnx_unlock();
        return 0;
    }
    soe_idn *e = soe_store(m, s, drive, __builtin_ctz(f), (uint16_t)idn, data, len);
    cnx_mbx_record(cnx_master_get(m), s, SOE_TYPE, e != NULL, e ? 0 : 0x1001);
    cnx_unlock();
    return e != NULL;
}

static int cmp_u16(const void *a, const void *b) { return (int)*(const uint16_t *)a - (int)*(const uint16_t *)b; }

CNX_EXPORT int32_t SoEReadIDNList(int16_t m, int16_t s, int8_t drive, void **list, int32_t *count, int32_t timeout)
{
    (void)timeout;
    if (list) *list = NULL;
    if (count) *count = 0;
    cnx_lock();
    if (!cnx_mbx_slave(m, s, CNX_MBX_SOE, 0)) { cnx_unlock(); return 0; }
    soe_slave *ss = &g_soe[m][s];
    uint16_t *ids = malloc(sizeof *ids * (size_t)(ss->n + 1));
    int n = 0;
    for (int i = 0; ids && i < ss->n; i++)
        if (ss->idns[i].drive == drive) ids[n++] = ss->idns[i].idn;
    qsort(ids, (size_t)n, sizeof *ids, cmp_u16);
    cnx_mbx_record(cnx_master_get(m), s, SOE_TYPE, ids != NULL, 0);
    cnx_unlock();
    if (!ids) return 0;
    if (n && list) *list = ids; else free(ids);
    if (count) *count = n;
    return 1;
}

/* soe-emcy <m> <s> <drive> <code> */
static int cmd_soe_emcy(const char *args)
{
    int mi, s, drive;
    unsigned code;
    if (sscanf(args, "%i %i %i %i", &mi, &s, &drive, (int *)&code) != 4) return -1;
    if (!cnx_mbx_slave(mi, s, CNX_MBX_SOE, 1)) return -1;
    cnx_log(1, "Slave %d: SoE emergency 0x%04X, drive %d", s, code & 0xFFFF, drive);
    cnx_fire_soe_emergency(mi, s, drive, (int)(code & 0xFFFF));
    return 0;
}
CNX_COMMAND("soe-emcy", cmd_soe_emcy)

/* The value of IDN idn of a drive, for SoE over AoE (aoe.c); under the lock. SoE error code, 0 = ok. */
int cnx_soe_get(int m, int s, int drive, uint16_t idn, const uint8_t **data, int *len)
{
    soe_idn *e = soe_find(m, s, drive, idn, 0);
    if (e) *data = e->el[SOE_EL_VALUE], *len = e->len[SOE_EL_VALUE];
    return e ? 0 : 0x1001;
}

int cnx_soe_put(int m, int s, int drive, uint16_t idn, const uint8_t *data, int len)
{
    return soe_store(m, s, drive, SOE_EL_VALUE, idn, data, len) ? 0 : 0x1001;
}
