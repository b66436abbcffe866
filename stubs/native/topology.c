/*
 * Stand-in for the native library Calnovex.Core: topology, cable redundancy and link diagnostics.
 * It simulates how the slaves of the segment file are cabled (which slave hangs on which port of
 * which parent), the links of the master's adapters, the redundant ring closed through a second
 * adapter, and what the master sees when a link goes down or comes up again.
 *
 * Cabling (also what ScanSlaveInfo in core.c reports). By default the slaves form a line: slave i
 * hangs on port 1 of slave i-1 and enters on port 0; slave 1 hangs on the primary adapter. A slave line
 *   topo parent=<n> port=<p> [entry=<e>] [ptype=<hex>]
 * hangs the slave on port p of slave n (0 = the primary adapter; n must come before the slave),
 * entering on port e (default 0); ptype is the physical port type byte (2 bits a port: 0 not
 * implemented, 1 not configured, 2 E-bus, 3 MII), by default MII on ports 0, 1 and every port in use.
 * Redundancy: when the master is bound with a redundant adapter whose description holds
 * "ring=<primary adapter>", that adapter is cabled to the last slave (port 1, or port 0 when the
 * slave enters on port 1), closing the ring. Any other redundant adapter has no link.
 *
 * Link state. All links are up after SetNetwork. Tests change them with the control commands
 *   link <master> primary|secondary up|down        the link of the master's adapter
 *   cable <master> <slave> <slave> up|down         the cable between a slave and its parent
 * A slave that no adapter reaches any more is marked lost (and reported offline); it is found
 * again once a link brings it back. Each change fires the port-link callback for the ends the
 * master still reaches, records link-diagnosis events, moves the redundancy engine state
 * (0 healthy, 1 primary link down, 2 secondary link down, 3 a cable between slaves broken, 4 both
 * adapters down, 5 no redundancy) and fires the redundancy-mode callback when the ring mode
 * (0 no ring, 1 dual, 2 degraded) changes. The commands return 0, or -1 for a bad request.
 *
 * The topology getters (TopologyBuild, active ports, topology type, link count) read the ports as
 * they were at the last scan: SetNetwork, RefreshTopology or HotSwapRebuild. Children, roots,
 * parents and ports come from the cabling. The redundancy getters, break points, link states and
 * events are live. Each process-data cycle counts one frame sent on each adapter with a link, and
 * where it came back (on the other adapter through an intact ring, else folded back).
 *
 * topo_compute_ring_branch_ex is a pure function of its input: the trunk runs from the one slave
 * hanging on the master through the child on each slave's out port (1, or 0 for a slave entering on
 * port 1); the trunk slaves are the ring, every other slave is a branch slave; the ring closes at
 * the trunk's last slave when its out port is active (phys_ap). mode: bit 0 ring closed, bit 1
 * branches present. chain_form: 0 linear (closed through the secondary adapter), 1 folded back.
 * Returns the ring count, or -1 bad arguments, -2 duplicate or zero slave number, -3 unknown parent,
 * -4 not exactly one slave on the master, -5 a parent loop, -6 a bad port (above 3, two slaves on
 * one port, or a slave on its parent's entry port).
 */
#include "calnovex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EV_RING 256

/* LinkDiagEventNative, 32 bytes, natural alignment. */
typedef struct {
    int64_t  t_us;
    int32_t  seq;
    uint8_t  kind, port, from_state, to_state;
    uint16_t a_peer, a_self, b_peer, b_self;
    uint8_t  ring_intact, is_up;
    uint16_t effective_wkc, expected_wkc;
} link_event;
_Static_assert(sizeof(link_event) == 32, "LinkDiagEventNative is 32 bytes");

enum { EV_A_DOWN = 1, EV_B_DOWN, EV_MIDDLE, EV_HEALTHY, EV_TOTAL_LOST, EV_PHY_A, EV_PHY_B, EV_FAILOVER, EV_RECOVER };
enum { RS_HEALTHY, RS_A_DOWN, RS_B_DOWN, RS_MIDDLE, RS_TOTAL_LOST, RS_UNKNOWN };

/* RedundancyStatus, 9 ints. */
typedef struct {
    int32_t State, PrimaryLinkUp, SecondaryLinkUp, PrimaryTxFrames, PrimaryRxFrames, SecondaryTxFrames,
            SecondaryRxFrames, FailoverCount, LastFailoverTime;
} red_status;
_Static_assert(sizeof(red_status) == 36, "RedundancyStatus is 36 bytes");

