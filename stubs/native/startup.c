/*
 * Stand-in for the native library Calnovex.Core: startup parameters (init commands). Each slave
 * keeps a queue of StartupParam records, with a generation (bumped when the queue is cleared) and
 * a revision (bumped by every change) that ReplaceStartupSnapshot must match. When a slave passes
 * a transition (IP, PS, SO, OS, SP, PI), its records for that transition are applied in priority
 * order (lowest first, then as queued): the BEFORE ones while the slave is still in the old state,
 * the AFTER ones as if in the new state. An SDO record is a download into the slave's OD, a
 * register record (IsRegisterWrite, the address in Index) a write to its ESC registers; a failing
 * record refuses the transition. On PS the process data is remapped between the two passes.
 *
 * AutoConfigureSM (op 0x44525424 for all slaves, 0x44525425 for one) queues the PDO assignment
 * the segment declares (0x1C12/0x1C13, PS, before) and counts the sync managers so configured.
 * Op 0x44525426 applies the queued records of the transitions in its mask to every slave; records
 * for 0x1C10 + n only when sync manager n is in its mask.
 */
#include "calnovex.h"

#include <stdlib.h>
#include <string.h>

#pragma pack(push, 1)
typedef struct {
    uint16_t Index;
    uint8_t  SubIndex, Data[256];
    uint16_t DataLen;
    uint8_t  Transition, Timing;
    uint16_t Priority;
    uint8_t  CompleteAccess, IsRegisterWrite;
} startup_param;
#pragma pack(pop)
_Static_assert(sizeof(startup_param) == 267, "StartupParam is 267 bytes");

#define SU_MAX 128

typedef struct {
    startup_param q[SU_MAX];
    int      n;
    int32_t  generation, flags;
    int64_t  revision;
} su_slave;

