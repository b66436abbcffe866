/*
 * Stand-in for the native library Calnovex.Core: the code tables that turn protocol codes into
 * text. They hold the standard codes of the public specifications (AL status codes of ETG.1000.6,
 * SDO abort codes and EMCY codes of CiA 301 and ETG.1000.6, the drive codes and modes of CiA 402,
 * mailbox error replies, SoE error codes, CoE data types). A code outside a table gives NULL, so the
 * Java caller shows its own fallback text. Descriptions are English; the functions Java documents as
 * Chinese (state, mode, topology, timing and device-type names) answer in Chinese. All strings are
 * static UTF-8.
 *
 * Coupler identification comes from the segment file, two keywords under a slave:
 *   devicetype coupler|terminal   EcCouplerId_* report this slave's vendor and product code as a
 *                                 coupler (type 1) or an I/O terminal block (type 2); others are 0
 *   vendorname <text>             the name EcCouplerId_GetVendorName/En give for its vendor ID
 */
#include "calnovex.h"

#include <stdio.h>
#include <string.h>

#define N(a) ((int)(sizeof(a) / sizeof((a)[0])))

/* ---- AL status codes (ETG.1000.6); severity 0 none, 1 info, 2 warning, 3 error, 4 fatal ---- */

static const struct { uint16_t code; int8_t sev; const char *text, *hint; } al_codes[] = {
    {0x0000, 0, "No error", NULL},
    {0x0001, 3, "Unspecified error", "Read the device's own diagnosis, then retry the transition"},
    {0x0002, 4, "No memory", "The device ran out of resources; reduce its configuration or power-cycle it"},
    {0x0003, 3, "Invalid device setup", "Check the device configuration against its ESI"},
    {0x0006, 3, "SII/EEPROM information does not match firmware", "Bring EEPROM content and firmware to matching versions"},
    {0x0007, 4, "Firmware update not successful, old firmware still running", "Repeat the firmware download in BOOT"},
    {0x000E, 3, "License error", "The device itself reports a missing or invalid licence"},
    {0x0011, 3, "Invalid requested state change", "Request only transitions the state machine allows, step by step"},
    {0x0012, 3, "Unknown requested state", "Request INIT, PRE-OP, BOOT, SAFE-OP or OP"},
    {0x0013, 3, "Bootstrap not supported", "The device has no BOOT state"},
    {0x0014, 4, "No valid firmware", "Download valid firmware in BOOT"},
    {0x0015, 3, "Invalid mailbox configuration (BOOT)", "Check the bootstrap mailbox sync managers"},
    {0x0016, 3, "Invalid mailbox configuration (PRE-OP)", "Check the SM0/SM1 addresses and lengths against the ESI"},
    {0x0017, 3, "Invalid sync manager configuration", "Check the process data sync managers"},
    {0x0018, 2, "No valid inputs available", "The device's inputs are not ready; check its I/O side"},
    {0x0019, 2, "No valid outputs", "Send valid outputs in SAFE-OP before requesting OP"},
    {0x001A, 2, "Synchronization error", "Check the cycle time and the synchronisation settings"},
    {0x001B, 2, "Sync manager watchdog", "Process data stopped arriving; keep the cycle running or lengthen the watchdog"},
    {0x001C, 3, "Invalid sync manager types", "Check the sync manager types against the ESI"},
    {0x001D, 3, "Invalid output configuration", "Check the output mapping and the output sync manager length"},
    {0x001E, 3, "Invalid input configuration", "Check the input mapping and the input sync manager length"},
    {0x001F, 3, "Invalid watchdog configuration", "Check the watchdog divider and times"},
    {0x0020, 4, "Slave needs cold start", "Power-cycle the device"},
    {0x0021, 2, "Slave needs INIT", "Take the device back to INIT first"},
    {0x0022, 2, "Slave needs PRE-OP", "Take the device back to PRE-OP first"},
    {0x0023, 2, "Slave needs SAFE-OP", "Take the device back to SAFE-OP first"},
    {0x0024, 3, "Invalid input mapping", "Check the TxPDO assignment and mapping"},
    {0x0025, 3, "Invalid output mapping", "Check the RxPDO assignment and mapping"},
    {0x0026, 3, "Inconsistent settings", "Startup parameters contradict each other; check the values written in PRE-OP"},
    {0x0027, 3, "FreeRun not supported", "Use a synchronised mode the device offers"},
    {0x0028, 3, "SyncMode not supported", "Use a synchronisation mode listed in the ESI"},
    {0x0029, 3, "FreeRun needs 3-buffer mode", "Configure the process data sync managers in 3-buffer mode"},
    {0x002A, 2, "Background watchdog", NULL},
    {0x002B, 2, "No valid inputs and outputs", NULL},
    {0x002C, 4, "Fatal sync error", "Sync signals are missing; check the DC configuration and the cycle"},
    {0x002D, 2, "No sync error", "The device receives no sync events; check SYNC0 activation"},
    {0x002E, 3, "Cycle time too small", "Raise the cycle time to the device's minimum"},
    {0x0030, 3, "Invalid DC SYNC configuration", "Check the DC activation and the SYNC0/SYNC1 settings"},
    {0x0031, 3, "Invalid DC latch configuration", NULL},
    {0x0032, 2, "PLL error", "The device's clock did not lock; check the reference clock and drift compensation"},
    {0x0033, 2, "DC sync I/O error", NULL},
    {0x0034, 2, "DC sync timeout error", NULL},
    {0x0035, 3, "DC invalid sync cycle time", "Use a cycle time the device supports"},
    {0x0036, 3, "DC invalid SYNC0 cycle time", "Use a SYNC0 cycle time the device supports"},
    {0x0037, 3, "DC invalid SYNC1 cycle time", "Use a SYNC1 cycle time the device supports"},
    {0x0041, 3, "AoE mailbox error", NULL},
    {0x0042, 3, "EoE mailbox error", NULL},
    {0x0043, 3, "CoE mailbox error", "A startup SDO was refused; check its index, sub-index and value"},
    {0x0044, 3, "FoE mailbox error", NULL},
    {0x0045, 3, "SoE mailbox error", NULL},
    {0x004F, 3, "VoE mailbox error", NULL},
    {0x0050, 4, "EEPROM no access", "The ESC cannot reach its EEPROM"},
    {0x0051, 4, "EEPROM error", "The EEPROM content is damaged; rewrite it"},
    {0x0052, 4, "External hardware not ready", "Check the hardware behind the device"},
    {0x0060, 1, "Slave restarted locally", "The device reset itself; bring it up again"},
    {0x0061, 1, "Device identification value updated", NULL},
    {0x0070, 3, "Detected module ident list does not match configured list", "Compare the fitted modules (0xF030) with the configured ones (0xF050)"},
    {0x0080, 4, "Supply voltage too low", "Check the device's power supply"},
    {0x0081, 4, "Supply voltage too high", "Check the device's power supply"},
    {0x0082, 4, "Temperature too low", NULL},
    {0x0083, 4, "Temperature too high", "Let the device cool down and check its ventilation"},
    {0x00F0, 1, "Application controller available", NULL},
};