/* TopologyNode, packed, 10 bytes. */
typedef struct __attribute__((packed)) {
    uint16_t SlaveIndex, ConfigAddr, ParentIndex;
    uint8_t  EntryPort, ActivePorts, Topology, PortType;
} topo_node;
_Static_assert(sizeof(topo_node) == 10, "TopologyNode is 10 bytes");

/* TopoRingSlaveIn (8 bytes) and TopoRingBranchOut2 (24 bytes). */
typedef struct { uint16_t slave_num; uint8_t phys_ap, entry_port; uint16_t parent; uint8_t parent_port, _pad; } ring_in;
typedef struct { int32_t total_count, ring_count, branch_count, closure_slave_num, mode, chain_form; } ring_out;
_Static_assert(sizeof(ring_in) == 8, "TopoRingSlaveIn is 8 bytes");

typedef struct {
    int     parent, port, entry;   /* parent slave (0 = primary adapter), its port, own entry port */
    uint8_t ptype;
    int     cable_down;            /* the cable to the parent is broken */
    int     link_lost;             /* marked lost here because no adapter reaches it */
    uint8_t scan_ports;            /* active ports at the last scan */
} topo_slave;

typedef struct {
    int        bound;
    int        redundant, ring;    /* bound with a redundant adapter; that adapter closes the ring */
    int        pri_up, sec_up;
    int        ring_end, ring_port;
    int        engine;             /* redundancy engine state */
    uint32_t   engine_seq;
    int        failovers, last_failover_ms, scanned;
    int64_t    bind_ns;
    uint32_t   ptx, prx, stx, srx;
    link_event ev[EV_RING];
    uint32_t   ev_seq;
    topo_slave sl[CNX_MAX_SLAVES + 1];
} topo_master;

static topo_master g_topo[CNX_MAX_MASTERS + 1];
static volatile int g_red_processdata;

static topo_master *topo_get(int m)
{
    cnx_master *mm = cnx_master_get(m);
    return mm && mm->bound && g_topo[m].bound ? &g_topo[m] : NULL;
}

/* ------------------------------------------------------------------ cabling and reachability */

/* The secondary adapter has a link: bound redundant, cabled to the ring and its link up. */
static int sec_link(const topo_master *t) { return t->redundant && t->ring && t->sec_up; }

/* Marks the slaves reached from the primary adapter (bit 0) and from the secondary one (bit 1). */
static void reach(const cnx_master *m, const topo_master *t, uint8_t *r)
{
    int n = m->nslaves, stack[CNX_MAX_SLAVES + 1], sp;
    memset(r, 0, (size_t)n + 1);
    for (int side = 0; side < 2; side++) {
        uint8_t bit = (uint8_t)(1 << side);
        sp = 0;
        if (side == 0 && t->pri_up) {
            for (int s = 1; s <= n; s++)
                if (t->sl[s].parent == 0 && !t->sl[s].cable_down) stack[sp++] = s;
        } else if (side == 1 && sec_link(t) && t->ring_end) {
            stack[sp++] = t->ring_end;
        }
        for (int i = 0; i < sp; i++) r[stack[i]] |= bit;
        while (sp > 0) {
            int s = stack[--sp];
            int p = t->sl[s].parent;
            if (p && !t->sl[s].cable_down && !(r[p] & bit)) { r[p] |= bit; stack[sp++] = p; }
            for (int c = 1; c <= n; c++)
                if (t->sl[c].parent == s && !t->sl[c].cable_down && !(r[c] & bit)) { r[c] |= bit; stack[sp++] = c; }
        }
    }
}

/* Ports of slave s with a link now. */
static uint8_t live_ports(const cnx_master *m, const topo_master *t, int s)
{
    const topo_slave *ts = &t->sl[s];
    uint8_t p = 0;
    if (!ts->cable_down && (ts->parent || t->pri_up)) p |= (uint8_t)(1 << ts->entry);
    for (int c = 1; c <= m->nslaves; c++)
        if (t->sl[c].parent == s && !t->sl[c].cable_down) p |= (uint8_t)(1 << t->sl[c].port);
    if (s == t->ring_end && sec_link(t)) p |= (uint8_t)(1 << t->ring_port);
    return p;
}

static int any_cable_down(const cnx_master *m, const topo_master *t)
{
    for (int s = 1; s <= m->nslaves; s++)
        if (t->sl[s].cable_down) return 1;
    return 0;
}

static int engine_state(const cnx_master *m, const topo_master *t)
{
    if (!t->redundant) return RS_UNKNOWN;
    int a = t->pri_up, b = sec_link(t);
    if (!a && !b) return RS_TOTAL_LOST;
    if (!a) return RS_A_DOWN;
    if (!b) return RS_B_DOWN;
    return any_cable_down(m, t) ? RS_MIDDLE : RS_HEALTHY;
}

