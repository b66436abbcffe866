/*
 * Stand-in for the native library Calnovex.Core: CoE. It simulates each slave's object dictionary
 * and the mailbox services on it: SDO upload and download (also complete access), SDO Information
 * (SOEM ODlist/OElist layouts), the not-present abort cache, SDO statistics, the emergency ring,
 * the diagnosis history 0x10F3, modular device lists (0xF030/0xF050), a CiA 402 drive and the
 * master's own object dictionary (ETG.1510, slave 0).
 *
 * Every slave gets an OD when SetNetwork binds it, seeded from the segment file: 0x1000, 0x1001,
 * 0x1008, 0x1009, 0x100A, 0x1018, 0x10F3, 0x1C00, and from its PDO lines 0x16xx/0x1Axx and
 * 0x1C12/0x1C13 (mapped objects that no "object" line declares are added as plain unsigned
 * values, rw for outputs and ro for inputs). SDOs reach a slave only with mbx=coe, in PREOP,
 * SAFEOP or OP; otherwise the mailbox answers nothing (WKC 0). Lines of a slave read here:
 *   object <index>:<sub> <type> <access> <value> [name...]
 *       type BOOL INT8 INT16 INT32 INT64 UINT8 UINT16 UINT32 UINT64 REAL32 REAL64 BIT1..BIT8,
 *       STRING/OCTET/UNICODE with an optional byte size, e.g. STRING(16) (OCTET values in hex);
 *       access ro, rw, wo, or rwp (writable in PREOP only); sub-index in hex; a "quoted" value
 *       keeps its spaces. An object line overrides a seeded entry. Sub-index 0 of a record
 *       defaults to the number of its entries.
 *   loopback <in>=<out> ...     entry <in> takes the value of entry <out> whenever it is read
 *   cia402 [modes=<0x6502 mask>]  a CiA 402 drive: 0x1000 = 0x00000192, 0x6040 controlword,
 *       0x6041 statusword (follows the controlword at once), 0x6060/0x6061 modes, target and
 *       actual position (0x607A/0x6064), velocity (0x60FF/0x606C) and torque (0x6071/0x6077),
 *       each actual value following its target.
 *   module <slot> <configured ident|-> [<detected ident|->]   MDP slot: 0xF030 and 0xF050 (the
 *       detected ident defaults to the configured one), with 0xF000 (distance 0x10, slots).
 * Simulation commands (CalnovexSimControl):
 *   emcy <m> <s> <code> <error register> [<5 data bytes>]   an emergency arrives
 *   diag <m> <s> <code> [<flags> [<text id>]]               a message in the diagnosis history
 * An emergency lands in the slave's ring (EmcyGetHistory) and 0x1001, and fires the emergency
 * callback as (m, s, code, data[0], error register, data[1..2], data[3..4]).
 * The master's OD (slave 0 of SDOread/SDOwrite, Etg1510_*) is computed from the slave table:
 * 0x1000, 0x1008-0x100A, 0x1018, and per slave n 0x8000+n (configuration), 0x9000+n (information)
 * and 0xA000+n (diagnosis; link preset :05 and :11 are writable). Where an abort code crosses as
 * 16 bits (SDO Information, ETG.1510), it is the high word of the CiA 301 code.
 */
#include "calnovex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ABORT_UNSUPPORTED  0x06010000u
#define ABORT_WRITE_ONLY   0x06010001u
#define ABORT_READ_ONLY    0x06010002u
#define ABORT_NO_OBJECT    0x06020000u
#define ABORT_LENGTH       0x06070010u
#define ABORT_TOO_LONG     0x06070012u
#define ABORT_TOO_SHORT    0x06070013u
#define ABORT_NO_SUB       0x06090011u
#define ABORT_TOO_HIGH     0x06090031u
#define ABORT_STATE        0x08000022u

#define READ_ANY   0x07
#define WRITE_ANY  0x38
#define EMCY_MAX   32
#define DIAG_MAX   16
#define NPC_MAX    64

typedef struct {
    int      present;
    uint16_t type, bits, access;
    char     name[41];
    int      cap, len;      /* bytes held and bytes in use (strings may be shorter) */
    uint8_t *data;
} od_entry;

typedef struct {
    uint16_t  index;
    char      name[41];
    int       nsub;         /* highest sub-index + 1 */
    od_entry *sub;
} od_object;

enum { FOLLOW_COPY, FOLLOW_SW402, FOLLOW_DIAGNEW };
typedef struct { uint16_t dst; uint8_t dsub; uint16_t src; uint8_t ssub; int kind; } od_follow;

typedef struct {
    od_object *obj;
    int        nobj, cap;
    od_follow  follow[32];
    int        nfollow;
    struct { uint16_t code; uint8_t reg, data[5]; uint32_t ms; } emcy[EMCY_MAX];
    int        emcy_n, emcy_next;
    struct { uint16_t index; uint8_t sub; uint32_t abort; } npc[NPC_MAX];
    int        npc_n;
    uint32_t   requests, timeouts;
    int        diag_count;
    uint8_t    link_preset, no_auto_link;   /* the master OD's 0xAnnn:05 and :11 */
} slave_od;