static int al_find(int16_t code)
{
    for (int i = 0; i < N(al_codes); i++)
        if (al_codes[i].code == (uint16_t)code) return i;
    return -1;
}

CNX_EXPORT const char *AL_StatusCode_GetDescription(int16_t code)
{
    int i = al_find(code);
    return i < 0 ? NULL : al_codes[i].text;
}

/* A code outside the table counts as an error. */
CNX_EXPORT int32_t AL_StatusCode_GetSeverity(int16_t code)
{
    int i = al_find(code);
    return i < 0 ? 3 : al_codes[i].sev;
}

CNX_EXPORT const char *AL_StatusCode_GetRecoveryHint(int16_t code)
{
    int i = al_find(code);
    return i < 0 ? NULL : al_codes[i].hint;
}

/* ---- SDO abort codes (CiA 301, ETG.1000.6) ----
 * category: 1 SDO protocol, 2 access, 3 object or sub-index not present, 4 PDO mapping,
 * 5 data type, length or value, 6 device or application.
 * retry: 1 a retry may succeed, 0 not known. det: 1 the same request always gets this answer. */

static const struct { uint32_t code; int8_t cat, retry, det; const char *text, *hint; } sdo_codes[] = {
    {0x05030000, 1, 1, 0, "Toggle bit not alternated", "Repeat the transfer"},
    {0x05040000, 1, 1, 0, "SDO protocol timed out", "Repeat the transfer; check the mailbox timeout"},
    {0x05040001, 1, 0, 1, "Client/server command specifier not valid or unknown", NULL},
    {0x05040002, 1, 0, 1, "Invalid block size (block mode only)", NULL},
    {0x05040003, 1, 1, 0, "Invalid sequence number (block mode only)", "Repeat the transfer"},
    {0x05040004, 1, 1, 0, "CRC error (block mode only)", "Repeat the transfer"},
    {0x05040005, 6, 1, 0, "Out of memory", "Retry later or transfer less data at once"},
    {0x06010000, 2, 0, 1, "Unsupported access to an object", "Check the object's access rights"},
    {0x06010001, 2, 0, 1, "Attempt to read a write-only object", NULL},
    {0x06010002, 2, 0, 1, "Attempt to write a read-only object", NULL},
    {0x06010003, 2, 0, 1, "Subindex cannot be written, SI0 must be 0 for write access", "Write 0 to sub-index 0 first"},
    {0x06010004, 2, 0, 1, "SDO complete access not supported for objects of variable length", "Access the sub-indices one by one"},
    {0x06010005, 5, 0, 1, "Object length exceeds mailbox size", "Use segmented transfer or a larger mailbox"},
    {0x06010006, 2, 0, 0, "Object mapped to RxPDO, SDO download blocked", "Write it through the process data, or leave OP first"},
    {0x06020000, 3, 0, 1, "Object does not exist in the object dictionary", "Check the index against the device's object dictionary"},
    {0x06040041, 4, 0, 1, "Object cannot be mapped to the PDO", NULL},
    {0x06040042, 4, 0, 1, "The number and length of the objects to be mapped would exceed the PDO length", "Map fewer or shorter objects"},
    {0x06040043, 5, 0, 1, "General parameter incompatibility reason", NULL},
    {0x06040047, 6, 0, 1, "General internal incompatibility in the device", NULL},
    {0x06060000, 6, 1, 0, "Access failed due to a hardware error", "Check the device hardware, then retry"},
    {0x06070010, 5, 0, 1, "Data type does not match, length of service parameter does not match", "Send exactly the object's length"},
    {0x06070012, 5, 0, 1, "Data type does not match, length of service parameter too high", "Send fewer bytes"},
    {0x06070013, 5, 0, 1, "Data type does not match, length of service parameter too low", "Send more bytes"},
    {0x06090011, 3, 0, 1, "Subindex does not exist", "Check the sub-index against the object's entry count"},
    {0x06090030, 5, 0, 1, "Value range of parameter exceeded (download only)", NULL},
    {0x06090031, 5, 0, 1, "Value of parameter written too high (download only)", NULL},
    {0x06090032, 5, 0, 1, "Value of parameter written too low (download only)", NULL},
    {0x06090033, 5, 0, 1, "Detected module ident list does not match configured list", "Compare 0xF030 with 0xF050"},
    {0x06090036, 5, 0, 1, "Maximum value is less than minimum value", NULL},
    {0x060A0023, 6, 1, 0, "Resource not available: SDO connection", "Retry later"},
    {0x08000000, 6, 0, 0, "General error", NULL},
    {0x08000020, 6, 1, 0, "Data cannot be transferred or stored to the application", "Retry; the application refused the data"},
    {0x08000021, 6, 1, 0, "Data cannot be transferred or stored to the application because of local control", "Release local control, then retry"},
    {0x08000022, 6, 1, 0, "Data cannot be transferred or stored to the application because of the present device state", "Change the device state (often PRE-OP), then retry"},
    {0x08000023, 3, 0, 1, "Object dictionary dynamic generation failed or no object dictionary is present", NULL},
    {0x08000024, 6, 0, 0, "No data available", NULL},
};