static int ring_mode(int engine) { return engine == RS_UNKNOWN ? 0 : engine == RS_HEALTHY ? 1 : 2; }

/* Every cable on the way from the primary adapter to the ring end is whole. */
static int ring_path_whole(const topo_master *t)
{
    if (!t->ring_end) return 0;
    for (int s = t->ring_end, k = 0; s && k <= CNX_MAX_SLAVES; s = t->sl[s].parent, k++)
        if (t->sl[s].cable_down) return 0;
    return 1;
}

/* Reads the ports again (a scan): the active ports of every slave an adapter reaches. */
static void scan(cnx_master *m, topo_master *t)
{
    uint8_t r[CNX_MAX_SLAVES + 1];
    reach(m, t, r);
    for (int s = 1; s <= m->nslaves; s++) t->sl[s].scan_ports = r[s] ? live_ports(m, t, s) : 0;
    t->scanned = 1;
}

/* Slaves no adapter reaches are lost; those reached again are back. */
static void apply_reach(cnx_master *m, topo_master *t)
{
    uint8_t r[CNX_MAX_SLAVES + 1];
    reach(m, t, r);
    int changed = 0;
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave *sl = &m->slaves[s];
        if (!r[s] && !sl->lost) {
            sl->lost = 1;
            t->sl[s].link_lost = 1;
            cnx_fire_discovery(m->index, s, 0);
            changed = 1;
        } else if (r[s] && t->sl[s].link_lost) {
            t->sl[s].link_lost = 0;
            if (sl->lost) { sl->lost = 0; cnx_fire_discovery(m->index, s, 1); changed = 1; }
        }
    }
    if (changed) cnx_update_master_state(m);
}

/* ------------------------------------------------------------------ binding */

static uint8_t parse_hex8(const char *v) { return (uint8_t)strtoul(v, NULL, 16); }

int cnx_topo_cabling(const cnx_slave_def *d, int s, int *parent, int *port, int *entry, uint8_t *ptype)
{
    int given = 0;
    *parent = s - 1;
    *port = s == 1 ? 0 : 1;
    *entry = 0;
    for (int l = 0; l < d->nlines; l++) {
        if (strncmp(d->lines[l], "topo", 4) || (d->lines[l][4] != ' ' && d->lines[l][4] != '\t')) continue;
        char b[32];
        int pa = cnx_kv(d->lines[l], "parent", b, sizeof b) ? atoi(b) : *parent;
        int po = cnx_kv(d->lines[l], "port", b, sizeof b) ? atoi(b) : *port;
        int en = cnx_kv(d->lines[l], "entry", b, sizeof b) ? atoi(b) : 0;
        if (cnx_kv(d->lines[l], "ptype", b, sizeof b)) { if (ptype) *ptype = parse_hex8(b); given = 1; }
        if (pa < 0 || pa >= s || po < 0 || po > 3 || en < 0 || en > 3) {
            cnx_log(1, "topo: slave %d: bad 'topo' line ignored (parent must come before the slave, ports 0..3)", s);
            continue;
        }
        *parent = pa;
        *port = pa ? po : 0;
        *entry = en;
    }
    return given;
}

static void topo_bind(cnx_master *m)
{
    topo_master *t = &g_topo[m->index];
    memset(t, 0, sizeof *t);
    int n = m->nslaves;
    int given[CNX_MAX_SLAVES + 1] = {0};
    for (int s = 1; s <= n; s++) {
        topo_slave *ts = &t->sl[s];
        given[s] = cnx_topo_cabling(&m->slaves[s].def, s, &ts->parent, &ts->port, &ts->entry, &ts->ptype);
        if (!given[s]) ts->ptype = (uint8_t)(0x0F | 3 << (2 * ts->entry));
    }
    /* Ports in use are MII unless the segment gave the port types. */
    for (int s = 1; s <= n; s++) {
        int p = t->sl[s].parent;
        if (p && !given[p]) t->sl[p].ptype |= (uint8_t)(3 << (2 * t->sl[s].port));
    }
    t->bound = 1;
    t->pri_up = 1;
    t->sec_up = 1;
    t->redundant = m->redundant[0] != 0;
    t->ring_end = n;
    t->ring_port = n && t->sl[n].entry == 1 ? 0 : 1;
    if (t->redundant) {
        cnx_segment *seg;
        const cnx_adapter *red = cnx_segment_load(&seg) == 0 ? cnx_segment_adapter(seg, m->redundant) : NULL;
        char b[128];
        t->ring = red && cnx_kv(red->desc, "ring", b, sizeof b) && !strcmp(b, m->adapter) && n > 0;
    }
    t->engine = engine_state(m, t);
    t->bind_ns = cnx_now_ns();
    scan(m, t);
}
CNX_HOOK(CNX_HOOK_BIND, topo_bind)

