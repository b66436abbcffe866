/*
 * Stand-in for the native library Calnovex.Core: realtime, platform and timing knobs. The knobs
 * are stored and read back: the loop cycle and the UDP switch in the master's state block, the
 * PDO thread's core there too (which the PDO thread really moves to), the timer switch globally.
 * The stand-in's cycle is free-running, applies no realtime scheduling and has no kernel driver,
 * so the WDK path is refused and the soft-realtime status says it is unsupported.
 */
#define _GNU_SOURCE
#include "calnovex.h"

#include <sched.h>
#include <string.h>
#include <unistd.h>

CNX_EXPORT int32_t GetAvailableCpuCores(void)
{
    long n = sysconf(_SC_NPROCESSORS_ONLN);
    return n > 0 ? (int32_t)n : 1;
}

CNX_EXPORT void SetMasterLoopCycleTime(int16_t idx, int32_t cycle)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (m) m->ecs->LoopCycle = cycle;
    cnx_unlock();
    if (m) cnx_log(5, "SetMasterLoopCycleTime: master %d loop cycle %d", idx, cycle);
}

static volatile int g_high_res_timer;
CNX_EXPORT int32_t GetHighResolutionTimer(void) { return g_high_res_timer; }
CNX_EXPORT int32_t SetHighResolutionTimer(int32_t on) { return g_high_res_timer = on; }

/* 0 FreeRun: the stand-in's process-data cycle is not synchronised to any clock. */
CNX_EXPORT int32_t GetTimingMode(int16_t idx) { (void)idx; return 0; }

/* ------------------------------------------------------------------ PDO thread core */

/* The requested core is kept in the state block's pdo_cpu_affinity byte as core + 1 (0 = none). */
static int set_pdo_core(int16_t idx, int32_t core)
{
    if (core < 0 || core >= GetAvailableCpuCores() || core > 254) return 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (m) m->ecs->pdo_cpu_affinity = (uint8_t)(core + 1);
    cnx_unlock();
    return m != NULL;
}

CNX_EXPORT int32_t SetMasterCpuAffinity(int16_t idx, int32_t core) { return set_pdo_core(idx, core); }
CNX_EXPORT int32_t SetPDOThreadCpuAffinity(int16_t idx, int32_t core) { return set_pdo_core(idx, core); }

CNX_EXPORT int32_t GetPDOThreadCpuAffinity(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int core = m ? m->ecs->pdo_cpu_affinity - 1 : -1;
    cnx_unlock();
    return core;
}

static int g_effective_core[CNX_MAX_MASTERS + 1];

/* Runs in the PDO thread: moves it to the requested core and notes where it runs. */
static void rt_cycle(cnx_master *m)
{
    int want = m->ecs->pdo_cpu_affinity - 1, cpu = sched_getcpu();
    if (want >= 0 && cpu != want) {
        cpu_set_t set;
        CPU_ZERO(&set);
        CPU_SET(want, &set);
        if (pthread_setaffinity_np(pthread_self(), sizeof set, &set) == 0) cpu = sched_getcpu();
    }
    g_effective_core[m->index] = cpu;
}
CNX_HOOK(CNX_HOOK_CYCLE, rt_cycle)

/* The core the PDO thread last ran on, -1 while it does not run. */
CNX_EXPORT int32_t GetPDOThreadCpuEffectiveCore(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int core = m && m->pdo_running && m->cycles > 0 ? g_effective_core[idx] : -1;
    cnx_unlock();
    return core;
}

/* ------------------------------------------------------------------ UDP and WDK */

/* The simulated link carries frames either way, so UDP mode is available and only recorded. */
CNX_EXPORT int32_t IsUdpAvailable(int16_t idx)
{
    cnx_lock();
    int ok = cnx_master_get(idx) != NULL;
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t SetUdpMode(int16_t idx, int32_t on)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    if (m) m->ecs->use_udp = on != 0;
    cnx_unlock();
    return m != NULL;
}

CNX_EXPORT int32_t GetUdpMode(int16_t idx)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(idx);
    int on = m && m->ecs->use_udp;
    cnx_unlock();
    return on;
}

/* The WDK realtime path needs the kernel driver, which the stand-in does not have. */
CNX_EXPORT int32_t IsWdkAvailable(int16_t idx) { (void)idx; return 0; }
CNX_EXPORT int32_t GetWdkMode(int16_t idx) { (void)idx; return 0; }
CNX_EXPORT int32_t SetWdkMode(int16_t idx, int32_t on) { (void)idx; return !on; }
CNX_EXPORT int32_t StartWdkRT(int16_t idx, int32_t cycle, int32_t cpu) { (void)idx; (void)cycle; (void)cpu; return 0; }
CNX_EXPORT int32_t StopWdkRT(int16_t idx) { (void)idx; return 1; }

/* ------------------------------------------------------------------ soft realtime */

#pragma pack(push, 1)
typedef struct {
    int32_t Mode, Supported, ProcessRealtime, AppliedBySdk, ReservedCoreCount, Padding;
    int64_t ReservedMask;
    int32_t PdoCore;
    char    Reason[256];
    int32_t PdoThreadId, PdoPriority, ThreadPriorityApplied, Policy;
} soft_rt_status;
#pragma pack(pop)
_Static_assert(sizeof(soft_rt_status) == 308, "SoftRealtimeNativeStatus is 308 bytes");

/* Nothing is applied: the stand-in does not change scheduling or reserve cores. */
CNX_EXPORT int32_t SoftRealtimeEnsure(int16_t idx, int32_t mode) { (void)idx; (void)mode; return 0; }
CNX_EXPORT void SoftRealtimeRestore(int16_t idx, int32_t mode) { (void)idx; (void)mode; }
CNX_EXPORT int32_t SoftRealtimeSetThreadBasePriority(int32_t tid, int32_t prio) { (void)tid; (void)prio; return 0; }

CNX_EXPORT int32_t SoftRealtimeGetStatus(int16_t idx, soft_rt_status *st, int32_t size)
{
    if (!st || size < (int32_t)sizeof *st) return 0;
    memset(st, 0, sizeof *st);
    st->Mode = 0;   /* UNSUPPORTED */
    st->PdoCore = idx > 0 ? GetPDOThreadCpuAffinity(idx) : -1;
    st->Policy = SCHED_OTHER;
    cnx_copy_str(st->Reason, sizeof st->Reason, "The Calnovex.Core stand-in applies no realtime scheduling");
    return 1;
}
