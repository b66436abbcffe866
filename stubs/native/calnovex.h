/*
 * Stand-in for the native library Calnovex.Core (master stack, kernel driver, network cards and the
 * slave devices behind them), which can't be had here. Shared declarations of the stand-in: the
 * simulated segment read from a segment file, the per-master tables, the lock, the hooks through
 * which each area file keeps its own per-slave state, and the callback helpers.
 *
 * The segment file is named by the environment variable CALNOVEX_SEGMENT (or by the "segment" key
 * of the EcInit JSON). It is plain text, one item a line ('#' starts a comment):
 *   adapter <name> <description...>            a network adapter; "ring=<adapter>" in the description
 *                                              makes it the redundant end of that adapter's ring
 *   slave <name> vendor= product= revision= serial= alias= mbx=coe,foe,eoe,soe,aoe,voe,fsoe dc=0|1
 *         out=<bytes> in=<bytes>               a slave on the adapter above
 *   <keyword> ...                              any other line belongs to the slave above and is read
 *                                              by the area that knows the keyword (cnx_slave_def.lines)
 *   include <file>                             reads another segment file (relative to this one)
 */
#ifndef CALNOVEX_STANDIN_H
#define CALNOVEX_STANDIN_H

#include <stdint.h>
#include <stddef.h>
#include <pthread.h>

#define CNX_EXPORT __attribute__((visibility("default")))

#define CNX_MAX_MASTERS   16
#define CNX_MAX_SLAVES    64
#define CNX_MAX_ADAPTERS  32
#define CNX_MAX_LINES     128     /* area lines under one slave in the segment file */
#define CNX_NAME_LEN      64

/* Mailbox protocol bits as GetSlaveMailboxProto reports them. */
#define CNX_MBX_AOE  0x01
#define CNX_MBX_EOE  0x02
#define CNX_MBX_COE  0x04
#define CNX_MBX_FOE  0x08
#define CNX_MBX_SOE  0x10
#define CNX_MBX_VOE  0x20

/* AL states */
#define CNX_INIT    1
#define CNX_PREOP   2
#define CNX_BOOT    3
#define CNX_SAFEOP  4
#define CNX_OP      8
#define CNX_ERRFLAG 0x10

/* The per-master state block (EcState, 131,312 bytes, natural alignment). */
typedef struct {
    int16_t  State;
    uint16_t ALstatuscode;
    int32_t  slavecount;
    int32_t  LoopCycle;
    int32_t  DcCycle;
    int64_t  DCtime;
    uint8_t  IOmap[65536];
    void    *iomap_mutex;
    uint8_t  IOmap_buffer[65536];
    int32_t  buffer_version;
    uint8_t  buffer_dirty, mutex_protection, pdo_cpu_affinity, dc_auto_shift_enabled, use_udp,
             adaptive_timeout_enabled, overlapping_groups, packed_mode, frame_high_priority;
    uint16_t vlan_id;
    uint8_t  vlan_priority;
    int32_t  timeout_init_to_preop, timeout_preop_to_safeop, timeout_safeop_to_op;
    uint16_t wd_pd_timeout_ms, wd_pdi_timeout_ms;
    int32_t  filter_threshold;
    uint8_t  frame_repeat_count, active_group_count, _group_pad[2];
    uint8_t  group_config_raw[160];
} cnx_ec_state;
_Static_assert(sizeof(cnx_ec_state) == 131312, "EcState block is 131,312 bytes");

/* One slave as the segment file declares it. */
typedef struct {
    char     name[CNX_NAME_LEN];
    uint32_t vendor, product, revision, serial;
    uint16_t alias;
    uint16_t mbx;              /* CNX_MBX_* bits */
    int      fsoe;             /* FSoE capable */
    int      dc;               /* DC capable */
    int      out_bytes, in_bytes;
    int      nlines;
    char    *lines[CNX_MAX_LINES];   /* the slave's other lines ("object ...", "rxpdo ..."), as written */
} cnx_slave_def;

typedef struct {
    char          name[128];
    char          desc[128];
    int           nslaves;
    cnx_slave_def slaves[CNX_MAX_SLAVES];
} cnx_adapter;

typedef struct {
    int          nadapters;
    cnx_adapter  adapters[CNX_MAX_ADAPTERS];
} cnx_segment;