static slave_od g_od[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

static slave_od *od_of(cnx_master *m, int s) { return &g_od[m->index][s]; }

/* ------------------------------------------------------------------ data types */

static const struct { const char *name; uint16_t code, bits; } k_types[] = {
    {"BOOL", 0x0001, 1},    {"INT8", 0x0002, 8},    {"INT16", 0x0003, 16},  {"INT32", 0x0004, 32},
    {"UINT8", 0x0005, 8},   {"UINT16", 0x0006, 16}, {"UINT32", 0x0007, 32}, {"REAL32", 0x0008, 32},
    {"STRING", 0x0009, 0},  {"OCTET", 0x000A, 0},   {"UNICODE", 0x000B, 0}, {"REAL64", 0x0011, 64},
    {"INT64", 0x0015, 64},  {"UINT64", 0x001B, 64},
};

static int is_string(uint16_t t) { return t == 0x0009 || t == 0x000A || t == 0x000B; }
static int is_bit(uint16_t t)    { return t == 0x0001 || (t >= 0x0030 && t <= 0x0037); }

static uint64_t get_le(const uint8_t *p, int n)
{
    uint64_t v = 0;
    for (int i = n - 1; i >= 0; i--) v = v << 8 | p[i];
    return v;
}

static void put_le(uint8_t *p, int n, uint64_t v)
{
    for (int i = 0; i < n; i++) p[i] = (uint8_t)(v >> (8 * i));
}

/* ------------------------------------------------------------------ OD store */

static od_object *obj_find(slave_od *so, uint16_t index)
{
    for (int i = 0; i < so->nobj; i++)
        if (so->obj[i].index == index) return &so->obj[i];
    return NULL;
}

static od_entry *ent(od_object *o, int sub)
{
    return (o && sub < o->nsub && o->sub[sub].present) ? &o->sub[sub] : NULL;
}

/* Defines entry index:sub (the object is made when new, kept in index order), zero-filled. */
static od_entry *ent_put(slave_od *so, uint16_t index, int sub, uint16_t type, int bits, uint16_t access,
                         const char *objname, const char *name)
{
    od_object *o = obj_find(so, index);
    if (!o) {
        if (so->nobj == so->cap) {
            so->cap = so->cap ? so->cap * 2 : 32;
            so->obj = realloc(so->obj, (size_t)so->cap * sizeof *so->obj);
        }
        int at = 0;
        while (at < so->nobj && so->obj[at].index < index) at++;
        memmove(&so->obj[at + 1], &so->obj[at], (size_t)(so->nobj - at) * sizeof *so->obj);
        so->nobj++;
        o = &so->obj[at];
        memset(o, 0, sizeof *o);
        o->index = index;
        snprintf(o->name, sizeof o->name, "%s", objname && *objname ? objname : name);
    } else if (sub == 0 && objname && *objname) {
        snprintf(o->name, sizeof o->name, "%s", objname);
    }
    if (sub >= o->nsub) {
        o->sub = realloc(o->sub, (size_t)(sub + 1) * sizeof *o->sub);
        memset(&o->sub[o->nsub], 0, (size_t)(sub + 1 - o->nsub) * sizeof *o->sub);
        o->nsub = sub + 1;
    }
    od_entry *e = &o->sub[sub];
    free(e->data);
    memset(e, 0, sizeof *e);
    e->present = 1;
    e->type = type;
    e->bits = (uint16_t)bits;
    e->access = access;
    e->cap = (bits + 7) / 8;
    e->len = is_string(type) ? 0 : e->cap;
    e->data = calloc(1, (size_t)(e->cap ? e->cap : 1));
    snprintf(e->name, sizeof e->name, "%s", name ? name : "");
    return e;
}

static void seed(slave_od *so, uint16_t index, int sub, uint16_t type, uint16_t access, uint64_t v,
                 const char *objname, const char *name)
{
    int bits = 0;
    for (size_t i = 0; i < sizeof k_types / sizeof k_types[0]; i++)
        if (k_types[i].code == type) bits = k_types[i].bits;
    od_entry *e = ent_put(so, index, sub, type, bits, access, objname, name);
    put_le(e->data, e->cap, v);
}

static void seed_str(slave_od *so, uint16_t index, const char *text, const char *name)
{
    int n = (int)strlen(text);
    od_entry *e = ent_put(so, index, 0, 0x0009, (n ? n : 1) * 8, READ_ANY, name, name);
    memcpy(e->data, text, (size_t)n);
    e->len = n;
}

static void od_free(slave_od *so)
{
    for (int i = 0; i < so->nobj; i++) {
        for (int k = 0; k < so->obj[i].nsub; k++) free(so->obj[i].sub[k].data);
        free(so->obj[i].sub);
    }
    free(so->obj);
    memset(so, 0, sizeof *so);
}

/* 7 VAR, 8 ARRAY (entries 1..n of one type), 9 RECORD */
static int obj_code(const od_object *o)
{
    if (o->nsub <= 1) return 7;
    uint16_t t = 0;
    for (int k = 1; k < o->nsub; k++) {
        if (!o->sub[k].present) continue;
        if (!t) t = o->sub[k].type;
        else if (o->sub[k].type != t) return 9;
    }
    return 8;
}

static uint16_t obj_type(const od_object *o)
{
    int code = obj_code(o);
    if (code == 7) return o->sub[0].type;
    if (code == 8)
        for (int k = 1; k < o->nsub; k++)
            if (o->sub[k].present) return o->sub[k].type;
    return 0;
}

static void npc_reset(slave_od *so) { so->npc_n = 0; }

/* ------------------------------------------------------------------ seeding from the segment */

/* Splits the next word off *p; a "quoted" word keeps its spaces. NULL at the end of the line. */
static char *word(char **p)
{
    char *s = *p;
    while (*s == ' ' || *s == '\t') s++;
    if (!*s) { *p = s; return NULL; }
    char *w = s;
    if (*s == '"') {
        w = ++s;
        while (*s && *s != '"') s++;
    } else {
        while (*s && *s != ' ' && *s != '\t') s++;
    }
    if (*s) *s++ = 0;
    *p = s;
    return w;
}

static int parse_ref(const char *w, uint16_t *index, uint8_t *sub)
{
    char *end;
    unsigned long i = strtoul(w, &end, 0);
    if (*end != ':') return 0;
    *index = (uint16_t)i;
    *sub = (uint8_t)strtoul(end + 1, NULL, 16);
    return 1;
}

static uint16_t parse_access(const char *w)
{
    if (!strcmp(w, "ro")) return READ_ANY;
    if (!strcmp(w, "wo")) return WRITE_ANY;
    if (!strcmp(w, "rwp")) return READ_ANY | 0x08;
    if (!strcmp(w, "rw")) return READ_ANY | WRITE_ANY;
    return (uint16_t)strtoul(w, NULL, 0);
}

/* object <index>:<sub> <type> <access> <value> [name...] */
static void object_line(slave_od *so, char *p)
{
    char *ref = word(&p), *type = word(&p), *acc = word(&p), *val = word(&p);
    uint16_t index;
    uint8_t sub;
    if (!val || !parse_ref(ref, &index, &sub)) return;
    while (*p == ' ') p++;
    const char *name = p;
    uint16_t code = 0;
    int bits = 0, size = -1;
    char tn[16];
    snprintf(tn, sizeof tn, "%.*s", (int)strcspn(type, "("), type);
    if (strchr(type, '(')) size = atoi(strchr(type, '(') + 1);
    for (size_t i = 0; i < sizeof k_types / sizeof k_types[0]; i++)
        if (!strcmp(tn, k_types[i].name)) { code = k_types[i].code; bits = k_types[i].bits; }
    if (!strncmp(tn, "BIT", 3) && tn[3] >= '1' && tn[3] <= '8') { bits = tn[3] - '0'; code = (uint16_t)(0x002F + bits); }
    if (!code) return;
    uint8_t raw[256];
    int n = 0;
    if (code == 0x0009) {
        n = (int)strlen(val) < 256 ? (int)strlen(val) : 255;
        memcpy(raw, val, (size_t)n);
    } else if (code == 0x000B) {
        for (; val[n / 2] && n < 254; n += 2) { raw[n] = (uint8_t)val[n / 2]; raw[n + 1] = 0; }
    } else if (code == 0x000A) {
        for (; val[2 * n] && val[2 * n + 1] && n < 255; n++) {
            char h[3] = {val[2 * n], val[2 * n + 1], 0};
            raw[n] = (uint8_t)strtoul(h, NULL, 16);
        }
    }
    if (is_string(code)) bits = 8 * (size > 0 ? size : (n ? n : 1));
    od_entry *e = ent_put(so, index, sub, code, bits, parse_access(acc), sub == 0 ? name : NULL, name);
    if (is_string(code)) {
        e->len = n < e->cap ? n : e->cap;
        memcpy(e->data, raw, (size_t)e->len);
    } else if (code == 0x0008) {
        float f = strtof(val, NULL);
        memcpy(e->data, &f, 4);
    } else if (code == 0x0011) {
        double d = strtod(val, NULL);
        memcpy(e->data, &d, 8);
    } else {
        put_le(e->data, e->cap, val[0] == '-' ? (uint64_t)strtoll(val, NULL, 0) : strtoull(val, NULL, 0));
    }
}

static void add_follow(slave_od *so, uint16_t dst, uint8_t dsub, uint16_t src, uint8_t ssub, int kind)
{
    if (so->nfollow < (int)(sizeof so->follow / sizeof so->follow[0]))
        so->follow[so->nfollow++] = (od_follow){dst, dsub, src, ssub, kind};
}

static void seed_cia402(slave_od *so, char *p)
{
    char b[32];
    seed(so, 0x1000, 0, 0x0007, READ_ANY, 0x00000192, "Device type", "Device type");
    seed(so, 0x6040, 0, 0x0006, READ_ANY | WRITE_ANY, 0, "Controlword", "Controlword");
    seed(so, 0x6041, 0, 0x0006, READ_ANY, 0x0040, "Statusword", "Statusword");
    seed(so, 0x6060, 0, 0x0002, READ_ANY | WRITE_ANY, 0, "Modes of operation", "Modes of operation");
    seed(so, 0x6061, 0, 0x0002, READ_ANY, 0, "Modes of operation display", "Modes of operation display");
    seed(so, 0x607A, 0, 0x0004, READ_ANY | WRITE_ANY, 0, "Target position", "Target position");
    seed(so, 0x6064, 0, 0x0004, READ_ANY, 0, "Position actual value", "Position actual value");
    seed(so, 0x60FF, 0, 0x0004, READ_ANY | WRITE_ANY, 0, "Target velocity", "Target velocity");
    seed(so, 0x606C, 0, 0x0004, READ_ANY, 0, "Velocity actual value", "Velocity actual value");
    seed(so, 0x6071, 0, 0x0003, READ_ANY | WRITE_ANY, 0, "Target torque", "Target torque");
    seed(so, 0x6077, 0, 0x0003, READ_ANY, 0, "Torque actual value", "Torque actual value");
    if (cnx_kv(p, "modes", b, sizeof b))
        seed(so, 0x6502, 0, 0x0007, READ_ANY, strtoul(b, NULL, 0), "Supported drive modes", "Supported drive modes");
    add_follow(so, 0x6041, 0, 0x6040, 0, FOLLOW_SW402);
    add_follow(so, 0x6061, 0, 0x6060, 0, FOLLOW_COPY);
    add_follow(so, 0x6064, 0, 0x607A, 0, FOLLOW_COPY);
    add_follow(so, 0x606C, 0, 0x60FF, 0, FOLLOW_COPY);
    add_follow(so, 0x6077, 0, 0x6071, 0, FOLLOW_COPY);
}

static void seed_pdo(slave_od *so, const cnx_slave_def *d)
{
    for (int dir = 0; dir < 2; dir++) {
        cnx_pdo_decl pdo[CNX_PDO_MAX];
        int n = cnx_pdo_declared(d, dir, pdo, CNX_PDO_MAX);
        uint16_t assign = dir ? 0x1C13 : 0x1C12;
        const char *aname = dir ? "TxPDO assign" : "RxPDO assign";
        for (int i = 0; i < n; i++) {
            char nm[41];
            snprintf(nm, sizeof nm, "%s 0x%04X", dir ? "TxPDO" : "RxPDO", pdo[i].index);
            seed(so, pdo[i].index, 0, 0x0005, READ_ANY | 0x08, (uint64_t)pdo[i].n, nm, "Number of entries");
            for (int k = 0; k < pdo[i].n; k++)
                seed(so, pdo[i].index, k + 1, 0x0007, READ_ANY | 0x08, pdo[i].entry[k], NULL, "Mapping entry");
            seed(so, assign, i + 1, 0x0006, READ_ANY | 0x08, pdo[i].index, aname, "Assigned PDO");
        }
        if (n) seed(so, assign, 0, 0x0005, READ_ANY | 0x08, (uint64_t)n, aname, "Number of assigned PDOs");
    }
}

/* Objects that PDO entries map but no line declared: plain unsigned values. */
static void seed_mapped(slave_od *so, const cnx_slave_def *d)
{
    for (int dir = 0; dir < 2; dir++) {
        cnx_pdo_decl pdo[CNX_PDO_MAX];
        int n = cnx_pdo_declared(d, dir, pdo, CNX_PDO_MAX);
        for (int i = 0; i < n; i++)
            for (int k = 0; k < pdo[i].n; k++) {
                uint16_t idx = (uint16_t)(pdo[i].entry[k] >> 16);
                int sub = (pdo[i].entry[k] >> 8) & 0xFF, bits = pdo[i].entry[k] & 0xFF;
                if (!idx || ent(obj_find(so, idx), sub)) continue;
                uint16_t type = bits == 1 ? 0x0001 : bits < 8 ? (uint16_t)(0x002F + bits)
                              : bits == 8 ? 0x0005 : bits == 16 ? 0x0006 : bits == 64 ? 0x001B : 0x0007;
                char nm[41];
                snprintf(nm, sizeof nm, "%s 0x%04X:%02X", dir ? "Input" : "Output", idx, sub);
                ent_put(so, idx, sub, type, bits, dir ? READ_ANY : READ_ANY | WRITE_ANY, nm, nm);
            }
    }
}

static void seed_slave(cnx_master *m, int s)
{
    cnx_slave *sl = &m->slaves[s];
    slave_od *so = od_of(m, s);
    od_free(so);
    seed(so, 0x1000, 0, 0x0007, READ_ANY, 0, "Device type", "Device type");
    seed(so, 0x1001, 0, 0x0005, READ_ANY, 0, "Error register", "Error register");
    seed_str(so, 0x1008, sl->def.name, "Manufacturer device name");
    seed_str(so, 0x1009, "", "Manufacturer hardware version");
    seed_str(so, 0x100A, "", "Manufacturer software version");
    seed(so, 0x1018, 0, 0x0005, READ_ANY, 4, "Identity", "Number of entries");
    seed(so, 0x1018, 1, 0x0007, READ_ANY, sl->def.vendor, NULL, "Vendor ID");
    seed(so, 0x1018, 2, 0x0007, READ_ANY, sl->def.product, NULL, "Product code");
    seed(so, 0x1018, 3, 0x0007, READ_ANY, sl->def.revision, NULL, "Revision number");
    seed(so, 0x1018, 4, 0x0007, READ_ANY, sl->def.serial, NULL, "Serial number");
    seed(so, 0x10F3, 0, 0x0005, READ_ANY, 5, "Diagnosis history", "Maximum sub-index");
    seed(so, 0x10F3, 1, 0x0005, READ_ANY, DIAG_MAX, NULL, "Maximum messages");
    seed(so, 0x10F3, 2, 0x0005, READ_ANY, 0, NULL, "Newest message");
    seed(so, 0x10F3, 3, 0x0005, READ_ANY | WRITE_ANY, 0, NULL, "Newest acknowledged message");
    seed(so, 0x10F3, 4, 0x0001, READ_ANY, 0, NULL, "New messages available");
    seed(so, 0x10F3, 5, 0x0006, READ_ANY | WRITE_ANY, 0, NULL, "Flags");
    add_follow(so, 0x10F3, 4, 0x10F3, 2, FOLLOW_DIAGNEW);
    seed(so, 0x1C00, 0, 0x0005, READ_ANY, 4, "Sync manager type", "Number of entries");
    for (int k = 1; k <= 4; k++) seed(so, 0x1C00, k, 0x0005, READ_ANY, (uint64_t)k, NULL, "Sync manager type");
    seed_pdo(so, &sl->def);

    int slots = 0;
    for (int l = 0; l < sl->def.nlines; l++) {
        char line[1024], *p = line;
        snprintf(line, sizeof line, "%s", sl->def.lines[l]);
        char *kw = word(&p);
        if (!kw) continue;
        if (!strcmp(kw, "cia402")) seed_cia402(so, p);
        if (!strcmp(kw, "module")) {
            char *slot = word(&p), *cfg = word(&p), *det = word(&p);
            int k = slot ? atoi(slot) : 0;
            if (k < 1 || k > 254 || !cfg) continue;
            if (!det) det = cfg;
            if (strcmp(cfg, "-")) seed(so, 0xF030, k, 0x0007, READ_ANY | 0x08, strtoul(cfg, NULL, 0), "Configured module ident list", "Module ident");
            if (strcmp(det, "-")) seed(so, 0xF050, k, 0x0007, READ_ANY, strtoul(det, NULL, 0), "Detected module ident list", "Module ident");
            if (k > slots) slots = k;
        }
    }
    if (slots) {
        seed(so, 0xF000, 0, 0x0005, READ_ANY, 2, "Modular device profile", "Number of entries");
        seed(so, 0xF000, 1, 0x0006, READ_ANY, 0x10, NULL, "Index distance");
        seed(so, 0xF000, 2, 0x0006, READ_ANY, (uint64_t)slots, NULL, "Maximum number of modules");
        if (obj_find(so, 0xF030)) seed(so, 0xF030, 0, 0x0005, READ_ANY | 0x08, (uint64_t)slots, "Configured module ident list", "Number of entries");
        if (obj_find(so, 0xF050)) seed(so, 0xF050, 0, 0x0005, READ_ANY, (uint64_t)slots, "Detected module ident list", "Number of entries");
    }
    for (int l = 0; l < sl->def.nlines; l++) {
        char line[1024], *p = line;
        snprintf(line, sizeof line, "%s", sl->def.lines[l]);
        char *kw = word(&p);
        if (kw && !strcmp(kw, "object")) object_line(so, p);
        if (kw && !strcmp(kw, "loopback"))
            for (char *w; (w = word(&p));) {
                uint16_t di, si;
                uint8_t ds, ss;
                char *eq = strchr(w, '=');
                if (eq && (*eq = 0, parse_ref(w, &di, &ds)) && parse_ref(eq + 1, &si, &ss))
                    add_follow(so, di, ds, si, ss, FOLLOW_COPY);
            }
    }
    seed_mapped(so, &sl->def);
    /* records without a declared sub-index 0 count their entries there */
    for (int i = 0; i < so->nobj; i++) {
        od_object *o = &so->obj[i];
        if (o->nsub > 1 && !o->sub[0].present) {
            od_entry *e = ent_put(so, o->index, 0, 0x0005, 8, READ_ANY, NULL, "Number of entries");
            e->data[0] = (uint8_t)(o->nsub - 1);
        }
    }
}

static void coe_bind(cnx_master *m)
{
    for (int s = 1; s <= m->nslaves; s++) seed_slave(m, s);
}

static void coe_release(cnx_master *m)
{
    for (int s = 0; s <= CNX_MAX_SLAVES; s++) od_free(&g_od[m->index][s]);
}

CNX_HOOK(CNX_HOOK_BIND, coe_bind)
CNX_HOOK(CNX_HOOK_RELEASE, coe_release)

/* ------------------------------------------------------------------ device behaviour */

/* CiA 402 statusword for a controlword: the simulated drive follows each command at once. */
static uint16_t sw402(uint16_t cw)
{
    if (!(cw & 0x0002)) return 0x0040;             /* disable voltage: switch on disabled */
    if (!(cw & 0x0004)) return 0x0007;             /* quick stop active */
    if ((cw & 0x0007) == 0x0006) return 0x0021;    /* shutdown: ready to switch on */
    if ((cw & 0x000F) == 0x0007) return 0x0023;    /* switch on: switched on */
    if ((cw & 0x000F) == 0x000F) return 0x0027;    /* enable operation */
    return 0x0040;
}

/* Brings an entry that follows another one up to date before it is read. */
static void refresh(slave_od *so, uint16_t index, uint8_t sub, int depth)
{
    for (int i = 0; i < so->nfollow && depth < 3; i++) {
        od_follow *f = &so->follow[i];
        if (f->dst != index || f->dsub != sub) continue;
        od_entry *d = ent(obj_find(so, index), sub), *src = ent(obj_find(so, f->src), f->ssub);
        if (!d || !src) continue;
        refresh(so, f->src, f->ssub, depth + 1);
        if (f->kind == FOLLOW_COPY) {
            int n = src->len < d->cap ? src->len : d->cap;
            memset(d->data, 0, (size_t)d->cap);
            memcpy(d->data, src->data, (size_t)n);
            if (is_string(d->type)) d->len = n;
        } else if (f->kind == FOLLOW_SW402) {
            put_le(d->data, d->cap, sw402((uint16_t)get_le(src->data, src->cap)));
        } else {
            od_entry *ack = ent(obj_find(so, 0x10F3), 3);
            d->data[0] = src->data[0] && ack && ack->data[0] != src->data[0];
        }
    }
}

/* ------------------------------------------------------------------ reads and writes */

static int state_bit(cnx_slave *sl, int write)
{
    int st = sl->state & 0x0F;
    int k = st == CNX_OP ? 2 : st == CNX_SAFEOP ? 1 : 0;
    return (write ? 0x08 : 0x01) << k;
}

static uint32_t entry_read(cnx_master *m, int s, uint16_t index, uint8_t sub, int check, void *buf, int cap, int *len)
{
    slave_od *so = od_of(m, s);
    od_object *o = obj_find(so, index);
    od_entry *e = ent(o, sub);
    if (len) *len = 0;
    if (!o) return ABORT_NO_OBJECT;
    if (!e) return ABORT_NO_SUB;
    if (check && !(e->access & READ_ANY)) return ABORT_WRITE_ONLY;
    if (check && !(e->access & state_bit(&m->slaves[s], 0))) return ABORT_STATE;
    refresh(so, index, sub, 0);
    if (e->len > cap) return ABORT_TOO_LONG;
    if (buf) memcpy(buf, e->data, (size_t)e->len);
    if (len) *len = e->len;
    return 0;
}

static uint32_t entry_write(cnx_master *m, int s, uint16_t index, uint8_t sub, int check, const void *data, int len)
{
    slave_od *so = od_of(m, s);
    od_object *o = obj_find(so, index);
    od_entry *e = ent(o, sub);
    if (!o) return ABORT_NO_OBJECT;
    if (!e) return ABORT_NO_SUB;
    if (check && !(e->access & WRITE_ANY)) return ABORT_READ_ONLY;
    if (check && !(e->access & state_bit(&m->slaves[s], 1))) return ABORT_STATE;
    if (len > e->cap) return ABORT_TOO_LONG;
    if (len < e->cap && !is_string(e->type)) return ABORT_TOO_SHORT;
    if (sub == 0 && o->nsub > 1 && len >= 1 && ((const uint8_t *)data)[0] > o->nsub - 1) return ABORT_TOO_HIGH;
    memset(e->data, 0, (size_t)e->cap);
    memcpy(e->data, data, (size_t)len);
    e->len = is_string(e->type) ? len : e->cap;
    return 0;
}

/* Complete access: sub-index 0 takes two bytes, bit types are packed, the rest byte-aligned. */
typedef struct { int sub, byte_off, byte_len, bit_off, bits, is_bit; } ca_slot;

static int ca_layout(od_object *o, int first, int count, ca_slot *slots, int *nslots)
{
    int bit = 0, n = 0;
    if (first == 0) { slots[n++] = (ca_slot){0, 0, 1, 0, 8, 0}; bit = 16; }
    for (int k = 1; k <= count && k < o->nsub; k++) {
        od_entry *e = ent(o, k);
        if (!e) continue;
        int bits = is_bit(e->type) ? e->bits : e->cap * 8;
        if (!is_bit(e->type)) bit = (bit + 7) & ~7;
        slots[n++] = (ca_slot){k, bit / 8, (bit % 8 + bits + 7) / 8, bit, bits, is_bit(e->type)};
        bit += bits;
    }
    *nslots = n;
    return (bit + 7) / 8;
}

static uint32_t ca_read(cnx_master *m, int s, od_object *o, int first, uint8_t **out, int *len)
{
    ca_slot slots[257];
    int n;
    if (first > 1) return ABORT_UNSUPPORTED;
    if (obj_code(o) == 7) return ABORT_UNSUPPORTED;
    int total = ca_layout(o, first, o->sub[0].data[0], slots, &n);
    uint8_t *buf = calloc(1, (size_t)total + 1);
    for (int i = 0; i < n; i++) {
        od_entry *e = &o->sub[slots[i].sub];
        uint8_t v[256] = {0};
        uint32_t ab = entry_read(m, s, o->index, (uint8_t)slots[i].sub, 1, v, sizeof v, NULL);
        if (ab) { free(buf); return ab; }
        if (slots[i].is_bit) cnx_bits_put(buf, slots[i].bit_off, slots[i].bits, v);
        else memcpy(buf + slots[i].byte_off, v, (size_t)e->cap);
    }
    *out = buf;
    *len = total;
    return 0;
}

static uint32_t ca_write(cnx_master *m, int s, od_object *o, int first, const uint8_t *data, int len)
{
    ca_slot slots[257];
    int n;
    if (first > 1 || obj_code(o) == 7) return ABORT_UNSUPPORTED;
    int count = first == 0 && len > 0 ? data[0] : o->sub[0].data[0];
    int total = ca_layout(o, first, count, slots, &n);
    if (len != total) return len > total ? ABORT_TOO_LONG : ABORT_TOO_SHORT;
    cnx_slave *sl = &m->slaves[s];
    for (int i = 0; i < n; i++) {
        od_entry *e = &o->sub[slots[i].sub];
        int same = slots[i].sub == 0 && e->data[0] == data[0];
        if (!same && !(e->access & WRITE_ANY)) return ABORT_READ_ONLY;
        if (!same && !(e->access & state_bit(sl, 1))) return ABORT_STATE;
    }
    if (count > o->nsub - 1) return ABORT_TOO_HIGH;
    for (int i = 0; i < n; i++) {
        od_entry *e = &o->sub[slots[i].sub];
        if (slots[i].is_bit) { memset(e->data, 0, (size_t)e->cap); cnx_bits_get(data, slots[i].bit_off, slots[i].bits, e->data); }
        else memcpy(e->data, data + slots[i].byte_off, (size_t)e->cap);
        if (is_string(e->type)) e->len = e->cap;
    }
    return 0;
}

uint32_t cnx_coe_write(cnx_master *m, int s, uint16_t index, uint8_t sub, int ca, const void *data, int len)
{
    cnx_lock();
    uint32_t ab;
    od_object *o = obj_find(od_of(m, s), index);
    if (!ca) ab = entry_write(m, s, index, sub, 1, data, len);
    else ab = o ? ca_write(m, s, o, sub, data, len) : ABORT_NO_OBJECT;
    cnx_unlock();
    return ab;
}

uint32_t cnx_od_read(cnx_master *m, int s, uint16_t index, uint8_t sub, void *buf, int cap, int *len)
{
    cnx_lock();
    uint32_t ab = cnx_slave_get(m->index, s) ? entry_read(m, s, index, sub, 1, buf, cap, len) : ABORT_NO_OBJECT;
    cnx_unlock();
    return ab;
}

uint32_t cnx_od_write(cnx_master *m, int s, uint16_t index, uint8_t sub, const void *data, int len)
{
    return cnx_slave_get(m->index, s) ? cnx_coe_write(m, s, index, sub, 0, data, len) : ABORT_NO_OBJECT;
}

uint32_t cnx_od_get(cnx_master *m, int s, uint16_t index, uint8_t sub, void *buf, int cap, int *len)
{
    cnx_lock();
    uint32_t ab = entry_read(m, s, index, sub, 0, buf, cap, len);
    cnx_unlock();
    return ab;
}

uint32_t cnx_od_put(cnx_master *m, int s, uint16_t index, uint8_t sub, const void *data, int len)
{
    cnx_lock();
    uint32_t ab = entry_write(m, s, index, sub, 0, data, len);
    cnx_unlock();
    return ab;
}

/* ------------------------------------------------------------------ the master's OD (ETG.1510) */

static uint32_t put_u(uint8_t *v, int *len, uint64_t x, int n) { put_le(v, n, x); *len = n; return 0; }

/* One entry of the master's OD, computed from the slave table; *rw marks the writable ones. */
static uint32_t mod_value(cnx_master *m, uint16_t index, uint8_t sub, uint8_t *v, int *len, int *rw)
{
    *rw = 0;
    int area = index & 0xF000, n = index & 0x0FFF;
    if (area == 0x8000 || area == 0x9000 || area == 0xA000) {
        cnx_slave *sl = cnx_slave_get(m->index, n);
        if (!sl) return ABORT_NO_OBJECT;
        slave_od *so = od_of(m, n);
        if (area != 0xA000) {
            if (sub == 0) return put_u(v, len, 8, 1);
            if (sub == 1) return put_u(v, len, sl->station, 2);
            if (area == 0x8000 && (sub == 2 || sub == 3)) {
                *len = (int)strlen(sl->def.name);
                memcpy(v, sl->def.name, (size_t)*len);
                return 0;
            }
            if (area == 0x8000 && sub == 4) {
                uint8_t t[4] = {0};
                entry_read(m, n, 0x1000, 0, 0, t, 4, NULL);
                return put_u(v, len, get_le(t, 4), 4);
            }
            uint32_t id[] = {sl->def.vendor, sl->def.product, sl->def.revision, sl->def.serial};
            if (sub >= 5 && sub <= 8) return put_u(v, len, id[sub - 5], 4);
            return ABORT_NO_SUB;
        }
        int last = n == m->nslaves;
        switch (sub) {
        case 0x00: return put_u(v, len, 0x13, 1);
        case 0x01: return put_u(v, len, sl->state, 2);
        case 0x02: return put_u(v, len, sl->state & 0x0F, 2);
        case 0x03: return put_u(v, len, sl->al_code, 2);
        case 0x04: return put_u(v, len, last ? 0x01 : 0x03, 1);
        case 0x05: *rw = 1; return put_u(v, len, so->link_preset, 1);
        case 0x06: return put_u(v, len, n > 1 ? m->slaves[n - 1].station : 0, 2);
        case 0x07: return put_u(v, len, last ? 0 : m->slaves[n + 1].station, 2);
        case 0x08: case 0x09: case 0x0E: return put_u(v, len, sub == 0x0E ? cnx_wc_error_cycles(m, n) : 0, sub == 0x0E ? 4 : 2);
        case 0x11: *rw = 1; return put_u(v, len, so->no_auto_link, 1);
        case 0x13: {
            uint8_t b = 0;
            entry_read(m, n, 0x10F3, 4, 0, &b, 1, NULL);
            return put_u(v, len, b, 1);
        }
        default: return ABORT_NO_SUB;
        }
    }
    switch (index) {
    case 0x1000: return sub ? ABORT_NO_SUB : put_u(v, len, 0x00001389, 4);   /* modular device profile */
    case 0x1008: case 0x1009: case 0x100A: {
        const char *t = index == 0x1008 ? "Calnovex.Core stand-in" : "";
        if (sub) return ABORT_NO_SUB;
        *len = (int)strlen(t);
        memcpy(v, t, (size_t)*len);
        return 0;
    }
    case 0x1018:
        if (sub > 4) return ABORT_NO_SUB;
        return put_u(v, len, sub == 0 ? 4 : 0, sub == 0 ? 1 : 4);
    default: return ABORT_NO_OBJECT;
    }
}

static uint32_t mod_write(cnx_master *m, uint16_t index, uint8_t sub, const uint8_t *data, int len)
{
    uint8_t v[256];
    int n, rw;
    uint32_t ab = mod_value(m, index, sub, v, &n, &rw);
    if (ab) return ab;
    if (!rw) return ABORT_READ_ONLY;
    if (len != n) return len > n ? ABORT_TOO_LONG : ABORT_TOO_SHORT;
    slave_od *so = od_of(m, index & 0x0FFF);
    if (sub == 0x05) so->link_preset = data[0];
    else so->no_auto_link = data[0] != 0;
    return 0;
}

static int etg_rc(uint32_t ab)
{
    switch (ab) {
    case 0: return 0;
    case ABORT_NO_OBJECT: return -4;
    case ABORT_NO_SUB: return -5;
    case ABORT_READ_ONLY: return -6;
    default: return -1;
    }
}

CNX_EXPORT int32_t Etg1510_ReadObject(int16_t mi, int16_t index, int8_t sub, uint8_t *buf, int32_t cap,
                                      int32_t *outLen, int16_t *abort)
{
    uint8_t v[256];
    int n = 0, rw, rc;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    uint32_t ab = 0;
    if (!m) rc = -2;
    else if (!m->bound) rc = -3;
    else if ((ab = mod_value(m, (uint16_t)index, (uint8_t)sub, v, &n, &rw))) rc = etg_rc(ab);
    else if (!buf || cap < n) rc = -8;
    else { memcpy(buf, v, (size_t)n); rc = n; }
    cnx_unlock();
    if (outLen) *outLen = rc >= 0 ? n : 0;
    if (abort) *abort = (int16_t)(ab >> 16);
    return rc;
}

CNX_EXPORT int32_t Etg1510_WriteObject(int16_t mi, int16_t index, int8_t sub, const uint8_t *data, int32_t len,
                                       int16_t *abort)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    uint32_t ab = 0;
    int rc = !m ? -2 : !m->bound ? -3 : (!data && len) ? -1 : 0;
    if (!rc && (ab = mod_write(m, (uint16_t)index, (uint8_t)sub, data, len))) rc = etg_rc(ab);
    cnx_unlock();
    if (abort) *abort = (int16_t)(ab >> 16);
    return rc;
}

