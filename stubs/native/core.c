/*
 * Stand-in for the native library Calnovex.Core: the shared core and the master lifecycle area.
 * It simulates the network adapters and the slaves on them from a segment file, and the masters
 * bound to them: Initialize/Dispose, SetNetwork, adapter listing and slave scans (each slave's
 * parent, ports and entry port follow the cabling of topology.c), the abort latches,
 * the cyclic process-data thread (D_1592/D_1593) and the op-code multiplexer. No hardware is used.
 */
#define _GNU_SOURCE
#include "calnovex.h"

#include <ctype.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t g_lock;
static pthread_once_t  g_lock_once = PTHREAD_ONCE_INIT;
static cnx_master      g_masters[CNX_MAX_MASTERS + 1];

static void lock_init(void)
{
    pthread_mutexattr_t a;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_lock, &a);
}

static __thread int t_depth;

void cnx_lock(void)   { pthread_once(&g_lock_once, lock_init); pthread_mutex_lock(&g_lock); t_depth++; }

void cnx_unlock(void)
{
    int outer = (--t_depth == 0);
    pthread_mutex_unlock(&g_lock);
    if (outer) cnx_flush_events();
}

void cnx_unlock_raw(void)
{
    t_depth--;
    pthread_mutex_unlock(&g_lock);
}

cnx_master *cnx_master_get(int m)
{
    if (m < 1 || m > CNX_MAX_MASTERS || !g_masters[m].used) return NULL;
    return &g_masters[m];
}

cnx_slave *cnx_slave_get(int m, int s)
{
    cnx_master *mm = cnx_master_get(m);
    if (!mm || s < 1 || s > mm->nslaves) return NULL;
    return &mm->slaves[s];
}

int64_t cnx_now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

int cnx_copy_str(char *dst, int n, const char *src)
{
    if (!src) src = "";
    int len = (int)strlen(src);
    if (dst && n > 0) {
        int k = len < n - 1 ? len : n - 1;
        memcpy(dst, src, (size_t)k);
        dst[k] = 0;
    }
    return len;
}

/* ------------------------------------------------------------------ hooks */

#define MAX_HOOKS 32
static cnx_master_hook     g_hooks[CNX_HOOK_COUNT][MAX_HOOKS];
static int                 g_nhooks[CNX_HOOK_COUNT];
static cnx_transition_hook g_thooks[MAX_HOOKS];
static int                 g_nthooks;

void cnx_add_hook(int kind, cnx_master_hook fn)
{
    if (kind >= 0 && kind < CNX_HOOK_COUNT && g_nhooks[kind] < MAX_HOOKS) g_hooks[kind][g_nhooks[kind]++] = fn;
}

void cnx_run_hooks(int kind, cnx_master *m)
{
    for (int i = 0; i < g_nhooks[kind]; i++) g_hooks[kind][i](m);
}

void cnx_add_transition_hook(cnx_transition_hook fn)
{
    if (g_nthooks < MAX_HOOKS) g_thooks[g_nthooks++] = fn;
}

int cnx_run_transition_hooks(cnx_master *m, int s, int from, int to, uint16_t *al_code)
{
    for (int i = 0; i < g_nthooks; i++) {
        int rc = g_thooks[i](m, s, from, to, al_code);
        if (rc) return rc;
    }
    return 0;
}

/* ------------------------------------------------------------------ segment file */

static cnx_segment g_segment;
static char        g_segment_path[1024];

static void segment_free(cnx_segment *seg)
{
    for (int a = 0; a < seg->nadapters; a++)
        for (int s = 0; s < seg->adapters[a].nslaves; s++)
            for (int l = 0; l < seg->adapters[a].slaves[s].nlines; l++) free(seg->adapters[a].slaves[s].lines[l]);
    memset(seg, 0, sizeof *seg);
}

const char *cnx_kv(const char *line, const char *key, char *buf, size_t n)
{
    size_t kl = strlen(key);
    for (const char *p = line; p && *p; ) {
        while (*p && isspace((unsigned char)*p)) p++;
        if (!strncmp(p, key, kl) && p[kl] == '=') {
            const char *v = p + kl + 1;
            size_t k = 0;
            while (v[k] && !isspace((unsigned char)v[k])) k++;
            if (k >= n) k = n - 1;
            memcpy(buf, v, k);
            buf[k] = 0;
            return buf;
        }
        while (*p && !isspace((unsigned char)*p)) p++;
    }
    return NULL;
}

