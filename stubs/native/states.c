/*
 * Stand-in for the native library Calnovex.Core: states and the EtherCAT state machine (ESM). Each
 * simulated slave keeps its AL state; requests are checked against the ESM transition table, an
 * illegal request leaves the slave where it was with the error flag and AL code 0x0011, and the
 * master's aggregate state is the lowest state of its slaves.
 */
#include "calnovex.h"

#include <string.h>

static int nib(int s) { return s & 0x0F; }

int cnx_esm_valid(int from, int to)
{
    from = nib(from);
    to = nib(to);
    if (from == to) return 1;
    switch (from) {
    case CNX_INIT:   return to == CNX_PREOP || to == CNX_BOOT;
    case CNX_PREOP:  return to == CNX_INIT || to == CNX_SAFEOP;
    case CNX_SAFEOP: return to == CNX_INIT || to == CNX_PREOP || to == CNX_OP;
    case CNX_OP:     return to == CNX_INIT || to == CNX_PREOP || to == CNX_SAFEOP;
    case CNX_BOOT:   return to == CNX_INIT;
    default:         return 0;
    }
}

/* Default ESM timeouts in ms (the usual ESI defaults). */
int cnx_esm_timeout(int from, int to)
{
    from = nib(from);
    to = nib(to);
    if (!cnx_esm_valid(from, to) || from == to) return -1;
    if (from == CNX_INIT) return to == CNX_PREOP ? 3000 : 5000;
    if (from == CNX_PREOP && to == CNX_SAFEOP) return 10000;
    if (from == CNX_SAFEOP && to == CNX_OP) return 10000;
    if (to == CNX_INIT) return 5000;
    return 200;   /* back to SAFEOP or PREOP */
}

CNX_EXPORT int32_t D_1582(int16_t from, int16_t to) { return cnx_esm_timeout(from, to); }

/* Index into the EsmTimeouts struct (IP, PS, SO, OS, SP, PI, BI, IB), -1 for other moves. */
static int esm_slot(int from, int to)
{
    static const int pairs[8][2] = {{CNX_INIT, CNX_PREOP}, {CNX_PREOP, CNX_SAFEOP}, {CNX_SAFEOP, CNX_OP},
                                    {CNX_OP, CNX_SAFEOP}, {CNX_SAFEOP, CNX_PREOP}, {CNX_PREOP, CNX_INIT},
                                    {CNX_BOOT, CNX_INIT}, {CNX_INIT, CNX_BOOT}};
    for (int i = 0; i < 8; i++)
        if (pairs[i][0] == nib(from) && pairs[i][1] == nib(to)) return i;
    return -1;
}

void cnx_update_master_state(cnx_master *m)
{
    int lowest = 0, old = nib(m->ecs->State);
    uint16_t al = 0;
    for (int s = 1; s <= m->nslaves; s++) {
        cnx_slave *sl = &m->slaves[s];
        if (sl->lost) { lowest = -1; break; }
        int st = nib(sl->state);
        if (lowest == 0 || st < lowest) lowest = st;
        if (!al && sl->al_code) al = sl->al_code;
    }
    m->ecs->State = (int16_t)(lowest < 0 ? 0 : lowest);
    m->ecs->ALstatuscode = al;
    if (old != nib(m->ecs->State)) cnx_fire_slave_state(m->index, 0, old, nib(m->ecs->State));
}

/* One ESM step of slave s; 1 when the slave is at `to` afterwards. */
static int slave_step(cnx_master *m, int s, int to)
{
    cnx_slave *sl = &m->slaves[s];
    int from = nib(sl->state);
    if (sl->lost) return 0;
    if (from == nib(to)) {
        if (sl->state & CNX_ERRFLAG) { sl->state = (uint8_t)from; sl->al_code = 0; }
        return 1;
    }
    uint16_t al = 0x0011;   /* invalid requested state change */
    int slot = esm_slot(from, to);
    if (!cnx_esm_valid(from, to) || (slot >= 0 && sl->esm_timeouts[slot] == 0)
        || cnx_run_transition_hooks(m, s, from, nib(to), &al)) {
        sl->state = (uint8_t)(from | CNX_ERRFLAG);
        sl->al_code = al;
        cnx_log(1, "Slave %d refused %d -> %d, AL status 0x%04X", s, from, nib(to), al);
        return 0;
    }
    sl->state = (uint8_t)nib(to);
    sl->al_code = 0;
    if (nib(to) == CNX_PREOP && from > CNX_PREOP && sl->needs_reconfig) cnx_fire_preop_reconfig(m->index, s);
    cnx_fire_slave_state(m->index, s, from, nib(to));
    return 1;
}

