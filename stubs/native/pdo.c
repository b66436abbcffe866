/*
 * Stand-in for the native library Calnovex.Core: process data. It simulates each master's process
 * image (EcState.IOmap: all outputs first, then all inputs, at the offsets the core computed), the
 * copy, write and versioned-commit calls on it, direct and batch access, the IOmap lock, PDO
 * statistics, the PDO mapping (default PDOs, assignment sizes, object offsets) and the groups with
 * their cycle dividers and working counters.
 *
 * Lines of a slave read here (they replace out=/in= as the slave's sizes):
 *   rxpdo <pdo index> <object>:<sub>:<bits> ...    an RxPDO (outputs); index 0 entries pad
 *   txpdo <pdo index> <object>:<sub>:<bits> ...    a TxPDO (inputs); sub-index in hex
 * Entries are packed bit by bit in the order written. On PREOP -> SAFEOP the mapping is read again
 * from the slave's OD (0x1C12/0x1C13 and the PDOs they assign), so a changed assignment changes the
 * image.
 *
 * Loopback rule. A slave with PDO lines is tied to its object dictionary: in OP each output entry
 * is written into its object, and in SAFEOP and OP each input entry takes its object's value (the
 * OD's loopback and CiA 402 rules make inputs follow outputs). A slave without PDO lines echoes:
 * its inputs take the bytes of its outputs (as far as both reach), outputs counting once the slave
 * was in OP. This exchange runs in every cycle of the slave's group (every divider-th cycle), and
 * for the one slave on every read of its inputs and write of its outputs; the cycle skips it while
 * the image is locked.
 *
 * PDOReadDirect/PDOWriteDirect take a byte offset into the slave's inputs/outputs (SlavePdo passes
 * its type value there, 0 for the start).
 *
 * Versioned commits: one generation counter per slave, bumped by every output write, is handed out
 * as version, sequence and checksum alike; a commit whose three tokens are not the current
 * generation is a Conflict. Simulation command (CalnovexSimControl):
 *   pdo-interfere <m> <s> <count>    another writer changes the outputs before each of the next
 *                                    <count> commits of that slave
 */
#include "calnovex.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define ST_OK        1
#define ST_SMALL     2
#define ST_SIZE      3
#define ST_CONFLICT  4
#define ST_BUSY      6
#define ST_FAILED   (-1)

typedef struct { uint16_t index; uint8_t sub, bits; int bit; } map_entry;

typedef struct {
    int32_t ReadCount, WriteCount, ErrorCount, TotalBytesRead, TotalBytesWritten;
    int64_t LastCycleTimeNs, MinCycleTimeNs, MaxCycleTimeNs, AvgCycleTimeNs;
} pdo_stats;
_Static_assert(sizeof(pdo_stats) == 56, "PDOStats is 56 bytes");

typedef struct {
    int       mapped;     /* PDO lines declared: the image is tied to the OD */
    int       n[2], npdo[2];
    map_entry e[2][CNX_PDO_MAX * CNX_PDO_ENTRIES];
    uint16_t  pdo[2][CNX_PDO_MAX];
    int       pdo_bits[2][CNX_PDO_MAX];
    uint8_t  *dev;        /* outputs the device holds (slaves without PDO lines) */
    int64_t   gen;
    int       interfere;
    int64_t   last_ns, sum_ns, samples;
} pdo_slave;

typedef struct {
    pdo_slave *sl[CNX_MAX_SLAVES + 1];
    uint8_t    divider[8];
    uint32_t   frames[8];
    int        locked;
    pthread_t  owner;
} pdo_master;

static pdo_master   g_pm[CNX_MAX_MASTERS + 1];
static pdo_stats    g_stats[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];   /* [m][0] = all slaves */
static volatile int g_monitoring;

/* ------------------------------------------------------------------ mapping */

int cnx_pdo_declared(const cnx_slave_def *d, int dir, cnx_pdo_decl *out, int max)
{
    const char *kw = dir ? "txpdo" : "rxpdo";
    int n = 0;
    for (int l = 0; l < d->nlines && n < max; l++) {
        const char *p = d->lines[l];
        char *end;
        if (strncmp(p, kw, 5) || !isspace((unsigned char)p[5])) continue;
        cnx_pdo_decl *x = &out[n++];
        x->index = (uint16_t)strtoul(p + 5, &end, 0);
        x->n = 0;
        for (p = end; x->n < CNX_PDO_ENTRIES; p = end) {
            unsigned long idx = strtoul(p, &end, 0), sub, bits;
            if (end == p || *end != ':') break;
            sub = strtoul(end + 1, &end, 16);
            if (*end != ':') break;
            bits = strtoul(end + 1, &end, 10);
            x->entry[x->n++] = (uint32_t)(idx << 16 | (sub & 0xFF) << 8 | (bits & 0xFF));
        }
    }
    return n;
}

