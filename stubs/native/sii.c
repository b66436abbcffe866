/*
 * Stand-in for the native library Calnovex.Core: the slaves' SII EEPROMs. Each bound slave gets a
 * 2 KiB EEPROM image in the standard SII layout, built on first use from the slave's segment entry:
 * header words (alias at 0x04, CRC-8 at 0x07, identity at 0x08..0x0F, standard mailbox at 0x18..0x1B,
 * mailbox protocols at 0x1C, size and version at 0x3E/0x3F), then the categories strings (10),
 * general (30), FMMU (40), SyncManager (41), TxPDO (50) and RxPDO (51). The PDO categories come from
 * the slave's object dictionary (0x1C12/0x1C13 and the PDOs they assign). SIIWriteWord writes the
 * image; while the EEPROM is assigned to the PDI (ESC register 0x0500 bit 0) the master can't reach it.
 * One parser serves the SII* calls on a slave and the pure EcSii_* calls on a caller's image.
 *
 * Segment keywords (lines under a slave):
 *   device <text>            the device name string (NameIdx); the slave's name is the order string
 *   sii [coe=<byte>] [flags=<byte>] [ebus=<mA>] [ports=<word>] [mbxlen=<bytes>] [group=<word>]
 *       coe: CoE details (default 0x23 with CoE: SDO, SDO info, complete access); flags: general
 *       flags (0x02 = no LRW); ebus: E-bus current; ports: physical ports (default 0x0011, two MII);
 *       mbxlen: size of each standard mailbox (default 128 when the slave has a mailbox);
 *       group: the group string
 */
#include "calnovex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SII_BYTES 2048
#define CAT_START 0x80    /* categories start at word 0x40 */

enum { CAT_STRINGS = 10, CAT_GENERAL = 30, CAT_FMMU = 40, CAT_SM = 41, CAT_TXPDO = 50, CAT_RXPDO = 51 };

static uint8_t g_eep[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1][SII_BYTES];
static int     g_built[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

static uint16_t r16(const uint8_t *p) { return (uint16_t)(p[0] | p[1] << 8); }
static uint32_t r32(const uint8_t *p) { return (uint32_t)r16(p) | (uint32_t)r16(p + 2) << 16; }
static void w16(uint8_t *p, unsigned v) { p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); }
static void w32(uint8_t *p, uint32_t v) { w16(p, v & 0xFFFF); w16(p + 2, v >> 16); }

static uint8_t crc8(const uint8_t *d, int n)
{
    uint8_t c = 0xFF;
    for (int i = 0; i < n; i++) {
        c ^= d[i];
        for (int b = 0; b < 8; b++) c = (uint8_t)(c & 0x80 ? (c << 1) ^ 0x07 : c << 1);
    }
    return c;
}

/* ------------------------------------------------------------------ parser */

/* Byte offset of the data of category cat, -1 when absent; *size gets its size in bytes. */
static int sii_find(const uint8_t *e, int len, int cat, int *size)
{
    for (int pos = CAT_START; e && pos + 4 <= len; ) {
        int type = r16(e + pos), end = pos + 4 + r16(e + pos + 2) * 2;
        if (type == 0xFFFF || end > len) break;
        if (type == (cat & 0xFFFF)) {
            if (size) *size = end - pos - 4;
            return pos + 4;
        }
        pos = end;
    }
    return -1;
}

static int sii_enum(const uint8_t *e, int len, int16_t *out, int max)
{
    int n = 0;
    for (int pos = CAT_START; e && pos + 4 <= len; ) {
        int type = r16(e + pos), end = pos + 4 + r16(e + pos + 2) * 2;
        if (type == 0xFFFF || end > len) break;
        if (out && n < max) out[n] = (int16_t)type;
        n++;
        pos = end;
    }
    return out && n > max ? max : n;
}