static int32_t etg_u32(int16_t mi, int16_t s, int sub, int32_t *out)
{
    uint8_t v[8] = {0};
    int n, rw;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int rc = m && cnx_slave_get(mi, s) ? etg_rc(mod_value(m, (uint16_t)(0xA000 + s), (uint8_t)sub, v, &n, &rw)) : -1;
    cnx_unlock();
    if (!rc && out) *out = (int32_t)get_le(v, 4);
    return rc;
}

CNX_EXPORT int32_t Etg1510_LinkStatus(int16_t m, int16_t s, int32_t *out) { return etg_u32(m, s, 0x04, out); }
CNX_EXPORT int32_t Etg1510_LinkPreset(int16_t m, int16_t s, int32_t *out) { return etg_u32(m, s, 0x05, out); }

CNX_EXPORT int32_t Etg1510_FixedAddrConnPort(int16_t m, int16_t s, int32_t *ports)
{
    int rc = 0;
    for (int p = 0; p < 4 && !rc; p++) rc = etg_u32(m, s, 0x06 + p, ports ? &ports[p] : NULL);
    return rc;
}

/* ------------------------------------------------------------------ SDO services */

static void stat(cnx_master *m, int s, int wkc, uint32_t ab)
{
    slave_od *so = od_of(m, s);
    so->requests++;
    if (wkc <= 0) so->timeouts++;
    cnx_mbx_record(m, s, 0x03, wkc > 0 && !ab, (int)ab);
}