/* Lays the PDOs of one direction out bit by bit; returns the byte size. */
static int build_map(pdo_slave *ps, int dir, const cnx_pdo_decl *pdo, int n)
{
    int bit = 0;
    ps->n[dir] = 0;
    ps->npdo[dir] = n;
    for (int i = 0; i < n; i++) {
        int start = bit;
        ps->pdo[dir][i] = pdo[i].index;
        for (int k = 0; k < pdo[i].n; k++) {
            map_entry *e = &ps->e[dir][ps->n[dir]++];
            e->index = (uint16_t)(pdo[i].entry[k] >> 16);
            e->sub = (uint8_t)(pdo[i].entry[k] >> 8);
            e->bits = (uint8_t)pdo[i].entry[k];
            e->bit = bit;
            bit += e->bits;
        }
        ps->pdo_bits[dir][i] = bit - start;
    }
    return (bit + 7) / 8;
}

static void pdo_free(pdo_master *pm)
{
    for (int s = 0; s <= CNX_MAX_SLAVES; s++) {
        if (pm->sl[s]) free(pm->sl[s]->dev);
        free(pm->sl[s]);
        pm->sl[s] = NULL;
    }
}

static void pdo_bind(cnx_master *m)
{
    pdo_master *pm = &g_pm[m->index];
    pdo_free(pm);
    memset(pm, 0, sizeof *pm);
    memset(g_stats[m->index], 0, sizeof g_stats[m->index]);
    memset(pm->divider, 1, sizeof pm->divider);
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave_def *d = &m->slaves[s].def;
        pdo_slave *ps = pm->sl[s] = calloc(1, sizeof *ps);
        cnx_pdo_decl rx[CNX_PDO_MAX], tx[CNX_PDO_MAX];
        int nrx = cnx_pdo_declared(d, 0, rx, CNX_PDO_MAX), ntx = cnx_pdo_declared(d, 1, tx, CNX_PDO_MAX);
        ps->mapped = nrx || ntx;
        if (ps->mapped) {
            d->out_bytes = build_map(ps, 0, rx, nrx);
            d->in_bytes = build_map(ps, 1, tx, ntx);
        }
        ps->dev = calloc(1, (size_t)d->out_bytes + 1);
    }
}

static void pdo_release(cnx_master *m)
{
    pdo_free(&g_pm[m->index]);
}

CNX_HOOK(CNX_HOOK_BIND, pdo_bind)
CNX_HOOK(CNX_HOOK_RELEASE, pdo_release)

static pdo_slave *ps_of(cnx_master *m, int s) { return g_pm[m->index].sl[s]; }

/* All outputs first, then all inputs, in slave order (as the core lays it out on SetNetwork). */
static void relayout(cnx_master *m)
{
    int off = 0;
    for (int s = 1; s <= m->nslaves; s++) { m->slaves[s].out_offset = off; off += m->slaves[s].def.out_bytes; }
    m->out_total = off;
    for (int s = 1; s <= m->nslaves; s++) { m->slaves[s].in_offset = off; off += m->slaves[s].def.in_bytes; }
    m->in_total = off - m->out_total;
    memset(m->ecs->IOmap, 0, sizeof m->ecs->IOmap);
}

/* Reads one direction's assignment and mapping from the OD; the PDO count, or -1 when invalid. */
static int read_assignment(cnx_master *m, int s, int dir, cnx_pdo_decl *pdo)
{
    uint8_t n = 0;
    if (cnx_od_get(m, s, dir ? 0x1C13 : 0x1C12, 0, &n, 1, NULL)) return 0;
    if (n > CNX_PDO_MAX) return -1;
    uint16_t lo = dir ? 0x1A00 : 0x1600;
    for (int i = 0; i < n; i++) {
        uint8_t v[4] = {0}, k = 0;
        if (cnx_od_get(m, s, dir ? 0x1C13 : 0x1C12, (uint8_t)(i + 1), v, 2, NULL)) return -1;
        pdo[i].index = (uint16_t)(v[0] | v[1] << 8);
        if (pdo[i].index < lo || pdo[i].index > lo + 0x1FF) return -1;
        if (cnx_od_get(m, s, pdo[i].index, 0, &k, 1, NULL) || k > CNX_PDO_ENTRIES) return -1;
        pdo[i].n = k;
        for (int j = 0; j < k; j++) {
            if (cnx_od_get(m, s, pdo[i].index, (uint8_t)(j + 1), v, 4, NULL)) return -1;
            pdo[i].entry[j] = (uint32_t)v[0] | (uint32_t)v[1] << 8 | (uint32_t)v[2] << 16 | (uint32_t)v[3] << 24;
        }
    }
    return n;
}