static void topo_release(cnx_master *m)
{
    memset(&g_topo[m->index], 0, sizeof g_topo[m->index]);
}
CNX_HOOK(CNX_HOOK_RELEASE, topo_release)

/* One process-data cycle: a frame on each adapter with a link. */
static void topo_cycle(cnx_master *m)
{
    topo_master *t = &g_topo[m->index];
    if (!t->bound) return;
    int through = t->redundant && t->ring && ring_path_whole(t);
    if (t->pri_up) {
        t->ptx++;
        if (through && sec_link(t)) t->srx++; else t->prx++;
    }
    if (sec_link(t)) {
        t->stx++;
        if (through && t->pri_up) t->prx++; else t->srx++;
    }
}
CNX_HOOK(CNX_HOOK_CYCLE, topo_cycle)

/* ------------------------------------------------------------------ link changes */

static void record(cnx_master *m, topo_master *t, int kind, int port, int from, int to, int a_self, int a_peer,
                   int b_self, int b_peer, int up)
{
    link_event *e = &t->ev[t->ev_seq % EV_RING];
    memset(e, 0, sizeof *e);
    e->t_us = cnx_now_ns() / 1000;
    e->seq = (int32_t)++t->ev_seq;
    e->kind = (uint8_t)kind;
    e->port = (uint8_t)port;
    e->from_state = (uint8_t)from;
    e->to_state = (uint8_t)to;
    e->a_self = (uint16_t)a_self;
    e->a_peer = (uint16_t)a_peer;
    e->b_self = (uint16_t)b_self;
    e->b_peer = (uint16_t)b_peer;
    e->ring_intact = (uint8_t)(to == RS_HEALTHY);
    e->is_up = (uint8_t)up;
    e->effective_wkc = (uint16_t)cnx_actual_wkc(m);
    e->expected_wkc = (uint16_t)cnx_expected_wkc(m);
}

static int first_root(const cnx_master *m, const topo_master *t)
{
    for (int s = 1; s <= m->nslaves; s++)
        if (t->sl[s].parent == 0) return s;
    return 0;
}

/* A link changed (already applied to t): lost slaves, events, callbacks. which: 0 primary adapter,
 * 1 secondary adapter, else the slave whose cable to its parent changed. */
static void link_changed(cnx_master *m, topo_master *t, int which, int up, int old_engine)
{
    apply_reach(m, t);
    uint8_t r[CNX_MAX_SLAVES + 1];
    reach(m, t, r);
    int now = engine_state(m, t);
    int root = first_root(m, t);
    if (which == 0) {
        record(m, t, EV_PHY_A, 0, old_engine, now, 0, root, 0, 0, up);
        if (root && r[root]) cnx_fire_port_link(m->index, root, t->sl[root].entry, up);
    } else if (which == 1) {
        record(m, t, EV_PHY_B, 1, old_engine, now, 0, 0, 0, t->ring_end, up);
        if (t->ring && r[t->ring_end]) cnx_fire_port_link(m->index, t->ring_end, t->ring_port, up);
    } else {
        int y = which - 1, x = t->sl[y].parent;
        record(m, t, up ? EV_RECOVER : EV_MIDDLE, t->sl[y].port, old_engine, now, x, y, y, x, up);
        if (r[x]) cnx_fire_port_link(m->index, x, t->sl[y].port, up);
        if (r[y]) cnx_fire_port_link(m->index, y, t->sl[y].entry, up);
    }
    if (now != old_engine) {
        t->engine = now;
        t->engine_seq++;
        int over_now = now == RS_A_DOWN || now == RS_MIDDLE, over_before = old_engine == RS_A_DOWN || old_engine == RS_MIDDLE;
        if (over_now && !over_before) {
            t->failovers++;
            t->last_failover_ms = (int)((cnx_now_ns() - t->bind_ns) / 1000000);
            record(m, t, EV_FAILOVER, which == 0 ? 0 : 1, old_engine, now, 0, 0, 0, 0, up);
        }
        static const int kind[] = {EV_HEALTHY, EV_A_DOWN, EV_B_DOWN, EV_MIDDLE, EV_TOTAL_LOST};
        record(m, t, kind[now], which == 1 ? 1 : 0, old_engine, now, 0, 0, 0, 0, up);
        if (ring_mode(now) != ring_mode(old_engine)) cnx_fire_redundancy_mode(m->index, ring_mode(old_engine), ring_mode(now));
    }
    cnx_log(2, "topo: master %d %s %s, redundancy state %d", m->index,
            which == 0 ? "primary link" : which == 1 ? "secondary link" : "cable", up ? "up" : "down", now);
}