static int sdo_find(int32_t code)
{
    for (int i = 0; i < N(sdo_codes); i++)
        if (sdo_codes[i].code == (uint32_t)code) return i;
    return -1;
}

CNX_EXPORT const char *SDOAbort_GetDescription(int32_t code) { int i = sdo_find(code); return i < 0 ? NULL : sdo_codes[i].text; }
CNX_EXPORT int32_t SDOAbort_GetCategory(int32_t code)         { int i = sdo_find(code); return i < 0 ? 0 : sdo_codes[i].cat; }
CNX_EXPORT int32_t SDOAbort_IsRetryable(int32_t code)         { int i = sdo_find(code); return i >= 0 && sdo_codes[i].retry; }
CNX_EXPORT const char *SDOAbort_GetHint(int32_t code)         { int i = sdo_find(code); return i < 0 ? NULL : sdo_codes[i].hint; }
CNX_EXPORT int32_t SDOAbort_IsDeterministic(int32_t code)     { int i = sdo_find(code); return i >= 0 && sdo_codes[i].det; }

/* ---- EMCY error codes (CiA 301 classes, a few CiA 402 drive codes) ---- */

static const struct { uint16_t code; const char *text; } emcy_codes[] = {
    {0x0000, "Error reset or no error"},
    {0x1000, "Generic error"},
    {0x2000, "Current"},
    {0x2100, "Current, device input side"},
    {0x2200, "Current inside the device"},
    {0x2300, "Current, device output side"},
    {0x2310, "Continuous over-current"},
    {0x3000, "Voltage"},
    {0x3100, "Mains voltage"},
    {0x3200, "Voltage inside the device"},
    {0x3210, "DC link over-voltage"},
    {0x3220, "DC link under-voltage"},
    {0x3300, "Output voltage"},
    {0x4000, "Temperature"},
    {0x4100, "Ambient temperature"},
    {0x4200, "Device temperature"},
    {0x4310, "Excess temperature drive"},
    {0x5000, "Device hardware"},
    {0x6000, "Device software"},
    {0x6100, "Internal software"},
    {0x6200, "User software"},
    {0x6300, "Data set"},
    {0x7000, "Additional modules"},
    {0x8000, "Monitoring"},
    {0x8100, "Communication"},
    {0x8110, "CAN overrun (objects lost)"},
    {0x8120, "CAN in error passive mode"},
    {0x8130, "Life guard error or heartbeat error"},
    {0x8140, "Recovered from bus off"},
    {0x8150, "CAN-ID collision"},
    {0x8200, "Protocol error"},
    {0x8210, "PDO not processed due to length error"},
    {0x8220, "PDO length exceeded"},
    {0x8230, "DAM MPDO not processed, destination object not available"},
    {0x8240, "Unexpected SYNC data length"},
    {0x8250, "RPDO timeout"},
    {0x8611, "Following error"},
    {0x9000, "External error"},
    {0xF000, "Additional functions"},
    {0xFF00, "Device specific"},
};