/* A slave bound to a master (1-based in the master's table). */
typedef struct {
    cnx_slave_def def;
    uint8_t  state;            /* AL state, CNX_ERRFLAG on error */
    uint16_t al_code;
    uint16_t station;          /* configured station address 0x1000 + position */
    int      out_offset, in_offset;   /* byte offsets of the slave's outputs and inputs in IOmap */
    int      group;
    int      optional;
    int      lost;
    int32_t  esm_timeouts[8];  /* IP, PS, SO, OS, SP, PI, BI, IB (ms) */
    int      needs_reconfig;
} cnx_slave;

typedef struct {
    int           used;
    int16_t       index;        /* 1-based */
    cnx_ec_state *ecs;          /* stable for the master's lifetime */
    char          adapter[128];
    char          redundant[128];
    int           bound;
    int           nslaves;
    cnx_slave     slaves[CNX_MAX_SLAVES + 1];   /* [1..nslaves] */
    int           out_total, in_total;           /* bytes: outputs at IOmap[0], inputs after them */
    volatile int  pdo_running;
    pthread_t     pdo_thread;
    volatile int64_t cycles;
    volatile int  abort_latch;
} cnx_master;

/* ---- core.c ---- */
void        cnx_lock(void);
void        cnx_unlock(void);
/* Unlocks without delivering queued events (used by the event queue itself). */
void        cnx_unlock_raw(void);
/* The master with this 1-based index, or NULL when none is initialised. */
cnx_master *cnx_master_get(int m);
/* The bound slave s (1-based) of master m, or NULL. */
cnx_slave  *cnx_slave_get(int m, int s);
/* Reads the segment file (CALNOVEX_SEGMENT); 0 on success. The result stays valid until the next read. */
int         cnx_segment_load(cnx_segment **out);
const cnx_adapter *cnx_segment_adapter(const cnx_segment *seg, const char *name);
/* Value of "key=value" in a line of words, copied into buf; NULL when absent. */
const char *cnx_kv(const char *line, const char *key, char *buf, size_t n);
/* Copies src into a C buffer of n bytes (n may be 0), NUL-terminated; returns strlen(src). */
int         cnx_copy_str(char *dst, int n, const char *src);
int64_t     cnx_now_ns(void);
/* Non-zero while an abort latch (AbortNetwork, or D_1859 for this master) is set. */
int         cnx_aborted(cnx_master *m);

/* Process-data working counter: expected (each slave's outputs count 2, inputs 1) and the actual
 * one (inputs from SAFEOP, outputs in OP; lost slaves count nothing). */
int         cnx_expected_wkc(cnx_master *m);
int         cnx_actual_wkc(cnx_master *m);

/* Commands of CalnovexSimControl, the stand-in's own export that tests use to change the simulated
 * segment (unplug a slave, inject an emergency, ...). A handler runs under the lock and gets the
 * text after the command word. */
typedef int (*cnx_command_fn)(const char *args);
void cnx_add_command(const char *name, cnx_command_fn fn);
#define CNX_COMMAND(name, fn) \
    static void __attribute__((constructor)) fn##_register(void) { cnx_add_command(name, fn); }

/* Hooks an area file registers to keep its own per-master state in step. */
typedef void (*cnx_master_hook)(cnx_master *m);
enum { CNX_HOOK_BIND, CNX_HOOK_RELEASE, CNX_HOOK_CYCLE, CNX_HOOK_COUNT };
void cnx_add_hook(int kind, cnx_master_hook fn);
void cnx_run_hooks(int kind, cnx_master *m);
#define CNX_HOOK(kind, fn) \
    static void __attribute__((constructor)) fn##_register(void) { cnx_add_hook(kind, fn); }

/* Called under the lock when slave s of m passes from -> to; non-zero refuses the transition
 * (al_code is then the AL status code to report). */
typedef int (*cnx_transition_hook)(cnx_master *m, int s, int from, int to, uint16_t *al_code);
void cnx_add_transition_hook(cnx_transition_hook fn);
int  cnx_run_transition_hooks(cnx_master *m, int s, int from, int to, uint16_t *al_code);
#define CNX_TRANSITION_HOOK(fn) \
    static void __attribute__((constructor)) fn##_register(void) { cnx_add_transition_hook(fn); }