static int parse_updown(const char *w)
{
    return !strcmp(w, "up") ? 1 : !strcmp(w, "down") ? 0 : -1;
}

static int cmd_link(const char *args)
{
    int mi;
    char which[16], st[8];
    if (sscanf(args, "%d %15s %7s", &mi, which, st) != 3) return -1;
    cnx_master *m = cnx_master_get(mi);
    topo_master *t = topo_get(mi);
    int up = parse_updown(st), side = !strcmp(which, "primary") ? 0 : !strcmp(which, "secondary") ? 1 : -1;
    if (!t || up < 0 || side < 0 || (side == 1 && !t->redundant)) return -1;
    int *flag = side == 0 ? &t->pri_up : &t->sec_up;
    if (*flag == up) return 0;
    int old = t->engine;
    *flag = up;
    link_changed(m, t, side, up, old);
    return 0;
}
CNX_COMMAND("link", cmd_link)

static int cmd_cable(const char *args)
{
    int mi, a, b;
    char st[8];
    if (sscanf(args, "%d %d %d %7s", &mi, &a, &b, st) != 4) return -1;
    cnx_master *m = cnx_master_get(mi);
    topo_master *t = topo_get(mi);
    int up = parse_updown(st);
    if (!t || up < 0 || a < 1 || b < 1 || a > m->nslaves || b > m->nslaves) return -1;
    int child = t->sl[b].parent == a ? b : t->sl[a].parent == b ? a : 0;
    if (!child) return -1;   /* not cabled to each other */
    if (t->sl[child].cable_down == !up) return 0;
    int old = t->engine;
    t->sl[child].cable_down = !up;
    link_changed(m, t, child + 1, up, old);
    return 0;
}
CNX_COMMAND("cable", cmd_cable)

/* ------------------------------------------------------------------ shared with other areas */

void cnx_topo_refresh(cnx_master *m)
{
    topo_master *t = &g_topo[m->index];
    if (t->bound) scan(m, t);
}

int cnx_topo_phy_mask(cnx_master *m)
{
    topo_master *t = &g_topo[m->index];
    return t->bound ? (t->pri_up ? 1 : 0) | (sec_link(t) ? 2 : 0) : 0;
}

/* Break points: each side of a broken link the master still reaches (the master itself is
 * slave 0, port 0 primary, port 1 secondary). Writes up to max, returns the number written. */
static int break_points(cnx_master *m, topo_master *t, int16_t *slaves, int8_t *ports, int8_t *types, int max)
{
    uint8_t r[CNX_MAX_SLAVES + 1];
    reach(m, t, r);
    int n = 0;
#define BP(s, p) do { if (n < max) { if (slaves) slaves[n] = (int16_t)(s); if (ports) ports[n] = (int8_t)(p); \
                                     if (types) types[n] = 0; } n++; } while (0)
    int root = first_root(m, t);
    if (!t->pri_up) { if (root && r[root]) BP(root, t->sl[root].entry); else BP(0, 0); }
    if (t->redundant && t->ring && !t->sec_up) { if (r[t->ring_end]) BP(t->ring_end, t->ring_port); else BP(0, 1); }
    for (int y = 1; y <= m->nslaves; y++) {
        if (!t->sl[y].cable_down) continue;
        int x = t->sl[y].parent;
        if (r[x]) BP(x, t->sl[y].port);
        if (r[y]) BP(y, t->sl[y].entry);
    }
#undef BP
    return n < max ? n : max;
}

int cnx_topo_break_count(cnx_master *m)
{
    topo_master *t = &g_topo[m->index];
    return t->bound ? break_points(m, t, NULL, NULL, NULL, CNX_MAX_SLAVES * 2 + 2) : 0;
}

/* ------------------------------------------------------------------ topology exports */

CNX_EXPORT void RefreshTopology(int16_t mi)
{
    cnx_lock();
    topo_master *t = topo_get(mi);
    if (t) scan(cnx_master_get(mi), t);
    cnx_unlock();
}

