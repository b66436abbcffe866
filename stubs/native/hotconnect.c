/*
 * Stand-in for the native library Calnovex.Core: hot-connect groups and the hot-swap rescan.
 * A master bound to a network keeps up to 32 hot-connect groups, each naming a slave by alias
 * address, vendor id and product code. A group is present while the master has a slave with that
 * alias, vendor and product that is not lost (unplugged, or cut off by a broken link); the first
 * such slave is the detected one. HotSwapRebuild rescans the segment: it reads the slaves' ports
 * again and counts the rescan, its result (0 ok, -1 no such master, -6 not bound to a network,
 * -21 no slave reachable) and its time (wall clock, ms since 1970).
 */
#include "calnovex.h"

#include <string.h>
#include <time.h>

#define HC_MAX 32

/* HotConnectGroupNative, packed, 20 bytes. */
typedef struct __attribute__((packed)) {
    uint16_t GroupId, AliasAddress;
    int32_t  VendorId, ProductCode, IsPresent;
    uint16_t DetectedSlaveIndex, Reserved;
} hc_record;
_Static_assert(sizeof(hc_record) == 20, "HotConnectGroupNative is 20 bytes");

typedef struct { int used; uint16_t id, alias; uint32_t vendor, product; } hc_group;

typedef struct {
    hc_group groups[HC_MAX];
    int      rescans, last_result;
    int64_t  last_ms;
} hc_master;

static hc_master g_hc[CNX_MAX_MASTERS + 1];

static void hc_release(cnx_master *m)
{
    memset(&g_hc[m->index], 0, sizeof g_hc[m->index]);
}
CNX_HOOK(CNX_HOOK_RELEASE, hc_release)

/* The groups of master m, NULL when it is not bound to a network. */
static hc_master *hc_get(int m)
{
    cnx_master *mm = cnx_master_get(m);
    return mm && mm->bound ? &g_hc[m] : NULL;
}

static hc_group *hc_find(hc_master *h, uint16_t id)
{
    for (int i = 0; i < HC_MAX; i++)
        if (h->groups[i].used && h->groups[i].id == id) return &h->groups[i];
    return NULL;
}

/* The first slave of m the group finds, 0 when none. */
static int hc_detect(int mi, const hc_group *g)
{
    cnx_master *m = cnx_master_get(mi);
    for (int s = 1; s <= m->nslaves; s++) {
        const cnx_slave *sl = &m->slaves[s];
        if (!sl->lost && sl->def.alias == g->alias && sl->def.vendor == g->vendor && sl->def.product == g->product)
            return s;
    }
    return 0;
}

/* 1 = added; 0 when the master is not bound, the id is taken or the table is full. */
CNX_EXPORT int32_t HotConnectAddGroup(int16_t mi, int16_t id, int16_t alias, int32_t vendor, int32_t product)
{
    cnx_lock();
    hc_master *h = hc_get(mi);
    int ok = 0;
    if (h && !hc_find(h, (uint16_t)id)) {
        for (int i = 0; i < HC_MAX && !ok; i++) {
            hc_group *g = &h->groups[i];
            if (g->used) continue;
            g->used = 1;
            g->id = (uint16_t)id;
            g->alias = (uint16_t)alias;
            g->vendor = (uint32_t)vendor;
            g->product = (uint32_t)product;
            ok = 1;
        }
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t HotConnectRemoveGroup(int16_t mi, int16_t id)
{
    cnx_lock();
    hc_master *h = hc_get(mi);
    hc_group *g = h ? hc_find(h, (uint16_t)id) : NULL;
    if (g) memset(g, 0, sizeof *g);
    cnx_unlock();
    return g != NULL;
}

/* 1 present, 0 absent, -1 no such group. */
CNX_EXPORT int32_t HotConnectGetGroupStatus(int16_t mi, int16_t id)
{
    cnx_lock();
    hc_master *h = hc_get(mi);
    hc_group *g = h ? hc_find(h, (uint16_t)id) : NULL;
    int st = g ? hc_detect(mi, g) != 0 : -1;
    cnx_unlock();
    return st;
}

/* Writes up to max records; returns the number of groups (-1 for a master not bound). */
CNX_EXPORT int32_t HotConnectEnumerate(int16_t mi, hc_record *buf, int32_t max)
{
    cnx_lock();
    hc_master *h = hc_get(mi);
    int n = h ? 0 : -1;
    for (int i = 0; h && i < HC_MAX; i++) {
        const hc_group *g = &h->groups[i];
        if (!g->used) continue;
        if (buf && n < max) {
            hc_record *r = &buf[n];
            int s = hc_detect(mi, g);
            r->GroupId = g->id;
            r->AliasAddress = g->alias;
            r->VendorId = (int32_t)g->vendor;
            r->ProductCode = (int32_t)g->product;
            r->IsPresent = s != 0;
            r->DetectedSlaveIndex = (uint16_t)s;
            r->Reserved = 0;
        }
        n++;
    }
    cnx_unlock();
    return n;
}

CNX_EXPORT void HotConnectClearAll(int16_t mi)
{
    cnx_lock();
    hc_master *h = hc_get(mi);
    if (h) memset(h->groups, 0, sizeof h->groups);
    cnx_unlock();
}

CNX_EXPORT int32_t HotConnectGetGroupCount(int16_t mi)
{
    cnx_lock();
    hc_master *h = hc_get(mi);
    int n = h ? 0 : -1;
    for (int i = 0; h && i < HC_MAX; i++) n += h->groups[i].used;
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t HotSwapRebuild(int16_t mi)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int rc = !m ? -1 : !m->bound ? -6 : 0;
    if (rc == 0) {
        cnx_topo_refresh(m);
        int found = 0;
        for (int s = 1; s <= m->nslaves; s++) found += !m->slaves[s].lost;
        if (!found) rc = -21;
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        hc_master *h = &g_hc[mi];
        h->rescans++;
        h->last_result = rc;
        h->last_ms = (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
    }
    cnx_unlock();
    cnx_log(rc ? 1 : 2, "HotSwapRebuild: master %d result %d", mi, rc);
    return rc;
}

#define HS_GETTER(type, name, field)                    \
    CNX_EXPORT type name(int16_t mi)                    \
    {                                                   \
        cnx_lock();                                     \
        cnx_master *m = cnx_master_get(mi);             \
        type v = m ? (type)g_hc[mi].field : 0;          \
        cnx_unlock();                                   \
        return v;                                       \
    }
HS_GETTER(int32_t, GetHotSwapRescanCount, rescans)
HS_GETTER(int32_t, GetHotSwapRescanLastResult, last_result)
HS_GETTER(int64_t, GetHotSwapRescanLastTimeMs, last_ms)