CNX_EXPORT const char *EmcyCode_GetDescription(int16_t code)
{
    for (int i = 0; i < N(emcy_codes); i++)
        if (emcy_codes[i].code == (uint16_t)code) return emcy_codes[i].text;
    return NULL;
}

/* The class of a code is its first hex digit (0x2310 -> 0x2000); 0xFF00..0xFFFF are device specific. */
CNX_EXPORT int32_t EmcyCode_GetClass(int16_t code)
{
    uint16_t c = (uint16_t)code;
    return c >= 0xFF00 ? 0xFF00 : (c & 0xF000);
}

CNX_EXPORT const char *EmcyCode_GetClassName(int32_t cls)
{
    if (cls < 0 || cls > 0xFFFF || ((cls & 0x0FFF) && cls != 0xFF00)) return NULL;
    return EmcyCode_GetDescription((int16_t)cls);
}

/* Error register (object 0x1001), one name per bit. */
CNX_EXPORT void EmcyCode_FormatErrorRegister(int8_t reg, char *buf, int32_t n)
{
    static const char *bits[8] = {"generic error", "current", "voltage", "temperature",
                                  "communication error", "device profile specific", "reserved",
                                  "manufacturer specific"};
    char text[256];
    int len = snprintf(text, sizeof text, "0x%02X: ", (uint8_t)reg);
    if (!reg) snprintf(text + len, sizeof text - len, "no error");
    for (int b = 0, first = 1; b < 8; b++)
        if ((uint8_t)reg >> b & 1) {
            len += snprintf(text + len, sizeof text - len, "%s%s", first ? "" : ", ", bits[b]);
            first = 0;
        }
    if (buf && n > 0) cnx_copy_str(buf, n, text);
}

/* ---- EtherCAT states ---- */

static const char *state_name(int16_t s, int en)
{
    static const struct { int s; const char *zh, *en; } names[] = {
        {CNX_INIT, "初始化", "INIT"}, {CNX_PREOP, "预运行", "PRE-OP"}, {CNX_BOOT, "引导", "BOOT"},
        {CNX_SAFEOP, "安全运行", "SAFE-OP"}, {CNX_OP, "运行", "OP"},
        {CNX_INIT | CNX_ERRFLAG, "初始化（错误）", "INIT + ERROR"},
        {CNX_PREOP | CNX_ERRFLAG, "预运行（错误）", "PRE-OP + ERROR"},
        {CNX_BOOT | CNX_ERRFLAG, "引导（错误）", "BOOT + ERROR"},
        {CNX_SAFEOP | CNX_ERRFLAG, "安全运行（错误）", "SAFE-OP + ERROR"},
        {CNX_OP | CNX_ERRFLAG, "运行（错误）", "OP + ERROR"}};
    for (int i = 0; i < N(names); i++)
        if (names[i].s == s) return en ? names[i].en : names[i].zh;
    return NULL;
}

CNX_EXPORT const char *EcState_GetName(int16_t s)   { return state_name(s, 0); }
CNX_EXPORT const char *EcState_GetNameEn(int16_t s) { return state_name(s, 1); }

/* ---- CoE data types (CiA 301, ETG.1000.6): bit size, 0 for variable-length types ---- */