/* String idx (1-based) of the strings category into buf; its length, 0 when absent. */
static int sii_string(const uint8_t *e, int len, int idx, char *buf, int n)
{
    int size = 0, off = sii_find(e, len, CAT_STRINGS, &size);
    if (buf && n > 0) buf[0] = 0;
    if (off < 0 || size < 1 || idx < 1 || idx > e[off]) return 0;
    int p = off + 1, end = off + size;
    for (int i = 1; i < idx && p < end; i++) p += 1 + e[p];
    if (p >= end || p + 1 + e[p] > end) return 0;
    int sl = e[p];
    if (buf && n > 0) {
        int k = sl < n - 1 ? sl : n - 1;
        memcpy(buf, e + p + 1, (size_t)k);
        buf[k] = 0;
    }
    return sl;
}

int cnx_sii_parse(const uint8_t *e, int len, cnx_sii_info *o)
{
    memset(o, 0, sizeof *o);
    if (!e || len < 0x40) return -1;
    o->alias = r16(e + 0x08);
    o->vendor = r32(e + 0x10);
    o->product = r32(e + 0x14);
    o->revision = r32(e + 0x18);
    o->serial = r32(e + 0x1C);
    o->mbx_wo = r16(e + 0x30);
    o->mbx_wl = r16(e + 0x32);
    o->mbx_ro = r16(e + 0x34);
    o->mbx_rl = r16(e + 0x36);
    o->mbx_proto = r16(e + 0x38);
    int size, g = sii_find(e, len, CAT_GENERAL, &size);
    if (g >= 0 && size >= 18) {
        o->coe = e[g + 5];
        o->foe = e[g + 6];
        o->eoe = e[g + 7];
        o->soe = e[g + 8];
        o->flags = e[g + 11];
        o->ebus = (int16_t)r16(e + g + 12);
        o->ports = r16(e + g + 16);
        sii_string(e, len, e[g + 2], o->order, sizeof o->order);
        sii_string(e, len, e[g + 3], o->name, sizeof o->name);
    }
    int f = sii_find(e, len, CAT_FMMU, &size);
    for (int i = 0; f >= 0 && i < 4 && i < size; i++) o->fmmu[i] = e[f + i];
    int sm = sii_find(e, len, CAT_SM, &size);
    for (int i = 0; sm >= 0 && i < 8 && (i + 1) * 8 <= size; i++, o->nsm++) {
        const uint8_t *p = e + sm + i * 8;
        o->sm[i].start = r16(p);
        o->sm[i].len = r16(p + 2);
        o->sm[i].ctrl = p[4];
        o->sm[i].enable = p[6];
        o->sm[i].type = p[7];
    }
    return 0;
}

/* ------------------------------------------------------------------ image builder */

static const char *slave_line(const cnx_slave_def *d, const char *word)
{
    size_t n = strlen(word);
    for (int i = 0; i < d->nlines; i++)
        if (!strncmp(d->lines[i], word, n) && (d->lines[i][n] == ' ' || d->lines[i][n] == '\t')) return d->lines[i] + n + 1;
    return NULL;
}

static long kv_long(const char *line, const char *key, long dflt)
{
    char b[64];
    return line && cnx_kv(line, key, b, sizeof b) ? strtol(b, NULL, 0) : dflt;
}

/* Appends one category; 0 when it no longer fits (room is kept for the end marker). */
static int put_cat(uint8_t *e, int *pos, int type, const uint8_t *data, int n)
{
    int words = (n + 1) / 2;
    if (*pos + 4 + words * 2 + 2 > SII_BYTES) return 0;
    w16(e + *pos, (unsigned)type);
    w16(e + *pos + 2, (unsigned)words);
    memset(e + *pos + 4, 0, (size_t)words * 2);
    memcpy(e + *pos + 4, data, (size_t)n);
    *pos += 4 + words * 2;
    return 1;
}