int cnx_pdo_remap(cnx_master *m, int s)
{
    pdo_slave *ps = ps_of(m, s);
    if (!ps || !ps->mapped) return 0;
    cnx_pdo_decl rx[CNX_PDO_MAX], tx[CNX_PDO_MAX];
    int nrx = read_assignment(m, s, 0, rx), ntx = read_assignment(m, s, 1, tx);
    if (nrx < 0) return 0x001D;   /* invalid output configuration */
    if (ntx < 0) return 0x001E;   /* invalid input configuration */
    cnx_slave_def *d = &m->slaves[s].def;
    int out = d->out_bytes, in = d->in_bytes, bits[2] = {0, 0};
    for (int dir = 0; dir < 2; dir++)
        for (int i = 0; i < (dir ? ntx : nrx); i++)
            for (int k = 0; k < (dir ? tx : rx)[i].n; k++) bits[dir] += (dir ? tx : rx)[i].entry[k] & 0xFF;
    if (m->out_total + m->in_total - out - in + (bits[0] + 7) / 8 + (bits[1] + 7) / 8 > (int)sizeof m->ecs->IOmap)
        return 0x001D;
    d->out_bytes = build_map(ps, 0, rx, nrx);
    d->in_bytes = build_map(ps, 1, tx, ntx);
    if (d->out_bytes != out || d->in_bytes != in) {
        cnx_log(2, "Slave %d: process data remapped, %d output and %d input bytes", s, d->out_bytes, d->in_bytes);
        free(ps->dev);
        ps->dev = calloc(1, (size_t)d->out_bytes + 1);
        relayout(m);
    }
    ps->gen++;
    return 0;
}

/* ------------------------------------------------------------------ exchange with the devices */

void cnx_bits_get(const uint8_t *base, int bitoff, int bits, uint8_t *dst)
{
    memset(dst, 0, (size_t)(bits + 7) / 8);
    for (int i = 0; i < bits; i++)
        if (base[(bitoff + i) / 8] >> ((bitoff + i) % 8) & 1) dst[i / 8] |= (uint8_t)(1 << i % 8);
}

void cnx_bits_put(uint8_t *base, int bitoff, int bits, const uint8_t *src)
{
    for (int i = 0; i < bits; i++) {
        uint8_t mask = (uint8_t)(1 << (bitoff + i) % 8);
        if (src[i / 8] >> (i % 8) & 1) base[(bitoff + i) / 8] |= mask;
        else base[(bitoff + i) / 8] &= (uint8_t)~mask;
    }
}

/* Outputs reach the device in OP. */
static void exchange_out(cnx_master *m, int s)
{
    cnx_slave *sl = &m->slaves[s];
    pdo_slave *ps = ps_of(m, s);
    if ((sl->state & 0x0F) != CNX_OP || sl->lost) return;
    const uint8_t *img = m->ecs->IOmap + sl->out_offset;
    if (!ps->mapped) { memcpy(ps->dev, img, (size_t)sl->def.out_bytes); return; }
    for (int i = 0; i < ps->n[0]; i++) {
        map_entry *e = &ps->e[0][i];
        uint8_t v[32];
        if (!e->index) continue;
        cnx_bits_get(img, e->bit, e->bits, v);
        cnx_od_put(m, s, e->index, e->sub, v, (e->bits + 7) / 8);
    }
}

/* Inputs come from the device in SAFEOP and OP. */
static void exchange_in(cnx_master *m, int s)
{
    cnx_slave *sl = &m->slaves[s];
    pdo_slave *ps = ps_of(m, s);
    int st = sl->state & 0x0F;
    if (sl->lost || (st != CNX_SAFEOP && st != CNX_OP)) return;
    uint8_t *img = m->ecs->IOmap + sl->in_offset;
    if (!ps->mapped) {
        int n = sl->def.in_bytes < sl->def.out_bytes ? sl->def.in_bytes : sl->def.out_bytes;
        memcpy(img, ps->dev, (size_t)n);
        return;
    }
    for (int i = 0; i < ps->n[1]; i++) {
        map_entry *e = &ps->e[1][i];
        uint8_t v[32] = {0};
        if (e->index && !cnx_od_get(m, s, e->index, e->sub, v, sizeof v, NULL)) cnx_bits_put(img, e->bit, e->bits, v);
    }
}

int cnx_pdo_write_object(cnx_master *m, int s, uint16_t index, uint8_t sub, const void *data, int len)
{
    pdo_slave *ps = ps_of(m, s);
    cnx_slave *sl = &m->slaves[s];
    if (!ps || !ps->mapped || (sl->state & 0x0F) != CNX_OP) return 0;
    for (int i = 0; i < ps->n[0]; i++) {
        map_entry *e = &ps->e[0][i];
        if (e->index != index || e->sub != sub || (e->bits + 7) / 8 > len) continue;
        cnx_bits_put(m->ecs->IOmap + sl->out_offset, e->bit, e->bits, data);
        ps->gen++;
        exchange_out(m, s);
        return 1;
    }
    return 0;
}