static uint32_t kv_num(const char *line, const char *key, uint32_t dflt)
{
    char b[64];
    return cnx_kv(line, key, b, sizeof b) ? (uint32_t)strtoul(b, NULL, 0) : dflt;
}

static uint16_t parse_mbx(const char *list, int *fsoe)
{
    static const struct { const char *n; uint16_t bit; } t[] = {
        {"aoe", CNX_MBX_AOE}, {"eoe", CNX_MBX_EOE}, {"coe", CNX_MBX_COE},
        {"foe", CNX_MBX_FOE}, {"soe", CNX_MBX_SOE}, {"voe", CNX_MBX_VOE}};
    uint16_t bits = 0;
    char buf[128];
    snprintf(buf, sizeof buf, "%s", list);
    for (char *save = NULL, *tok = strtok_r(buf, ",", &save); tok; tok = strtok_r(NULL, ",", &save)) {
        for (size_t i = 0; i < sizeof t / sizeof t[0]; i++)
            if (!strcasecmp(tok, t[i].n)) bits |= t[i].bit;
        if (!strcasecmp(tok, "fsoe")) *fsoe = 1;
    }
    return bits;
}

static void segment_read(const char *path, int depth, cnx_adapter **ad, cnx_slave_def **sl)
{
    FILE *f = fopen(path, "r");
    if (!f) return;
    char line[1024];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *p = line;
        while (isspace((unsigned char)*p)) p++;
        if (!*p || *p == '#') continue;
        char word[64];
        int wl = 0;
        while (p[wl] && !isspace((unsigned char)p[wl]) && wl < 63) { word[wl] = p[wl]; wl++; }
        word[wl] = 0;
        char *rest = p + wl;
        while (isspace((unsigned char)*rest)) rest++;
        if (!strcmp(word, "include") && depth < 4) {
            /* relative to the including file's folder */
            char inc[4096];
            const char *slash = strrchr(path, '/');
            if (*rest == '/' || !slash) snprintf(inc, sizeof inc, "%s", rest);
            else snprintf(inc, sizeof inc, "%.*s/%s", (int)(slash - path), path, rest);
            segment_read(inc, depth + 1, ad, sl);
        } else if (!strcmp(word, "adapter")) {
            if (g_segment.nadapters >= CNX_MAX_ADAPTERS) break;
            *ad = &g_segment.adapters[g_segment.nadapters++];
            *sl = NULL;
            int nl = (int)strcspn(rest, " \t");
            snprintf((*ad)->name, sizeof (*ad)->name, "%.*s", nl, rest);
            const char *d = rest + nl;
            while (isspace((unsigned char)*d)) d++;
            snprintf((*ad)->desc, sizeof (*ad)->desc, "%s", *d ? d : (*ad)->name);
        } else if (!strcmp(word, "slave")) {
            if (!*ad || (*ad)->nslaves >= CNX_MAX_SLAVES) { *sl = NULL; continue; }
            cnx_slave_def *d = *sl = &(*ad)->slaves[(*ad)->nslaves++];
            int nl = (int)strcspn(rest, " \t");
            snprintf(d->name, sizeof d->name, "%.*s", nl, rest);
            d->vendor = kv_num(rest, "vendor", 0);
            d->product = kv_num(rest, "product", 0);
            d->revision = kv_num(rest, "revision", 0);
            d->serial = kv_num(rest, "serial", 0);
            d->alias = (uint16_t)kv_num(rest, "alias", 0);
            d->dc = (int)kv_num(rest, "dc", 0);
            d->out_bytes = (int)kv_num(rest, "out", 0);
            d->in_bytes = (int)kv_num(rest, "in", 0);
            char b[128];
            if (cnx_kv(rest, "mbx", b, sizeof b)) d->mbx = parse_mbx(b, &d->fsoe);
        } else if (*sl && (*sl)->nlines < CNX_MAX_LINES) {
            (*sl)->lines[(*sl)->nlines++] = strdup(p);
        }
    }
    fclose(f);
}

