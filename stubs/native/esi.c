/*
 * Stand-in for the native library Calnovex.Core: the ESI area. It reads ESI files (EtherCATInfo XML,
 * through esi_xml.c) into one cache of loaded devices, answers the queries on those devices (the
 * EcEsi_* exports and the D_ family that EsiNative binds), binds loaded devices to the slaves of a
 * master by identity, and checks an ENI text against the bound segment (cnx_config_load_text).
 *
 * What is read from a file: @Version, Vendor/Id and Vendor/Name; per Descriptions/Devices/Device:
 *   Type (@ProductCode, @RevisionNo, @CheckRevisionNo, text), Name, GroupType, @Physics, Sm (text,
 *   @StartAddress, @DefaultSize, @ControlByte, @Enable, @Virtual, @OpOnly), RxPdo/TxPdo (Index,
 *   Name, @Fixed, @Mandatory, @Sm, Entry, Exclude), Mailbox (CoE with @SdoInfo, @PdoAssign,
 *   @PdoConfig, @PdoUpload, @CompleteAccess, @DiagHistory and its InitCmds; FoE, EoE, SoE, VoE, AoE;
 *   Timeout/RequestTimeout and Timeout/ResponseTimeout in ms), Dc/OpMode (AssignActivate,
 *   CycleTimeSync0/1 with @Factor, ShiftTimeSync0/1), Eeprom (ByteSize, Data or ConfigData,
 *   BootStrap), Electrical/EBusCurrent, ImageData16x14 or Image16x14, HardwareVersion,
 *   SoftwareVersion, OpWrSys, and Profile/Dictionary (Objects/Object with Index, Name, Type,
 *   BitSize, Info defaults and Flags; DataTypes/DataType SubItems, arrays through ArrayInfo).
 * Text fields of D_1876: 0 Type text, 1 GroupType, 2 image, 3 Name, 4 HardwareVersion,
 *   5 SoftwareVersion, 6 ports ("A:MII B:EBUS", from Physics), 7 Eeprom ConfigData, 8 Physics,
 *   9 OpWrSys, 10 CheckRevisionNo.
 * Revision rules (EcEsi_MatchRevision): NONE always matches; EQ equal; EQ_OR_G equal or greater;
 *   LW_EQ / HW_EQ compare only the low / high 16-bit word; LW_EQ_OR_G / HW_EQ_OR_G let that word be
 *   greater. A slave binds to a loaded device with its vendor and product whose revision passes the
 *   device's CheckRevisionNo rule (EQ when it has none; a device revision of 0 takes any): an equal
 *   revision wins, then the highest passing one.
 * Loading: EcEsi_LoadFile and EcEsi_LoadDirectory (.xml/.esi files, in name order) give the number of
 *   devices in what they read, whether loaded now or before; D_1615 gives only the devices it newly
 *   added (0 for a file already loaded). A file is known by its real path.
 * ENI (op 0x44525423, cnx_config_load_text): an ETG.2100 EtherCATConfig, or any document in the
 *   DENI namespace, is checked against the master's bound segment: every Slave element with an Info
 *   child, in document order, is compared with the bound slave at that position by Info/VendorId and
 *   Info/ProductCode. 0 = ok; -4 neither XML nor JSON, -6 master not bound, -40 not well-formed,
 *   -41 no EtherCATConfig/DENI root, no slaves or a slave without identity, -43 more slaves
 *   configured than bound, -44 an identity differs. JSON text is accepted as it is.
 */
#define _GNU_SOURCE
#include "calnovex.h"

#include <ctype.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define DENI_NS "http://www.calnovex.com/ethercat/deni"

typedef struct {
    char    *path;           /* real path */
    cnx_xml *doc;            /* EtherCATInfo */
    int      first, count;   /* its devices in the loaded-device list */
} esi_file;

typedef struct {
    int       file;
    cnx_xml  *dev;
    uint32_t  product, revision;
} esi_device;

static esi_file   *g_files;
static int         g_nfiles;
static esi_device *g_devs;
static int         g_ndevs;
static int         g_bound[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];   /* loaded index + 1, 0 = none */

/* ------------------------------------------------------------------ structs the callers mirror */

typedef struct {
    int32_t size, version;
    int16_t index;
    uint8_t sub_index, ccs, transition, timing, complete_access, transition_explicit, before_explicit, reserved[3];
    int32_t data_len;
    uint8_t data[256];
    char    comment[128];
} esi_init_cmd;
_Static_assert(sizeof(esi_init_cmd) == 408, "EsiInitCmd is 408 bytes");

typedef struct {
    int32_t size, version;
    int16_t index;
    uint8_t sub_index, reserved0;
    int32_t bit_len;
    char    name[64];
    char    type_name[32];
} esi_pdo_entry;
_Static_assert(sizeof(esi_pdo_entry) == 112, "EsiPdoEntry is 112 bytes");

typedef struct {
    int32_t size, version;
    int16_t index, bit_size, data_type;
    uint8_t object_code, max_sub, access, pdo_mapping, pad[2];
    int32_t entry_count;
    char    name[64], type_name[64];
    int16_t default_len;
    uint8_t default_truncated, reserved0;
    char    default_string[64], default_value[24];
    uint8_t default_data[64];
} esi_od_object;
_Static_assert(sizeof(esi_od_object) == 308, "EsiOdObject is 308 bytes");

typedef struct {
    int32_t size, version;
    int16_t sub_index, bit_length, bit_offset, data_type;
    uint8_t access, pdo_mapping;
    int16_t default_len;
    uint8_t default_truncated, reserved[3];
    char    name[64], type_name[64];
    uint8_t default_data[64];
    char    default_string[64], default_value[24];
} esi_od_entry;
_Static_assert(sizeof(esi_od_entry) == 304, "EsiOdEntry is 304 bytes");

/* ------------------------------------------------------------------ values */

/* "#x1A", "0x1A" or decimal; dflt when absent or not a number. */
static int64_t num(const char *s, int64_t dflt)
{
    if (!s) return dflt;
    while (isspace((unsigned char)*s)) s++;
    int hex = (s[0] == '#' || s[0] == '0') && (s[1] == 'x' || s[1] == 'X');
    const char *b = hex ? s + 2 : s;
    char *end;
    int64_t v = hex ? (int64_t)strtoull(b, &end, 16) : strtoll(b, &end, 10);
    return end == b ? dflt : v;
}

/* 1 / 0 for a declared boolean, -1 when absent. */
static int flag(const char *s)
{
    if (!s) return -1;
    return !strcmp(s, "1") || !strcasecmp(s, "true");
}