static const struct { uint16_t code; int bits; const char *name; } data_types[] = {
    {0x0001, 1, "BOOLEAN"},        {0x0002, 8, "INTEGER8"},        {0x0003, 16, "INTEGER16"},
    {0x0004, 32, "INTEGER32"},     {0x0005, 8, "UNSIGNED8"},       {0x0006, 16, "UNSIGNED16"},
    {0x0007, 32, "UNSIGNED32"},    {0x0008, 32, "REAL32"},         {0x0009, 0, "VISIBLE_STRING"},
    {0x000A, 0, "OCTET_STRING"},   {0x000B, 0, "UNICODE_STRING"},  {0x000C, 48, "TIME_OF_DAY"},
    {0x000D, 48, "TIME_DIFFERENCE"}, {0x000F, 0, "DOMAIN"},        {0x0010, 24, "INTEGER24"},
    {0x0011, 64, "REAL64"},        {0x0012, 40, "INTEGER40"},      {0x0013, 48, "INTEGER48"},
    {0x0014, 56, "INTEGER56"},     {0x0015, 64, "INTEGER64"},      {0x0016, 24, "UNSIGNED24"},
    {0x0018, 40, "UNSIGNED40"},    {0x0019, 48, "UNSIGNED48"},     {0x001A, 56, "UNSIGNED56"},
    {0x001B, 64, "UNSIGNED64"},    {0x002D, 8, "BITARR8"},         {0x002E, 16, "BITARR16"},
    {0x002F, 32, "BITARR32"},      {0x0030, 1, "BIT1"},            {0x0031, 2, "BIT2"},
    {0x0032, 3, "BIT3"},           {0x0033, 4, "BIT4"},            {0x0034, 5, "BIT5"},
    {0x0035, 6, "BIT6"},           {0x0036, 7, "BIT7"},            {0x0037, 8, "BIT8"},
};

static int dt_find(int32_t code)
{
    for (int i = 0; i < N(data_types); i++)
        if (data_types[i].code == code) return i;
    return -1;
}

CNX_EXPORT int32_t EcPdoCodec_DataTypeBitSize(int32_t code) { int i = dt_find(code); return i < 0 ? 0 : data_types[i].bits; }
CNX_EXPORT const char *EcPdoCodec_DataTypeName(int32_t code) { int i = dt_find(code); return i < 0 ? NULL : data_types[i].name; }

/* ---- topology of a slave by its linked port count (EcPdoCodec_GetTopology) ---- */

static const char *topo_zh[] = {"无链接", "端点", "中间节点", "分支点", "交叉点"};
static const char *topo_en[] = {"no link", "end point", "line", "fork", "cross"};

CNX_EXPORT const char *EcPdoCodec_GetTopologyName(int32_t t)   { return t >= 0 && t < 5 ? topo_zh[t] : NULL; }
CNX_EXPORT const char *EcPdoCodec_GetTopologyNameEn(int32_t t) { return t >= 0 && t < 5 ? topo_en[t] : NULL; }

/* ---- CiA 402 modes of operation (object 0x6060) ---- */

static const struct { int8_t mode; const char *zh, *en, *desc; } modes[] = {
    {0, "无模式", "No mode", "未选择运行模式"},
    {1, "轮廓位置模式", "Profile position mode", "驱动器按加减速轮廓自行规划到目标位置的运动"},
    {2, "速度模式", "Velocity mode", "简单的速度控制，带斜坡与限幅"},
    {3, "轮廓速度模式", "Profile velocity mode", "驱动器按加减速轮廓达到目标速度"},
    {4, "轮廓转矩模式", "Profile torque mode", "驱动器按转矩斜率达到目标转矩"},
    {6, "回零模式", "Homing mode", "按 0x6098 所选的回零方法寻找参考点"},
    {7, "插补位置模式", "Interpolated position mode", "主站给出插补点，驱动器在点间插补"},
    {8, "周期同步位置模式", "Cyclic synchronous position mode", "主站每个周期给出目标位置，驱动器闭合位置环"},
    {9, "周期同步速度模式", "Cyclic synchronous velocity mode", "主站每个周期给出目标速度，驱动器闭合速度环"},
    {10, "周期同步转矩模式", "Cyclic synchronous torque mode", "主站每个周期给出目标转矩，驱动器闭合电流环"},
    {11, "带换向角的周期同步转矩模式", "Cyclic synchronous torque mode with commutation angle",
     "主站每个周期给出目标转矩和换向角"},
};

static int mode_find(int8_t m)
{
    for (int i = 0; i < N(modes); i++)
        if (modes[i].mode == m) return i;
    return -1;
}

CNX_EXPORT const char *CiA402Modes_GetModeName(int8_t m)        { int i = mode_find(m); return i < 0 ? NULL : modes[i].zh; }
CNX_EXPORT const char *CiA402Modes_GetModeNameEn(int8_t m)      { int i = mode_find(m); return i < 0 ? NULL : modes[i].en; }
CNX_EXPORT const char *CiA402Modes_GetModeDescription(int8_t m) { int i = mode_find(m); return i < 0 ? NULL : modes[i].desc; }

/* ---- CiA 402 homing methods (object 0x6098) ----
 * trigger: what marks the home position: 0 the current position, 1 the index pulse, 2 a limit
 * switch edge, 3 a home switch edge. dir: the side of the switch or the search direction, -1
 * negative, 1 positive, 0 none. Paired methods differ in which switch edge or pulse is taken. */