/* ------------------------------------------------------------------ groups and the cycle */

static int group_wkc(cnx_master *m, int g, int actual)
{
    int w = 0;
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave *sl = &m->slaves[s];
        int st = sl->state & 0x0F, out = sl->def.out_bytes > 0, in = sl->def.in_bytes > 0;
        if (sl->group != g) continue;
        if (!actual) w += 2 * out + in;
        else if (!sl->lost && st >= CNX_SAFEOP && st != CNX_BOOT) w += in + (st == CNX_OP ? 2 * out : 0);
    }
    return w;
}

static void put_le(uint8_t *p, int n, uint32_t v)
{
    for (int i = 0; i < n; i++) p[i] = (uint8_t)(v >> (8 * i));
}

/* EcState.group_config_raw, 20 bytes a group: enabled, divider, expected WKC (u16), slave count
 * (u16), frame repeat, -, actual WKC (u16), consecutive misses (u16), frames (u32), mismatches (u32). */
static void group_refresh(cnx_master *m)
{
    pdo_master *pm = &g_pm[m->index];
    int active = 0;
    for (int g = 0; g < 8; g++) {
        uint8_t *r = m->ecs->group_config_raw + 20 * g;
        int n = 0;
        for (int s = 1; s <= m->nslaves; s++) n += m->slaves[s].group == g;
        int exp = group_wkc(m, g, 0), act = group_wkc(m, g, 1);
        memset(r, 0, 20);
        r[0] = n > 0;
        r[1] = pm->divider[g];
        put_le(r + 2, 2, (uint32_t)exp);
        put_le(r + 4, 2, (uint32_t)n);
        put_le(r + 8, 2, (uint32_t)act);
        put_le(r + 12, 4, pm->frames[g]);
        put_le(r + 16, 4, 0);
        active += n > 0;
    }
    m->ecs->active_group_count = (uint8_t)active;
}

static void sample(cnx_master *m, int s, int64_t now)
{
    pdo_slave *ps = ps_of(m, s);
    pdo_stats *st = &g_stats[m->index][s];
    if (!g_monitoring) { ps->last_ns = 0; return; }
    if (ps->last_ns) {
        int64_t dt = now - ps->last_ns;
        st->LastCycleTimeNs = dt;
        if (!st->MinCycleTimeNs || dt < st->MinCycleTimeNs) st->MinCycleTimeNs = dt;
        if (dt > st->MaxCycleTimeNs) st->MaxCycleTimeNs = dt;
        ps->sum_ns += dt;
        st->AvgCycleTimeNs = ps->sum_ns / ++ps->samples;
    }
    ps->last_ns = now;
}

static void pdo_cycle(cnx_master *m)
{
    pdo_master *pm = &g_pm[m->index];
    int64_t now = cnx_now_ns();
    if (!pm->locked) {
        int used[8] = {0};
        for (int s = 1; s <= m->nslaves; s++) {
            int g = m->slaves[s].group & 7;
            if (!pm->sl[s] || m->cycles % pm->divider[g]) continue;
            exchange_out(m, s);
            exchange_in(m, s);
            sample(m, s, now);
            used[g] = 1;
        }
        for (int g = 0; g < 8; g++) pm->frames[g] += (uint32_t)used[g];
    }
    group_refresh(m);
}

CNX_HOOK(CNX_HOOK_CYCLE, pdo_cycle)

CNX_EXPORT int32_t SetSlaveGroup(int16_t mi, int16_t s, int8_t g)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(mi, s);
    int ok = sl && g >= 0 && g < 8 && (sl->state & 0x0F) < CNX_SAFEOP;   /* only before SAFEOP */
    if (ok) { sl->group = g; group_refresh(cnx_master_get(mi)); }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int8_t GetSlaveGroup(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(mi, s);
    int g = sl ? sl->group : 0;
    cnx_unlock();
    return (int8_t)g;
}

CNX_EXPORT int32_t SetGroupCycleDivider(int16_t mi, int8_t g, int8_t d)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int ok = m && g >= 0 && g < 8 && (uint8_t)d > 0;
    if (ok) { g_pm[mi].divider[(int)g] = (uint8_t)d; if (m->bound) group_refresh(m); }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int8_t GetGroupCycleDivider(int16_t mi, int8_t g)
{
    cnx_lock();
    int d = cnx_master_get(mi) && g >= 0 && g < 8 ? g_pm[mi].divider[(int)g] : 0;
    cnx_unlock();
    return (int8_t)d;
}