/* Decodes hexBinary text into out (cap bytes); returns the full decoded length. */
static int hexbin(const char *s, uint8_t *out, int cap)
{
    int n = 0, hi = -1;
    for (; s && *s; s++) {
        if (isspace((unsigned char)*s)) continue;
        if (!isxdigit((unsigned char)*s)) break;
        int v = isdigit((unsigned char)*s) ? *s - '0' : (tolower((unsigned char)*s) - 'a' + 10);
        if (hi < 0) { hi = v; continue; }
        if (n < cap) out[n] = (uint8_t)(hi << 4 | v);
        n++;
        hi = -1;
    }
    return n;
}

static const char *str(const char *s) { return s ? s : ""; }

/* ------------------------------------------------------------------ the cache */

static esi_device *dev_at(int i) { return (i >= 0 && i < g_ndevs) ? &g_devs[i] : NULL; }
static cnx_xml *dev_doc(const esi_device *d) { return g_files[d->file].doc; }
static uint32_t dev_vendor(const esi_device *d) { return (uint32_t)num(cnx_xml_text(dev_doc(d), "Vendor/Id"), 0); }

/* Index of the loaded file (loading it when new), -1 when unreadable or not an ESI file. */
static int load_file(const char *path, int *added)
{
    char abs[PATH_MAX];
    *added = 0;
    if (!path || !*path || !realpath(path, abs)) return -1;
    for (int i = 0; i < g_nfiles; i++)
        if (!strcmp(g_files[i].path, abs)) return i;
    cnx_xml *doc = cnx_xml_load(abs);
    if (!doc || strcmp(cnx_xml_name(doc), "EtherCATInfo")) {
        cnx_xml_free(doc);
        cnx_log(1, "ESI: %s is not a readable ESI file", abs);
        return -1;
    }
    cnx_xml *devs = cnx_xml_path(doc, "Descriptions/Devices");
    int n = cnx_xml_count(devs, "Device");
    esi_file *nf = realloc(g_files, sizeof *nf * (size_t)(g_nfiles + 1));
    esi_device *nd = realloc(g_devs, sizeof *nd * (size_t)(g_ndevs + n + 1));
    if (nf) g_files = nf;
    if (nd) g_devs = nd;
    if (!nf || !nd) { cnx_xml_free(doc); return -1; }
    g_files[g_nfiles] = (esi_file){strdup(abs), doc, g_ndevs, n};
    for (cnx_xml *d = cnx_xml_child(devs, "Device"); d; d = cnx_xml_next(d, "Device")) {
        cnx_xml *t = cnx_xml_child(d, "Type");
        g_devs[g_ndevs++] = (esi_device){g_nfiles, d, (uint32_t)num(cnx_xml_attr(t, "ProductCode"), 0),
                                         (uint32_t)num(cnx_xml_attr(t, "RevisionNo"), 0)};
    }
    *added = n;
    cnx_log(2, "ESI: loaded %s, %d devices", abs, n);
    return g_nfiles++;
}