/* The mailbox reaches slave s: CoE, present, and in PREOP, SAFEOP or OP. */
static int mbx_ready(cnx_master *m, int s)
{
    cnx_slave *sl = m ? cnx_slave_get(m->index, s) : NULL;
    int st = sl ? sl->state & 0x0F : 0;
    return sl && (sl->def.mbx & CNX_MBX_COE) && !sl->lost && !cnx_aborted(m)
        && (st == CNX_PREOP || st == CNX_SAFEOP || st == CNX_OP);
}

/* An upload: malloc'd data (NULL when empty or failed), with length, abort code and WKC. */
static void *upload(int16_t mi, int16_t s, uint16_t index, uint8_t sub, int ca, int *len, uint32_t *ab, int *wkc)
{
    uint8_t *buf = NULL;
    *len = 0;
    *ab = 0;
    *wkc = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m && m->bound && s == 0) {
        uint8_t v[256];
        int rw;
        *wkc = 1;
        if (!(*ab = mod_value(m, index, sub, v, len, &rw)) && *len) buf = malloc((size_t)*len), memcpy(buf, v, (size_t)*len);
    } else if (mbx_ready(m, s)) {
        *wkc = 1;
        od_object *o = obj_find(od_of(m, s), index);
        od_entry *e = ent(o, sub);
        if (ca && o) *ab = ca_read(m, s, o, sub, &buf, len);
        else if (ca || !e) *ab = !o ? ABORT_NO_OBJECT : ABORT_NO_SUB;
        else {
            buf = malloc((size_t)e->cap + 1);
            *ab = entry_read(m, s, index, sub, 1, buf, e->cap, len);
        }
        if (*ab || !*len) { free(buf); buf = NULL; *len = 0; }
    }
    if (m && cnx_slave_get(mi, s)) stat(m, s, *wkc, *ab);
    cnx_unlock();
    return buf;
}

