/*
 * Stand-in for the native library Calnovex.Core: the pure codecs and predicates that need no master.
 * The PDO bit codec reads and writes fields of 1..64 bits at any bit offset of a byte buffer, in
 * EtherCAT's little-endian bit order (bit 0 is the lowest bit of byte 0); utils.ValueCodec hands
 * its work to it unchanged. Return codes: 0 ok, -1 invalid argument (NULL buffer or out-pointer,
 * negative offset or size, length outside 1..64), -2 the field does not fit in the buffer.
 * Besides: port-bitmap arithmetic (bit n = port n, ports 0..3), the ESM predicates (the rules of
 * states.c through cnx_esm_valid), the mailbox counter and the CiA 402 mode bits of object 0x6502.
 */
#include "calnovex.h"

#include <string.h>

#define CODEC_OK            0
#define CODEC_INVALID_ARG  -1
#define CODEC_OUT_OF_RANGE -2

static int field_check(const void *buf, int32_t len, int32_t off, int32_t bits)
{
    if (!buf || len < 0 || off < 0 || bits < 1 || bits > 64) return CODEC_INVALID_ARG;
    if ((int64_t)off + bits > (int64_t)len * 8) return CODEC_OUT_OF_RANGE;
    return CODEC_OK;
}

static uint64_t get_bits(const uint8_t *buf, int32_t off, int32_t bits)
{
    uint64_t v = 0;
    for (int i = 0; i < bits; i++) {
        int64_t b = (int64_t)off + i;
        v |= (uint64_t)((buf[b >> 3] >> (b & 7)) & 1) << i;
    }
    return v;
}

static void put_bits(uint8_t *buf, int32_t off, int32_t bits, uint64_t v)
{
    for (int i = 0; i < bits; i++) {
        int64_t b = (int64_t)off + i;
        uint8_t mask = (uint8_t)(1u << (b & 7));
        if ((v >> i) & 1) buf[b >> 3] |= mask;
        else buf[b >> 3] &= (uint8_t)~mask;
    }
}

CNX_EXPORT int32_t EcPdoCodec_ExtractU64(const uint8_t *buf, int32_t len, int32_t off, int32_t bits, uint64_t *val)
{
    int rc = field_check(buf, len, off, bits);
    if (rc == CODEC_OK && !val) rc = CODEC_INVALID_ARG;
    if (rc == CODEC_OK) *val = get_bits(buf, off, bits);
    return rc;
}

CNX_EXPORT int32_t EcPdoCodec_ExtractI64(const uint8_t *buf, int32_t len, int32_t off, int32_t bits, int64_t *val)
{
    uint64_t u;
    int rc = val ? EcPdoCodec_ExtractU64(buf, len, off, bits, &u) : CODEC_INVALID_ARG;
    if (rc != CODEC_OK) return rc;
    if (bits < 64 && ((u >> (bits - 1)) & 1)) u |= ~0ULL << bits;   /* sign extension */
    *val = (int64_t)u;
    return CODEC_OK;
}

/* Writes the low `bits` bits of the value; the other bits of the buffer stay as they were. */
CNX_EXPORT int32_t EcPdoCodec_InsertU64(uint8_t *buf, int32_t len, int32_t off, int32_t bits, uint64_t val)
{
    int rc = field_check(buf, len, off, bits);
    if (rc == CODEC_OK) put_bits(buf, off, bits, val);
    return rc;
}

CNX_EXPORT int32_t EcPdoCodec_InsertI64(uint8_t *buf, int32_t len, int32_t off, int32_t bits, int64_t val)
{
    return EcPdoCodec_InsertU64(buf, len, off, bits, (uint64_t)val);
}

CNX_EXPORT int32_t EcPdoCodec_ExtractReal32(const uint8_t *buf, int32_t len, int32_t off, float *val)
{
    uint64_t u;
    int rc = val ? EcPdoCodec_ExtractU64(buf, len, off, 32, &u) : CODEC_INVALID_ARG;
    if (rc == CODEC_OK) { uint32_t w = (uint32_t)u; memcpy(val, &w, sizeof w); }
    return rc;
}

CNX_EXPORT int32_t EcPdoCodec_ExtractReal64(const uint8_t *buf, int32_t len, int32_t off, double *val)
{
    uint64_t u;
    int rc = val ? EcPdoCodec_ExtractU64(buf, len, off, 64, &u) : CODEC_INVALID_ARG;
    if (rc == CODEC_OK) memcpy(val, &u, sizeof u);
    return rc;
}

CNX_EXPORT int32_t EcPdoCodec_InsertReal32(uint8_t *buf, int32_t len, int32_t off, float val)
{
    uint32_t w;
    memcpy(&w, &val, sizeof w);
    return EcPdoCodec_InsertU64(buf, len, off, 32, w);
}

CNX_EXPORT int32_t EcPdoCodec_InsertReal64(uint8_t *buf, int32_t len, int32_t off, double val)
{
    uint64_t u;
    memcpy(&u, &val, sizeof u);
    return EcPdoCodec_InsertU64(buf, len, off, 64, u);
}

/* ---- port bitmap: bit n set = port n has a link ---- */

CNX_EXPORT int32_t EcPdoCodec_CountActivePorts(int8_t ports)
{
    return __builtin_popcount((uint8_t)ports & 0x0F);
}

/* Topology of a slave by its linked ports: 0 no link, 1 end point, 2 line, 3 fork, 4 cross. */
CNX_EXPORT int32_t EcPdoCodec_GetTopology(int8_t ports)
{
    return EcPdoCodec_CountActivePorts(ports);
}