static int od_value(cnx_master *m, int s, int index, int sub, uint32_t *v)
{
    uint8_t b[4] = {0};
    int len = 0;
    if (cnx_od_read(m, s, (uint16_t)index, (uint8_t)sub, b, sizeof b, &len) != 0 || len < 1) return 0;
    *v = (uint32_t)b[0] | (uint32_t)b[1] << 8 | (uint32_t)b[2] << 16 | (uint32_t)b[3] << 24;
    if (len < 4) *v &= (1u << (len * 8)) - 1;
    return 1;
}

/* A PDO category from the assignment object (0x1C12 or 0x1C13) of the slave's dictionary. */
static int pdo_category(cnx_master *m, int s, int assign, int sm, uint8_t *buf, int cap)
{
    uint32_t n, pdo, ne, map;
    int pos = 0;
    if (!od_value(m, s, assign, 0, &n)) return 0;
    for (uint32_t i = 1; i <= n; i++) {
        if (!od_value(m, s, assign, (int)i, &pdo) || !od_value(m, s, (int)pdo, 0, &ne)) continue;
        if (pos + 8 + (int)ne * 8 > cap) break;
        uint8_t *p = buf + pos;
        memset(p, 0, 8 + ne * 8);
        w16(p, pdo);
        p[2] = (uint8_t)ne;
        p[3] = (uint8_t)sm;
        pos += 8;
        for (uint32_t k = 1; k <= ne; k++, pos += 8) {
            if (!od_value(m, s, (int)pdo, (int)k, &map)) continue;
            w16(buf + pos, map >> 16);
            buf[pos + 2] = (uint8_t)(map >> 8);
            buf[pos + 5] = (uint8_t)map;
        }
    }
    return pos;
}