/* The chain of ESM steps from -> to (excluding from); returns the step count. */
static int path(int from, int to, int *out)
{
    static const int up[] = {CNX_PREOP, CNX_SAFEOP, CNX_OP};
    int n = 0;
    from = nib(from);
    to = nib(to);
    if (from == to) return 0;
    if (to == CNX_BOOT || from == CNX_BOOT) {
        if (from != CNX_INIT) out[n++] = CNX_INIT;
        if (to == CNX_BOOT) { out[n++] = CNX_BOOT; return n; }
        from = CNX_INIT;
    }
    if (to > from) {
        for (int i = 0; i < 3; i++)
            if (up[i] > from && up[i] <= to) out[n++] = up[i];
    } else {
        for (int i = 2; i >= 0; i--)
            if (up[i] < from && up[i] >= to) out[n++] = up[i];
        if (to == CNX_INIT) out[n++] = CNX_INIT;
    }
    return n;
}

static int valid_target(int t)
{
    t = nib(t);
    return t == CNX_INIT || t == CNX_PREOP || t == CNX_BOOT || t == CNX_SAFEOP || t == CNX_OP;
}

int cnx_state_sequence(cnx_master *m, int target)
{
    if (!m->bound || !valid_target(target) || cnx_aborted(m)) return 0;
    int ok = 1;
    for (int s = 1; s <= m->nslaves; s++) {
        int steps[6], n = path(m->slaves[s].state, target, steps);
        if (m->slaves[s].state & CNX_ERRFLAG) slave_step(m, s, m->slaves[s].state);   /* acknowledge */
        for (int i = 0; i < n && ok; i++) ok = slave_step(m, s, steps[i]);
        if (!ok) break;
    }
    cnx_update_master_state(m);
    return ok;
}

/* Op code 0x44525422: mode 0 runs the sequence, any other mode too (startup parameters are
 * applied by the transition hooks either way). */
int cnx_state_sequence_mode(cnx_master *m, int target, int mode)
{
    (void)mode;
    return cnx_state_sequence(m, target);
}

CNX_EXPORT int32_t SetStateSequence(int16_t idx, int32_t target, int32_t timeoutMs)
{
    (void)timeoutMs;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int ok = m && cnx_state_sequence(m, target);
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t SetStateWithStartup(int16_t idx, int32_t state, int32_t timeoutMs)
{
    return SetStateSequence(idx, state, timeoutMs);
}

/* A plain AL request to every slave: one ESM step, no walking through intermediate states. */
CNX_EXPORT int32_t SetState(int16_t idx, int32_t state)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int ok = m && m->bound && valid_target(state) && !cnx_aborted(m);
    for (int s = 1; ok && s <= m->nslaves; s++) ok = slave_step(m, s, state);
    if (m && m->bound) cnx_update_master_state(m);
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t SetSlaveStateWithTimeout(int16_t idx, int16_t s, int32_t state, int32_t timeoutMs)
{
    (void)timeoutMs;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int ok = m && cnx_slave_get(idx, s) && valid_target(state) && !cnx_aborted(m) && slave_step(m, s, state);
    if (m && m->bound) cnx_update_master_state(m);
    cnx_unlock();
    return ok;
}

CNX_EXPORT void *GetMasterState(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    void *p = m ? m->ecs : NULL;
    cnx_unlock();
    return p;
}

CNX_EXPORT void *GetMasterStateCache(int16_t idx) { return GetMasterState(idx); }

/* EcLinkState: 0 disconnected, 1 connected, 3 primary only, 4 secondary only (adapter links, topology.c). */
CNX_EXPORT int8_t GetLinkStatus(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int links = m && m->bound ? cnx_topo_phy_mask(m) : 0;
    int st = !links ? 0 : !m->redundant[0] || links == 3 ? 1 : links == 1 ? 3 : 4;
    cnx_unlock();
    return (int8_t)st;
}

#define SLAVE_GETTER(type, name, expr, dflt)                      \
    CNX_EXPORT type name(int16_t idx, int16_t s)                   \
    {                                                              \
        cnx_lock();                                                \
        cnx_slave *sl = cnx_slave_get(idx, s);                     \
        type v = sl ? (type)(expr) : (type)(dflt);                 \
        cnx_unlock();                                              \
        return v;                                                  \
    }

SLAVE_GETTER(int8_t, GetSlaveState, sl->state, 0)
SLAVE_GETTER(int8_t, GetSlaveStateLive, sl->state, 0)
SLAVE_GETTER(int16_t, GetSlaveALStatusCode, sl->al_code, 0)
SLAVE_GETTER(int16_t, GetSlaveALStatusCodeLive, sl->al_code, 0)
SLAVE_GETTER(int16_t, GetSlaveAlStatusMirror, nib(sl->state) == CNX_OP ? sl->state : 0, 0)
SLAVE_GETTER(int32_t, GetSlaveOpOnlyFlag, 0, 0)
SLAVE_GETTER(int32_t, GetSlaveDeviceEmulationFlag, 0, 0)
SLAVE_GETTER(int32_t, GetSlaveNeedsStartupReconfig, sl->needs_reconfig, 0)
SLAVE_GETTER(int32_t, GetSlaveOptional, sl->optional, 0)

CNX_EXPORT void ClearSlaveNeedsStartupReconfig(int16_t idx, int16_t s)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    if (sl) sl->needs_reconfig = 0;
    cnx_unlock();
}