static int download(int16_t mi, int16_t s, uint16_t index, uint8_t sub, int ca, const void *data, int len,
                    uint32_t *ab, int *wkc)
{
    *ab = 0;
    *wkc = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m && m->bound && s == 0) {
        *wkc = 1;
        *ab = mod_write(m, index, sub, data, len);
    } else if (mbx_ready(m, s)) {
        *wkc = 1;
        *ab = (!data && len) ? ABORT_LENGTH : cnx_coe_write(m, s, index, sub, ca, data, len);
    }
    if (m && cnx_slave_get(mi, s)) stat(m, s, *wkc, *ab);
    cnx_unlock();
    return *wkc > 0 && !*ab;
}

/* The 8th argument is the working counter of the mailbox exchange (the interface says timeoutMs). */
CNX_EXPORT void *SDOread_ex(int16_t m, int16_t s, int16_t index, int8_t sub, int32_t ca, int32_t *size,
                            int32_t *abort, int32_t *wkc)
{
    int len, w;
    uint32_t ab;
    void *p = upload(m, s, (uint16_t)index, (uint8_t)sub, ca, &len, &ab, &w);
    if (size) *size = len;
    if (abort) *abort = (int32_t)ab;
    if (wkc) *wkc = w;
    return p;
}

CNX_EXPORT int32_t SDOwrite_ex(int16_t m, int16_t s, int16_t index, int8_t sub, int32_t ca, const void *data,
                               int32_t len, int32_t *abort, int32_t *wkc)
{
    int w;
    uint32_t ab;
    int ok = download(m, s, (uint16_t)index, (uint8_t)sub, ca, data, len, &ab, &w);
    if (abort) *abort = (int32_t)ab;
    if (wkc) *wkc = w;
    return ok;
}