CNX_EXPORT int32_t EcPdoCodec_IsPortActive(int8_t ports, int32_t port)
{
    return port >= 0 && port <= 3 && (((uint8_t)ports >> port) & 1);
}

/* ---- ESM predicates; a state is INIT, PRE-OP, BOOT, SAFE-OP or OP, optionally with the error flag ---- */

static int state_ok(int s)
{
    int n = s & 0x0F;
    return (s & ~0x1F) == 0 && (n == CNX_INIT || n == CNX_PREOP || n == CNX_BOOT || n == CNX_SAFEOP || n == CNX_OP);
}

CNX_EXPORT int32_t EcState_IsValidTransition(int16_t from, int16_t to)
{
    return state_ok((uint16_t)from) && state_ok((uint16_t)to) && cnx_esm_valid(from, to);
}

/* 0 no change, 1 upwards, 2 downwards, 3 into or out of BOOT, -1 not an ESM transition. */
CNX_EXPORT int32_t EcState_GetTransitionType(int16_t from, int16_t to)
{
    if (!EcState_IsValidTransition(from, to)) return -1;
    int f = from & 0x0F, t = to & 0x0F;
    if (f == t) return 0;
    if (f == CNX_BOOT || t == CNX_BOOT) return 3;
    return t > f ? 1 : 2;
}

/* Shortest chain of ESM steps from -> to, without `from`; the count written (0 = none needed or no path). */
CNX_EXPORT int32_t EcState_GetTransitionPath(int16_t from, int16_t to, int16_t *path, int32_t max)
{
    static const int states[] = {CNX_INIT, CNX_PREOP, CNX_BOOT, CNX_SAFEOP, CNX_OP};
    int prev[16], seen[16] = {0}, queue[5], head = 0, tail = 0;
    if (!state_ok((uint16_t)from) || !state_ok((uint16_t)to)) return 0;
    int f = from & 0x0F, t = to & 0x0F;
    if (f == t) return 0;
    queue[tail++] = f;
    seen[f] = 1;
    while (head < tail && !seen[t]) {
        int s = queue[head++];
        for (int i = 0; i < 5; i++)
            if (!seen[states[i]] && cnx_esm_valid(s, states[i])) {
                seen[states[i]] = 1;
                prev[states[i]] = s;
                queue[tail++] = states[i];
            }
    }
    if (!seen[t]) return 0;
    int chain[5], n = 0;
    for (int s = t; s != f; s = prev[s]) chain[n++] = s;
    int w = 0;
    for (int i = n - 1; i >= 0 && path && w < max; i--) path[w++] = (int16_t)chain[i];
    return w;
}

CNX_EXPORT int32_t EcState_IsBootstrapRequired(int16_t to) { return (to & 0x0F) == CNX_BOOT; }
CNX_EXPORT int32_t EcState_HasErrorAck(int16_t s) { return (s & CNX_ERRFLAG) != 0; }
CNX_EXPORT int16_t EcState_StripErrorAck(int16_t s) { return (int16_t)(s & ~CNX_ERRFLAG); }

/* The mailbox header counter runs 1..7 and wraps to 1; 0 is only the counter before the first send. */
CNX_EXPORT int8_t EcMailbox_NextCounter(int8_t c)
{
    return (int8_t)((c & 7) % 7 + 1);
}

/* ---- CiA 402 modes of operation (0x6060) and the supported-modes bits (0x6502) ---- */

/* Bit in 0x6502 for a mode, -1 for none: pp 1 -> bit 0, vl 2, pv 3, tq 4, hm 6 -> bit 5, ip 7,
 * csp 8, csv 9, cst 10, cstca 11 -> bit 10. Mode 5 is reserved; negative modes are vendor-specific. */
CNX_EXPORT int32_t CiA402Modes_ModeToSupportedBit(int8_t mode)
{
    if ((mode >= 1 && mode <= 4) || (mode >= 6 && mode <= 11)) return mode - 1;
    return -1;
}

CNX_EXPORT int32_t CiA402Modes_IsModeSupportedInMask(int32_t mask, int8_t mode)
{
    int bit = CiA402Modes_ModeToSupportedBit(mode);
    return bit >= 0 && (((uint32_t)mask >> bit) & 1);
}

/* The standard modes set in the mask, in ascending order; the count written. */
CNX_EXPORT int32_t CiA402Modes_ExpandSupportedMask(int32_t mask, int8_t *modes, int32_t max)
{
    int n = 0;
    for (int8_t m = 1; m <= 11 && modes && n < max; m++)
        if (CiA402Modes_IsModeSupportedInMask(mask, m)) modes[n++] = m;
    return n;
}

CNX_EXPORT int32_t CiA402Modes_IsCyclicSyncMode(int8_t mode) { return mode >= 8 && mode <= 11; }

/* The cyclic synchronous modes take their set-points each cycle and need the DC sync signal. */
CNX_EXPORT int32_t CiA402Modes_RequiresDC(int8_t mode) { return CiA402Modes_IsCyclicSyncMode(mode); }

/* ---- code predicates ---- */

/* AL status codes 0x8000..0xFFFF are reserved for vendors (ETG.1000.6). */
CNX_EXPORT int32_t AL_StatusCode_IsVendorSpecific(int16_t code) { return (uint16_t)code >= 0x8000; }

/* EMCY 0x0000 is "error reset or no error": the device reports it has recovered. */
CNX_EXPORT int32_t EmcyCode_IsRecovery(int16_t code) { return (uint16_t)code == 0x0000; }