/* Acknowledges an AL error: clears the error flag and code. */
CNX_EXPORT int32_t SetSlaveErrorAck(int16_t idx, int16_t s, int32_t ack)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    int ok = sl != NULL;
    if (sl && ack) { sl->state = (uint8_t)nib(sl->state); sl->al_code = 0; cnx_update_master_state(cnx_master_get(idx)); }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t AcknowledgeSlaveReplacement(int16_t idx, int16_t s)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    if (sl) sl->needs_reconfig = 0;
    cnx_unlock();
    return sl != NULL;
}

/* Only before OP: a slave already in OP keeps its flag. */
CNX_EXPORT int32_t SetSlaveOptional(int16_t idx, int16_t s, int32_t optional)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    int ok = sl && nib(sl->state) != CNX_OP;
    if (ok) sl->optional = optional != 0;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t GetSlaveEsmTimeouts(int16_t idx, int16_t s, int32_t *t)
{
    static const int pairs[8][2] = {{1, 2}, {2, 4}, {4, 8}, {8, 4}, {4, 2}, {2, 1}, {3, 1}, {1, 3}};
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    if (sl && t)
        for (int i = 0; i < 8; i++)
            t[i] = sl->esm_timeouts[i] >= 0 ? sl->esm_timeouts[i] : cnx_esm_timeout(pairs[i][0], pairs[i][1]);
    cnx_unlock();
    return sl && t;
}

CNX_EXPORT int32_t SetSlaveEsmTimeouts(int16_t idx, int16_t s, const int32_t *t)
{
    cnx_lock();
    cnx_slave *sl = cnx_slave_get(idx, s);
    int ok = sl && t;
    for (int i = 0; ok && i < 8; i++) ok = t[i] >= 0;
    if (ok) memcpy(sl->esm_timeouts, t, sizeof sl->esm_timeouts);
    cnx_unlock();
    return ok;
}

/* 0 none, 1 transient, 2 configuration, 3 hardware (ETG.1000.6 AL status codes). */
CNX_EXPORT int32_t EsmClassifyAlStatusCode(int16_t code)
{
    switch ((uint16_t)code) {
    case 0x0000: return 0;
    case 0x0001: case 0x0002: case 0x0003: case 0x001A: case 0x001B: case 0x001C: case 0x001D: case 0x001E:
    case 0x002C: case 0x0032: case 0x0033:
        return 1;
    case 0x0011: case 0x0012: case 0x0016: case 0x0017: case 0x0018: case 0x0019: case 0x001F: case 0x0020:
    case 0x0021: case 0x0022: case 0x0023: case 0x0024: case 0x0025: case 0x0026: case 0x0027: case 0x0028:
    case 0x0029: case 0x002A: case 0x002D: case 0x0030: case 0x0031: case 0x0035: case 0x0036:
        return 2;
    case 0x0013: case 0x0014: case 0x0015: case 0x002B: case 0x002E: case 0x002F: case 0x0050: case 0x0051:
    case 0x0052: case 0x0053: case 0x0054: case 0x0055: case 0x0056:
        return 3;
    default: return 4;
    }
}