CNX_EXPORT int32_t TopologyBuild(int16_t mi, topo_node *nodes, int32_t max)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    topo_master *t = topo_get(mi);
    int n = 0;
    if (!m) n = -1;
    for (int s = 1; t && nodes && s <= m->nslaves && n < max; s++, n++) {
        topo_node *o = &nodes[n];
        o->SlaveIndex = (uint16_t)s;
        o->ConfigAddr = m->slaves[s].station;
        o->ParentIndex = (uint16_t)t->sl[s].parent;
        o->EntryPort = (uint8_t)t->sl[s].entry;
        o->ActivePorts = t->sl[s].scan_ports;
        o->Topology = (uint8_t)__builtin_popcount(t->sl[s].scan_ports);
        o->PortType = t->sl[s].ptype;
    }
    cnx_unlock();
    return n;
}

static int children(int16_t mi, int parent, int16_t *out, int32_t max)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    topo_master *t = topo_get(mi);
    int n = m ? 0 : -1;
    for (int s = 1; t && s <= m->nslaves; s++) {
        if (t->sl[s].parent != parent) continue;
        if (n < max && out) out[n] = (int16_t)s;
        if (n < max) n++;
    }
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t TopologyGetChildren(int16_t mi, int16_t parent, int16_t *out, int32_t max)
{
    return children(mi, (uint16_t)parent, out, max);
}

CNX_EXPORT int32_t TopologyGetRoots(int16_t mi, int16_t *out, int32_t max) { return children(mi, 0, out, max); }

/* Master-level topology figures; -1 for a master not bound to a network. */
#define TOPO_MASTER(name, expr)                          \
    CNX_EXPORT int32_t name(int16_t mi)                  \
    {                                                    \
        cnx_lock();                                      \
        cnx_master *m = cnx_master_get(mi);              \
        topo_master *t = topo_get(mi);                   \
        int v = -1;                                      \
        if (t) { uint8_t r[CNX_MAX_SLAVES + 1]; reach(m, t, r); v = (expr); } \
        cnx_unlock();                                    \
        return v;                                        \
    }

static int count_bits(const cnx_master *m, const uint8_t *r, int bits)
{
    int n = 0;
    for (int s = 1; s <= m->nslaves; s++) n += (r[s] & bits) != 0;
    return n;
}

/* The last slave a frame from the primary adapter passes before it comes back: its auto-increment
 * address (0, -1, -2, ... as 16 bits), -1 when it reaches none. */
static int ring_end_adp(const cnx_master *m, const uint8_t *r)
{
    for (int s = m->nslaves; s >= 1; s--)
        if (r[s] & 1) return (uint16_t)(1 - s);
    return -1;
}

/* 1 when the frame folds back at the primary side's last slave, 0 when it leaves through the
 * secondary adapter (a whole ring). */
TOPO_MASTER(TopoP1FoldbackMode, !(t->redundant && t->ring && sec_link(t) && ring_path_whole(t) && t->pri_up))
TOPO_MASTER(TopoP1RingEndAdp, ring_end_adp(m, r))
/* Working counter of a broadcast read over both adapters: the slaves any adapter reaches. */
TOPO_MASTER(TopoP1FullWkc, count_bits(m, r, 3))
/* Slaves a frame from the primary adapter passes. */
TOPO_MASTER(TopoMeasuredRingCount, count_bits(m, r, 1))
TOPO_MASTER(TopoP1Measured, t->scanned)

/* 1 when every slave is reached from that adapter. */
static int16_t intact(int16_t mi, int bit)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    topo_master *t = topo_get(mi);
    int v = 0;
    if (t && m->nslaves) { uint8_t r[CNX_MAX_SLAVES + 1]; reach(m, t, r); v = count_bits(m, r, bit) == m->nslaves; }
    cnx_unlock();
    return (int16_t)v;
}
CNX_EXPORT int16_t GetTopoPriIntact(int16_t mi) { return intact(mi, 1); }
CNX_EXPORT int16_t GetTopoSecIntact(int16_t mi) { return intact(mi, 2); }

CNX_EXPORT int32_t GetBreakPoints(int16_t mi, int16_t *slaves, int8_t *ports, int8_t *types, int16_t max)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    topo_master *t = topo_get(mi);
    int n = !m ? -1 : t ? break_points(m, t, slaves, ports, types, max < 0 ? 0 : max) : 0;
    cnx_unlock();
    return n;
}

/* Per-slave getters: the value for a bound slave, dflt otherwise. */
#define TOPO_SLAVE(type, name, expr, dflt)                          \
    CNX_EXPORT type name(int16_t mi, int16_t s)                      \
    {                                                                \
        cnx_lock();                                                  \
        cnx_master *m = cnx_master_get(mi);                          \
        topo_master *t = topo_get(mi);                               \
        type v = (type)(dflt);                                       \
        if (t && s >= 1 && s <= m->nslaves) {                        \
            uint8_t r[CNX_MAX_SLAVES + 1]; reach(m, t, r);           \
            const topo_slave *ts = &t->sl[s]; (void)ts; (void)r;     \
            v = (type)(expr);                                        \
        }                                                            \
        cnx_unlock();                                                \
        return v;                                                    \
    }

