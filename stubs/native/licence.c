/*
 * Stand-in for the native library Calnovex.Core: licence, version, device information and the
 * kernel-driver probe. The stand-in holds no licence and grants none: activation always refuses,
 * and every licence status answers "not verified". Version and device queries report the stand-in
 * itself and the host it runs on; there is no kernel driver here, and the probe says so.
 */
#define _GNU_SOURCE
#include "calnovex.h"

#include <stddef.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define STANDIN_NAME "Calnovex.Core stand-in"
#define STANDIN_MAJOR 1
#define STANDIN_MINOR 0
#define STANDIN_PATCH 0

static const char *const k_unlicensed = "No licence: the Calnovex.Core stand-in cannot activate or verify a licence.";

/* ------------------------------------------------------------------ licence */

CNX_EXPORT int32_t LicenseActivate(const char *licenseJson, char *msg, int32_t msgLen)
{
    (void)licenseJson;
    cnx_copy_str(msg, msgLen, k_unlicensed);
    cnx_log(1, "LicenseActivate: refused (%s)", k_unlicensed);
    return 1;
}

/* Licence status: 0 = not verified. */
CNX_EXPORT int32_t D_1737(void) { return 0; }

/* The cache-pool family reports the same licence status: not verified, no mode, never ready. */
CNX_EXPORT int32_t GetCachePoolStatus(void) { return 0; }
CNX_EXPORT int32_t GetCachePoolMode(void) { return 0; }
CNX_EXPORT int32_t IsCachePoolReady(void) { return 0; }
CNX_EXPORT const char *GetCachePoolError(void) { return k_unlicensed; }
CNX_EXPORT void FlushCachePool(void) {}
CNX_EXPORT int32_t CheckBufferIntegrity(void) { return 0; }

/* No licence, so no licensed user. */
CNX_EXPORT const char *GetUserEmail(void) { return ""; }

/* ------------------------------------------------------------------ version and device */

#pragma pack(push, 1)
typedef struct { uint16_t Major, Minor, Patch, Build; char BuildDate[32]; } dll_version;
#pragma pack(pop)
_Static_assert(sizeof(dll_version) == 40, "DllVersionInfo is 40 bytes");

typedef struct {
    int32_t Major, Minor, Build;
    char    BuildDate[32], DriverName[32];
    int32_t Available, ErrorCode;
} driver_version;
_Static_assert(sizeof(driver_version) == 84, "DriverVersionInfo is 84 bytes");

static dll_version    g_version = {STANDIN_MAJOR, STANDIN_MINOR, STANDIN_PATCH, 0, __DATE__};
/* No kernel driver is installed: not available, ERROR_FILE_NOT_FOUND. */
static driver_version g_driver = {0, 0, 0, "", "", 0, 2};

CNX_EXPORT void *GetDllVersionInfo(void) { return &g_version; }
CNX_EXPORT void *GetDriverVersion(void) { return &g_driver; }
CNX_EXPORT void InvalidateDriverVersionCache(void) {}
CNX_EXPORT const char *GetDriverList(void) { return ""; }

/* The stand-in is software only: it has no hardware serial number. */
CNX_EXPORT const char *GetSerialNumber(void) { return ""; }

CNX_EXPORT const char *GetDeviceName(void)
{
    static char host[256];
    if (gethostname(host, sizeof host - 1) != 0) host[0] = 0;
    return host;
}

typedef struct {
    int32_t VendorId, ProductCode, RevisionNo, SerialNo;
    char    DeviceName[64], HwVersion[32], SwVersion[32];
} master_identity;
_Static_assert(sizeof(master_identity) == 144, "MasterIdentity is 144 bytes");

CNX_EXPORT int32_t GetMasterIdentity(int16_t idx, master_identity *id)
{
    cnx_lock();
    int ok = cnx_master_get(idx) != NULL && id != NULL;
    cnx_unlock();
    if (!ok) return 0;
    memset(id, 0, sizeof *id);
    id->RevisionNo = (STANDIN_MAJOR << 16) | STANDIN_MINOR;
    cnx_copy_str(id->DeviceName, sizeof id->DeviceName, STANDIN_NAME);
    snprintf(id->SwVersion, sizeof id->SwVersion, "%d.%d.%d", STANDIN_MAJOR, STANDIN_MINOR, STANDIN_PATCH);
    return 1;
}

/* Diagnostic: logs where the fields of the stand-in's slave record sit. */
CNX_EXPORT void DumpSlaveStructOffsets(void)
{
    cnx_log(2, "cnx_slave size=%zu: def@%zu state@%zu al_code@%zu station@%zu out_offset@%zu in_offset@%zu "
               "group@%zu optional@%zu lost@%zu esm_timeouts@%zu needs_reconfig@%zu",
            sizeof(cnx_slave), offsetof(cnx_slave, def), offsetof(cnx_slave, state), offsetof(cnx_slave, al_code),
            offsetof(cnx_slave, station), offsetof(cnx_slave, out_offset), offsetof(cnx_slave, in_offset),
            offsetof(cnx_slave, group), offsetof(cnx_slave, optional), offsetof(cnx_slave, lost),
            offsetof(cnx_slave, esm_timeouts), offsetof(cnx_slave, needs_reconfig));
}

/* ------------------------------------------------------------------ kernel driver probe */

/* 0 Ok, 1 NotInstalled, ... 99 Unknown: no kernel driver exists for the stand-in. */
CNX_EXPORT int32_t CalnovexEcat_KernelProbe(void) { return 1; }

CNX_EXPORT const char *CalnovexEcat_KernelStatusMessage(int32_t code)
{
    switch (code) {
    case 0: return "Kernel driver is running";
    case 1: return "Kernel driver is not installed";
    case 2: return "Kernel driver is installed but stopped";
    case 3: return "Access to the kernel driver was denied";
    case 4: return "Kernel driver signature check failed";
    case 5: return "Kernel driver is blocked";
    case 6: return "Kernel driver device is missing";
    case 7: return "Kernel driver is disabled";
    default: return NULL;
    }
}

/* There is no installer for the stand-in: NULL lets the caller use its own fallback. */
CNX_EXPORT const char *CalnovexEcat_KernelInstallerUrl(void) { return NULL; }