int cnx_segment_load(cnx_segment **out)
{
    const char *path = g_segment_path[0] ? g_segment_path : getenv("CALNOVEX_SEGMENT");
    if (!path || !*path) { errno = ENOENT; return -1; }
    FILE *f = fopen(path, "r");
    if (!f) return -1;
    fclose(f);
    segment_free(&g_segment);
    cnx_adapter *ad = NULL;
    cnx_slave_def *sl = NULL;
    segment_read(path, 0, &ad, &sl);
    if (out) *out = &g_segment;
    return 0;
}

const cnx_adapter *cnx_segment_adapter(const cnx_segment *seg, const char *name)
{
    if (!seg || !name) return NULL;
    for (int i = 0; i < seg->nadapters; i++)
        if (!strcmp(seg->adapters[i].name, name) || !strcmp(seg->adapters[i].desc, name)) return &seg->adapters[i];
    return NULL;
}

/* ------------------------------------------------------------------ masters */

static int master_open(int idx)
{
    cnx_master *m = &g_masters[idx];
    memset(m, 0, sizeof *m);
    m->ecs = calloc(1, sizeof(cnx_ec_state));
    if (!m->ecs) return 0;
    m->used = 1;
    m->index = (int16_t)idx;
    m->ecs->LoopCycle = 1000;
    m->ecs->frame_repeat_count = 1;
    m->ecs->filter_threshold = 3;
    m->ecs->wd_pd_timeout_ms = 100;
    m->ecs->timeout_init_to_preop = cnx_esm_timeout(CNX_INIT, CNX_PREOP);
    m->ecs->timeout_preop_to_safeop = cnx_esm_timeout(CNX_PREOP, CNX_SAFEOP);
    m->ecs->timeout_safeop_to_op = cnx_esm_timeout(CNX_SAFEOP, CNX_OP);
    return idx;
}

CNX_EXPORT int16_t Initialize(void)
{
    cnx_lock();
    int idx = 0;
    for (int i = 1; i <= CNX_MAX_MASTERS && !idx; i++)
        if (!g_masters[i].used) idx = master_open(i);
    cnx_unlock();
    if (idx) cnx_log(2, "Initialize: master %d created", idx);
    return (int16_t)(idx ? idx : -1);
}

CNX_EXPORT int16_t InitializeSpecificMaster(int16_t n)
{
    cnx_lock();
    int idx = (n >= 1 && n <= CNX_MAX_MASTERS && !g_masters[n].used) ? master_open(n) : 0;
    cnx_unlock();
    return (int16_t)(idx ? idx : -1);
}

CNX_EXPORT int32_t GetMaxMasterInstances(void) { return CNX_MAX_MASTERS; }

CNX_EXPORT int32_t GetActiveInstanceCount(void)
{
    int n = 0;
    cnx_lock();
    for (int i = 1; i <= CNX_MAX_MASTERS; i++) n += g_masters[i].used;
    cnx_unlock();
    return n;
}

static void pdo_stop(cnx_master *m)
{
    if (!m->pdo_running) return;
    m->pdo_running = 0;
    pthread_t t = m->pdo_thread;
    /* Let the thread finish its cycle: release the (recursive) lock completely while joining. */
    int depth = t_depth;
    for (int i = 0; i < depth; i++) pthread_mutex_unlock(&g_lock);
    pthread_join(t, NULL);
    for (int i = 0; i < depth; i++) pthread_mutex_lock(&g_lock);
}

static void master_release(cnx_master *m)
{
    if (m->bound) cnx_run_hooks(CNX_HOOK_RELEASE, m);
    for (int s = 1; s <= m->nslaves; s++)
        for (int l = 0; l < m->slaves[s].def.nlines; l++) free(m->slaves[s].def.lines[l]);
    m->nslaves = 0;
    m->bound = 0;
}

CNX_EXPORT int32_t Dispose(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (!m) { cnx_unlock(); errno = 87; return 0; }
    pdo_stop(m);
    master_release(m);
    free(m->ecs);
    memset(m, 0, sizeof *m);
    cnx_unlock();
    return 1;
}