static uint8_t used_ports(const cnx_master *m, const topo_master *t, int s)
{
    uint8_t p = (uint8_t)(1 << t->sl[s].entry);
    for (int c = 1; c <= m->nslaves; c++)
        if (t->sl[c].parent == s) p |= (uint8_t)(1 << t->sl[c].port);
    return p;
}

TOPO_SLAVE(int8_t, GetSlaveActivePorts, ts->scan_ports, 0)
TOPO_SLAVE(int8_t, GetSlaveEntryPort, ts->entry, 0)
TOPO_SLAVE(int32_t, GetSlaveParentPort, ts->port, -1)
TOPO_SLAVE(int16_t, GetSlaveParentStation, ts->parent ? m->slaves[ts->parent].station : 0, 0)
TOPO_SLAVE(int8_t, GetSlavePhysicalType, ts->ptype, 0)
TOPO_SLAVE(int32_t, GetSlaveLinkCount, __builtin_popcount(ts->scan_ports), -1)
TOPO_SLAVE(int8_t, GetSlaveTopologyType, __builtin_popcount(ts->scan_ports), -1)
/* The ports the cabling uses: the entry port and the ports children hang on. */
TOPO_SLAVE(int8_t, GetSlaveConsumedPorts, used_ports(m, t, s), 0)
/* 1 when port 1 has no link now, so the slave sends frames back there; 0 when linked. */
TOPO_SLAVE(int32_t, SlaveP1FoldbackOnly, !(live_ports(m, t, s) & 0x02), -1)
/* Reached only through the secondary adapter. */
TOPO_SLAVE(int32_t, GetSlaveRedundancyActivated, t->redundant && r[s] == 2, 0)
/* Not reached from the primary adapter, resp. (with a redundant adapter) from the secondary one. */
TOPO_SLAVE(int32_t, GetSlavePrimaryLinkBroken, !(r[s] & 1), 0)
TOPO_SLAVE(int32_t, GetSlaveSecondaryLinkBroken, t->redundant && !(r[s] & 2), 0)

/* ------------------------------------------------------------------ ring / branch computation */

CNX_EXPORT int32_t topo_compute_ring_branch_ex(const ring_in *in, int32_t n, int16_t *order, int32_t order_len,
                                               ring_out *out)
{
    if (!in || n <= 0 || n > 65535 || !out) return -1;
    memset(out, 0, sizeof *out);
    int root = -1, roots = 0;
    int *parent = calloc((size_t)n, sizeof *parent);   /* index of the parent entry, -1 = master */
    int rc = 0;
    if (!parent) return -1;
    for (int i = 0; i < n && !rc; i++) {
        if (in[i].slave_num == 0) rc = -2;
        for (int j = 0; j < i && !rc; j++)
            if (in[j].slave_num == in[i].slave_num) rc = -2;
        if (in[i].entry_port > 3 || in[i].parent_port > 3) rc = rc ? rc : -6;
    }
    for (int i = 0; i < n && !rc; i++) {
        parent[i] = -1;
        if (in[i].parent == 0) { roots++; root = i; continue; }
        for (int j = 0; j < n; j++)
            if (in[j].slave_num == in[i].parent) parent[i] = j;
        if (parent[i] < 0) rc = -3;
    }
    if (!rc && roots != 1) rc = -4;
    for (int i = 0; i < n && !rc; i++) {
        int k = 0;
        for (int p = i; p >= 0 && !rc; p = parent[p])
            if (++k > n) rc = -5;
    }
    for (int i = 0; i < n && !rc; i++) {
        int p = parent[i];
        if (p < 0) continue;
        if (in[i].parent_port == in[p].entry_port) rc = -6;
        for (int j = 0; j < i && !rc; j++)
            if (parent[j] == p && in[j].parent_port == in[i].parent_port) rc = -6;
    }
    if (rc) { free(parent); return rc; }
    int ring = 0, cur = root, last = root;
    while (cur >= 0) {
        if (order && ring < order_len) order[ring] = (int16_t)in[cur].slave_num;
        ring++;
        last = cur;
        int outp = in[cur].entry_port == 1 ? 0 : 1, next = -1;
        for (int j = 0; j < n; j++)
            if (parent[j] == cur && in[j].parent_port == outp) next = j;
        cur = next;
    }
    int outp = in[last].entry_port == 1 ? 0 : 1;
    int closed = (in[last].phys_ap >> outp) & 1;
    out->total_count = n;
    out->ring_count = ring;
    out->branch_count = n - ring;
    out->closure_slave_num = closed ? in[last].slave_num : 0;
    out->mode = closed | (n > ring ? 2 : 0);
    out->chain_form = closed ? 0 : 1;
    free(parent);
    return ring;
}

