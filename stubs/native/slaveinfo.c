/*
 * Stand-in for the native library Calnovex.Core: slave identity and configuration getters. Like a
 * master scanning its segment, it reads each bound slave's EEPROM (sii.c) once, the first time it is
 * asked after SetNetwork, and answers from what it read: identity, alias, names, mailbox layout and
 * protocols, CoE/FoE/EoE/SoE details, E-bus current, general flags and FMMU usage. Station address,
 * SM lengths and the EEPROM access bits come from the slave itself and its ESC registers (esc.c).
 * The frame-repeat flag is the master's own per-slave setting. No segment keywords of its own; a
 * slave is a modular device (GetSlaveHasMDP) when it has "module" lines (coe.c).
 */
#include "calnovex.h"

#include <string.h>

static cnx_sii_info g_info[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];
static int          g_read[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];
static int          g_repeat[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

static void info_bind(cnx_master *m)
{
    memset(g_read[m->index], 0, sizeof g_read[m->index]);
    memset(g_repeat[m->index], 0, sizeof g_repeat[m->index]);
}
CNX_HOOK(CNX_HOOK_BIND, info_bind)

const cnx_sii_info *cnx_slave_info(cnx_master *m, int s)
{
    int len;
    if (!m || !cnx_slave_get(m->index, s)) return NULL;
    if (!g_read[m->index][s]) {
        const uint8_t *e = cnx_sii_image(m, s, &len);
        if (!e || cnx_sii_parse(e, len, &g_info[m->index][s]) != 0) return NULL;
        g_read[m->index][s] = 1;
    }
    return &g_info[m->index][s];
}

static const cnx_sii_info *info(int16_t idx, int16_t s) { return cnx_slave_info(cnx_master_get(idx), s); }

#define INFO_GETTER(type, name, expr)                              \
    CNX_EXPORT type name(int16_t idx, int16_t s)                   \
    {                                                              \
        cnx_lock();                                                \
        const cnx_sii_info *in = info(idx, s);                     \
        type v = in ? (type)(expr) : (type)0;                      \
        cnx_unlock();                                              \
        return v;                                                  \
    }

INFO_GETTER(int32_t, GetSlaveVendorId, in->vendor)
INFO_GETTER(int32_t, GetSlaveProductCode, in->product)
INFO_GETTER(int32_t, GetSlaveRevision, in->revision)
INFO_GETTER(int32_t, GetSlaveSerialNumber, in->serial)
INFO_GETTER(int16_t, GetSlaveAliasAddr, in->alias)
INFO_GETTER(int16_t, GetSlaveMailboxProto, in->mbx_proto)
INFO_GETTER(int16_t, GetSlaveMailboxWriteLength, in->mbx_wl)
INFO_GETTER(int16_t, GetSlaveMailboxWriteOffset, in->mbx_wo)
INFO_GETTER(int16_t, GetSlaveMailboxReadLength, in->mbx_rl)
INFO_GETTER(int16_t, GetSlaveMailboxReadOffset, in->mbx_ro)
INFO_GETTER(int8_t, GetSlaveCoEDetails, in->coe)
INFO_GETTER(int8_t, GetSlaveFoEDetails, in->foe)
INFO_GETTER(int8_t, GetSlaveEoEDetails, in->eoe)
INFO_GETTER(int8_t, GetSlaveSoEDetails, in->soe)
INFO_GETTER(int16_t, GetSlaveEbusCurrent, in->ebus)
INFO_GETTER(int32_t, GetSlaveBlockLRW, (in->flags & 0x02) != 0)
INFO_GETTER(int8_t, GetSlaveFMMU0Function, in->fmmu[0])
INFO_GETTER(int8_t, GetSlaveFMMU1Function, in->fmmu[1])
INFO_GETTER(int8_t, GetSlaveFMMU2Function, in->fmmu[2])
INFO_GETTER(int8_t, GetSlaveFMMU3Function, in->fmmu[3])

CNX_EXPORT int16_t GetSlaveConfigAddr(int16_t idx, int16_t s)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    int16_t v = sl ? (int16_t)sl->station : 0;
    cnx_unlock();
    return v;
}

CNX_EXPORT int32_t GetSlaveHasMDP(int16_t idx, int16_t s)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    int has = 0;
    for (int l = 0; sl && l < sl->def.nlines && !has; l++)
        has = !strncmp(sl->def.lines[l], "module", 6) && (sl->def.lines[l][6] == ' ' || sl->def.lines[l][6] == '\t');
    cnx_unlock();
    return has;
}

static int esc_bit(int16_t idx, int16_t s, uint16_t addr, int bit)
{
    uint8_t b = 0;
    cnx_lock();
    int ok = cnx_esc_read(cnx_master_get(idx), s, addr, &b, 1) == 0;
    cnx_unlock();
    return ok && (b >> bit & 1);
}