CNX_EXPORT void *SDOread(int16_t m, int16_t s, int16_t index, int8_t sub, int32_t ca, int32_t *size)
{
    return SDOread_ex(m, s, index, sub, ca, size, NULL, NULL);
}

CNX_EXPORT int32_t SDOwrite(int16_t m, int16_t s, int16_t index, int8_t sub, int32_t ca, const void *data, int32_t len)
{
    return SDOwrite_ex(m, s, index, sub, ca, data, len, NULL, NULL);
}

CNX_EXPORT int32_t coe_get_sdo_stats(int32_t mi, int32_t s, int32_t *requests, int32_t *retries, int32_t *timeouts)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int ok = m && cnx_slave_get(mi, s);
    if (ok && requests) *requests = (int32_t)od_of(m, s)->requests;
    if (ok && retries) *retries = 0;
    if (ok && timeouts) *timeouts = (int32_t)od_of(m, s)->timeouts;
    cnx_unlock();
    return ok ? 0 : -1;
}

/* The not-present cache keeps only "object/sub-index does not exist" answers. */
CNX_EXPORT int32_t SDOAbort_NotPresentCacheLookup(int16_t mi, int16_t s, int16_t index, int8_t sub, int32_t *abort)
{
    int hit = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m && cnx_slave_get(mi, s)) {
        slave_od *so = od_of(m, s);
        for (int i = 0; i < so->npc_n && !hit; i++)
            if (so->npc[i].index == (uint16_t)index && so->npc[i].sub == (uint8_t)sub) {
                hit = 1;
                if (abort) *abort = (int32_t)so->npc[i].abort;
            }
    }
    cnx_unlock();
    return hit;
}

CNX_EXPORT int32_t SDOAbort_NotPresentCacheStore(int16_t mi, int16_t s, int16_t index, int8_t sub, int32_t abort)
{
    int rc = -1;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m && cnx_slave_get(mi, s) && ((uint32_t)abort == ABORT_NO_OBJECT || (uint32_t)abort == ABORT_NO_SUB)) {
        slave_od *so = od_of(m, s);
        if (so->npc_n < NPC_MAX) {
            so->npc[so->npc_n].index = (uint16_t)index;
            so->npc[so->npc_n].sub = (uint8_t)sub;
            so->npc[so->npc_n++].abort = (uint32_t)abort;
            rc = 0;
        }
    }
    cnx_unlock();
    return rc;
}

CNX_EXPORT void SDOAbort_NotPresentCacheReset(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m && cnx_slave_get(mi, s)) npc_reset(od_of(m, s));
    cnx_unlock();
}

/* ------------------------------------------------------------------ SDO Information (SOEM layouts) */

#define ODL_SIZE 48132
#define OEL_SIZE 12290

static void put16(uint8_t *p, int off, uint16_t v) { p[off] = (uint8_t)v; p[off + 1] = (uint8_t)(v >> 8); }

static void odl_put(uint8_t *p, int i, const od_object *o)
{
    put16(p, 4 + 2 * i, o->index);
    put16(p, 2052 + 2 * i, obj_type(o));
    p[4100 + i] = (uint8_t)obj_code(o);
    p[5124 + i] = (uint8_t)(o->nsub - 1);
    snprintf((char *)p + 6148 + 41 * i, 41, "%s", o->name);
}

static void oel_put(uint8_t *p, int i, const od_entry *e)
{
    put16(p, 258 + 2 * i, e->type);
    put16(p, 770 + 2 * i, is_string(e->type) ? (uint16_t)(e->cap * 8) : e->bits);
    put16(p, 1282 + 2 * i, e->access);
    snprintf((char *)p + 1794 + 41 * i, 41, "%s", e->name);
}

/* SDO Information: the object list (all objects) or one object description (index >= 0). */
static uint8_t *od_list(int16_t mi, int16_t s, int index, int16_t *abort, int16_t *wkc)
{
    uint8_t *p = NULL;
    uint32_t ab = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int ready = mbx_ready(m, s);
    if (ready) {
        slave_od *so = od_of(m, s);
        od_object *o = index >= 0 ? obj_find(so, (uint16_t)index) : NULL;
        if (index >= 0 && !o) ab = ABORT_NO_OBJECT;
        else {
            p = calloc(1, ODL_SIZE);
            put16(p, 0, (uint16_t)s);
            int n = 0;
            for (int i = 0; i < so->nobj && n < 1024; i++)
                if (index < 0 || &so->obj[i] == o) odl_put(p, n++, &so->obj[i]);
            put16(p, 2, (uint16_t)n);
        }
    }
    if (m && cnx_slave_get(mi, s)) stat(m, s, ready, ab);
    cnx_unlock();
    if (abort) *abort = (int16_t)(ab >> 16);
    if (wkc) *wkc = (int16_t)ready;
    return p;
}