static const struct { int8_t method, trigger, dir; const char *name; } homing[] = {
    {1, 1, -1, "负限位开关 + 零位脉冲"},
    {2, 1, 1, "正限位开关 + 零位脉冲"},
    {3, 1, 1, "正向原点开关 + 零位脉冲（变体一）"},
    {4, 1, 1, "正向原点开关 + 零位脉冲（变体二）"},
    {5, 1, -1, "负向原点开关 + 零位脉冲（变体一）"},
    {6, 1, -1, "负向原点开关 + 零位脉冲（变体二）"},
    {7, 1, 1, "原点开关 + 零位脉冲，正限位开关侧（变体一）"},
    {8, 1, 1, "原点开关 + 零位脉冲，正限位开关侧（变体二）"},
    {9, 1, 1, "原点开关 + 零位脉冲，正限位开关侧（变体三）"},
    {10, 1, 1, "原点开关 + 零位脉冲，正限位开关侧（变体四）"},
    {11, 1, -1, "原点开关 + 零位脉冲，负限位开关侧（变体一）"},
    {12, 1, -1, "原点开关 + 零位脉冲，负限位开关侧（变体二）"},
    {13, 1, -1, "原点开关 + 零位脉冲，负限位开关侧（变体三）"},
    {14, 1, -1, "原点开关 + 零位脉冲，负限位开关侧（变体四）"},
    {17, 2, -1, "负限位开关"},
    {18, 2, 1, "正限位开关"},
    {19, 3, 1, "正向原点开关（变体一）"},
    {20, 3, 1, "正向原点开关（变体二）"},
    {21, 3, -1, "负向原点开关（变体一）"},
    {22, 3, -1, "负向原点开关（变体二）"},
    {23, 3, 1, "原点开关，正限位开关侧（变体一）"},
    {24, 3, 1, "原点开关，正限位开关侧（变体二）"},
    {25, 3, 1, "原点开关，正限位开关侧（变体三）"},
    {26, 3, 1, "原点开关，正限位开关侧（变体四）"},
    {27, 3, -1, "原点开关，负限位开关侧（变体一）"},
    {28, 3, -1, "原点开关，负限位开关侧（变体二）"},
    {29, 3, -1, "原点开关，负限位开关侧（变体三）"},
    {30, 3, -1, "原点开关，负限位开关侧（变体四）"},
    {33, 1, -1, "负方向零位脉冲"},
    {34, 1, 1, "正方向零位脉冲"},
    {35, 0, 0, "当前位置为原点（旧编号）"},
    {37, 0, 0, "当前位置为原点"},
};

static int homing_find(int8_t m)
{
    for (int i = 0; i < N(homing); i++)
        if (homing[i].method == m) return i;
    return -1;
}

CNX_EXPORT int32_t CiA402Modes_IsStandardHomingMethod(int8_t m)       { return homing_find(m) >= 0; }
CNX_EXPORT const char *CiA402Modes_GetHomingMethodName(int8_t m)      { int i = homing_find(m); return i < 0 ? NULL : homing[i].name; }
CNX_EXPORT int32_t CiA402Modes_GetHomingTrigger(int8_t m)             { int i = homing_find(m); return i < 0 ? -1 : homing[i].trigger; }
CNX_EXPORT int32_t CiA402Modes_GetHomingDirection(int8_t m)           { int i = homing_find(m); return i < 0 ? 0 : homing[i].dir; }

CNX_EXPORT int32_t CiA402Modes_ListStandardHomingMethods(int8_t *out, int32_t max)
{
    int n = 0;
    for (int i = 0; i < N(homing) && out && n < max; i++) out[n++] = homing[i].method;
    return n;
}

/* ---- mailbox ---- */

static const struct { int16_t type; const char *zh, *en; } mbx_types[] = {
    {0x00, "邮箱错误应答", "ERR (mailbox error reply)"},
    {0x01, "AoE（ADS 协议）", "AoE (ADS over EtherCAT)"},
    {0x02, "EoE（以太网隧道）", "EoE (Ethernet over EtherCAT)"},
    {0x03, "CoE（CANopen 应用层）", "CoE (CAN application protocol over EtherCAT)"},
    {0x04, "FoE（文件传输）", "FoE (File access over EtherCAT)"},
    {0x05, "SoE（伺服驱动规范）", "SoE (Servo drive profile over EtherCAT)"},
    {0x0F, "VoE（厂商自定义）", "VoE (Vendor specific protocol over EtherCAT)"},
};

static const char *mbx_type(int16_t t, int en)
{
    for (int i = 0; i < N(mbx_types); i++)
        if (mbx_types[i].type == t) return en ? mbx_types[i].en : mbx_types[i].zh;
    return NULL;
}