static int16_t wkc_of(int16_t mi, int8_t g, int actual)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int w = m && m->bound && g >= 0 && g < 8 ? group_wkc(m, g, actual) : 0;
    cnx_unlock();
    return (int16_t)w;
}

CNX_EXPORT int16_t GetGroupExpectedWKC(int16_t m, int8_t g) { return wkc_of(m, g, 0); }
CNX_EXPORT int16_t GetGroupActualWKC(int16_t m, int8_t g) { return wkc_of(m, g, 1); }

typedef struct {
    int32_t size, version, group, total_frames, mismatch_frames;
    int16_t expected_wkc, actual_wkc, slave_count, consecutive_miss, outputs_wkc, inputs_wkc;
    uint8_t enabled, cycle_divider, frame_repeat_eligible, wkc_ok;
} group_native;
_Static_assert(sizeof(group_native) == 36, "EcGroupConfigNative is 36 bytes");

/* Decodes group_config_raw; returns the number of groups up to the last one in use. */
CNX_EXPORT int32_t D_1926(const uint8_t *cfg, int32_t len, group_native *out, int32_t max, void *reserved)
{
    (void)reserved;
    if (!cfg || len < 0 || (!out && max > 0)) return -1;
    int n = 0;
    for (int g = 0; g < 8 && 20 * (g + 1) <= len; g++)
        if (cfg[20 * g]) n = g + 1;
    if (n > max) n = max;
    for (int g = 0; g < n; g++) {
        const uint8_t *r = cfg + 20 * g;
        group_native *o = &out[g];
        memset(o, 0, sizeof *o);
        o->size = sizeof *o;
        o->version = 1;
        o->group = g;
        o->enabled = r[0];
        o->cycle_divider = r[1];
        o->expected_wkc = (int16_t)(r[2] | r[3] << 8);
        o->slave_count = (int16_t)(r[4] | r[5] << 8);
        o->frame_repeat_eligible = r[6];
        o->actual_wkc = (int16_t)(r[8] | r[9] << 8);
        o->consecutive_miss = (int16_t)(r[10] | r[11] << 8);
        o->total_frames = (int32_t)(r[12] | r[13] << 8 | r[14] << 16 | (uint32_t)r[15] << 24);
        o->mismatch_frames = (int32_t)(r[16] | r[17] << 8 | r[18] << 16 | (uint32_t)r[19] << 24);
        o->wkc_ok = o->actual_wkc == o->expected_wkc;
    }
    return n;
}

/* ------------------------------------------------------------------ the image */

/* Another thread holds the image through LockIOmap while mutex protection is on. */
static int busy(cnx_master *m)
{
    pdo_master *pm = &g_pm[m->index];
    return pm->locked && m->ecs->mutex_protection && !pthread_equal(pm->owner, pthread_self());
}

static void count(cnx_master *m, int s, int rc, int rd, int wr)
{
    pdo_stats *st = &g_stats[m->index][s];
    if (rc == ST_OK) {
        st->ReadCount += rd > 0;
        st->WriteCount += wr > 0;
        st->TotalBytesRead += rd > 0 ? rd : 0;
        st->TotalBytesWritten += wr > 0 ? wr : 0;
    } else if (rc != ST_SMALL) {
        st->ErrorCount++;
    }
}

/* GetIO: the first pair is the OUTPUT image, the second the INPUT image (slave 0: the whole one). */
CNX_EXPORT int8_t GetIO(int16_t mi, int16_t s, int32_t *outSize, void **outPtr, int32_t *inSize, void **inPtr)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    int ok = m && m->bound && (s == 0 || sl);
    int out = !ok ? 0 : s ? sl->def.out_bytes : m->out_total, in = !ok ? 0 : s ? sl->def.in_bytes : m->in_total;
    uint8_t *img = ok ? m->ecs->IOmap : NULL;
    if (outSize) *outSize = out;
    if (inSize) *inSize = in;
    if (outPtr) *outPtr = out ? img + (s ? sl->out_offset : 0) : NULL;
    if (inPtr) *inPtr = in ? img + (s ? sl->in_offset : m->out_total) : NULL;
    cnx_unlock();
    return (int8_t)(ok ? ST_OK : ST_FAILED);
}