/* Binds the master to an adapter of the segment and creates its slaves in INIT. */
static int master_bind(cnx_master *m, const char *primary, const char *redundant)
{
    cnx_segment *seg;
    if (cnx_segment_load(&seg) != 0) { errno = ENOENT; return -1; }
    const cnx_adapter *ad = cnx_segment_adapter(seg, primary);
    if (!ad || (redundant && *redundant && !cnx_segment_adapter(seg, redundant))) { errno = ENODEV; return -1; }
    for (int i = 1; i <= CNX_MAX_MASTERS; i++) {
        cnx_master *o = &g_masters[i];
        if (o != m && o->used && o->bound && !strcmp(o->adapter, ad->name)) { errno = EBUSY; return -1; }
    }
    pdo_stop(m);
    master_release(m);
    snprintf(m->adapter, sizeof m->adapter, "%s", ad->name);
    snprintf(m->redundant, sizeof m->redundant, "%s", redundant ? redundant : "");
    m->nslaves = ad->nslaves;
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave *sl = &m->slaves[s];
        memset(sl, 0, sizeof *sl);
        sl->def = ad->slaves[s - 1];
        for (int l = 0; l < sl->def.nlines; l++) sl->def.lines[l] = strdup(sl->def.lines[l]);
        sl->state = CNX_INIT;
        sl->station = (uint16_t)(0x1000 + s - 1);
        for (int t = 0; t < 8; t++) sl->esm_timeouts[t] = -1;
    }
    m->bound = 1;
    cnx_run_hooks(CNX_HOOK_BIND, m);
    /* Process image: all outputs first, then all inputs (area hooks may have sized them). */
    int off = 0;
    for (int s = 1; s <= m->nslaves; s++) { m->slaves[s].out_offset = off; off += m->slaves[s].def.out_bytes; }
    m->out_total = off;
    for (int s = 1; s <= m->nslaves; s++) { m->slaves[s].in_offset = off; off += m->slaves[s].def.in_bytes; }
    m->in_total = off - m->out_total;
    memset(m->ecs->IOmap, 0, sizeof m->ecs->IOmap);
    m->ecs->slavecount = m->nslaves;
    m->ecs->State = CNX_INIT;
    return m->nslaves;
}

CNX_EXPORT int32_t SetNetwork(int16_t idx, const char *primary, const char *redundant)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int rc = m ? master_bind(m, primary, redundant) : (errno = 87, -1);
    int e = errno;   /* the unlock may deliver callbacks */
    cnx_unlock();
    if (rc < 0) {
        cnx_log(0, "SetNetwork: master %d cannot bind adapter '%s' (errno %d)", idx, primary ? primary : "", e);
        errno = e;
        return -1;
    }
    cnx_log(2, "SetNetwork: master %d bound to %s, %d slaves", idx, primary, rc);
    for (int s = 1; s <= rc; s++) cnx_fire_discovery(idx, s, 1);
    return rc;
}

/* Weak defaults for what later areas supply. */
__attribute__((weak)) int cnx_config_load_text(cnx_master *m, const char *text)
{
    (void)m;
    return (text && *text) ? 0 : -1;
}


/* EcInit JSON: {"adapter":"<name>", "redundant":"<name>", "segment":"<path>", "state":"OP"} */
static int json_str(const char *json, const char *key, char *buf, size_t n)
{
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    const char *p = strstr(json, pat);
    if (!p) return 0;
    p = strchr(p + strlen(pat), ':');
    if (!p) return 0;
    p = strchr(p, '"');
    if (!p) return 0;
    const char *e = strchr(p + 1, '"');
    if (!e) return 0;
    size_t k = (size_t)(e - p - 1);
    if (k >= n) k = n - 1;
    memcpy(buf, p + 1, k);
    buf[k] = 0;
    return 1;
}

static int state_code(const char *s)
{
    if (!strcasecmp(s, "INIT")) return CNX_INIT;
    if (!strcasecmp(s, "PREOP") || !strcasecmp(s, "PRE_OP")) return CNX_PREOP;
    if (!strcasecmp(s, "SAFEOP") || !strcasecmp(s, "SAFE_OP")) return CNX_SAFEOP;
    if (!strcasecmp(s, "OP")) return CNX_OP;
    return 0;
}

static void *pdo_thread_main(void *arg);

