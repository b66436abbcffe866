/*
 * Stand-in for the native library Calnovex.Core: the FSoE frame codec (EcFsoe_*). Pure functions,
 * no state: the FSoE CRC-16, the layout-driven encode, decode and validate of one FSoE PDO frame,
 * and the FSoE connection state transitions. fsoe.c runs its simulated connections through them.
 *
 * CRC: polynomial 0x139B7 (0x39B7), MSB first, no reflection, no final XOR, start value = seed.
 * CRC_i of a frame runs from 0 over the last received CRC_0, the connection ID, the sequence
 * number (each 2 bytes, low byte first), the command byte, for i > 0 the segment index i (2 bytes,
 * low byte first), then the safe data bytes 2i and 2i+1 of segment i (one byte for a short last
 * segment; its padding byte is not covered).
 *
 * Frame: command byte, then per segment its data bytes (segment 0 from safe_data_offset, segment i
 * right after CRC_(i-1)) followed by CRC_i at crc_offsets[i], then the connection ID; multi-byte
 * fields low byte first. Return codes: 0 ok, -1 bad argument / size / version, -2 inconsistent
 * layout, -3 CRC mismatch, -4 buffer too short, -5 state outside 0x100..0x105.
 */
#include "calnovex.h"

#include <string.h>

static uint16_t crc_feed(uint16_t crc, const uint8_t *p, int n)
{
    for (int k = 0; k < n; k++) {
        crc ^= (uint16_t)(p[k] << 8);
        for (int b = 0; b < 8; b++) crc = (crc & 0x8000) ? (uint16_t)((crc << 1) ^ 0x39B7) : (uint16_t)(crc << 1);
    }
    return crc;
}

static uint16_t crc_feed16(uint16_t crc, uint16_t v)
{
    uint8_t b[2] = {(uint8_t)v, (uint8_t)(v >> 8)};
    return crc_feed(crc, b, 2);
}

/* segment < 1: a plain CRC over data; segment i >= 1: the index i goes in first, as in CRC_i. */
CNX_EXPORT int16_t EcFsoe_Crc16(const uint8_t *data, int32_t len, int16_t seed, int16_t segment)
{
    uint16_t crc = (uint16_t)seed;
    if (segment >= 1) crc = crc_feed16(crc, (uint16_t)segment);
    if (data && len > 0) crc = crc_feed(crc, data, len);
    return (int16_t)crc;
}

static int chunk_of(const cnx_fsoe_layout *l, int i)
{
    int left = l->safe_data_length - 2 * i;
    return left > 2 ? 2 : left > 0 ? left : 0;
}

static int seg_start(const cnx_fsoe_layout *l, int i)
{
    return i == 0 ? l->safe_data_offset : l->crc_offsets[i - 1] + 2;
}

/* Every field inside total_length, none overlapping, data before its CRC, and the bytes no field
 * covers are exactly the padding. */
static int layout_check(const cnx_fsoe_layout *l)
{
    if (!l || l->size != (int32_t)sizeof(cnx_fsoe_layout) || l->version != 1) return -1;
    int len = l->safe_data_length, segs = l->crc_segment_count, total = l->total_length;
    if (len > CNX_FSOE_MAX_DATA || segs != (len ? (len + 1) / 2 : 1) || total > 256 || l->padding_bytes > 1)
        return -2;
    uint8_t used[256] = {0};
    struct { int off, n; } f[2 + 2 * 32];
    int nf = 0;
    f[nf].off = l->command_offset; f[nf++].n = 1;
    f[nf].off = l->conn_id_offset; f[nf++].n = 2;
    for (int i = 0; i < segs; i++) {
        int start = seg_start(l, i), chunk = chunk_of(l, i);
        if (start + chunk > l->crc_offsets[i]) return -2;
        f[nf].off = start; f[nf++].n = chunk;
        f[nf].off = l->crc_offsets[i]; f[nf++].n = 2;
    }
    int covered = 0;
    for (int k = 0; k < nf; k++) {
        if (f[k].off + f[k].n > total) return -2;
        for (int b = f[k].off; b < f[k].off + f[k].n; b++) {
            if (used[b]++) return -2;
            covered++;
        }
    }
    return total - covered == l->padding_bytes ? 0 : -2;
}

static int frame_ok(const cnx_fsoe_frame *f) { return f && f->size == (int32_t)sizeof(cnx_fsoe_frame) && f->version == 1; }

static uint16_t seg_crc(const cnx_fsoe_layout *l, const cnx_fsoe_frame *f, int i)
{
    uint16_t crc = crc_feed16(0, f->last_crc0);
    crc = crc_feed16(crc, f->connection_id);
    crc = crc_feed16(crc, f->sequence_number);
    crc = crc_feed(crc, &f->command, 1);
    if (i > 0) crc = crc_feed16(crc, (uint16_t)i);
    return crc_feed(crc, f->safe_data + 2 * i, chunk_of(l, i));
}