/* ------------------------------------------------------------------ redundancy exports */

/* How process data travel on a redundant ring (0..2); one setting for all masters. */
CNX_EXPORT void SetRedProcessdata(int32_t mode)
{
    if (mode >= 0 && mode <= 2) g_red_processdata = mode;
}

CNX_EXPORT int32_t GetRedProcessdata(void) { return g_red_processdata; }

/* Malloc'd (the caller frees it with FreeMemory); NULL for a master not bound to a network.
 * State: 0 no redundant adapter, else bit 0 primary and bit 1 secondary adapter carrying frames. */
CNX_EXPORT void *GetRedundancyStatus(int16_t mi)
{
    cnx_lock();
    topo_master *t = topo_get(mi);
    red_status *st = t ? calloc(1, sizeof *st) : NULL;
    if (st) {
        st->PrimaryLinkUp = t->pri_up;
        st->SecondaryLinkUp = sec_link(t);
        st->State = t->redundant ? st->PrimaryLinkUp | st->SecondaryLinkUp << 1 : 0;
        st->PrimaryTxFrames = (int32_t)t->ptx;
        st->PrimaryRxFrames = (int32_t)t->prx;
        st->SecondaryTxFrames = (int32_t)t->stx;
        st->SecondaryRxFrames = (int32_t)t->srx;
        st->FailoverCount = t->failovers;
        st->LastFailoverTime = t->last_failover_ms;
    }
    cnx_unlock();
    return st;
}

#define RED_MASTER(type, name, expr, dflt)        \
    CNX_EXPORT type name(int16_t mi)              \
    {                                             \
        cnx_lock();                               \
        cnx_master *m = cnx_master_get(mi);       \
        topo_master *t = topo_get(mi);            \
        type v = (type)(dflt);                    \
        if (t) v = (type)(expr);                  \
        (void)m;                                  \
        cnx_unlock();                             \
        return v;                                 \
    }

RED_MASTER(int32_t, GetRedunState, t->engine, RS_UNKNOWN)
RED_MASTER(int32_t, CheckRedundancyHealth, t->engine == RS_HEALTHY, 0)
RED_MASTER(int32_t, GetRedundancyRingMode, ring_mode(t->engine), 0)
/* Frames sent on the secondary adapter reach a slave. */
RED_MASTER(int32_t, IsSecondaryFrameLinkHealthy, sec_link(t) && !m->slaves[t->ring_end].lost, 0)
RED_MASTER(int32_t, GetSecondaryFrameLinkState, !t->redundant ? -1 : sec_link(t) && !m->slaves[t->ring_end].lost, -1)
RED_MASTER(int32_t, GetRedundancyEngineSeq, t->engine_seq, 0)
RED_MASTER(int32_t, GetLinkDiagEventCount, t->ev_seq < EV_RING ? t->ev_seq : EV_RING, 0)
RED_MASTER(int32_t, GetLinkDiagSeq, t->ev_seq, 0)
/* bit 0 primary adapter link, bit 1 secondary adapter link. */
RED_MASTER(int32_t, GetPhyLinkBitMask, cnx_topo_phy_mask(m), 0)
/* 1 up, 0 down, -1 unknown (no such adapter). */
RED_MASTER(int32_t, GetPrimaryPhyLinkState, t->pri_up, -1)
RED_MASTER(int32_t, GetSecondaryPhyLinkState, t->redundant ? sec_link(t) : -1, -1)

/* The events after since_seq still held, oldest first; returns the number written. */
CNX_EXPORT int32_t GetLinkDiagEvents(int16_t mi, int32_t since_seq, link_event *out, int32_t max)
{
    cnx_lock();
    topo_master *t = topo_get(mi);
    int n = 0;
    if (t && out) {
        uint32_t first = t->ev_seq > EV_RING ? t->ev_seq - EV_RING + 1 : 1;
        uint32_t from = (uint32_t)since_seq + 1;
        if (since_seq < 0 || from < first) from = first;
        for (uint32_t q = from; q <= t->ev_seq && n < max; q++) out[n++] = t->ev[(q - 1) % EV_RING];
    }
    cnx_unlock();
    return t ? n : -1;
}