CNX_EXPORT const char *EcMailbox_GetTypeName(int16_t t)   { return mbx_type(t, 0); }
CNX_EXPORT const char *EcMailbox_GetTypeNameEn(int16_t t) { return mbx_type(t, 1); }

/* Error reply codes of the mailbox (type 0 reply). */
CNX_EXPORT const char *EcMailbox_GetErrorDescription(int16_t code)
{
    static const char *texts[] = {
        "No error",
        "Syntax of the 6-byte mailbox header is wrong",
        "The mailbox protocol is not supported",
        "Channel field contains a wrong value",
        "The service in the mailbox protocol is not supported",
        "The header of the mailbox protocol is wrong",
        "Length of the received mailbox data is too short",
        "The mailbox protocol cannot be processed because of limited resources",
        "The length of the data is inconsistent",
    };
    return code >= 0 && code < N(texts) ? texts[code] : NULL;
}

/* ---- SoE error codes (IEC 61800-7-204 / ETG.6000) ---- */

static const struct { uint16_t code; const char *text; } soe_codes[] = {
    {0x0000, "No error"},
    {0x1001, "No IDN"},
    {0x1009, "Invalid access to element 1"},
    {0x2001, "No name"},
    {0x2002, "Name transmission too short"},
    {0x2003, "Name transmission too long"},
    {0x2004, "Name cannot be changed (read only)"},
    {0x2005, "Name is write-protected at this time"},
    {0x3002, "Attribute transmission too short"},
    {0x3003, "Attribute transmission too long"},
    {0x3004, "Attribute cannot be changed (read only)"},
    {0x3005, "Attribute is write-protected at this time"},
    {0x4001, "No units"},
    {0x4002, "Unit transmission too short"},
    {0x4003, "Unit transmission too long"},
    {0x4004, "Unit cannot be changed (read only)"},
    {0x4005, "Unit is write-protected at this time"},
    {0x5001, "No minimum input value"},
    {0x5002, "Minimum input value transmission too short"},
    {0x5003, "Minimum input value transmission too long"},
    {0x5004, "Minimum input value cannot be changed (read only)"},
    {0x5005, "Minimum input value is write-protected at this time"},
    {0x6001, "No maximum input value"},
    {0x6002, "Maximum input value transmission too short"},
    {0x6003, "Maximum input value transmission too long"},
    {0x6004, "Maximum input value cannot be changed (read only)"},
    {0x6005, "Maximum input value is write-protected at this time"},
    {0x7001, "No operation data"},
    {0x7002, "Operation data transmission too short"},
    {0x7003, "Operation data transmission too long"},
    {0x7004, "Operation data cannot be changed (read only)"},
    {0x7005, "Operation data is write-protected at this time"},
    {0x7006, "Operation data is smaller than the minimum input value"},
    {0x7007, "Operation data is greater than the maximum input value"},
    {0x7008, "Invalid operation data: configured IDN not supported"},
    {0x7009, "Operation data is write-protected by a password"},
    {0x700A, "Operation data is write-protected, it is configured cyclically"},
    {0x700B, "Invalid indirect addressing"},
    {0x700C, "Operation data is write-protected due to other settings"},
    {0x7010, "Procedure command already active"},
    {0x7011, "Procedure command not interruptible"},
    {0x7012, "Procedure command not executable at this time"},
    {0x7013, "Procedure command not executable (invalid or wrong parameters)"},
    {0x7014, "No data state"},
    {0x8001, "No default value"},
    {0x8002, "Default value transmission too long"},
    {0x8003, "Default value transmission too short"},
    {0x8004, "Default value cannot be changed (read only)"},
    {0x8005, "Default value is write-protected at this time"},
    {0x800A, "Invalid drive number"},
    {0x800B, "General error"},
    {0x800C, "No element addressed"},
};

CNX_EXPORT const char *EcSoE_GetErrorDescription(int16_t code)
{
    for (int i = 0; i < N(soe_codes); i++)
        if (soe_codes[i].code == (uint16_t)code) return soe_codes[i].text;
    return NULL;
}

/* ---- couplers and terminals, from the segment file ---- */

/* Rest of the first line `keyword ...` under a slave with this vendor (and product, when
 * match_product); 1 when found. */
static int segment_line(uint32_t vendor, uint32_t product, int match_product, const char *kw, char *out, size_t n)
{
    cnx_segment *seg;
    size_t kl = strlen(kw);
    int found = 0;
    cnx_lock();
    if (cnx_segment_load(&seg) == 0)
        for (int a = 0; a < seg->nadapters && !found; a++)
            for (int s = 0; s < seg->adapters[a].nslaves && !found; s++) {
                const cnx_slave_def *d = &seg->adapters[a].slaves[s];
                if (d->vendor != vendor || (match_product && d->product != product)) continue;
                for (int l = 0; l < d->nlines && !found; l++)
                    if (!strncmp(d->lines[l], kw, kl) && (d->lines[l][kl] == ' ' || d->lines[l][kl] == '\t')) {
                        const char *v = d->lines[l] + kl;
                        while (*v == ' ' || *v == '\t') v++;
                        snprintf(out, n, "%s", v);
                        found = 1;
                    }
            }
    cnx_unlock();
    return found;
}