CNX_EXPORT void *GetSlaveSDOList(int16_t m, int16_t s) { return od_list(m, s, -1, NULL, NULL); }

/* The interface names the two outs count and errorCode; the callers read them as abort and WKC.
 * The 16-bit abort carries the high word of the CiA 301 code (0x0602 no object, 0x0609 no sub). */
CNX_EXPORT void *coe_get_od_list(int16_t m, int16_t s, int16_t *abort, int16_t *wkc)
{
    return od_list(m, s, -1, abort, wkc);
}

CNX_EXPORT void *coe_get_object_desc(int16_t m, int16_t s, int16_t index, int16_t *abort, int16_t *wkc)
{
    return od_list(m, s, (uint16_t)index, abort, wkc);
}

/* Entry descriptions: all sub-indices of one object (slot k = sub-index k), or just one (sub >= 0). */
static uint8_t *oe_list(int16_t mi, int16_t s, uint16_t index, int sub, int16_t *abort, int16_t *wkc)
{
    uint8_t *p = NULL;
    uint32_t ab = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int ready = mbx_ready(m, s);
    if (ready) {
        od_object *o = obj_find(od_of(m, s), index);
        if (!o) ab = ABORT_NO_OBJECT;
        else if (sub >= 0 && !ent(o, sub)) ab = ABORT_NO_SUB;
        else {
            p = calloc(1, OEL_SIZE);
            if (sub >= 0) {
                put16(p, 0, 1);
                oel_put(p, 0, ent(o, sub));
            } else {
                put16(p, 0, (uint16_t)o->nsub);
                for (int k = 0; k < o->nsub; k++)
                    if (o->sub[k].present) oel_put(p, k, &o->sub[k]);
            }
        }
    }
    if (m && cnx_slave_get(mi, s)) stat(m, s, ready, ab);
    cnx_unlock();
    if (abort) *abort = (int16_t)(ab >> 16);
    if (wkc) *wkc = (int16_t)ready;
    return p;
}

/* The third argument is the object's position in the list odlist, not its index. */
CNX_EXPORT void *GetSlavePointer_SDO_WithODList(int16_t m, int16_t s, int16_t pos, const uint8_t *odlist)
{
    if (!odlist || pos < 0 || pos >= 1024) return NULL;
    uint16_t index = (uint16_t)(odlist[4 + 2 * pos] | odlist[5 + 2 * pos] << 8);
    return oe_list(m, s, index, -1, NULL, NULL);
}

CNX_EXPORT void *coe_get_entry_desc(int16_t m, int16_t s, int16_t index, int8_t sub, int16_t *abort, int16_t *wkc)
{
    return oe_list(m, s, (uint16_t)index, (uint8_t)sub, abort, wkc);
}

CNX_EXPORT void coe_free_odlist(void *p) { free(p); }
CNX_EXPORT void coe_free_oelist(void *p) { free(p); }

/* Splits complete-access data of object index into its sub-indices (probe with out NULL, cap 0). */
typedef struct {
    int32_t size, version, bit_offset, byte_offset, byte_length, byte_span, flags;
    uint16_t bit_length;
    uint8_t sub_index, is_bit_type;
    int32_t reserved;
} ca_sub_native;
_Static_assert(sizeof(ca_sub_native) == 36, "EcCaSubindexNative is 36 bytes");

CNX_EXPORT int32_t D_1921(int16_t mi, int16_t s, int16_t index, int8_t sub, const uint8_t *data, int32_t len,
                          ca_sub_native *out, int32_t cap, int32_t *count)
{
    ca_slot slots[257];
    int n = -1;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    od_object *o = m && cnx_slave_get(mi, s) ? obj_find(od_of(m, s), (uint16_t)index) : NULL;
    if (o && obj_code(o) != 7 && (uint8_t)sub <= 1 && data && len > 0) {
        ca_layout(o, (uint8_t)sub, (uint8_t)sub == 0 ? data[0] : o->sub[0].data[0], slots, &n);
        if (count) *count = n;
        int k = 0;
        for (; out && k < cap && k < n; k++) {
            ca_sub_native *c = &out[k];
            memset(c, 0, sizeof *c);
            c->size = sizeof *c;
            c->version = 1;
            c->bit_offset = slots[k].bit_off;
            c->byte_offset = slots[k].byte_off;
            c->byte_length = c->byte_span = slots[k].sub == 0 ? 2 : slots[k].byte_len;
            c->bit_length = (uint16_t)slots[k].bits;
            c->sub_index = (uint8_t)slots[k].sub;
            c->is_bit_type = (uint8_t)slots[k].is_bit;
        }
        n = k;
    }
    cnx_unlock();
    return n;
}

/* ------------------------------------------------------------------ emergencies */

CNX_EXPORT int32_t EmcyGetCount(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int n = m && cnx_slave_get(mi, s) ? od_of(m, s)->emcy_n : 0;
    cnx_unlock();
    return n;
}

#pragma pack(push, 1)
typedef struct { uint16_t code; uint8_t reg, data[5]; uint16_t slave; uint32_t ms; } emcy_record;
#pragma pack(pop)
_Static_assert(sizeof(emcy_record) == 14, "EmcyRecord is 14 bytes");

/* Oldest first. */
CNX_EXPORT int32_t EmcyGetHistory(int16_t mi, int16_t s, emcy_record *out, int32_t max)
{
    int k = 0;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m && cnx_slave_get(mi, s) && out) {
        slave_od *so = od_of(m, s);
        int first = (so->emcy_next - so->emcy_n + EMCY_MAX) % EMCY_MAX;
        for (; k < so->emcy_n && k < max; k++) {
            int i = (first + k) % EMCY_MAX;
            out[k].code = so->emcy[i].code;
            out[k].reg = so->emcy[i].reg;
            memcpy(out[k].data, so->emcy[i].data, 5);
            out[k].slave = (uint16_t)s;
            out[k].ms = so->emcy[i].ms;
        }
    }
    cnx_unlock();
    return k;
}

CNX_EXPORT void EmcyClearHistory(int16_t mi, int16_t s)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (m && cnx_slave_get(mi, s)) od_of(m, s)->emcy_n = 0;
    cnx_unlock();
}

/* emcy <m> <s> <code> <error register> [<5 data bytes>] */
static int cmd_emcy(const char *args)
{
    int mi, s;
    unsigned code, reg, d[5] = {0};
    if (sscanf(args, "%i %i %i %i %i %i %i %i %i", &mi, &s, (int *)&code, (int *)&reg,
               (int *)&d[0], (int *)&d[1], (int *)&d[2], (int *)&d[3], (int *)&d[4]) < 4) return -1;
    cnx_master *m = cnx_master_get(mi);
    if (!m || !cnx_slave_get(mi, s)) return -1;
    slave_od *so = od_of(m, s);
    int i = so->emcy_next;
    so->emcy[i].code = (uint16_t)code;
    so->emcy[i].reg = (uint8_t)reg;
    for (int k = 0; k < 5; k++) so->emcy[i].data[k] = (uint8_t)d[k];
    so->emcy[i].ms = (uint32_t)(cnx_now_ns() / 1000000);
    so->emcy_next = (i + 1) % EMCY_MAX;
    if (so->emcy_n < EMCY_MAX) so->emcy_n++;
    uint8_t r = (uint8_t)reg;
    entry_write(m, s, 0x1001, 0, 0, &r, 1);
    cnx_log(1, "Slave %d: emergency 0x%04X, error register 0x%02X", s, code & 0xFFFF, reg & 0xFF);
    cnx_fire_emergency(mi, s, (int)(code & 0xFFFF), d[0] & 0xFF, (int)(reg & 0xFF),
                       (int)((d[1] & 0xFF) | (d[2] & 0xFF) << 8), (int)((d[3] & 0xFF) | (d[4] & 0xFF) << 8));
    return 0;
}
CNX_COMMAND("emcy", cmd_emcy)