/* Supplied by later areas; core.c holds plain weak defaults. */
int cnx_config_load_text(cnx_master *m, const char *text);          /* op 0x44525423: 0 = ok */
int cnx_autoconfig_sm(cnx_master *m, int s);                          /* SMs configured, <0 error */
int cnx_startup_apply_all(cnx_master *m, int sm_mask, int transition_mask);
/* Object dictionary of slave s (coe.c): CiA 301 abort code, 0 = ok. */
uint32_t cnx_od_read(cnx_master *m, int s, uint16_t index, uint8_t sub, void *buf, int cap, int *len);
uint32_t cnx_od_write(cnx_master *m, int s, uint16_t index, uint8_t sub, const void *data, int len);
/* ESC register image of slave s (esc.c): 0 = ok. */
int cnx_esc_write(cnx_master *m, int s, uint16_t addr, const void *data, int len);
/* Counts one mailbox transaction of a protocol type (CoE 0x03, FoE 0x04, ...) for EcxMbxGetStats. */
void cnx_mbx_record(cnx_master *m, int s, int protocol_type, int ok, int error_code);

/* ---- diag.c ---- */
/* Process-data cycles in which slave s of m added less than its share to the WKC (ETG.1510 0xAnnn:0E). */
uint32_t cnx_wc_error_cycles(cnx_master *m, int s);

/* ---- states.c ---- */
/* Moves every slave of m step by step to target (under the lock); 1 when all arrived. */
int  cnx_state_sequence(cnx_master *m, int target);
int  cnx_state_sequence_mode(cnx_master *m, int target, int mode);
/* Recomputes the master's aggregate State/ALstatuscode from its slaves; a change of State is
 * reported to the state-change callback as slave 0. */
void cnx_update_master_state(cnx_master *m);
/* Non-zero when the ESM allows a direct move from -> to (low nibbles). */
int  cnx_esm_valid(int from, int to);
/* ESM transition timeout in ms, -1 when the table has no entry. */
int  cnx_esm_timeout(int from, int to);

/* ---- callbacks.c ----
 * The cnx_fire_* helpers and cnx_log may be called with the lock held: the event is queued and
 * delivered when the outermost cnx_unlock releases the lock, so callbacks never run under it. */