static int8_t copy_image(int16_t mi, int16_t s, int input, void *buf, int32_t n, int32_t *copied,
                         int32_t *required, int64_t *gen)
{
    int rc, size = 0;
    if (copied) *copied = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    if (!sl || !ps_of(m, s)) rc = ST_FAILED;
    else {
        size = input ? sl->def.in_bytes : sl->def.out_bytes;
        if (gen) *gen = ps_of(m, s)->gen;
        if (busy(m)) rc = ST_BUSY;
        else if (size > 0 && (!buf || n < size)) rc = ST_SMALL;
        else {
            if (input) { exchange_out(m, s); exchange_in(m, s); }
            if (size) memcpy(buf, m->ecs->IOmap + (input ? sl->in_offset : sl->out_offset), (size_t)size);
            if (copied) *copied = size;
            rc = ST_OK;
        }
        count(m, s, rc, rc == ST_OK ? size : 0, 0);
    }
    cnx_unlock();
    if (required) *required = size;
    return (int8_t)rc;
}

/* Under the lock: the whole output image of slave s from buf. */
static int write_outputs(cnx_master *m, int s, const void *buf, int n, int32_t *written)
{
    cnx_slave *sl = &m->slaves[s];
    int rc;
    if (busy(m)) rc = ST_BUSY;
    else if (n != sl->def.out_bytes || (n && !buf)) rc = ST_SIZE;
    else {
        if (n) memcpy(m->ecs->IOmap + sl->out_offset, buf, (size_t)n);
        ps_of(m, s)->gen++;
        exchange_out(m, s);
        if (written) *written = n;
        rc = ST_OK;
    }
    count(m, s, rc, 0, rc == ST_OK ? n : 0);
    return rc;
}

CNX_EXPORT int8_t CopySlaveInputPdo(int16_t m, int16_t s, void *buf, int32_t n, int32_t *copied, int32_t *required)
{
    return copy_image(m, s, 1, buf, n, copied, required, NULL);
}

CNX_EXPORT int8_t CopySlaveOutputPdo(int16_t m, int16_t s, void *buf, int32_t n, int32_t *copied, int32_t *required)
{
    return copy_image(m, s, 0, buf, n, copied, required, NULL);
}

CNX_EXPORT int8_t WriteSlaveOutputPdo(int16_t mi, int16_t s, const void *buf, int32_t n, int32_t *written,
                                      int32_t *required)
{
    int rc = ST_FAILED;
    if (written) *written = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    if (sl && ps_of(m, s)) rc = write_outputs(m, s, buf, n, written);
    if (required) *required = sl ? sl->def.out_bytes : 0;
    cnx_unlock();
    return (int8_t)rc;
}

CNX_EXPORT int8_t CopySlaveOutputPdoVersionedChecked(int16_t m, int16_t s, void *buf, int32_t n, int32_t *copied,
                                                     int32_t *required, int64_t *version, int64_t *sequence,
                                                     int64_t *checksum)
{
    int64_t gen = 0;
    int8_t rc = copy_image(m, s, 0, buf, n, copied, required, &gen);
    if (version) *version = gen;
    if (sequence) *sequence = gen;
    if (checksum) *checksum = gen;
    return rc;
}

/* The three tokens must all be the generation the copy handed out (the callers pass them rotated). */
CNX_EXPORT int8_t CommitSlaveOutputPdoVersionedChecked(int16_t mi, int16_t s, const void *buf, int32_t n,
                                                       int64_t base, int64_t seq, int64_t sum, int64_t *version,
                                                       int32_t *written, int32_t *required)
{
    int rc = ST_FAILED;
    if (written) *written = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    pdo_slave *ps = sl ? ps_of(m, s) : NULL;
    if (ps) {
        if (ps->interfere > 0) { ps->interfere--; ps->gen++; }
        if (base != ps->gen || seq != ps->gen || sum != ps->gen) { rc = ST_CONFLICT; count(m, s, rc, 0, 0); }
        else rc = write_outputs(m, s, buf, n, written);
        if (version) *version = ps->gen;
    }
    if (required) *required = sl ? sl->def.out_bytes : 0;
    cnx_unlock();
    return (int8_t)rc;
}

static int cmd_interfere(const char *args)
{
    int mi, s, n;
    if (sscanf(args, "%i %i %i", &mi, &s, &n) != 3 || !cnx_slave_get(mi, s) || !g_pm[mi].sl[s]) return -1;
    g_pm[mi].sl[s]->interfere = n;
    return 0;
}
CNX_COMMAND("pdo-interfere", cmd_interfere)

/* Holds the image for the caller: the cyclic exchange pauses, and with mutex protection on, other
 * threads' copies and writes answer Busy. Waits up to a second for another holder. */
CNX_EXPORT int32_t LockIOmap(int16_t mi)
{
    for (int i = 0; i < 1000; i++) {
        cnx_lock();
        cnx_master *m = cnx_master_get(mi);
        pdo_master *pm = &g_pm[mi];
        int got = m && (!pm->locked || pthread_equal(pm->owner, pthread_self()));
        if (got) { pm->locked++; pm->owner = pthread_self(); }
        cnx_unlock();
        if (!m || got) return got;
        usleep(1000);
    }
    return 0;
}