CNX_EXPORT int16_t EcInit(const char *json)
{
    char adapter[128], redundant[128] = "", seg[1024], st[32] = "";
    if (!json || !json_str(json, "adapter", adapter, sizeof adapter)) return -1;
    json_str(json, "redundant", redundant, sizeof redundant);
    json_str(json, "state", st, sizeof st);
    cnx_lock();
    if (json_str(json, "segment", seg, sizeof seg)) snprintf(g_segment_path, sizeof g_segment_path, "%s", seg);
    int idx = 0;
    for (int i = 1; i <= CNX_MAX_MASTERS && !idx; i++)
        if (!g_masters[i].used) idx = master_open(i);
    cnx_master *m = idx ? &g_masters[idx] : NULL;
    int ok = m && master_bind(m, adapter, redundant) >= 0;
    int target = st[0] ? state_code(st) : CNX_OP;
    if (ok) ok = target && cnx_state_sequence(m, target);
    if (ok && target >= CNX_SAFEOP) {
        m->pdo_running = 1;
        if (pthread_create(&m->pdo_thread, NULL, pdo_thread_main, m) != 0) m->pdo_running = 0;
    }
    if (m && !ok) { master_release(m); free(m->ecs); memset(m, 0, sizeof *m); }
    cnx_unlock();
    return (int16_t)(ok ? idx : -1);
}

CNX_EXPORT int16_t EcInitFromFile(const char *path)
{
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return -1;
    char buf[8192];
    size_t n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = 0;
    return EcInit(buf);
}

/* ------------------------------------------------------------------ adapters and scans */

#pragma pack(push, 1)
typedef struct { char name[128]; char desc[128]; int16_t slaveNum, redundantSlaveNum, boundProtocol; } nic_record;
#pragma pack(pop)
_Static_assert(sizeof(nic_record) == 262, "NIC record is 262 bytes");

static nic_record g_nics[CNX_MAX_ADAPTERS];
static int        g_qfb[CNX_MAX_ADAPTERS];
static int        g_qfb_count;

static int adapter_bound(const char *name)
{
    for (int i = 1; i <= CNX_MAX_MASTERS; i++)
        if (g_masters[i].used && g_masters[i].bound
            && (!strcmp(g_masters[i].adapter, name) || !strcmp(g_masters[i].redundant, name))) return 1;
    return 0;
}

static const char *ring_partner(const cnx_segment *seg, const char *name);

/* With getAll: the slaves found on each adapter not bound to a master, and for either end of a
 * ring the slaves reached from its other end (all the ring's slaves, declared under its primary). */
CNX_EXPORT int32_t GetNetworkInfo(int32_t refresh, int32_t getAll)
{
    (void)refresh;
    cnx_segment *seg;
    cnx_lock();
    if (cnx_segment_load(&seg) != 0) { cnx_unlock(); return 0; }
    memset(g_nics, 0, sizeof g_nics);
    for (int i = 0; i < seg->nadapters; i++) {
        snprintf(g_nics[i].name, sizeof g_nics[i].name, "%s", seg->adapters[i].name);
        snprintf(g_nics[i].desc, sizeof g_nics[i].desc, "%s", seg->adapters[i].desc);
        int bound = adapter_bound(seg->adapters[i].name);
        g_nics[i].slaveNum = (int16_t)(!getAll ? 0 : bound ? -3 : seg->adapters[i].nslaves);
        char b[128];
        const cnx_adapter *ring = ring_partner(seg, seg->adapters[i].name) ? &seg->adapters[i]
                                : cnx_kv(seg->adapters[i].desc, "ring", b, sizeof b) ? cnx_segment_adapter(seg, b) : NULL;
        g_nics[i].redundantSlaveNum = (int16_t)(getAll && !bound && ring ? ring->nslaves : 0);
        g_nics[i].boundProtocol = (int16_t)bound;
    }
    int n = seg->nadapters;
    cnx_unlock();
    return n;
}

CNX_EXPORT void *GetNetworksPointer(void) { return g_nics; }

static volatile int g_scan_abort;

CNX_EXPORT int32_t QuickSlaveCount(const char *adapter)
{
    cnx_segment *seg;
    if (g_scan_abort) return -3;
    cnx_lock();
    const cnx_adapter *ad = cnx_segment_load(&seg) == 0 ? cnx_segment_adapter(seg, adapter) : NULL;
    int n = ad ? ad->nslaves : -1;
    cnx_unlock();
    return n;
}