static void sii_build(cnx_master *m, int s, uint8_t *e)
{
    const cnx_slave_def *d = &m->slaves[s].def;
    const char *sii = slave_line(d, "sii");
    const char *device = slave_line(d, "device");
    char group[64] = "";
    if (sii) cnx_kv(sii, "group", group, sizeof group);
    int mbx = d->mbx != 0;
    int mbxlen = mbx ? (int)kv_long(sii, "mbxlen", 128) : 0;

    memset(e, 0, CAT_START);
    memset(e + CAT_START, 0xFF, SII_BYTES - CAT_START);
    w16(e + 0x08, d->alias);
    w16(e + 0x0E, crc8(e, 14));
    w32(e + 0x10, d->vendor);
    w32(e + 0x14, d->product);
    w32(e + 0x18, d->revision);
    w32(e + 0x1C, d->serial);
    if (mbx) {
        w16(e + 0x30, 0x1000);
        w16(e + 0x32, (unsigned)mbxlen);
        w16(e + 0x34, (unsigned)(0x1000 + mbxlen));
        w16(e + 0x36, (unsigned)mbxlen);
    }
    w16(e + 0x38, d->mbx);
    w16(e + 0x7C, SII_BYTES * 8 / 1024 - 1);
    w16(e + 0x7E, 1);

    int pos = CAT_START;
    uint8_t buf[1024];
    /* strings: 1 order (the slave's name), then the device name and the group when given */
    const char *str[3] = {d->name, device, group[0] ? group : NULL};
    int idx[3] = {0}, n = 1, count = 0;
    for (int i = 0; i < 3; i++) {
        if (!str[i]) continue;
        int sl = (int)strlen(str[i]);
        if (sl > 255) sl = 255;
        buf[n++] = (uint8_t)sl;
        memcpy(buf + n, str[i], (size_t)sl);
        n += sl;
        idx[i] = ++count;
    }
    buf[0] = (uint8_t)count;
    put_cat(e, &pos, CAT_STRINGS, buf, n);

    uint8_t gen[32] = {0};
    gen[0] = gen[14] = (uint8_t)idx[2];
    gen[2] = (uint8_t)idx[0];
    gen[3] = (uint8_t)(idx[1] ? idx[1] : idx[0]);
    gen[5] = (uint8_t)kv_long(sii, "coe", (d->mbx & CNX_MBX_COE) ? 0x23 : 0);
    gen[6] = (d->mbx & CNX_MBX_FOE) ? 1 : 0;
    gen[7] = (d->mbx & CNX_MBX_EOE) ? 1 : 0;
    gen[8] = (d->mbx & CNX_MBX_SOE) ? 1 : 0;
    gen[11] = (uint8_t)kv_long(sii, "flags", 0);
    w16(gen + 12, (unsigned)kv_long(sii, "ebus", 0));
    w16(gen + 16, (unsigned)kv_long(sii, "ports", 0x0011));
    put_cat(e, &pos, CAT_GENERAL, gen, sizeof gen);

    uint8_t fmmu[4];
    n = 0;
    if (d->out_bytes > 0) fmmu[n++] = 1;
    if (d->in_bytes > 0) fmmu[n++] = 2;
    if (mbx) fmmu[n++] = 3;
    if (n) put_cat(e, &pos, CAT_FMMU, fmmu, n);

    /* SMs: the two mailboxes, then outputs and inputs behind them */
    uint8_t sm[32] = {0};
    int nsm = 0, out_sm = -1, in_sm = -1, start = 0x1000 + 2 * mbxlen;
    if (mbx) {
        uint8_t *p = sm;
        w16(p, 0x1000); w16(p + 2, (unsigned)mbxlen); p[4] = 0x26; p[6] = 1; p[7] = 1;
        p += 8;
        w16(p, (unsigned)(0x1000 + mbxlen)); w16(p + 2, (unsigned)mbxlen); p[4] = 0x22; p[6] = 1; p[7] = 2;
        nsm = 2;
    }
    if (mbx || d->out_bytes > 0) {
        uint8_t *p = sm + 8 * nsm;
        w16(p, (unsigned)start); w16(p + 2, (unsigned)d->out_bytes); p[4] = 0x64; p[6] = d->out_bytes > 0; p[7] = 3;
        out_sm = nsm++;
        start += d->out_bytes;
    }
    if (mbx || d->in_bytes > 0) {
        uint8_t *p = sm + 8 * nsm;
        w16(p, (unsigned)start); w16(p + 2, (unsigned)d->in_bytes); p[4] = 0x20; p[6] = d->in_bytes > 0; p[7] = 4;
        in_sm = nsm++;
    }
    if (nsm) put_cat(e, &pos, CAT_SM, sm, 8 * nsm);

    if (in_sm >= 0 && (n = pdo_category(m, s, 0x1C13, in_sm, buf, sizeof buf)) > 0) put_cat(e, &pos, CAT_TXPDO, buf, n);
    if (out_sm >= 0 && (n = pdo_category(m, s, 0x1C12, out_sm, buf, sizeof buf)) > 0) put_cat(e, &pos, CAT_RXPDO, buf, n);
    w16(e + pos, 0xFFFF);
}

uint8_t *cnx_sii_image(cnx_master *m, int s, int *len)
{
    if (!m || !cnx_slave_get(m->index, s)) return NULL;
    if (!g_built[m->index][s]) {
        g_built[m->index][s] = 1;
        sii_build(m, s, g_eep[m->index][s]);
    }
    if (len) *len = SII_BYTES;
    return g_eep[m->index][s];
}

static void sii_bind(cnx_master *m) { memset(g_built[m->index], 0, sizeof g_built[m->index]); }
CNX_HOOK(CNX_HOOK_BIND, sii_bind)

/* The image when the master has EEPROM access to slave s (not assigned to the PDI). */
static uint8_t *master_eeprom(int16_t idx, int16_t s, int *len)
{
    cnx_master *m = cnx_master_get(idx);
    uint8_t ctl = 0;
    if (!m || cnx_esc_read(m, s, 0x0500, &ctl, 1) != 0 || (ctl & 0x01)) return NULL;
    return cnx_sii_image(m, s, len);
}

/* ------------------------------------------------------------------ SII of a bound slave */