/* ------------------------------------------------------------------ diagnosis history 0x10F3 */

/* diag <m> <s> <code> [<flags> [<text id>]]: a 16-byte message (code, flags, text id, time in ms). */
static int cmd_diag(const char *args)
{
    int mi, s, code, flags = 0, text = 0;
    if (sscanf(args, "%i %i %i %i %i", &mi, &s, &code, &flags, &text) < 3) return -1;
    cnx_master *m = cnx_master_get(mi);
    slave_od *so = m && cnx_slave_get(mi, s) ? od_of(m, s) : NULL;
    od_object *o = so ? obj_find(so, 0x10F3) : NULL;
    if (!ent(o, 1)) return -1;
    int sub = 6 + so->diag_count++ % (o->sub[1].data[0] ? o->sub[1].data[0] : 1);
    od_entry *e = ent(o, sub) ? ent(o, sub) : ent_put(so, 0x10F3, sub, 0x000A, 128, READ_ANY, NULL, "Diagnosis message");
    o = obj_find(so, 0x10F3);   /* ent_put may have moved the entries */
    put_le(e->data, 4, (uint32_t)code);
    put_le(e->data + 4, 2, (uint16_t)flags);
    put_le(e->data + 6, 2, (uint16_t)text);
    put_le(e->data + 8, 8, (uint64_t)(cnx_now_ns() / 1000000));
    e->len = 16;
    if (o->sub[0].data[0] < sub) o->sub[0].data[0] = (uint8_t)sub;
    o->sub[2].data[0] = (uint8_t)sub;
    npc_reset(so);
    return 0;
}
CNX_COMMAND("diag", cmd_diag)

/* Reads one byte-sized entry of 0x10F3 as the slave sees it; -1 when it cannot be read. */
static int diag_u(cnx_master *m, int s, int sub)
{
    uint8_t v[2] = {0};
    return entry_read(m, s, 0x10F3, (uint8_t)sub, 0, v, 2, NULL) ? -1 : (int)get_le(v, sub == 5 ? 2 : 1);
}

CNX_EXPORT int32_t coe_diag_poll_new_available(int16_t mi, int16_t s, int32_t *available)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int v = mbx_ready(m, s) ? diag_u(m, s, 4) : -1;
    if (m && cnx_slave_get(mi, s)) stat(m, s, v >= 0, 0);
    cnx_unlock();
    if (available && v >= 0) *available = v;
    return v;
}

CNX_EXPORT int32_t coe_diag_read_meta(int16_t mi, int16_t s, uint8_t *max, uint8_t *newest, uint8_t *ack,
                                      uint16_t *flags, int32_t *abort)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int ok = mbx_ready(m, s) && diag_u(m, s, 1) >= 0;
    if (ok) {
        if (max) *max = (uint8_t)diag_u(m, s, 1);
        if (newest) *newest = (uint8_t)diag_u(m, s, 2);
        if (ack) *ack = (uint8_t)diag_u(m, s, 3);
        if (flags) *flags = (uint16_t)diag_u(m, s, 5);
    }
    if (abort) *abort = ok || !mbx_ready(m, s) ? 0 : (int32_t)ABORT_NO_OBJECT;
    if (m && cnx_slave_get(mi, s)) stat(m, s, mbx_ready(m, s), ok ? 0 : ABORT_NO_OBJECT);
    cnx_unlock();
    return ok ? 1 : 0;
}

CNX_EXPORT int32_t coe_diag_read_message(int16_t mi, int16_t s, int8_t sub, uint8_t *buf, int32_t cap,
                                         int32_t *len, int32_t *abort)
{
    uint8_t v[256];
    int n = 0;
    uint32_t ab = ABORT_NO_SUB;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int ready = mbx_ready(m, s);
    if (ready && (uint8_t)sub >= 6) ab = entry_read(m, s, 0x10F3, (uint8_t)sub, 1, v, sizeof v, &n);
    if (m && cnx_slave_get(mi, s)) stat(m, s, ready, ab);
    cnx_unlock();
    if (!ready || ab) n = 0;
    if (buf && cap > 0) memcpy(buf, v, (size_t)(n < cap ? n : cap));
    if (len) *len = n;
    if (abort) *abort = ready ? (int32_t)ab : 0;
    return ready && !ab ? 1 : 0;
}

CNX_EXPORT int32_t coe_diag_acknowledge(int16_t mi, int16_t s, int8_t sub, int32_t *abort)
{
    uint8_t v = (uint8_t)sub;
    uint32_t ab = 0;
    int w = 0;
    int ok = download(mi, s, 0x10F3, 3, 0, &v, 1, &ab, &w);
    if (abort) *abort = (int32_t)ab;
    return ok ? 1 : 0;
}

/* ------------------------------------------------------------------ modular devices */

/* The idents of 0xF030 or 0xF050, slot k at [k-1]; -2 when the object is missing. */
static int module_list(int16_t mi, int16_t s, uint16_t index, int32_t *out, int max)
{
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    int n = -1;
    if (mbx_ready(m, s)) {
        od_object *o = obj_find(od_of(m, s), index);
        n = o ? o->sub[0].data[0] : -2;
        for (int k = 0; k < n && k < max && out; k++) {
            od_entry *e = ent(o, k + 1);
            out[k] = e ? (int32_t)get_le(e->data, 4) : 0;
        }
        stat(m, s, 1, o ? 0 : ABORT_NO_OBJECT);
    }
    cnx_unlock();
    return n;
}

CNX_EXPORT int32_t MDPGetConfigModuleList(int16_t m, int16_t s, int32_t *out, int32_t max)
{
    return module_list(m, s, 0xF030, out, max);
}

CNX_EXPORT int32_t MDPGetDetectedModuleList(int16_t m, int16_t s, int32_t *out, int32_t max)
{
    return module_list(m, s, 0xF050, out, max);
}

/* 1 match, 0 mismatch (first differing slot), 2 one list missing, 3 unreadable, <0 neither list. */
CNX_EXPORT int32_t MDPCheckModuleMatch(int16_t m, int16_t s, int32_t *first)
{
    int32_t cfg[255], det[255];
    if (!cnx_slave_get(m, s)) return -1;
    int nc = module_list(m, s, 0xF030, cfg, 255), nd = module_list(m, s, 0xF050, det, 255);
    if (nc == -1 || nd == -1) return 3;
    if (nc < 0 && nd < 0) return -2;
    if (nc < 0 || nd < 0) return 2;
    for (int k = 0; k < nc || k < nd; k++) {
        if ((k < nc ? cfg[k] : 0) == (k < nd ? det[k] : 0)) continue;
        if (first) *first = k + 1;
        return 0;
    }
    return 1;
}

/* ------------------------------------------------------------------ CiA 402 */

/* Shutdown, switch on, enable operation: each step through the RxPDO when the controlword is
 * mapped and the slave is in OP, by SDO otherwise; the drive answers at once, so periodMs is
 * not waited. */
CNX_EXPORT int32_t CiA402_Enable(int16_t mi, int16_t s, int32_t periodMs)
{
    static const uint16_t steps[3][2] = {{0x0006, 0x21}, {0x0007, 0x23}, {0x000F, 0x27}};
    (void)periodMs;
    int ok = 1;
    cnx_lock();
    cnx_master *m = cnx_master_get(mi);
    if (!mbx_ready(m, s) || !ent(obj_find(od_of(m, s), 0x6041), 0)) ok = 0;
    for (int i = 0; ok && i < 3; i++) {
        uint8_t cw[2] = {(uint8_t)steps[i][0], 0}, sw[2] = {0};
        if (!cnx_pdo_write_object(m, s, 0x6040, 0, cw, 2)) ok = !cnx_coe_write(m, s, 0x6040, 0, 0, cw, 2);
        ok = ok && !entry_read(m, s, 0x6041, 0, 0, sw, 2, NULL) && (sw[0] & 0x6F) == steps[i][1];
    }
    if (m && !ok) cnx_log(1, "CiA402_Enable: slave %d did not reach operation enabled", s);
    cnx_unlock();
    return ok;
}