static void put16(uint8_t *p, uint16_t v) { p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); }
static uint16_t get16(const uint8_t *p) { return (uint16_t)(p[0] | p[1] << 8); }

CNX_EXPORT int32_t EcFsoe_PdoValidate(const cnx_fsoe_layout *l, const cnx_fsoe_frame *f)
{
    int rc = layout_check(l);
    if (rc || !f) return rc;
    if (!frame_ok(f) || f->safe_data_length != l->safe_data_length) return -1;
    for (int i = 0; i < l->crc_segment_count; i++)
        if (seg_crc(l, f, i) != f->crc_segments[i]) return -3;
    return 0;
}

/* Fills out with the frame and its CRCs (also stored in f->crc_segments). */
CNX_EXPORT int32_t EcFsoe_PdoEncode(const cnx_fsoe_layout *l, cnx_fsoe_frame *f, uint8_t *out, int32_t cap,
                                    int32_t *written)
{
    int rc = layout_check(l);
    if (rc) return rc;
    if (!frame_ok(f) || !out || f->safe_data_length != l->safe_data_length) return -1;
    if (cap < l->total_length) return -4;
    memset(out, 0, l->total_length);
    out[l->command_offset] = f->command;
    for (int i = 0; i < l->crc_segment_count; i++) {
        memcpy(out + seg_start(l, i), f->safe_data + 2 * i, (size_t)chunk_of(l, i));
        f->crc_segments[i] = seg_crc(l, f, i);
        put16(out + l->crc_offsets[i], f->crc_segments[i]);
    }
    put16(out + l->conn_id_offset, f->connection_id);
    if (written) *written = l->total_length;
    return 0;
}

/* Reads command, connection ID, safe data and CRCs; sequence_number and last_crc0 stay as the
 * caller set them (they are not on the wire). */
CNX_EXPORT int32_t EcFsoe_PdoDecode(const cnx_fsoe_layout *l, const uint8_t *in, int32_t len, cnx_fsoe_frame *f)
{
    int rc = layout_check(l);
    if (rc) return rc;
    if (!frame_ok(f) || !in) return -1;
    if (len < l->total_length) return -4;
    f->command = in[l->command_offset];
    f->connection_id = get16(in + l->conn_id_offset);
    memset(f->safe_data, 0, sizeof f->safe_data);
    memset(f->crc_segments, 0, sizeof f->crc_segments);
    f->safe_data_length = l->safe_data_length;
    for (int i = 0; i < l->crc_segment_count; i++) {
        memcpy(f->safe_data + 2 * i, in + seg_start(l, i), (size_t)chunk_of(l, i));
        f->crc_segments[i] = get16(in + l->crc_offsets[i]);
    }
    return 0;
}

/* The standard layout for len safe data bytes, as FSoEPdoLayout.create builds it. */
void cnx_fsoe_layout_make(cnx_fsoe_layout *l, int len)
{
    memset(l, 0, sizeof *l);
    l->size = (int32_t)sizeof *l;
    l->version = 1;
    l->safe_data_offset = 1;
    l->safe_data_length = (uint16_t)len;
    l->crc_segment_count = (uint16_t)(len ? (len + 1) / 2 : 1);
    int off = 1;
    for (int i = 0; i < l->crc_segment_count; i++) {
        int chunk = chunk_of(l, i);
        if (chunk == 1) { off += 2; l->padding_bytes = 1; }
        else off += chunk;
        l->crc_offsets[i] = (uint16_t)off;
        off += 2;
    }
    l->conn_id_offset = (uint16_t)off;
    l->total_length = (uint16_t)(off + 2);
}

void cnx_fsoe_frame_init(cnx_fsoe_frame *f)
{
    memset(f, 0, sizeof *f);
    f->size = (int32_t)sizeof *f;
    f->version = 1;
}

/* Startup runs Reset -> Session -> Connection -> Parameter -> Data; Data and FailSafe switch both
 * ways; every other state may fall back to Reset. */
int cnx_fsoe_transition(int from, int to)
{
    if (from < CNX_FSOE_RESET || from > CNX_FSOE_FAILSAFE || to < CNX_FSOE_RESET || to > CNX_FSOE_FAILSAFE) return -5;
    if (to == CNX_FSOE_RESET) return from != CNX_FSOE_RESET;
    if (from == CNX_FSOE_DATA) return to == CNX_FSOE_FAILSAFE;
    if (from == CNX_FSOE_FAILSAFE) return to == CNX_FSOE_DATA;
    return to == from + 1;
}

CNX_EXPORT int32_t EcFsoe_IsValidStateTransition(int32_t from, int32_t to) { return cnx_fsoe_transition(from, to); }