CNX_EXPORT int32_t SIIReadWord(int16_t idx, int16_t s, int16_t word, uint16_t *value)
{
    int len, ok = 0;
    cnx_lock();
    uint8_t *e = master_eeprom(idx, s, &len);
    int at = (uint16_t)word * 2;
    if (e && at + 2 <= len) {
        if (value) *value = r16(e + at);
        ok = 1;
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t SIIWriteWord(int16_t idx, int16_t s, int16_t word, int16_t value)
{
    int len, ok = 0;
    cnx_lock();
    uint8_t *e = master_eeprom(idx, s, &len);
    int at = (uint16_t)word * 2;
    if (e && at + 2 <= len) {
        w16(e + at, (uint16_t)value);
        ok = 1;
    }
    cnx_unlock();
    return ok;
}

/* Raw EEPROM bytes from word*2 + byteInWord; a read past the end is cut short. */
CNX_EXPORT int32_t D_1920(int16_t idx, int16_t s, int16_t word, int8_t byteInWord, int32_t length, uint8_t *out,
                          int32_t outLen)
{
    int len, n = -1;
    cnx_lock();
    uint8_t *e = master_eeprom(idx, s, &len);
    int at = (uint16_t)word * 2 + (byteInWord & 1);
    if (e && length >= 0 && outLen >= 0 && at < len) {
        n = length < outLen ? length : outLen;
        if (n > len - at) n = len - at;
        if (out) memcpy(out, e + at, (size_t)n);
    }
    cnx_unlock();
    return n;
}

/* 1 found, 0 absent, -1 EEPROM not readable. Offsets and sizes are in bytes. */
CNX_EXPORT int32_t SIIFindCategory(int16_t idx, int16_t s, int16_t cat, int32_t *offset, int32_t *size)
{
    int len, sz = 0, rc = -1;
    cnx_lock();
    uint8_t *e = master_eeprom(idx, s, &len);
    if (e) {
        int off = sii_find(e, len, (uint16_t)cat, &sz);
        rc = off >= 0;
        if (rc && offset) *offset = off;
        if (rc && size) *size = sz;
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t SIIReadCategory(int16_t idx, int16_t s, int16_t cat, uint8_t *buf, int32_t n, int32_t *actual)
{
    int len, sz = 0, rc = -1;
    cnx_lock();
    uint8_t *e = master_eeprom(idx, s, &len);
    if (e) {
        int off = sii_find(e, len, (uint16_t)cat, &sz);
        rc = off >= 0;
        if (rc) {
            int k = n < sz ? (n < 0 ? 0 : n) : sz;
            if (buf) memcpy(buf, e + off, (size_t)k);
            if (actual) *actual = k;
        }
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t SIIEnumerateCategories(int16_t idx, int16_t s, int16_t *cats, int32_t max)
{
    int len, n = -1;
    cnx_lock();
    uint8_t *e = master_eeprom(idx, s, &len);
    if (e) n = sii_enum(e, len, cats, max);
    cnx_unlock();
    return n;
}

#pragma pack(push, 1)
typedef struct {
    uint8_t  GroupIdx, ImageIdx, OrderIdx, NameIdx, CoeDetails, FoeDetails, EoeDetails, SoeDetails, Flags;
    int16_t  EbusCurrentMa;
    uint16_t PhysicalPort;
    uint8_t  Reserved[8];
} sii_general_native;
#pragma pack(pop)
_Static_assert(sizeof(sii_general_native) == 21, "SiiGeneralInfoNative is 21 bytes");

/* 1 ok, 0 no general category, -1 EEPROM not readable. */
CNX_EXPORT int32_t SIIGetGeneralInfo(int16_t idx, int16_t s, sii_general_native *info)
{
    int len, sz = 0, rc = -1;
    cnx_lock();
    uint8_t *e = master_eeprom(idx, s, &len);
    int g = e ? sii_find(e, len, CAT_GENERAL, &sz) : -1;
    if (e) rc = g >= 0 && sz >= 18;
    if (rc == 1 && info) {
        memset(info, 0, sizeof *info);
        info->GroupIdx = e[g];
        info->ImageIdx = e[g + 1];
        info->OrderIdx = e[g + 2];
        info->NameIdx = e[g + 3];
        info->CoeDetails = e[g + 5];
        info->FoeDetails = e[g + 6];
        info->EoeDetails = e[g + 7];
        info->SoeDetails = e[g + 8];
        info->Flags = e[g + 11];
        info->EbusCurrentMa = (int16_t)r16(e + g + 12);
        info->PhysicalPort = r16(e + g + 16);
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t D_1273(int16_t idx, int16_t s, sii_general_native *info) { return SIIGetGeneralInfo(idx, s, info); }

/* ------------------------------------------------------------------ pure parsers on a caller's image */

CNX_EXPORT int32_t EcSii_FindCategory(const uint8_t *e, int32_t len, int16_t cat, int32_t *size)
{
    int sz = 0, off = sii_find(e, len, (uint16_t)cat, &sz);
    if (size) *size = off >= 0 ? sz : 0;
    return off;
}

CNX_EXPORT int32_t EcSii_EnumerateCategories(const uint8_t *e, int32_t len, int16_t *cats, int32_t max)
{
    return sii_enum(e, len, cats, max);
}

CNX_EXPORT int32_t EcSii_GetStringByIndex(const uint8_t *e, int32_t len, int32_t i, char *buf, int32_t n)
{
    return sii_string(e, len, i, buf, n);
}

CNX_EXPORT int32_t EcSii_GetStringCount(const uint8_t *e, int32_t len)
{
    int sz = 0, off = sii_find(e, len, CAT_STRINGS, &sz);
    return off >= 0 && sz > 0 ? e[off] : 0;
}

static uint32_t header_u32(const uint8_t *e, int len, int at) { return e && len >= at + 4 ? r32(e + at) : 0; }

CNX_EXPORT int32_t EcSii_GetVendorId(const uint8_t *e, int32_t len) { return (int32_t)header_u32(e, len, 0x10); }
CNX_EXPORT int32_t EcSii_GetProductCode(const uint8_t *e, int32_t len) { return (int32_t)header_u32(e, len, 0x14); }
CNX_EXPORT int32_t EcSii_GetRevision(const uint8_t *e, int32_t len) { return (int32_t)header_u32(e, len, 0x18); }
CNX_EXPORT int32_t EcSii_GetSerialNumber(const uint8_t *e, int32_t len) { return (int32_t)header_u32(e, len, 0x1C); }
CNX_EXPORT int16_t EcSii_GetConfiguredAlias(const uint8_t *e, int32_t len) { return (int16_t)(e && len >= 10 ? r16(e + 8) : 0); }

CNX_EXPORT int32_t EcSii_CoeEnabled(int8_t d) { return (d & 0x01) != 0; }
CNX_EXPORT int32_t EcSii_CoeSdoInfo(int8_t d) { return (d & 0x02) != 0; }
CNX_EXPORT int32_t EcSii_CoePdoAssign(int8_t d) { return (d & 0x04) != 0; }
CNX_EXPORT int32_t EcSii_CoePdoConfig(int8_t d) { return (d & 0x08) != 0; }
CNX_EXPORT int32_t EcSii_CoeUploadAtStartup(int8_t d) { return (d & 0x10) != 0; }
CNX_EXPORT int32_t EcSii_CoeCompleteAccess(int8_t d) { return (d & 0x20) != 0; }
CNX_EXPORT int32_t EcSii_FoeEnabled(int8_t d) { return (d & 0x01) != 0; }
CNX_EXPORT int32_t EcSii_EoeEnabled(int8_t d) { return (d & 0x01) != 0; }

/* The ESC's EEPROM checksum: CRC-8, polynomial 0x07, initial value 0xFF (over words 0..6). */
CNX_EXPORT int8_t EcSii_Crc8(const uint8_t *data, int32_t len) { return (int8_t)(data && len > 0 ? crc8(data, len) : 0xFF); }