/* The two ends of one ring: an adapter with slaves and one declared with "ring=<that adapter>". */
static const char *ring_partner(const cnx_segment *seg, const char *name)
{
    for (int i = 0; i < seg->nadapters; i++) {
        const char *d = seg->adapters[i].desc;
        char b[128];
        if (cnx_kv(d, "ring", b, sizeof b) && !strcmp(b, name)) return seg->adapters[i].name;
    }
    return NULL;
}

CNX_EXPORT int32_t QuickFindRedundantPairBatch(const char **nics, int32_t count, int32_t *primary, int32_t *secondary,
                                               int32_t *pcount, int32_t *scount)
{
    cnx_segment *seg;
    cnx_lock();
    int rc = cnx_segment_load(&seg) == 0 ? 0 : -1;
    g_qfb_count = 0;
    for (int i = 0; rc == 0 && i < count && i < CNX_MAX_ADAPTERS; i++) {
        const cnx_adapter *ad = cnx_segment_adapter(seg, nics[i]);
        g_qfb[g_qfb_count++] = !ad ? -2 : adapter_bound(ad->name) ? -3 : ad->nslaves;
    }
    for (int i = 0; rc == 0 && i < count; i++) {
        const cnx_adapter *ad = cnx_segment_adapter(seg, nics[i]);
        const char *partner = ad ? ring_partner(seg, ad->name) : NULL;
        for (int j = 0; partner && j < count; j++) {
            if (j == i || strcmp(nics[j], partner)) continue;
            if (primary) *primary = i;
            if (secondary) *secondary = j;
            if (pcount) *pcount = ad->nslaves;
            if (scount) *scount = ad->nslaves;
            cnx_unlock();
            return 1;
        }
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t GetLastQFBPerNICSlaves(int32_t *buf, int32_t n)
{
    int k = 0;
    for (; buf && k < n && k < g_qfb_count; k++) buf[k] = g_qfb[k];
    return k;
}

typedef struct { cnx_slave_def def; int pos, parent, port, entry; } scanned;
static scanned g_scanned[CNX_MAX_SLAVES];
static int     g_nscanned, g_scan_gen, g_scan_err;

CNX_EXPORT int32_t ScanSlaveInfo(const char *adapter, const char *filter)
{
    (void)filter;
    cnx_segment *seg;
    if (g_scan_abort) return -3;
    cnx_lock();
    const cnx_adapter *ad = cnx_segment_load(&seg) == 0 ? cnx_segment_adapter(seg, adapter) : NULL;
    int n = -1;
    g_scan_err = 0;
    if (ad) {
        g_nscanned = ad->nslaves;
        for (int i = 0; i < ad->nslaves; i++) {
            scanned *x = &g_scanned[i];
            x->def = ad->slaves[i];
            x->pos = i + 1;
            cnx_topo_cabling(&x->def, x->pos, &x->parent, &x->port, &x->entry, NULL);
        }
        n = g_nscanned;
        g_scan_gen++;
    } else {
        g_scan_err = ENODEV;
    }
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t GetScannedSlaveCount(void) { return g_nscanned; }
CNX_EXPORT int32_t GetScannedSlaveGeneration(void) { return g_scan_gen; }
CNX_EXPORT int32_t GetLastScanWin32Error(void) { return g_scan_err; }

CNX_EXPORT int32_t GetScannedSlaveInfo(int32_t i, int32_t *vid, int32_t *pc, int32_t *rev, int32_t *sn, char *name,
                                       int32_t nameLen, int16_t *configAddr, int16_t *alias, int16_t *parent,
                                       int8_t *topology, int8_t *activePorts, int8_t *entryPort, int8_t *parentPort,
                                       int8_t *physType)
{
    cnx_lock();
    if (i < 0 || i >= g_nscanned) { cnx_unlock(); return 0; }
    const scanned *s = &g_scanned[i];
    int ports = 1 << s->entry;   /* the entry port and the ports slaves hang on */
    for (int c = 0; c < g_nscanned; c++)
        if (g_scanned[c].parent == s->pos) ports |= 1 << g_scanned[c].port;
    if (vid) *vid = (int32_t)s->def.vendor;
    if (pc) *pc = (int32_t)s->def.product;
    if (rev) *rev = (int32_t)s->def.revision;
    if (sn) *sn = (int32_t)s->def.serial;
    cnx_copy_str(name, nameLen, s->def.name);
    if (configAddr) *configAddr = (int16_t)(0x1000 + i);
    if (alias) *alias = (int16_t)s->def.alias;
    if (parent) *parent = (int16_t)(s->parent ? 0x1000 + s->parent - 1 : 0);   /* its station address, 0 = master */
    if (topology) *topology = (int8_t)__builtin_popcount((unsigned)ports);      /* ports in use */
    if (activePorts) *activePorts = (int8_t)ports;
    if (entryPort) *entryPort = (int8_t)s->entry;
    if (parentPort) *parentPort = (int8_t)s->port;
    if (physType) *physType = 0;
    cnx_unlock();
    return 1;
}

CNX_EXPORT int32_t GetRingSlaveCount(void)
{
    int n = 0;
    cnx_lock();
    for (int i = 1; i <= CNX_MAX_MASTERS; i++)
        if (g_masters[i].used && g_masters[i].bound && g_masters[i].redundant[0]) n += g_masters[i].nslaves;
    cnx_unlock();
    return n;
}

static volatile int g_net_abort;
CNX_EXPORT void AbortScan(void) { g_scan_abort = 1; }
CNX_EXPORT void ResetScanAbort(void) { g_scan_abort = 0; }
CNX_EXPORT void AbortNetwork(void) { g_net_abort = 1; }
CNX_EXPORT void ResetAbortNetwork(void) { g_net_abort = 0; }

/* Non-zero while an abort latch for this master (or all) is set: blocking calls fail fast. */
int cnx_aborted(cnx_master *m) { return g_net_abort || (m && m->abort_latch); }

CNX_EXPORT void D_1859(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (m) m->abort_latch = 1;
    cnx_unlock();
}

CNX_EXPORT void D_1872(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (m) m->abort_latch = 0;
    cnx_unlock();
}

/* ------------------------------------------------------------------ cyclic process data */

static void *pdo_thread_main(void *arg)
{
    cnx_master *m = arg;
    int16_t idx = m->index;
    while (m->pdo_running) {
        cnx_lock();
        if (!m->pdo_running) { cnx_unlock(); break; }
        m->cycles++;
        cnx_run_hooks(CNX_HOOK_CYCLE, m);
        int cycle_us = m->ecs->LoopCycle > 0 ? m->ecs->LoopCycle : 1000;
        cnx_unlock();
        cnx_fire_cyclic(idx);
        if (cycle_us < 1000) cycle_us = 1000;
        usleep((useconds_t)cycle_us);
    }
    return NULL;
}

CNX_EXPORT int32_t D_1592(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int ok = m && m->bound;
    if (ok && !m->pdo_running) {
        m->pdo_running = 1;
        if (pthread_create(&m->pdo_thread, NULL, pdo_thread_main, m) != 0) { m->pdo_running = 0; ok = 0; }
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t D_1593(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (m) pdo_stop(m);
    cnx_unlock();
    return m != NULL;
}

CNX_EXPORT void SafeStopMaster(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (m) pdo_stop(m);
    cnx_unlock();
}

CNX_EXPORT void SafeStopAllMasters(void)
{
    cnx_lock();
    for (int i = 1; i <= CNX_MAX_MASTERS; i++)
        if (g_masters[i].used) pdo_stop(&g_masters[i]);
    cnx_unlock();
}

CNX_EXPORT void EmergencyCloseNics(void)
{
    SafeStopAllMasters();
}

/* ------------------------------------------------------------------ op-code multiplexer */

__attribute__((weak)) int cnx_autoconfig_sm(cnx_master *m, int s)
{
    cnx_slave *sl = &m->slaves[s];
    return (sl->def.out_bytes > 0) + (sl->def.in_bytes > 0);
}

__attribute__((weak)) uint32_t cnx_od_read(cnx_master *m, int s, uint16_t index, uint8_t sub, void *buf, int cap, int *len)
{
    (void)m; (void)s; (void)index; (void)sub; (void)buf; (void)cap;
    if (len) *len = 0;
    return 0x06020000u;
}

__attribute__((weak)) uint32_t cnx_od_write(cnx_master *m, int s, uint16_t index, uint8_t sub, const void *data, int len)
{
    (void)m; (void)s; (void)index; (void)sub; (void)data; (void)len;
    return 0x06020000u;
}

__attribute__((weak)) int cnx_esc_write(cnx_master *m, int s, uint16_t addr, const void *data, int len)
{
    (void)m; (void)s; (void)addr; (void)data; (void)len;
    return -1;
}

__attribute__((weak)) void cnx_mbx_record(cnx_master *m, int s, int protocol_type, int ok, int error_code)
{
    (void)m; (void)s; (void)protocol_type; (void)ok; (void)error_code;
}

__attribute__((weak)) int cnx_startup_apply_all(cnx_master *m, int sm_mask, int transition_mask)
{
    (void)m; (void)sm_mask; (void)transition_mask;
    return 0;
}


CNX_EXPORT int32_t CalnovexCoreInvoke(int16_t idx, int32_t op, int32_t a, int32_t b, int32_t c)
{
    (void)c;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int rc = -1;
    if (m) {
        switch ((uint32_t)op) {
        case 0x44525422u: rc = cnx_state_sequence_mode(m, a, b); break;
        case 0x44525424u:
            rc = 0;
            for (int s = 1; s <= m->nslaves; s++) rc += cnx_autoconfig_sm(m, s);
            break;
        case 0x44525425u: rc = (a >= 1 && a <= m->nslaves) ? cnx_autoconfig_sm(m, a) : -1; break;
        case 0x44525426u: rc = cnx_startup_apply_all(m, b, c); break;
        default: rc = -1; break;
        }
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t CalnovexCoreInvokeText(int16_t idx, int32_t op, const char *text, int32_t a, int32_t b, int32_t c)
{
    (void)a; (void)b; (void)c;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int rc = (m && (uint32_t)op == 0x44525423u) ? cnx_config_load_text(m, text) : -1;
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t ec_validate_config(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int rc = (m && m->bound) ? 0 : -1;
    cnx_unlock();
    return rc;
}

CNX_EXPORT void FreeMemory(void *p) { free(p); }

/* ------------------------------------------------------------------ simulation control */

#define MAX_COMMANDS 32
static struct { const char *name; cnx_command_fn fn; } g_cmds[MAX_COMMANDS];
static int g_ncmds;

void cnx_add_command(const char *name, cnx_command_fn fn)
{
    if (g_ncmds < MAX_COMMANDS) { g_cmds[g_ncmds].name = name; g_cmds[g_ncmds].fn = fn; g_ncmds++; }
}

/* Only the stand-in has this export: tests use it to make the simulated segment change
 * ("<command> <master> <slave> ..."). Returns the handler's result, -1 for an unknown command. */
CNX_EXPORT int32_t CalnovexSimControl(const char *command)
{
    if (!command) return -1;
    char word[64];
    int n = 0;
    while (command[n] && !isspace((unsigned char)command[n]) && n < 63) { word[n] = command[n]; n++; }
    word[n] = 0;
    const char *args = command + n;
    while (isspace((unsigned char)*args)) args++;
    for (int i = 0; i < g_ncmds; i++) {
        if (strcmp(g_cmds[i].name, word)) continue;
        cnx_lock();
        int rc = g_cmds[i].fn(args);
        cnx_unlock();
        return rc;
    }
    return -1;
}

int cnx_expected_wkc(cnx_master *m)
{
    int w = 0;
    for (int s = 1; s <= m->nslaves; s++)
        w += (m->slaves[s].def.out_bytes > 0 ? 2 : 0) + (m->slaves[s].def.in_bytes > 0 ? 1 : 0);
    return w;
}

int cnx_actual_wkc(cnx_master *m)
{
    int w = 0;
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave *sl = &m->slaves[s];
        int st = sl->state & 0x0F;
        if (sl->lost || st < CNX_SAFEOP || st == CNX_BOOT) continue;
        w += (sl->def.in_bytes > 0 ? 1 : 0) + (st == CNX_OP && sl->def.out_bytes > 0 ? 2 : 0);
    }
    return w;
}