void cnx_flush_events(void);   /* called by cnx_unlock */
void cnx_log(int level, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
void cnx_fire_slave_state(int m, int s, int old_state, int new_state);
void cnx_fire_discovery(int m, int s, int present);
void cnx_fire_cyclic(int m);
void cnx_fire_emergency(int m, int s, int code, int detail, int err_reg, int d0, int d1);
void cnx_fire_pdo_frame_loss(int m, int group, int a, int b);
void cnx_fire_dc_sync_lost(int m, int s, int x);
void cnx_fire_redundancy_mode(int m, int old_mode, int new_mode);
void cnx_fire_preop_reconfig(int m, int s);
void cnx_fire_identity_mismatch(int m, int s, const int32_t expected[3], const int32_t actual[3]);
void cnx_fire_port_link(int m, int s, int port, int up);
void cnx_fire_soe_notification(int m, int s, int drive, int idn, int elem, void *data, int len);
void cnx_fire_soe_emergency(int m, int s, int drive, int code);

/* ---- fsoe_codec.c ---- */
#define CNX_FSOE_MAX_DATA 64
enum { CNX_FSOE_RESET = 0x100, CNX_FSOE_SESSION, CNX_FSOE_CONNECTION, CNX_FSOE_PARAMETER, CNX_FSOE_DATA,
       CNX_FSOE_FAILSAFE };

/* EcFsoePdoLayout (88 bytes) and EcFsoePdoFrame (152 bytes), both packed. */
typedef struct __attribute__((packed)) {
    int32_t  size, version;
    uint16_t command_offset, safe_data_offset, safe_data_length, crc_segment_count, conn_id_offset,
             total_length, padding_bytes, _reserved;
    uint16_t crc_offsets[32];
} cnx_fsoe_layout;
_Static_assert(sizeof(cnx_fsoe_layout) == 88, "EcFsoePdoLayout is 88 bytes");

typedef struct __attribute__((packed)) {
    int32_t  size, version;
    uint8_t  command, _pad0[3];
    uint16_t connection_id, sequence_number, last_crc0, _pad1;
    int32_t  safe_data_length;
    uint8_t  safe_data[CNX_FSOE_MAX_DATA];
    uint16_t crc_segments[32];
} cnx_fsoe_frame;
_Static_assert(sizeof(cnx_fsoe_frame) == 152, "EcFsoePdoFrame is 152 bytes");

void    cnx_fsoe_layout_make(cnx_fsoe_layout *l, int safe_data_length);
void    cnx_fsoe_frame_init(cnx_fsoe_frame *f);
/* 1 when from -> to is a legal connection state change, 0 when not, -5 for a state outside the range. */
int     cnx_fsoe_transition(int from, int to);
int32_t EcFsoe_PdoValidate(const cnx_fsoe_layout *l, const cnx_fsoe_frame *f);
int32_t EcFsoe_PdoEncode(const cnx_fsoe_layout *l, cnx_fsoe_frame *f, uint8_t *out, int32_t cap, int32_t *written);
int32_t EcFsoe_PdoDecode(const cnx_fsoe_layout *l, const uint8_t *in, int32_t len, cnx_fsoe_frame *f);
/* ---- sii.c ---- */
/* What a master reads from a slave's EEPROM (SII) when it scans it. */
typedef struct {
    uint32_t vendor, product, revision, serial;
    uint16_t alias;
    uint16_t mbx_wo, mbx_wl, mbx_ro, mbx_rl;   /* standard mailbox: write (receive) and read (send) */
    uint16_t mbx_proto;                        /* CNX_MBX_* bits */
    uint8_t  coe, foe, eoe, soe, flags;        /* general category */
    int16_t  ebus;                             /* mA, negative = feeds the E-bus */
    uint16_t ports;
    uint8_t  fmmu[4];                          /* FMMU usage: 0 unused, 1 outputs, 2 inputs, 3 mailbox state */
    int      nsm;
    struct { uint16_t start, len; uint8_t ctrl, enable, type; } sm[8];   /* type 1/2 mailbox, 3 out, 4 in */
    char     order[64], name[128];             /* strings at OrderIdx and NameIdx */
} cnx_sii_info;
/* The EEPROM image of slave s, built from the segment on first use after SetNetwork; NULL if none. */
uint8_t *cnx_sii_image(cnx_master *m, int s, int *len);
/* Parses an EEPROM image (the parser behind SII* and EcSii_*); 0 when it holds the identity words. */
int cnx_sii_parse(const uint8_t *e, int len, cnx_sii_info *out);

/* ---- slaveinfo.c ---- */
/* What the master read from slave s's EEPROM when it first needed it after SetNetwork; NULL if none. */
const cnx_sii_info *cnx_slave_info(cnx_master *m, int s);

/* ---- esc.c ---- */
/* Reads the ESC register image of slave s: 0 = ok (cnx_esc_write above writes it). */
int cnx_esc_read(cnx_master *m, int s, uint16_t addr, void *buf, int len);
/* ---- soe.c ---- */
/* The value element of IDN idn of a drive of slave s (every IDN has one); a put creates a new IDN.
 * Call under the lock; SoE error code, 0 = ok. */
int cnx_soe_get(int m, int s, int drive, uint16_t idn, const uint8_t **data, int *len);
int cnx_soe_put(int m, int s, int drive, uint16_t idn, const uint8_t *data, int len);
/* ---- mbxstats.c ----
 * error_code of cnx_mbx_record when ok is 0: the protocol's own error code when the slave answered
 * with one (> 0), or one of these when it did not. */
#define CNX_MBX_ERR_MAILBOX    0     /* no valid answer */
#define CNX_MBX_ERR_TIMEOUT   (-1)   /* nothing came before the timeout */
#define CNX_MBX_ERR_CANCELLED (-2)   /* the caller cancelled the transfer */
/* Slave s of master m when a mailbox call of protocol bit (CNX_MBX_*) may reach it: the slave exists
 * and is not lost, the segment file gives it the protocol and, unless local is set, its mailbox runs
 * (PREOP, SAFEOP, OP; BOOT for FoE). NULL otherwise, and the call must fail. Call under the lock. */
cnx_slave *cnx_mbx_slave(int m, int s, int bit, int local);
/* For a call waiting for an answer until end_ns (cnx_now_ns clock), made without the lock held:
 * sleeps a millisecond and returns 1, or returns 0 once end_ns has passed. */
int cnx_mbx_pause(int64_t end_ns);
/* Hex digits of a segment line ("0a1b2c"; "-" for none) into a malloc'd buffer (*out, NULL when
 * empty); returns the byte count, -1 for bad digits. */
int cnx_mbx_hex(const char *text, uint8_t **out);
/* ---- esi_xml.c ----
 * A small XML reader (ESI files, ENI text): a tree of elements with local names (prefix dropped),
 * attributes and trimmed character data. */
typedef struct cnx_xml {
    char  *name;               /* as written, prefix included */
    char **attr;               /* name, value pairs */
    int    nattr;
    char  *text;               /* character data, trimmed; NULL when none */
    struct cnx_xml *parent, *child, *next;
} cnx_xml;
cnx_xml    *cnx_xml_parse(const char *text);            /* NULL when not well-formed */
cnx_xml    *cnx_xml_load(const char *path);
void        cnx_xml_free(cnx_xml *root);
const char *cnx_xml_name(const cnx_xml *n);             /* local name */
cnx_xml    *cnx_xml_child(const cnx_xml *n, const char *name);   /* first child with that local name (NULL: any) */
cnx_xml    *cnx_xml_next(const cnx_xml *n, const char *name);    /* next sibling with that local name */
cnx_xml    *cnx_xml_nth(const cnx_xml *n, const char *name, int i);
int         cnx_xml_count(const cnx_xml *n, const char *name);
cnx_xml    *cnx_xml_path(const cnx_xml *n, const char *path);    /* "A/B/C" below n */
const char *cnx_xml_attr(const cnx_xml *n, const char *name);
const char *cnx_xml_text(const cnx_xml *n, const char *path);    /* "" for an empty element, NULL when absent */
/* ---- pdo.c, coe.c, startup.c ---- */
#define CNX_PDO_MAX      16    /* PDOs a slave declares per direction */
#define CNX_PDO_ENTRIES  32    /* entries of one PDO */

/* One PDO of the segment file: entry = object index << 16 | sub-index << 8 | bit length. */
typedef struct { uint16_t index; int n; uint32_t entry[CNX_PDO_ENTRIES]; } cnx_pdo_decl;

/* The PDOs slave d declares for dir 0 ("rxpdo", outputs) or 1 ("txpdo", inputs); returns the count. */
int cnx_pdo_declared(const cnx_slave_def *d, int dir, cnx_pdo_decl *out, int max);
/* Lays slave s's process data out again from its OD (0x1C12/0x1C13, 0x16xx/0x1Axx); 0 = ok, else
 * the AL status code that refuses the transition. */
int cnx_pdo_remap(cnx_master *m, int s);
/* Writes an object mapped into slave s's RxPDO through the process image (slave in OP); 1 = done. */
int cnx_pdo_write_object(cnx_master *m, int s, uint16_t index, uint8_t sub, const void *data, int len);
/* Bit copies between a bit position of an image and a little-endian value (bits <= 256). */
void cnx_bits_get(const uint8_t *base, int bitoff, int bits, uint8_t *dst);
void cnx_bits_put(uint8_t *base, int bitoff, int bits, const uint8_t *src);
/* The slave's OD as the device itself sees it: no access rights, no state checks. */
uint32_t cnx_od_get(cnx_master *m, int s, uint16_t index, uint8_t sub, void *buf, int cap, int *len);
uint32_t cnx_od_put(cnx_master *m, int s, uint16_t index, uint8_t sub, const void *data, int len);
/* A download as an SDO makes it (access rights, lengths, complete access); CiA 301 abort code. */
uint32_t cnx_coe_write(cnx_master *m, int s, uint16_t index, uint8_t sub, int ca, const void *data, int len);

/* ---- topology.c ---- */
/* The cabling slave s (1-based) of an adapter declares: parent slave (0 = the adapter), the port of
 * the parent and its own entry port, from its "topo" lines (a line by default); returns 1 when a
 * line gave the port types (*ptype; may be NULL). */
int  cnx_topo_cabling(const cnx_slave_def *d, int s, int *parent, int *port, int *entry, uint8_t *ptype);
/* Reads the slaves' ports again, as a rescan does (RefreshTopology, HotSwapRebuild). */
void cnx_topo_refresh(cnx_master *m);
/* Adapter links of m: bit 0 primary, bit 1 secondary (0 without a redundant adapter or cable). */
int  cnx_topo_phy_mask(cnx_master *m);
/* Number of break points GetBreakPoints reports for m. */
int  cnx_topo_break_count(cnx_master *m);

#endif