/* EEPROM assigned to the PDI (0x0500 bit 0) and 8-byte EEPROM reads (0x0502 bit 6). */
CNX_EXPORT int8_t GetSlaveEepPDI(int16_t idx, int16_t s) { return (int8_t)esc_bit(idx, s, 0x0500, 0); }
CNX_EXPORT int32_t GetSlaveEep8Byte(int16_t idx, int16_t s) { return esc_bit(idx, s, 0x0502, 6); }

/* Length of SyncManager sm as programmed in the slave's registers. */
CNX_EXPORT int16_t GetSlaveSMLength(int16_t idx, int16_t s, int8_t sm)
{
    uint8_t b[2] = {0};
    cnx_lock();
    int ok = sm >= 0 && sm < 8 && cnx_esc_read(cnx_master_get(idx), s, (uint16_t)(0x0802 + 8 * sm), b, 2) == 0;
    cnx_unlock();
    return ok ? (int16_t)(b[0] | b[1] << 8) : 0;
}

static int name_out(const char *src, char *buf, int n)
{
    if (!buf || n <= 0) return 0;
    cnx_copy_str(buf, n, src);
    return (int)strlen(buf);
}

/* Both return the bytes written: the order string (the slave's name) and the device name string. */
CNX_EXPORT int32_t GetSlaveName(int16_t idx, int16_t s, char *buf, int32_t n)
{
    cnx_lock();
    const cnx_sii_info *in = info(idx, s);
    int k = in ? name_out(in->order, buf, n) : 0;
    cnx_unlock();
    return k;
}

CNX_EXPORT int32_t GetSlaveDeviceName(int16_t idx, int16_t s, char *buf, int32_t n)
{
    cnx_lock();
    const cnx_sii_info *in = info(idx, s);
    int k = in ? name_out(in->name, buf, n) : 0;
    cnx_unlock();
    return k;
}

typedef struct { int32_t VendorId, ProductCode, RevisionNo, SerialNo; } slave_identity;

CNX_EXPORT int32_t GetSlaveIdentity(int16_t idx, int16_t s, slave_identity *out)
{
    cnx_lock();
    const cnx_sii_info *in = info(idx, s);
    if (in && out) {
        out->VendorId = (int32_t)in->vendor;
        out->ProductCode = (int32_t)in->product;
        out->RevisionNo = (int32_t)in->revision;
        out->SerialNo = (int32_t)in->serial;
    }
    cnx_unlock();
    return in != NULL;
}

/* Vendor and product always count; revision and serial only when asked for. */
static int identity_matches(const cnx_sii_info *in, const slave_identity *x, int rev, int serial)
{
    return in && x && (uint32_t)x->VendorId == in->vendor && (uint32_t)x->ProductCode == in->product
        && (!rev || (uint32_t)x->RevisionNo == in->revision) && (!serial || (uint32_t)x->SerialNo == in->serial);
}

CNX_EXPORT int32_t VerifySlaveIdentity(int16_t idx, int16_t s, const slave_identity *expected, int32_t checkRevision,
                                       int32_t checkSerial)
{
    cnx_lock();
    int ok = identity_matches(info(idx, s), expected, checkRevision, checkSerial);
    cnx_unlock();
    return ok;
}

/* Checks slaves 1..count against expected[0..count-1]; bit s-1 of mismatchMask[0] marks slave s
 * (a slave that isn't there mismatches). */
CNX_EXPORT int32_t VerifyAllSlaveIdentities(int16_t idx, const slave_identity *expected, int32_t count,
                                            int32_t checkRevision, int32_t checkSerial, int64_t *mismatchMask)
{
    uint64_t mask = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int ok = m && m->bound && expected && count > 0 && count <= CNX_MAX_SLAVES;
    for (int s = 1; ok && s <= count; s++)
        if (!identity_matches(cnx_slave_info(m, s), &expected[s - 1], checkRevision, checkSerial)) mask |= 1ull << (s - 1);
    cnx_unlock();
    if (mismatchMask) mismatchMask[0] = (int64_t)mask;
    return ok && mask == 0;
}

CNX_EXPORT int32_t SetSlaveSupportsFrameRepeat(int16_t idx, int16_t s, int32_t supports)
{
    cnx_lock();
    int ok = cnx_slave_get(idx, s) != NULL;
    if (ok) g_repeat[idx][s] = supports != 0;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t GetSlaveSupportsFrameRepeat(int16_t idx, int16_t s)
{
    cnx_lock();
    int v = cnx_slave_get(idx, s) ? g_repeat[idx][s] : 0;
    cnx_unlock();
    return v;
}