CNX_EXPORT void UnlockIOmap(int16_t mi)
{
    cnx_lock();
    if (cnx_master_get(mi) && g_pm[mi].locked > 0) g_pm[mi].locked--;
    cnx_unlock();
}

CNX_EXPORT void SetMutexProtection(int16_t mi, int32_t on)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m) m->ecs->mutex_protection = on != 0;
    cnx_unlock();
}

CNX_EXPORT int32_t GetMutexProtection(int16_t mi)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int on = m && m->ecs->mutex_protection;
    cnx_unlock();
    return on;
}

/* Direct access at a byte offset into the slave's inputs (read) or outputs (write). */
CNX_EXPORT int8_t PDOReadDirect(int16_t mi, int16_t s, int16_t offset, void *buf, int32_t n, int32_t *read)
{
    int k = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    int off = (uint16_t)offset;
    if (sl && ps_of(m, s) && buf && n > 0 && off < sl->def.in_bytes && !busy(m)) {
        exchange_out(m, s);
        exchange_in(m, s);
        k = sl->def.in_bytes - off < n ? sl->def.in_bytes - off : n;
        memcpy(buf, m->ecs->IOmap + sl->in_offset + off, (size_t)k);
    }
    if (sl && ps_of(m, s)) count(m, s, k ? ST_OK : ST_FAILED, k, 0);
    cnx_unlock();
    if (read) *read = k;
    return (int8_t)(k > 0);
}

CNX_EXPORT int8_t PDOWriteDirect(int16_t mi, int16_t s, int16_t offset, const void *buf, int32_t n)
{
    int ok = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    int off = (uint16_t)offset;
    if (sl && ps_of(m, s) && buf && n > 0 && off + n <= sl->def.out_bytes && !busy(m)) {
        memcpy(m->ecs->IOmap + sl->out_offset + off, buf, (size_t)n);
        ps_of(m, s)->gen++;
        exchange_out(m, s);
        ok = 1;
    }
    if (sl && ps_of(m, s)) count(m, s, ok ? ST_OK : ST_FAILED, 0, ok ? n : 0);
    cnx_unlock();
    return (int8_t)ok;
}

/* Each slave's inputs into bufs[i] (up to sizes[i] bytes); returns the number of slaves read. */
CNX_EXPORT int32_t PDOBatchRead(int16_t mi, const int16_t *slaves, int32_t n, void **bufs, const int32_t *sizes,
                                int32_t *bytesRead)
{
    int done = 0;
    for (int i = 0; slaves && bufs && sizes && i < n; i++) {
        int32_t k = 0;
        if (PDOReadDirect(mi, slaves[i], 0, bufs[i], sizes[i], &k)) done++;
        if (bytesRead) bytesRead[i] = k;
    }
    return done;
}

/* Each slave's outputs from its start (sizes[i] bytes at most its output size). */
CNX_EXPORT int32_t PDOBatchWrite(int16_t mi, const int16_t *slaves, int32_t n, void **bufs, const int32_t *sizes)
{
    int done = 0;
    for (int i = 0; slaves && bufs && sizes && i < n; i++) done += PDOWriteDirect(mi, slaves[i], 0, bufs[i], sizes[i]);
    return done;
}

CNX_EXPORT void *GetPDOStats(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    void *p = NULL;
    if (m && s == 0) {
        pdo_stats *t = &g_stats[mi][0];
        memset(t, 0, sizeof *t);
        for (int k = 1; k <= m->nslaves; k++) {
            pdo_stats *st = &g_stats[mi][k];
            t->ReadCount += st->ReadCount;
            t->WriteCount += st->WriteCount;
            t->ErrorCount += st->ErrorCount;
            t->TotalBytesRead += st->TotalBytesRead;
            t->TotalBytesWritten += st->TotalBytesWritten;
            if (!t->LastCycleTimeNs && st->LastCycleTimeNs) {
                t->LastCycleTimeNs = st->LastCycleTimeNs;
                t->MinCycleTimeNs = st->MinCycleTimeNs;
                t->MaxCycleTimeNs = st->MaxCycleTimeNs;
                t->AvgCycleTimeNs = st->AvgCycleTimeNs;
            }
        }
        p = t;
    } else if (cnx_slave_get(mi, s)) {
        p = &g_stats[mi][s];
    }
    cnx_unlock();
    return p;
}

CNX_EXPORT void ResetPDOStats(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    for (int k = 1; m && k <= m->nslaves; k++) {
        if (s && k != s) continue;
        memset(&g_stats[mi][k], 0, sizeof g_stats[mi][k]);
        if (g_pm[mi].sl[k]) g_pm[mi].sl[k]->last_ns = g_pm[mi].sl[k]->sum_ns = g_pm[mi].sl[k]->samples = 0;
    }
    cnx_unlock();
}