static int by_name(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

/* Devices in the directory's .xml/.esi files (loaded now or before), -1 when unreadable. */
static int load_dir(const char *dir)
{
    DIR *d = dir ? opendir(dir) : NULL;
    if (!d) return -1;
    char **names = NULL;
    int n = 0, total = 0;
    for (struct dirent *e; (e = readdir(d)); ) {
        size_t l = strlen(e->d_name);
        if (l < 5 || (strcasecmp(e->d_name + l - 4, ".xml") && strcasecmp(e->d_name + l - 4, ".esi"))) continue;
        char **nn = realloc(names, sizeof *nn * (size_t)(n + 1));
        if (!nn) break;
        names = nn;
        names[n++] = strdup(e->d_name);
    }
    closedir(d);
    qsort(names, (size_t)n, sizeof *names, by_name);
    for (int i = 0; i < n; i++) {
        char path[PATH_MAX];
        int added;
        snprintf(path, sizeof path, "%s/%s", dir, names[i]);
        int f = load_file(path, &added);
        if (f >= 0) total += g_files[f].count;
        free(names[i]);
    }
    free(names);
    return total;
}

static void clear_all(void)
{
    for (int i = 0; i < g_nfiles; i++) { free(g_files[i].path); cnx_xml_free(g_files[i].doc); }
    free(g_files);
    free(g_devs);
    g_files = NULL;
    g_devs = NULL;
    g_nfiles = g_ndevs = 0;
    memset(g_bound, 0, sizeof g_bound);
}

/* Device i of the file at path (loaded on first use). */
static esi_device *dev_in_file(const char *path, int i)
{
    int added;
    int f = load_file(path, &added);
    if (f < 0 || i < 0 || i >= g_files[f].count) return NULL;
    return &g_devs[g_files[f].first + i];
}

static esi_device *bound_dev(int m, int s)
{
    if (!cnx_slave_get(m, s)) return NULL;
    return dev_at(g_bound[m][s] - 1);
}

static void esi_unbind_master(cnx_master *m) { memset(g_bound[m->index], 0, sizeof g_bound[0]); }
CNX_HOOK(CNX_HOOK_BIND, esi_unbind_master)
static void esi_release_master(cnx_master *m) { memset(g_bound[m->index], 0, sizeof g_bound[0]); }
CNX_HOOK(CNX_HOOK_RELEASE, esi_release_master)

/* ------------------------------------------------------------------ matching */

static int rev_match(uint32_t actual, uint32_t conf, const char *rule)
{
    uint32_t al = actual & 0xFFFF, cl = conf & 0xFFFF, ah = actual >> 16, ch = conf >> 16;
    if (!rule || !*rule || !strcasecmp(rule, "NONE")) return 1;
    if (!strcasecmp(rule, "EQ")) return actual == conf;
    if (!strcasecmp(rule, "EQ_OR_G")) return actual >= conf;
    if (!strcasecmp(rule, "LW_EQ")) return al == cl;
    if (!strcasecmp(rule, "HW_EQ")) return ah == ch;
    if (!strcasecmp(rule, "LW_EQ_OR_G")) return al >= cl;
    if (!strcasecmp(rule, "HW_EQ_OR_G")) return ah >= ch;
    return 0;
}

/* The loaded device in [from, to) that slave def binds to, -1 when none. */
static int match_slave(const cnx_slave_def *def, int from, int to)
{
    int best = -1;
    for (int i = from; i < to; i++) {
        const esi_device *d = &g_devs[i];
        if (dev_vendor(d) != def->vendor || d->product != def->product) continue;
        const char *rule = cnx_xml_attr(cnx_xml_child(d->dev, "Type"), "CheckRevisionNo");
        if (d->revision && !rev_match(def->revision, d->revision, rule ? rule : "EQ")) continue;
        if (best < 0 || (g_devs[best].revision != def->revision
                         && (d->revision == def->revision || d->revision > g_devs[best].revision))) best = i;
    }
    return best;
}

static void bind(cnx_master *m, int s, int dev)
{
    g_bound[m->index][s] = dev + 1;
    cnx_log(5, "ESI: master %d slave %d bound to %s of %s", m->index, s,
            str(cnx_xml_text(g_devs[dev].dev, "Type")), g_files[g_devs[dev].file].path);
}

/* 0 = bound, -1 = no such slave or unreadable file, -2 = no device of the file matches. */
static int bind_from_file(int mi, int s, const char *path)
{
    cnx_master *m = cnx_master_get(mi);
    cnx_slave *sl = cnx_slave_get(mi, s);
    int added, f = sl ? load_file(path, &added) : -1;
    if (f < 0) return -1;
    int k = match_slave(&sl->def, g_files[f].first, g_files[f].first + g_files[f].count);
    if (k < 0) return -2;
    bind(m, s, k);
    return 0;
}

/* Binds every slave that matches a loaded device; returns how many matched. */
static int match_all(int mi)
{
    cnx_master *m = cnx_master_get(mi);
    int n = 0;
    for (int s = 1; m && s <= m->nslaves; s++) {
        int k = match_slave(&m->slaves[s].def, 0, g_ndevs);
        if (k >= 0) { bind(m, s, k); n++; }
    }
    return n;
}

/* ------------------------------------------------------------------ device details */

static const char *port_type(char c)
{
    switch (toupper((unsigned char)c)) {
    case 'Y': return "MII";
    case 'K': return "EBUS";
    case 'H': return "HOT_CONNECT";
    default:  return "NONE";
    }
}

/* Text field of a device (see the table at the top), NULL for an unknown field. */
static const char *device_text(const esi_device *d, int field, char *tmp, size_t n)
{
    const char *t;
    switch (field) {
    case 0: return str(cnx_xml_text(d->dev, "Type"));
    case 1: return str(cnx_xml_text(d->dev, "GroupType"));
    case 2: return (t = cnx_xml_text(d->dev, "ImageData16x14")) ? t : str(cnx_xml_text(d->dev, "Image16x14"));
    case 3: return str(cnx_xml_text(d->dev, "Name"));
    case 4: return str(cnx_xml_text(d->dev, "HardwareVersion"));
    case 5: return str(cnx_xml_text(d->dev, "SoftwareVersion"));
    case 6:
        t = str(cnx_xml_attr(d->dev, "Physics"));
        tmp[0] = 0;
        for (size_t i = 0, o = 0; t[i] && o + 16 < n; i++)
            o += (size_t)snprintf(tmp + o, n - o, "%s%c:%s", i ? " " : "", (int)('A' + i), port_type(t[i]));
        return tmp;
    case 7: return str(cnx_xml_text(d->dev, "Eeprom/ConfigData"));
    case 8: return str(cnx_xml_attr(d->dev, "Physics"));
    case 9: return str(cnx_xml_text(d->dev, "OpWrSys"));
    case 10: return str(cnx_xml_attr(cnx_xml_child(d->dev, "Type"), "CheckRevisionNo"));
    default: return NULL;
    }
}

static int coe_details(const esi_device *d, int32_t *sdo, int32_t *info, int32_t *assign, int32_t *config,
                       int32_t *upload, int32_t *diag, int32_t *flags)
{
    cnx_xml *coe = d ? cnx_xml_path(d->dev, "Mailbox/CoE") : NULL;
    if (!coe) return -1;
    int i = flag(cnx_xml_attr(coe, "SdoInfo")) > 0, a = flag(cnx_xml_attr(coe, "PdoAssign")) > 0;
    int c = flag(cnx_xml_attr(coe, "PdoConfig")) > 0, u = flag(cnx_xml_attr(coe, "PdoUpload")) > 0;
    int ca = flag(cnx_xml_attr(coe, "CompleteAccess")) > 0;
    if (sdo) *sdo = 1;
    if (info) *info = i;
    if (assign) *assign = a;
    if (config) *config = c;
    if (upload) *upload = u;
    if (diag) *diag = flag(cnx_xml_attr(coe, "DiagHistory"));   /* -1 when not declared */
    if (flags) *flags = 0x01 | i << 1 | a << 2 | c << 3 | u << 4 | ca << 5;   /* the SII CoE details bits */
    return 0;
}

/* AssignActivate of the device: the first non-zero one of its DC op modes, else the first declared. */
static int dc_assign(const esi_device *d, uint16_t *aa)
{
    int found = 0;
    for (cnx_xml *o = cnx_xml_path(d->dev, "Dc/OpMode"); o; o = cnx_xml_next(o, "OpMode")) {
        const char *t = cnx_xml_text(o, "AssignActivate");
        if (!t) continue;
        uint16_t v = (uint16_t)num(t, 0);
        if (!found || (!*aa && v)) { *aa = v; found = 1; }
    }
    return found;
}

static cnx_xml *pdo_nth(const esi_device *d, int dir, int i)
{
    return (dir == 0 || dir == 1) ? cnx_xml_nth(d->dev, dir ? "TxPdo" : "RxPdo", i) : NULL;
}

static cnx_xml *pdo_find(const esi_device *d, int dir, uint16_t index)
{
    cnx_xml *p;
    for (int i = 0; (p = pdo_nth(d, dir, i)); i++)
        if ((uint16_t)num(cnx_xml_text(p, "Index"), -1) == index) return p;
    return NULL;
}

/* ------------------------------------------------------------------ object dictionary */

static cnx_xml *dictionary(const esi_device *d)
{
    for (cnx_xml *p = cnx_xml_child(d->dev, "Profile"); p; p = cnx_xml_next(p, "Profile"))
        if (cnx_xml_child(p, "Dictionary")) return cnx_xml_child(p, "Dictionary");
    return NULL;
}

static cnx_xml *datatype(cnx_xml *dict, const char *name)
{
    for (cnx_xml *t = cnx_xml_path(dict, "DataTypes/DataType"); t && name; t = cnx_xml_next(t, "DataType"))
        if (!strcmp(str(cnx_xml_text(t, "Name")), name)) return t;
    return NULL;
}

/* CoE data type code of a base type name, 0 for others. */
static int type_code(const char *name)
{
    static const struct { const char *n; int code; } t[] = {
        {"BOOL", 0x01}, {"BIT", 0x01}, {"SINT", 0x02}, {"INT", 0x03}, {"DINT", 0x04}, {"USINT", 0x05},
        {"UINT", 0x06}, {"UDINT", 0x07}, {"REAL", 0x08}, {"OCTET_STRING", 0x0A}, {"UNICODE_STRING", 0x0B},
        {"DOMAIN", 0x0F}, {"INT24", 0x10}, {"LREAL", 0x11}, {"LINT", 0x15}, {"UINT24", 0x16},
        {"ULINT", 0x1B}, {"BYTE", 0x1E}, {"WORD", 0x1F}, {"DWORD", 0x20}};
    if (!name) return 0;
    for (size_t i = 0; i < sizeof t / sizeof t[0]; i++)
        if (!strcmp(name, t[i].n)) return t[i].code;
    if (!strncmp(name, "STRING", 6)) return 0x09;
    if (!strncmp(name, "BIT", 3) && name[3] >= '1' && name[3] <= '8' && !name[4]) return 0x2F + name[3] - '0';
    return 0;
}

static int access_code(const char *a) { return !a ? 0 : !strcasecmp(a, "rw") ? 1 : !strcasecmp(a, "wo") ? 2 : 0; }

static int mapping_code(const char *p)
{
    if (!p) return 0;
    return (strchr(p, 'R') || strchr(p, 'r') ? 1 : 0) | (strchr(p, 'T') || strchr(p, 't') ? 2 : 0);
}

typedef struct {
    int sub, bits, offs;
    char name[64];
    const char *type;
    cnx_xml *flags;
} od_ent;

/* Entries of an object, from the SubItems of its data type (an array SubItem gives one entry per
 * element); out may be NULL to count. */
static int od_entries(cnx_xml *dict, cnx_xml *obj, od_ent *out)
{
    cnx_xml *dt = datatype(dict, cnx_xml_text(obj, "Type"));
    int n = 0, next = 0;
    for (cnx_xml *si = cnx_xml_child(dt, "SubItem"); si; si = cnx_xml_next(si, "SubItem")) {
        const char *sidx = cnx_xml_text(si, "SubIdx");
        cnx_xml *adt = datatype(dict, cnx_xml_text(si, "Type"));
        cnx_xml *arr = cnx_xml_child(adt, "ArrayInfo");
        int offs = (int)num(cnx_xml_text(si, "BitOffs"), 0);
        if (!sidx && arr) {
            int lb = (int)num(cnx_xml_text(arr, "LBound"), 1), el = (int)num(cnx_xml_text(arr, "Elements"), 0);
            int bits = el > 0 ? (int)num(cnx_xml_text(adt, "BitSize"), 0) / el : 0;
            for (int k = 0; k < el; k++, n++) {
                if (!out) continue;
                out[n] = (od_ent){lb + k, bits, offs + k * bits, "", cnx_xml_text(adt, "BaseType"), cnx_xml_child(si, "Flags")};
                snprintf(out[n].name, sizeof out[n].name, "SubIndex %03d", lb + k);
            }
            next = lb + el;
            continue;
        }
        int sub = sidx ? (int)num(sidx, next) : next;
        if (out) {
            out[n] = (od_ent){sub, (int)num(cnx_xml_text(si, "BitSize"), 0), offs, "", cnx_xml_text(si, "Type"),
                              cnx_xml_child(si, "Flags")};
            snprintf(out[n].name, sizeof out[n].name, "%s", str(cnx_xml_text(si, "Name")));
        }
        n++;
        next = sub + 1;
    }
    return n;
}

static cnx_xml *od_object(cnx_xml *dict, uint16_t index)
{
    for (cnx_xml *o = cnx_xml_path(dict, "Objects/Object"); o; o = cnx_xml_next(o, "Object"))
        if ((uint16_t)num(cnx_xml_text(o, "Index"), -1) == index) return o;
    return NULL;
}

/* Default data/string/value of an Info element into the caller's fields. */
static void defaults(cnx_xml *info, int16_t *len, uint8_t *trunc, uint8_t *data, char *string, char *value)
{
    int n = hexbin(cnx_xml_text(info, "DefaultData"), data, 64);
    *len = (int16_t)(n > 32767 ? 32767 : n);
    *trunc = n > 64;
    cnx_copy_str(string, 64, str(cnx_xml_text(info, "DefaultString")));
    cnx_copy_str(value, 24, str(cnx_xml_text(info, "DefaultValue")));
}

/* ------------------------------------------------------------------ ENI */

static int deni_root(const cnx_xml *root)
{
    for (int i = 0; i < root->nattr; i++)
        if (!strncmp(root->attr[2 * i], "xmlns", 5) && !strcmp(root->attr[2 * i + 1], DENI_NS)) return 1;
    return 0;
}

/* Slave elements with an Info child, depth first in document order. */
static int eni_slaves(cnx_xml *n, cnx_xml **out, int cap, int k)
{
    for (cnx_xml *c = cnx_xml_child(n, NULL); c; c = cnx_xml_next(c, NULL)) {
        if (!strcmp(cnx_xml_name(c), "Slave") && cnx_xml_child(c, "Info")) { if (k < cap) out[k] = c; k++; }
        else k = eni_slaves(c, out, cap, k);
    }
    return k;
}

static int eni_check(cnx_master *m, cnx_xml *root)
{
    cnx_xml *sl[CNX_MAX_SLAVES + 1];
    if (strcmp(cnx_xml_name(root), "EtherCATConfig") && !deni_root(root)) return -41;
    int n = eni_slaves(root, sl, CNX_MAX_SLAVES + 1, 0);
    if (n == 0) return -41;
    if (!m->bound) return -6;
    if (n > m->nslaves) {
        cnx_log(0, "ENI: %d slaves configured, %d on adapter %s", n, m->nslaves, m->adapter);
        return -43;
    }
    for (int i = 0; i < n; i++) {
        int64_t v = num(cnx_xml_text(sl[i], "Info/VendorId"), -1), p = num(cnx_xml_text(sl[i], "Info/ProductCode"), -1);
        if (v < 0 || p < 0) return -41;
        const cnx_slave_def *d = &m->slaves[i + 1].def;
        if ((uint32_t)v != d->vendor || (uint32_t)p != d->product) {
            cnx_log(0, "ENI: slave %d is configured as vendor 0x%x product 0x%x, found vendor 0x%x product 0x%x",
                    i + 1, (unsigned)v, (unsigned)p, d->vendor, d->product);
            return -44;
        }
    }
    cnx_log(2, "ENI: %d configured slaves match adapter %s", n, m->adapter);
    return 0;
}

int cnx_config_load_text(cnx_master *m, const char *text)
{
    while (text && isspace((unsigned char)*text)) text++;
    if (!text || (*text != '<' && *text != '{' && strncmp(text, "\xEF\xBB\xBF<", 4))) return -4;
    if (*text == '{') return 0;
    cnx_xml *root = cnx_xml_parse(text);
    if (!root) return -40;
    int rc = eni_check(m, root);
    cnx_xml_free(root);
    return rc;
}

/* ------------------------------------------------------------------ named exports */

CNX_EXPORT int32_t EcEsi_LoadFile(const char *path)
{
    int added;
    cnx_lock();
    int f = load_file(path, &added);
    int n = f < 0 ? -1 : g_files[f].count;
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t EcEsi_LoadDirectory(const char *dir)
{
    cnx_lock();
    int n = load_dir(dir);
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t EcEsi_BindToSlave(int16_t m, int16_t s, const char *path)
{
    cnx_lock();
    int rc = bind_from_file(m, s, path);
    cnx_unlock();
    return rc == 0;
}

CNX_EXPORT int32_t SetSlaveEsiFile(int16_t m, int16_t s, const char *path)
{
    cnx_lock();
    int rc = bind_from_file(m, s, path);
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t EcEsi_AutoMatchAll(int16_t m)
{
    cnx_lock();
    int n = match_all(m);
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t EcEsi_ApplyAllSlaves(int16_t m)
{
    cnx_lock();
    int n = match_all(m);
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t EcEsi_MatchRevision(int32_t actual, int32_t configured, const char *rule)
{
    return rev_match((uint32_t)actual, (uint32_t)configured, rule);
}

CNX_EXPORT int32_t EcEsi_GetDeviceIdentity(int16_t m, int16_t s, int32_t *vid, int32_t *pc, int32_t *rev,
                                           char *name, int32_t len)
{
    cnx_lock();
    esi_device *d = bound_dev(m, s);
    if (d) {
        if (vid) *vid = (int32_t)dev_vendor(d);
        if (pc) *pc = (int32_t)d->product;
        if (rev) *rev = (int32_t)d->revision;
        cnx_copy_str(name, len, str(cnx_xml_text(d->dev, "Type")));
    }
    cnx_unlock();
    return d ? 0 : -1;
}

/* -1 = no bound device; 0 free run, 2 SYNC0, 3 SYNC0 and SYNC1 (from AssignActivate). */
CNX_EXPORT int32_t EcEsi_GetDeviceDcSyncMode(int16_t m, int16_t s)
{
    uint16_t aa = 0;
    cnx_lock();
    esi_device *d = bound_dev(m, s);
    int mode = !d ? -1 : !dc_assign(d, &aa) || !(aa & 0x0200) ? 0 : (aa & 0x0400) ? 3 : 2;
    cnx_unlock();
    return mode;
}

CNX_EXPORT int32_t GetSlaveHasEsi(int16_t m, int16_t s)
{
    cnx_lock();
    int has = bound_dev(m, s) != NULL;
    cnx_unlock();
    return has;
}

/* The bound file's EtherCATInfo Version. */
CNX_EXPORT int32_t GetSlaveEsiVersion(int16_t m, int16_t s, char *buf, int32_t len)
{
    cnx_lock();
    esi_device *d = bound_dev(m, s);
    const char *v = d ? cnx_xml_attr(dev_doc(d), "Version") : NULL;
    if (v) cnx_copy_str(buf, len, v);
    cnx_unlock();
    return v != NULL;
}

/* The bound file's Vendor/Name; its length, 0 when none. */
CNX_EXPORT int32_t GetSlaveVendorName(int16_t m, int16_t s, char *buf, int32_t len)
{
    cnx_lock();
    esi_device *d = bound_dev(m, s);
    int n = d ? cnx_copy_str(buf, len, str(cnx_xml_text(dev_doc(d), "Vendor/Name"))) : 0;
    cnx_unlock();
    return n;
}

/* ------------------------------------------------------------------ D_ family (EsiNative.Lib) */

CNX_EXPORT int32_t D_1615(const char *path)
{
    int added;
    cnx_lock();
    int f = load_file(path, &added);
    cnx_unlock();
    return f < 0 ? -1 : added;
}

CNX_EXPORT int32_t D_1616(const char *dir)
{
    cnx_lock();
    int n = load_dir(dir);
    cnx_unlock();
    return n < 0 ? 0 : n;
}

CNX_EXPORT void D_1617(void)
{
    cnx_lock();
    clear_all();
    cnx_unlock();
}

CNX_EXPORT int32_t D_1618(void) { return g_ndevs; }

CNX_EXPORT int32_t D_1890(int32_t *count)
{
    if (count) *count = g_nfiles;
    return 0;
}

CNX_EXPORT int32_t D_1891(int32_t i, char *path, int32_t len, int32_t *count)
{
    cnx_lock();
    int ok = i >= 0 && i < g_nfiles;
    if (ok) {
        cnx_copy_str(path, len, g_files[i].path);
        if (count) *count = g_files[i].count;
    }
    cnx_unlock();
    return ok ? 0 : -1;
}

/* flags bit 0: the device declares DC op modes. */
CNX_EXPORT int32_t D_1874(int32_t i, int32_t *vid, int32_t *pc, int32_t *rev, char *name, int32_t len, int32_t *flags)
{
    cnx_lock();
    esi_device *d = dev_at(i);
    if (d) {
        if (vid) *vid = (int32_t)dev_vendor(d);
        if (pc) *pc = (int32_t)d->product;
        if (rev) *rev = (int32_t)d->revision;
        if (flags) *flags = cnx_xml_path(d->dev, "Dc/OpMode") != NULL;
        cnx_copy_str(name, len, str(cnx_xml_text(d->dev, "Type")));
    }
    cnx_unlock();
    return d ? 0 : -1;
}

CNX_EXPORT int32_t D_1875(int32_t vid, int32_t pc, int32_t rev, int32_t *out)
{
    int hit = -1;
    cnx_lock();
    for (int i = 0; i < g_ndevs && hit < 0; i++)
        if (dev_vendor(&g_devs[i]) == (uint32_t)vid && g_devs[i].product == (uint32_t)pc
            && (rev == -1 || g_devs[i].revision == (uint32_t)rev)) hit = i;
    cnx_unlock();
    if (hit >= 0 && out) *out = hit;
    return hit >= 0 ? 0 : -1;
}

CNX_EXPORT int32_t D_1876(int32_t i, int32_t field, int32_t index, char *buf, int32_t len)
{
    char tmp[128];
    (void)index;
    cnx_lock();
    esi_device *d = dev_at(i);
    const char *t = d ? device_text(d, field, tmp, sizeof tmp) : NULL;
    int n = t ? cnx_copy_str(buf, len, t) : -1;
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t D_1878(int32_t i, int32_t *foe, int32_t *eoe, int32_t *coe, int32_t *soe, int32_t *voe, int32_t *aoe)
{
    cnx_lock();
    esi_device *d = dev_at(i);
    cnx_xml *mb = d ? cnx_xml_child(d->dev, "Mailbox") : NULL;
    if (d) {
        if (foe) *foe = cnx_xml_child(mb, "FoE") != NULL;
        if (eoe) *eoe = cnx_xml_child(mb, "EoE") != NULL;
        if (coe) *coe = cnx_xml_child(mb, "CoE") != NULL;
        if (soe) *soe = cnx_xml_child(mb, "SoE") != NULL;
        if (voe) *voe = cnx_xml_child(mb, "VoE") != NULL;
        if (aoe) *aoe = cnx_xml_child(mb, "AoE") != NULL;
    }
    cnx_unlock();
    return d ? 0 : -1;
}

/* EEPROM: ByteSize and the Data (or ConfigData) hex text; NULL/0 probes for the text length. */
CNX_EXPORT int32_t D_1781(const char *path, int32_t i, int32_t *size, uint8_t *buf, int32_t len, int32_t *out_len)
{
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    cnx_xml *ee = d ? cnx_xml_child(d->dev, "Eeprom") : NULL;
    if (ee) {
        const char *t = cnx_xml_text(ee, "Data");
        t = str(t ? t : cnx_xml_text(ee, "ConfigData"));
        int n = (int)strlen(t);
        if (buf && len > 0 && n > len) n = len;
        if (buf && len > 0) memcpy(buf, t, (size_t)n);
        if (size) *size = (int32_t)num(cnx_xml_text(ee, "ByteSize"), 0);
        if (out_len) *out_len = n;
    }
    cnx_unlock();
    return ee ? 0 : -1;
}

/* Eeprom/BootStrap: four little-endian words (receive mailbox offset and size, send offset and size). */
CNX_EXPORT int32_t D_1782(const char *path, int32_t i, int16_t *rx, int16_t *rx_size, int16_t *tx, int16_t *tx_size)
{
    uint8_t b[8];
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    int ok = d && hexbin(cnx_xml_text(d->dev, "Eeprom/BootStrap"), b, 8) >= 8;
    cnx_unlock();
    if (!ok) return -1;
    if (rx) *rx = (int16_t)(b[0] | b[1] << 8);
    if (rx_size) *rx_size = (int16_t)(b[2] | b[3] << 8);
    if (tx) *tx = (int16_t)(b[4] | b[5] << 8);
    if (tx_size) *tx_size = (int16_t)(b[6] | b[7] << 8);
    return 0;
}

CNX_EXPORT int32_t D_1783(const char *path, int32_t i, int32_t *electrical)
{
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    int64_t v = d ? num(cnx_xml_text(d->dev, "Electrical/EBusCurrent"), INT64_MIN) : INT64_MIN;
    cnx_unlock();
    if (v == INT64_MIN) return -1;
    if (electrical) *electrical = (int32_t)v;
    return 0;
}

/* Port i from the Physics string: name "Port A".., link its type (MII, EBUS, HOT_CONNECT, NONE). */
CNX_EXPORT int32_t D_1784(const char *path, int32_t i, int32_t port, char *name, int32_t nlen, char *link, int32_t llen)
{
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    const char *ph = d ? str(cnx_xml_attr(d->dev, "Physics")) : "";
    int ok = port >= 0 && port < (int)strlen(ph);
    if (ok) {
        char n[16];
        snprintf(n, sizeof n, "Port %c", 'A' + port);
        cnx_copy_str(name, nlen, n);
        cnx_copy_str(link, llen, port_type(ph[port]));
    }
    cnx_unlock();
    return ok ? 0 : -1;
}

CNX_EXPORT int32_t D_1785(const char *path, int32_t i, int32_t type, int32_t index, int16_t *pdo_index, char *name,
                          int32_t nlen, int32_t *fixed, int32_t *mandatory, int8_t *sm, int32_t *entry_count,
                          int16_t *r1, int16_t *r2, int16_t *r3, int32_t r)
{
    (void)r1; (void)r2; (void)r3; (void)r;
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    cnx_xml *p = d ? pdo_nth(d, type, index) : NULL;
    if (p) {
        if (pdo_index) *pdo_index = (int16_t)num(cnx_xml_text(p, "Index"), 0);
        cnx_copy_str(name, nlen, str(cnx_xml_text(p, "Name")));
        if (fixed) *fixed = flag(cnx_xml_attr(p, "Fixed")) > 0;
        if (mandatory) *mandatory = flag(cnx_xml_attr(p, "Mandatory")) > 0;
        if (sm) *sm = (int8_t)num(cnx_xml_attr(p, "Sm"), -1);
        if (entry_count) *entry_count = cnx_xml_count(p, "Entry");
    }
    cnx_unlock();
    return p ? 0 : -1;
}

CNX_EXPORT int32_t D_1786(const char *path, int32_t i, int32_t *sdo, int32_t *info, int32_t *assign, int32_t *config,
                          int32_t *upload, int32_t *diag, int32_t *flags)
{
    cnx_lock();
    int rc = coe_details(dev_in_file(path, i), sdo, info, assign, config, upload, diag, flags);
    cnx_unlock();
    return rc;
}

CNX_EXPORT int32_t D_2036(int16_t m, int16_t s, int32_t *sdo, int32_t *info, int32_t *assign, int32_t *config,
                          int32_t *upload, int32_t *diag, int32_t *flags)
{
    cnx_lock();
    int rc = coe_details(bound_dev(m, s), sdo, info, assign, config, upload, diag, flags);
    cnx_unlock();
    return rc;
}

/* DC op mode: dcMode = AssignActivate, syncNType = the @Factor of CycleTimeSyncN (1 when absent). */
CNX_EXPORT int32_t D_1787(const char *path, int32_t i, int32_t mode, int32_t *dc_mode, int64_t *cycle0,
                          int32_t *sync0_type, int64_t *shift0, int64_t *cycle1, int32_t *sync1_type, int64_t *shift1,
                          int32_t *has_sync1)
{
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    cnx_xml *o = d ? cnx_xml_nth(cnx_xml_child(d->dev, "Dc"), "OpMode", mode) : NULL;
    if (o) {
        cnx_xml *c0 = cnx_xml_child(o, "CycleTimeSync0"), *c1 = cnx_xml_child(o, "CycleTimeSync1");
        int32_t aa = (int32_t)num(cnx_xml_text(o, "AssignActivate"), 0);
        if (dc_mode) *dc_mode = aa;
        if (cycle0) *cycle0 = num(cnx_xml_text(c0, NULL), 0);
        if (sync0_type) *sync0_type = (int32_t)num(cnx_xml_attr(c0, "Factor"), 1);
        if (shift0) *shift0 = num(cnx_xml_text(o, "ShiftTimeSync0"), 0);
        if (cycle1) *cycle1 = num(cnx_xml_text(c1, NULL), 0);
        if (sync1_type) *sync1_type = (int32_t)num(cnx_xml_attr(c1, "Factor"), 1);
        if (shift1) *shift1 = num(cnx_xml_text(o, "ShiftTimeSync1"), 0);
        if (has_sync1) *has_sync1 = c1 != NULL || (aa & 0x0400);
    }
    cnx_unlock();
    return o ? 0 : -1;
}

/* Sync manager: type 1 MBoxOut, 2 MBoxIn, 3 Outputs, 4 Inputs (0 other); flags 1 Virtual, 2 OpOnly. */
CNX_EXPORT int32_t D_1788(const char *path, int32_t i, int32_t smi, char *name, int32_t nlen, int16_t *start,
                          int16_t *len, int8_t *ctrl, int32_t *enabled, int16_t *type, int16_t *flags)
{
    static const char *types[] = {"MBoxOut", "MBoxIn", "Outputs", "Inputs"};
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    cnx_xml *sm = d ? cnx_xml_nth(d->dev, "Sm", smi) : NULL;
    if (sm) {
        const char *t = str(cnx_xml_text(sm, NULL));
        cnx_copy_str(name, nlen, t);
        if (start) *start = (int16_t)num(cnx_xml_attr(sm, "StartAddress"), 0);
        if (len) *len = (int16_t)num(cnx_xml_attr(sm, "DefaultSize"), 0);
        if (ctrl) *ctrl = (int8_t)num(cnx_xml_attr(sm, "ControlByte"), 0);
        if (enabled) *enabled = flag(cnx_xml_attr(sm, "Enable")) > 0;
        if (type) {
            *type = 0;
            for (int k = 0; k < 4; k++) if (!strcmp(t, types[k])) *type = (int16_t)(k + 1);
        }
        if (flags) *flags = (int16_t)((flag(cnx_xml_attr(sm, "Virtual")) > 0) | (flag(cnx_xml_attr(sm, "OpOnly")) > 0) << 1);
    }
    cnx_unlock();
    return sm ? 0 : -1;
}

/* Mailbox/Timeout: RequestTimeout and ResponseTimeout in ms, 0 when not declared. */
CNX_EXPORT int32_t D_1892(const char *path, int32_t i, int32_t *rx, int32_t *tx)
{
    cnx_lock();
    esi_device *d = dev_in_file(path, i);
    if (d) {
        if (rx) *rx = (int32_t)num(cnx_xml_text(d->dev, "Mailbox/Timeout/RequestTimeout"), 0);
        if (tx) *tx = (int32_t)num(cnx_xml_text(d->dev, "Mailbox/Timeout/ResponseTimeout"), 0);
    }
    cnx_unlock();
    return d ? 0 : -1;
}

/* 1 = the bound device declares an AssignActivate, 0 = it declares none, -1 = no bound device. */
CNX_EXPORT int32_t D_1893(int16_t m, int16_t s, int16_t *aa)
{
    uint16_t v = 0;
    cnx_lock();
    esi_device *d = bound_dev(m, s);
    int rc = !d ? -1 : dc_assign(d, &v);
    cnx_unlock();
    if (rc == 1 && aa) *aa = (int16_t)v;
    return rc;
}

CNX_EXPORT int32_t D_1879(int32_t i, int32_t *count)
{
    cnx_lock();
    esi_device *d = dev_at(i);
    if (d && count) *count = cnx_xml_count(cnx_xml_path(d->dev, "Mailbox/CoE"), "InitCmd");
    cnx_unlock();
    return d ? 0 : -1;
}

/* InitCmd k: transition IP 0, PS 1, SO 2, OS 3, SP 4, PI 5 (its first Transition); data_len is the full
 * length of Data even when it exceeds the 256-byte buffer. */
CNX_EXPORT int32_t D_1880(int32_t i, int32_t k, esi_init_cmd *out)
{
    static const char *tr[] = {"IP", "PS", "SO", "OS", "SP", "PI"};
    if (!out || out->size != (int32_t)sizeof *out) return -2;
    cnx_lock();
    esi_device *d = dev_at(i);
    cnx_xml *c = d ? cnx_xml_nth(cnx_xml_path(d->dev, "Mailbox/CoE"), "InitCmd", k) : NULL;
    if (c) {
        memset(out, 0, sizeof *out);
        out->size = (int32_t)sizeof *out;
        out->version = 1;
        out->index = (int16_t)num(cnx_xml_text(c, "Index"), 0);
        out->sub_index = (uint8_t)num(cnx_xml_text(c, "SubIndex"), 0);
        out->ccs = 1;
        const char *t = cnx_xml_text(c, "Transition");
        for (int n = 0; t && n < 6; n++)
            if (!strcmp(t, tr[n])) { out->transition = (uint8_t)n; out->transition_explicit = 1; }
        out->complete_access = flag(cnx_xml_attr(c, "CompleteAccess")) > 0;
        out->data_len = hexbin(cnx_xml_text(c, "Data"), out->data, (int)sizeof out->data);
        cnx_copy_str(out->comment, sizeof out->comment, str(cnx_xml_text(c, "Comment")));
    }
    cnx_unlock();
    return c ? 0 : -1;
}

CNX_EXPORT int32_t D_1881(int32_t i, int32_t type, int16_t pdo_index, void *buf, int32_t cap, int32_t *count)
{
    cnx_lock();
    esi_device *d = dev_at(i);
    cnx_xml *p = d ? pdo_find(d, type, (uint16_t)pdo_index) : NULL;
    int n = p ? cnx_xml_count(p, "Entry") : -1;
    if (p && (!buf || cap <= 0)) {                 /* probe: the count only */
        if (count) *count = n;
        n = 0;
    } else if (p && ((esi_pdo_entry *)buf)->size != (int32_t)sizeof(esi_pdo_entry)) {
        n = -2;
    } else if (p) {
        if (n > cap) n = cap;
        cnx_xml *e = cnx_xml_child(p, "Entry");
        for (int k = 0; k < n; k++, e = cnx_xml_next(e, "Entry")) {
            esi_pdo_entry *o = (esi_pdo_entry *)buf + k;
            memset(o, 0, sizeof *o);
            o->size = (int32_t)sizeof *o;
            o->version = 1;
            o->index = (int16_t)num(cnx_xml_text(e, "Index"), 0);
            o->sub_index = (uint8_t)num(cnx_xml_text(e, "SubIndex"), 0);
            o->bit_len = (int32_t)num(cnx_xml_text(e, "BitLen"), 0);
            cnx_copy_str(o->name, sizeof o->name, str(cnx_xml_text(e, "Name")));
            cnx_copy_str(o->type_name, sizeof o->type_name, str(cnx_xml_text(e, "DataType")));
        }
        if (count) *count = n;
    }
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t D_1882(int32_t i, int32_t type, int16_t pdo_index, int16_t *ex, int32_t cap, int32_t *count)
{
    cnx_lock();
    esi_device *d = dev_at(i);
    cnx_xml *p = d ? pdo_find(d, type, (uint16_t)pdo_index) : NULL;
    int n = p ? cnx_xml_count(p, "Exclude") : -1;
    if (p && ex && cap > 0) {
        if (n > cap) n = cap;
        cnx_xml *e = cnx_xml_child(p, "Exclude");
        for (int k = 0; k < n; k++, e = cnx_xml_next(e, "Exclude")) ex[k] = (int16_t)num(cnx_xml_text(e, NULL), 0);
    }
    cnx_unlock();
    if (n >= 0 && count) *count = n;
    return n < 0 ? -1 : (ex && cap > 0 ? n : 0);
}

CNX_EXPORT int32_t D_1883(int32_t i, int32_t *count)
{
    cnx_lock();
    esi_device *d = dev_at(i);
    if (d && count) *count = cnx_xml_count(cnx_xml_path(dictionary(d), "Objects"), "Object");
    cnx_unlock();
    return d ? 0 : -1;
}

CNX_EXPORT int32_t D_1884(int32_t i, int32_t k, esi_od_object *out)
{
    if (!out || out->size != (int32_t)sizeof *out) return -2;
    cnx_lock();
    esi_device *d = dev_at(i);
    cnx_xml *dict = d ? dictionary(d) : NULL;
    cnx_xml *o = cnx_xml_nth(cnx_xml_child(dict, "Objects"), "Object", k);
    if (o) {
        int n = od_entries(dict, o, NULL);
        od_ent *e = n > 0 ? calloc((size_t)n, sizeof *e) : NULL;
        if (e) od_entries(dict, o, e);
        const char *type = cnx_xml_text(o, "Type");
        memset(out, 0, sizeof *out);
        out->size = (int32_t)sizeof *out;
        out->version = 1;
        out->index = (int16_t)num(cnx_xml_text(o, "Index"), 0);
        out->bit_size = (int16_t)num(cnx_xml_text(o, "BitSize"), 0);
        out->data_type = (int16_t)type_code(type);
        out->object_code = n > 0 ? 9 : 7;
        for (int s = 0; e && s < n; s++) if (e[s].sub > out->max_sub) out->max_sub = (uint8_t)e[s].sub;
        out->access = (uint8_t)access_code(cnx_xml_text(o, "Flags/Access"));
        out->pdo_mapping = (uint8_t)mapping_code(cnx_xml_text(o, "Flags/PdoMapping"));
        out->entry_count = n;
        cnx_copy_str(out->name, sizeof out->name, str(cnx_xml_text(o, "Name")));
        cnx_copy_str(out->type_name, sizeof out->type_name, str(type));
        defaults(cnx_xml_child(o, "Info"), &out->default_len, &out->default_truncated, out->default_data,
                 out->default_string, out->default_value);
        free(e);
    }
    cnx_unlock();
    return o ? 0 : -1;
}

CNX_EXPORT int32_t D_1886(int32_t i, int16_t index, int32_t *count)
{
    cnx_lock();
    esi_device *d = dev_at(i);
    cnx_xml *dict = d ? dictionary(d) : NULL;
    cnx_xml *o = od_object(dict, (uint16_t)index);
    if (o && count) *count = od_entries(dict, o, NULL);
    cnx_unlock();
    return o ? 0 : -1;
}

/* Entries of object index; defaults come from the object's Info/SubItem of the same name. */
CNX_EXPORT int32_t D_1887(int32_t i, int16_t index, void *buf, int32_t cap, int32_t *count)
{
    if (!buf || cap <= 0 || ((esi_od_entry *)buf)->size != (int32_t)sizeof(esi_od_entry)) return -2;
    cnx_lock();
    esi_device *d = dev_at(i);
    cnx_xml *dict = d ? dictionary(d) : NULL;
    cnx_xml *o = od_object(dict, (uint16_t)index);
    int n = o ? od_entries(dict, o, NULL) : -1;
    od_ent *e = n > 0 ? calloc((size_t)n, sizeof *e) : NULL;
    if (e) od_entries(dict, o, e);
    if (n > cap) n = cap;
    for (int k = 0; e && k < n; k++) {
        esi_od_entry *out = (esi_od_entry *)buf + k;
        memset(out, 0, sizeof *out);
        out->size = (int32_t)sizeof *out;
        out->version = 1;
        out->sub_index = (int16_t)e[k].sub;
        out->bit_length = (int16_t)e[k].bits;
        out->bit_offset = (int16_t)e[k].offs;
        out->data_type = (int16_t)type_code(e[k].type);
        const char *acc = cnx_xml_text(e[k].flags, "Access");
        out->access = (uint8_t)access_code(acc ? acc : cnx_xml_text(o, "Flags/Access"));
        out->pdo_mapping = (uint8_t)mapping_code(cnx_xml_text(e[k].flags, "PdoMapping"));
        cnx_copy_str(out->name, sizeof out->name, e[k].name);
        cnx_copy_str(out->type_name, sizeof out->type_name, str(e[k].type));
        cnx_xml *si = cnx_xml_path(o, "Info/SubItem");
        while (si && strcmp(str(cnx_xml_text(si, "Name")), e[k].name)) si = cnx_xml_next(si, "SubItem");
        defaults(cnx_xml_child(si, "Info"), &out->default_len, &out->default_truncated, out->default_data,
                 out->default_string, out->default_value);
    }
    free(e);
    cnx_unlock();
    if (n >= 0 && count) *count = n;
    return n;
}