/* 0 other device, 1 coupler, 2 I/O terminal block. */
CNX_EXPORT int32_t EcCouplerId_DetectDeviceType(int32_t vendor, int32_t product)
{
    char v[32];
    if (!segment_line((uint32_t)vendor, (uint32_t)product, 1, "devicetype", v, sizeof v)) return 0;
    v[strcspn(v, " \t")] = 0;
    return !strcmp(v, "coupler") ? 1 : !strcmp(v, "terminal") ? 2 : 0;
}

CNX_EXPORT int32_t EcCouplerId_IsCoupler(int32_t vendor, int32_t product)  { return EcCouplerId_DetectDeviceType(vendor, product) == 1; }
CNX_EXPORT int32_t EcCouplerId_IsTerminal(int32_t vendor, int32_t product) { return EcCouplerId_DetectDeviceType(vendor, product) == 2; }

CNX_EXPORT const char *EcCouplerId_GetDeviceTypeName(int32_t type)
{
    static const char *names[] = {"其他从站", "耦合器", "I/O 端子模块"};
    return type >= 0 && type < N(names) ? names[type] : NULL;
}

/* Names handed out stay valid for the life of the library: one slot per vendor ID. */
static struct { uint32_t vendor; char name[64]; } g_vendor_names[32];
static int g_vendor_count;

CNX_EXPORT const char *EcCouplerId_GetVendorName(int32_t vendor)
{
    char v[64];
    const char *r = NULL;
    if (!segment_line((uint32_t)vendor, 0, 0, "vendorname", v, sizeof v)) return NULL;
    cnx_lock();
    int i = 0;
    while (i < g_vendor_count && g_vendor_names[i].vendor != (uint32_t)vendor) i++;
    if (i < N(g_vendor_names)) {
        if (i == g_vendor_count) g_vendor_count++;
        g_vendor_names[i].vendor = (uint32_t)vendor;
        snprintf(g_vendor_names[i].name, sizeof g_vendor_names[i].name, "%s", v);
        r = g_vendor_names[i].name;
    }
    cnx_unlock();
    return r;
}

/* The segment names a vendor once; the name serves both languages. */
CNX_EXPORT const char *EcCouplerId_GetVendorNameEn(int32_t vendor) { return EcCouplerId_GetVendorName(vendor); }

/* ---- diagnosis strings ---- */

/* A port-state byte (bit n = port n linked) described by its linked port count. */
CNX_EXPORT const char *EcDiagStrings_TopologyDescription(int8_t ports)
{
    static const char *texts[] = {"无链接：所有端口均未连接", "端点：仅一个端口有链接，位于线路末端",
                                  "线型：两个端口有链接，帧经本站继续传递", "分支：三个端口有链接，本站引出一条支路",
                                  "交叉：四个端口均有链接"};
    if ((uint8_t)ports & 0xF0) return NULL;
    return texts[__builtin_popcount((uint8_t)ports)];
}

/* GetTimingMode: 0 free run, 1 DC SYNC0, 2 DC SYNC0 + SYNC1. */
CNX_EXPORT const char *EcDiagStrings_TimingMode(int32_t mode)
{
    static const char *texts[] = {"自由运行（FreeRun）", "DC 同步（SYNC0）", "DC 同步（SYNC0 + SYNC1）"};
    return mode >= 0 && mode < N(texts) ? texts[mode] : NULL;
}

/* GetBreakPoints fault types: 0 link down, 1 CRC errors. */
CNX_EXPORT const char *EcDiagStrings_BreakpointType(int8_t type)
{
    static const char *texts[] = {"断线", "CRC 故障"};
    return type >= 0 && type < N(texts) ? texts[type] : NULL;
}

/* ProtocolCodes.diagFormatBreakpoint passes (index, type, flags) in these three places. */
CNX_EXPORT void EcDiagStrings_FormatBreakpoint(int16_t index, int8_t type, int8_t flags, char *buf, int32_t n)
{
    char text[128], kind[16];
    const char *t = EcDiagStrings_BreakpointType(type);
    if (!t) { snprintf(kind, sizeof kind, "类型 %u", (uint8_t)type); t = kind; }
    snprintf(text, sizeof text, "断点 %u：%s，标志 0x%02X", (uint16_t)index, t, (uint8_t)flags);
    if (buf && n > 0) cnx_copy_str(buf, n, text);
}