/* Monitoring samples the cycle times; the counts are kept either way. */
CNX_EXPORT void EnablePDOMonitoring(int8_t on) { g_monitoring = on != 0; }
CNX_EXPORT int8_t IsPDOMonitoringEnabled(void) { return (int8_t)g_monitoring; }

/* ------------------------------------------------------------------ geometry (slave 0: the master) */

static int geometry(int16_t mi, int16_t s, int input, int what)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    int bytes = 0, offset = 0;
    if (m && m->bound && s == 0) { bytes = input ? m->in_total : m->out_total; offset = input ? m->out_total : 0; }
    else if (sl) { bytes = input ? sl->def.in_bytes : sl->def.out_bytes; offset = input ? sl->in_offset : sl->out_offset; }
    cnx_unlock();
    return what == 0 ? bytes : what == 1 ? 8 * bytes : offset;
}

CNX_EXPORT int16_t GetSlaveInputBits(int16_t m, int16_t s)    { return (int16_t)geometry(m, s, 1, 1); }
CNX_EXPORT int32_t GetSlaveInputBytes(int16_t m, int16_t s)   { return geometry(m, s, 1, 0); }
CNX_EXPORT int32_t GetSlaveInputOffset(int16_t m, int16_t s)  { return geometry(m, s, 1, 2); }
CNX_EXPORT int8_t  GetSlaveInputStartBit(int16_t m, int16_t s) { (void)m; (void)s; return 0; }
CNX_EXPORT int16_t GetSlaveOutputBits(int16_t m, int16_t s)   { return (int16_t)geometry(m, s, 0, 1); }
CNX_EXPORT int32_t GetSlaveOutputBytes(int16_t m, int16_t s)  { return geometry(m, s, 0, 0); }
CNX_EXPORT int32_t GetSlaveOutputOffset(int16_t m, int16_t s) { return geometry(m, s, 0, 2); }
CNX_EXPORT int8_t  GetSlaveOutputStartBit(int16_t m, int16_t s) { (void)m; (void)s; return 0; }

/* ------------------------------------------------------------------ PDO mapping queries */

/* The PDOs the segment declares for the slave (its default assignment); may exceed max. */
CNX_EXPORT int32_t EnumerateDefaultPdoEx(int16_t mi, int16_t s, int32_t dir, int16_t *out, int32_t max, int32_t *total)
{
    cnx_pdo_decl pdo[CNX_PDO_MAX];
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(mi, s);
    int n = sl && (dir == 0 || dir == 1) ? cnx_pdo_declared(&sl->def, dir, pdo, CNX_PDO_MAX) : -1;
    for (int i = 0; out && i < n && i < max; i++) out[i] = (int16_t)pdo[i].index;
    cnx_unlock();
    if (total && n >= 0) *total = n;
    return n;
}

CNX_EXPORT int32_t EnumerateDefaultPdo(int16_t m, int16_t s, int32_t dir, int16_t *out, int32_t max)
{
    return EnumerateDefaultPdoEx(m, s, dir, out, max, NULL);
}

/* Byte size of each PDO assigned now. */
CNX_EXPORT int32_t GetPdoAssignmentSizes(int16_t mi, int16_t s, int32_t dir, int32_t *sizes, int32_t max)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    pdo_slave *ps = cnx_slave_get(mi, s) && (dir == 0 || dir == 1) ? ps_of(m, s) : NULL;
    int n = ps ? ps->npdo[dir] : -1;
    for (int i = 0; sizes && i < n && i < max; i++) sizes[i] = (ps->pdo_bits[dir][i] + 7) / 8;
    cnx_unlock();
    return n;
}

/* Byte offset of each object in the slave's image of that direction, -1 where it is not mapped;
 * returns how many are mapped. */
CNX_EXPORT int32_t GetPdoOffsets(int16_t mi, int16_t s, int32_t dir, const int16_t *objects, int32_t *offsets, int32_t n)
{
    int found = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    pdo_slave *ps = cnx_slave_get(mi, s) && (dir == 0 || dir == 1) ? ps_of(m, s) : NULL;
    if (ps && objects && offsets) {
        static int first[65536];
        memset(first, 0xFF, sizeof first);
        for (int k = ps->n[dir] - 1; k >= 0; k--)
            if (ps->e[dir][k].index) first[ps->e[dir][k].index] = ps->e[dir][k].bit / 8;
        for (int i = 0; i < n; i++) {
            offsets[i] = first[(uint16_t)objects[i]];
            found += offsets[i] >= 0;
        }
    }
    cnx_unlock();
    return ps && objects && offsets ? found : -1;
}