static su_slave *g_su[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

static void su_bind(cnx_master *m)
{
    for (int s = 1; s <= CNX_MAX_SLAVES; s++) {
        free(g_su[m->index][s]);
        g_su[m->index][s] = s <= m->nslaves ? calloc(1, sizeof(su_slave)) : NULL;
        if (g_su[m->index][s]) g_su[m->index][s]->generation = 1;
    }
}

static void su_release(cnx_master *m)
{
    for (int s = 1; s <= CNX_MAX_SLAVES; s++) { free(g_su[m->index][s]); g_su[m->index][s] = NULL; }
}

CNX_HOOK(CNX_HOOK_BIND, su_bind)
CNX_HOOK(CNX_HOOK_RELEASE, su_release)

static su_slave *su_of(int m, int s)
{
    return cnx_slave_get(m, s) ? g_su[m][s] : NULL;
}

static int valid(const startup_param *p)
{
    return p->Transition <= 5 && p->Timing <= 1 && p->DataLen <= sizeof p->Data;
}

static int apply_one(cnx_master *m, int s, const startup_param *p)
{
    if (p->IsRegisterWrite) return cnx_esc_write(m, s, p->Index, p->Data, p->DataLen) == 0;
    if (!(m->slaves[s].def.mbx & CNX_MBX_COE)) return 0;
    return cnx_coe_write(m, s, p->Index, p->SubIndex, p->CompleteAccess, p->Data, p->DataLen) == 0;
}

/* Applies slave s's records of one transition (timing -1: both); the count applied, -1 on failure. */
static int apply(cnx_master *m, int s, int transition, int timing, int sm_mask)
{
    su_slave *su = g_su[m->index][s];
    int order[SU_MAX], n = 0, done = 0;
    for (int i = 0; su && i < su->n; i++) {
        const startup_param *p = &su->q[i];
        int sm = p->Index >= 0x1C10 && p->Index <= 0x1C1F && !p->IsRegisterWrite ? p->Index - 0x1C10 : -1;
        if (p->Transition != transition || (timing >= 0 && p->Timing != timing)) continue;
        if (sm >= 0 && !(sm_mask >> sm & 1)) continue;
        int at = n++;
        while (at > 0 && su->q[order[at - 1]].Priority > p->Priority) { order[at] = order[at - 1]; at--; }
        order[at] = i;
    }
    for (int k = 0; k < n; k++) {
        const startup_param *p = &su->q[order[k]];
        if (!apply_one(m, s, p)) {
            cnx_log(0, "Slave %d: startup parameter 0x%04X:%02X (transition %d) failed", s, p->Index, p->SubIndex, transition);
            return -1;
        }
        done++;
    }
    return done;
}

static int transition_code(int from, int to)
{
    static const int t[6][2] = {{CNX_INIT, CNX_PREOP}, {CNX_PREOP, CNX_SAFEOP}, {CNX_SAFEOP, CNX_OP},
                                {CNX_OP, CNX_SAFEOP},  {CNX_SAFEOP, CNX_PREOP}, {CNX_PREOP, CNX_INIT}};
    for (int i = 0; i < 6; i++)
        if (t[i][0] == (from & 0x0F) && t[i][1] == (to & 0x0F)) return i;
    return -1;
}

static int su_transition(cnx_master *m, int s, int from, int to, uint16_t *al)
{
    int t = transition_code(from, to);
    if (t < 0) return 0;
    if (apply(m, s, t, 0, -1) < 0) return 1;
    if (t == 1) {
        int rc = cnx_pdo_remap(m, s);
        if (rc) { *al = (uint16_t)rc; return 1; }
    }
    cnx_slave *sl = &m->slaves[s];
    uint8_t keep = sl->state;
    sl->state = (uint8_t)to;
    int rc = apply(m, s, t, 1, -1);
    sl->state = keep;
    return rc < 0;
}

CNX_TRANSITION_HOOK(su_transition)

/* Adds n records at once, or none of them. */
static int add(su_slave *su, const startup_param *p, int n)
{
    if (!su || !p || n < 0 || su->n + n > SU_MAX) return 0;
    for (int i = 0; i < n; i++)
        if (!valid(&p[i])) return 0;
    memcpy(&su->q[su->n], p, (size_t)n * sizeof *p);
    su->n += n;
    su->revision++;
    return 1;
}

CNX_EXPORT int32_t AddStartupParameter(int16_t m, int16_t s, const startup_param *p)
{
    cnx_lock();
    int ok = add(su_of(m, s), p, 1);
    cnx_unlock();
    return ok ? 0 : -1;
}

/* The fourth argument is the record count (the interface calls it transitionFilterMask). */
CNX_EXPORT int32_t AddStartupParameterBatch(int16_t m, int16_t s, const startup_param *p, int32_t n)
{
    cnx_lock();
    int ok = add(su_of(m, s), p, n);
    cnx_unlock();
    return ok ? n : 0;
}

CNX_EXPORT int32_t ClearStartupParameters(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int rc = m && (s == 0 || su_of(mi, s)) ? 0 : -1;
    for (int k = 1; !rc && k <= m->nslaves; k++) {
        su_slave *su = g_su[mi][k];
        if ((s && k != s) || !su) continue;
        su->n = 0;
        su->flags = 0;
        su->generation++;
        su->revision++;
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t GetStartupParameterCount(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int n = -1;
    if (m && s == 0) {
        n = 0;
        for (int k = 1; k <= m->nslaves; k++) n += g_su[mi][k] ? g_su[mi][k]->n : 0;
    } else if (su_of(mi, s)) n = g_su[mi][s]->n;
    cnx_unlock();
    return n;
}

/* 0 with the records; 1 with *count = the records needed when cap is too small. */
CNX_EXPORT int32_t ReadStartupSnapshot(int16_t m, int16_t s, startup_param *buf, int32_t cap, int32_t *count,
                                       int32_t *generation, int64_t *revision, int32_t *flags)
{
    cnx_lock();
    su_slave *su = su_of(m, s);
    int rc = !su ? -1 : su->n > cap || (su->n && !buf) ? 1 : 0;
    if (su) {
        if (!rc) memcpy(buf, su->q, (size_t)su->n * sizeof *buf);
        if (count) *count = su->n;
        if (generation) *generation = su->generation;
        if (revision) *revision = su->revision;
        if (flags) *flags = su->flags;
    }
    cnx_unlock();
    return rc;
}

/* Replaces the whole queue when generation and revision are still those the caller read;
 * 1 (nothing changed) when not. The fifth argument is the generation (the interface says mask). */
CNX_EXPORT int32_t ReplaceStartupSnapshot(int16_t m, int16_t s, const startup_param *p, int32_t n,
                                          int32_t generation, int64_t revision, int64_t *outRevision)
{
    cnx_lock();
    su_slave *su = su_of(m, s);
    int rc = !su ? -1 : (generation != su->generation || revision != su->revision) ? 1 : 0;
    if (!rc) {
        int keep = su->n;
        su->n = 0;
        if (add(su, p, n)) su->flags = 0;
        else { su->n = keep; rc = -2; }
    }
    if (su && outRevision) *outRevision = su->revision;
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t ApplyStartupParameters(int16_t mi, int16_t s, int8_t transition, int8_t timing)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int rc = su_of(mi, s) && transition >= 0 && transition <= 5 ? apply(m, s, transition, timing, -1) : -1;
    cnx_unlock();
    return rc;
}

int cnx_startup_apply_all(cnx_master *m, int sm_mask, int transition_mask)
{
    int total = 0;
    for (int s = 1; s <= m->nslaves; s++)
        for (int t = 0; t < 6; t++) {
            if (!(transition_mask >> t & 1)) continue;
            int n = apply(m, s, t, -1, sm_mask);
            if (n < 0) return -1;
            total += n;
        }
    return total;
}

/* Queues the declared PDO assignment of slave s; the number of sync managers configured. */
int cnx_autoconfig_sm(cnx_master *m, int s)
{
    su_slave *su = su_of(m->index, s);
    int sms = 0;
    for (int dir = 0; su && dir < 2; dir++) {
        cnx_pdo_decl pdo[CNX_PDO_MAX];
        int n = cnx_pdo_declared(&m->slaves[s].def, dir, pdo, CNX_PDO_MAX);
        uint16_t index = (uint16_t)(0x1C12 + dir);
        if (!n) continue;
        int k = 0;
        for (int i = 0; i < su->n; i++)
            if (su->q[i].Index != index || su->q[i].IsRegisterWrite) su->q[k++] = su->q[i];
        su->n = k;
        startup_param p[CNX_PDO_MAX + 2];
        memset(p, 0, sizeof p);
        for (int i = 0; i < n + 2; i++) {
            p[i].Index = index;
            p[i].Transition = 1;   /* PS, before */
            p[i].DataLen = i == 0 || i == n + 1 ? 1 : 2;
            p[i].SubIndex = (uint8_t)(i <= n ? i : 0);
        }
        for (int i = 1; i <= n; i++) { p[i].Data[0] = (uint8_t)pdo[i - 1].index; p[i].Data[1] = (uint8_t)(pdo[i - 1].index >> 8); }
        p[n + 1].Data[0] = (uint8_t)n;
        if (!add(su, p, n + 2)) return -1;
        su->flags |= 1;
        sms++;
    }
    return su ? sms : -1;
}
