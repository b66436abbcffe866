/*
 * Stand-in for the native library Calnovex.Core: FSoE (Fail Safe over EtherCAT) connections of the
 * simulated slaves, one plain connection per slave (FSoE*) and up to 8 Safety-over-MDP connections
 * per slave (DxSafeMdp*, keyed by the connection index the caller passes). Only slaves whose
 * segment line lists fsoe in mbx=... accept connections.
 *
 * Each connection runs the FSoE state machine Reset -> Session -> Connection -> Parameter -> Data,
 * and Data <-> FailSafe, one step per FSoEProcessCycle towards the state last requested. A step
 * exchanges one frame with the slave, which needs the slave in OP: the slave's frame is encoded and
 * checked with the codec of fsoe_codec.c (sequence number and CRC_0 chained from frame to frame).
 * In Data the slave echoes the safe outputs as its safe inputs; in every other state it sends the
 * failsafe values. No frame within the watchdog time drops Data to FailSafe and the startup states
 * to Reset; so does a frame with a bad CRC. Connection IDs are unique across all masters; ID 0
 * asks for a free one, which is written back into the config.
 *
 * Segment keyword, one line under the slave (all keys optional):
 *   fsoe address=<u16> modules=<n> params=<bytes>
 *     address  the device's FSoE address: the plain connection's SafetyAddress must match it, or
 *              the slave refuses the Connection frame (WRONG_ADDRESS)
 *     modules  safety modules the slave offers to Safety-over-MDP (1..8, default 1); an MDP
 *              connection's ModuleNumber must be below it
 *     params   application parameter bytes the plain connection must download (else the slave
 *              refuses the step from Parameter to Data, APP_PARAM_LENGTH); any length when absent
 * Control command (CalnovexSimControl):
 *   fsoe_corrupt <master> <slave> [<mdp index>]   the slave's next frame arrives with a bad CRC
 */
#include "calnovex.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* FSoE error codes (FSoE.FSoEError) */
enum {
    ERR_WRONG_CONN_ID = 0x03, ERR_CRC = 0x04, ERR_WATCHDOG = 0x05, ERR_WRONG_ADDRESS = 0x06,
    ERR_WRONG_DATA = 0x07, ERR_COMM_PARAM_LEN = 0x08, ERR_COMM_PARAM = 0x09, ERR_APP_PARAM_LEN = 0x0A,
    ERR_NOT_INITIALIZED = 0x100, ERR_MAX_CONNECTIONS = 0x101, ERR_INVALID_TRANSITION = 0x102
};

#define FSOE_MBX_TYPE   0x08
#define MDP_MAX         8
#define PARAMS_MAX      128

/* SafeMdpConfig (28 bytes); its first 20 bytes are FSoEConfig. */
typedef struct {
    uint16_t ConnectionId, SafetyAddress;
    int32_t  WatchdogTimeMs;
    uint16_t SafeInputSize, SafeOutputSize;
    int32_t  PdoInputOffset, PdoOutputOffset;
    uint16_t ModuleNumber, ModuleProfile, AxisNumber, ConnectionType;
} fsoe_cfg;
_Static_assert(sizeof(fsoe_cfg) == 28, "SafeMdpConfig is 28 bytes");

typedef struct {
    int32_t State, LastError, ErrorCount, FramesSent, FramesReceived, CrcErrors, WatchdogErrors;
    int8_t  WatchdogExpired, InFailsafe, ToggleBit, Initialized;
} fsoe_status;
_Static_assert(sizeof(fsoe_status) == 32, "FSoEStatus is 32 bytes");

typedef struct {
    int      open;
    uint16_t key;                    /* MDP connection index */
    fsoe_cfg cfg;
    int      state, target;
    int      last_error, error_count, frames_sent, frames_received, crc_errors, wd_errors;
    int      wd_expired, toggle, err_in_slave, corrupt_next;
    int64_t  last_rx_ns;
    uint16_t seq, last_crc0;
    uint8_t  out[CNX_FSOE_MAX_DATA], failsafe[CNX_FSOE_MAX_DATA], in[CNX_FSOE_MAX_DATA];
    uint8_t  params[PARAMS_MAX];
    int      nparams;
} fsoe_conn;

typedef struct {
    int       capable, has_address, modules, params;
    uint16_t  address;
    int       init_error;            /* why the last init failed, until a connection opens */
    fsoe_conn single;
    fsoe_conn mdp[MDP_MAX];
} fsoe_slave;

static fsoe_slave g_fs[CNX_MAX_MASTERS + 1][CNX_MAX_SLAVES + 1];

static fsoe_slave *fs_get(int m, int s) { return cnx_slave_get(m, s) ? &g_fs[m][s] : NULL; }

static fsoe_conn *single_conn(int m, int s)
{
    fsoe_slave *fs = fs_get(m, s);
    return fs && fs->single.open ? &fs->single : NULL;
}

static fsoe_conn *mdp_conn(int m, int s, int idx)
{
    fsoe_slave *fs = fs_get(m, s);
    for (int i = 0; fs && i < MDP_MAX; i++)
        if (fs->mdp[i].open && fs->mdp[i].key == (uint16_t)idx) return &fs->mdp[i];
    return NULL;
}

/* ------------------------------------------------------------------ segment binding */

static void fsoe_bind(cnx_master *m)
{
    memset(g_fs[m->index], 0, sizeof g_fs[m->index]);
    for (int s = 1; s <= m->nslaves; s++) {
        fsoe_slave *fs = &g_fs[m->index][s];
        const cnx_slave_def *d = &m->slaves[s].def;
        fs->capable = d->fsoe;
        fs->modules = 1;
        fs->params = -1;
        for (int l = 0; l < d->nlines; l++) {
            if (strncmp(d->lines[l], "fsoe ", 5)) continue;
            char b[32];
            if (cnx_kv(d->lines[l], "address", b, sizeof b)) { fs->has_address = 1; fs->address = (uint16_t)strtoul(b, NULL, 0); }
            if (cnx_kv(d->lines[l], "modules", b, sizeof b)) fs->modules = (int)strtol(b, NULL, 0);
            if (cnx_kv(d->lines[l], "params", b, sizeof b)) fs->params = (int)strtol(b, NULL, 0);
        }
        if (fs->modules < 1) fs->modules = 1;
        if (fs->modules > MDP_MAX) fs->modules = MDP_MAX;
    }
}
CNX_HOOK(CNX_HOOK_BIND, fsoe_bind)

static void fsoe_release(cnx_master *m) { memset(g_fs[m->index], 0, sizeof g_fs[m->index]); }
CNX_HOOK(CNX_HOOK_RELEASE, fsoe_release)

/* ------------------------------------------------------------------ connections */

static int id_in_use(uint16_t id, const fsoe_conn *except)
{
    for (int m = 1; m <= CNX_MAX_MASTERS; m++) {
        cnx_master *mm = cnx_master_get(m);
        for (int s = 1; mm && s <= mm->nslaves; s++) {
            fsoe_slave *fs = &g_fs[m][s];
            for (int i = -1; i < MDP_MAX; i++) {
                const fsoe_conn *c = i < 0 ? &fs->single : &fs->mdp[i];
                if (c != except && c->open && c->cfg.ConnectionId == id) return 1;
            }
        }
    }
    return 0;
}

static void conn_error(fsoe_conn *c, int err)
{
    c->last_error = err;
    c->error_count++;
}

static void conn_reset(fsoe_conn *c)
{
    c->state = c->target = CNX_FSOE_RESET;
    c->wd_expired = c->toggle = c->err_in_slave = 0;
    c->seq = 1;
    c->last_crc0 = 0;
    memset(c->in, 0, sizeof c->in);
}

/* Opens (or re-opens) c with cfg; 0 and fs->init_error set when the config is refused. */
static int conn_open(fsoe_slave *fs, fsoe_conn *c, const fsoe_cfg *cfg, int mdp)
{
    int err = 0;
    if (!fs->capable) err = ERR_NOT_INITIALIZED;
    else if (cfg->WatchdogTimeMs < 1 || cfg->WatchdogTimeMs > 0xFFFF) err = ERR_COMM_PARAM;
    else if (cfg->SafeInputSize > CNX_FSOE_MAX_DATA || cfg->SafeOutputSize > CNX_FSOE_MAX_DATA) err = ERR_COMM_PARAM_LEN;
    else if (mdp && cfg->ModuleNumber >= fs->modules) err = ERR_COMM_PARAM;
    else if (cfg->ConnectionId && id_in_use(cfg->ConnectionId, c)) err = ERR_WRONG_CONN_ID;
    if (err) {
        fs->init_error = err;
        cnx_log(1, "FSoE: connection 0x%04X refused, error 0x%X", cfg->ConnectionId, err);
        return 0;
    }
    uint16_t key = c->key;
    memset(c, 0, sizeof *c);
    c->open = 1;
    c->key = key;
    c->cfg = *cfg;
    for (uint16_t id = 1; !c->cfg.ConnectionId; id++)
        if (!id_in_use(id, c)) c->cfg.ConnectionId = id;
    conn_reset(c);
    fs->init_error = 0;
    return 1;
}

static int last_error_of(int m, int s, const fsoe_conn *c)
{
    fsoe_slave *fs = fs_get(m, s);
    if (c) return c->last_error;
    return fs && fs->init_error ? fs->init_error : ERR_NOT_INITIALIZED;
}

/* A connection that loses its partner leaves Data for FailSafe, and the startup states for Reset. */
static void conn_fall(fsoe_conn *c)
{
    c->state = c->target = (c->state == CNX_FSOE_DATA || c->state == CNX_FSOE_FAILSAFE) ? CNX_FSOE_FAILSAFE : CNX_FSOE_RESET;
}

static int conn_idle(const fsoe_conn *c) { return c->state == CNX_FSOE_RESET && c->target == CNX_FSOE_RESET; }

/* 1 when the watchdog ran out just now. */
static int watchdog_check(cnx_master *m, int s, fsoe_conn *c, int64_t now)
{
    if (conn_idle(c) || now - c->last_rx_ns <= (int64_t)c->cfg.WatchdogTimeMs * 1000000) return 0;
    c->wd_expired = 1;
    c->wd_errors++;
    conn_error(c, ERR_WATCHDOG);
    conn_fall(c);
    c->last_rx_ns = now;
    cnx_mbx_record(m, s, FSOE_MBX_TYPE, 0, ERR_WATCHDOG);
    cnx_log(1, "FSoE: master %d slave %d connection 0x%04X watchdog expired", m->index, s, c->cfg.ConnectionId);
    return 1;
}

static uint8_t command_of(int state)
{
    static const uint8_t cmd[] = {0x2A, 0x4E, 0x64, 0x52, 0x36, 0x08};
    return cmd[state - CNX_FSOE_RESET];
}

/* One frame from the slave; 0 when its CRC does not check. */
static int exchange(cnx_master *m, int s, fsoe_conn *c, int64_t now)
{
    cnx_fsoe_layout l;
    cnx_fsoe_frame f, r;
    uint8_t wire[256];
    int32_t n = 0;
    int in = c->cfg.SafeInputSize, out = c->cfg.SafeOutputSize;
    cnx_fsoe_layout_make(&l, in);
    cnx_fsoe_frame_init(&f);
    f.command = command_of(c->state);
    f.connection_id = c->cfg.ConnectionId;
    f.sequence_number = c->seq;
    f.last_crc0 = c->last_crc0;
    f.safe_data_length = in;
    memcpy(f.safe_data, c->state == CNX_FSOE_DATA ? c->out : c->failsafe, (size_t)(in < out ? in : out));
    EcFsoe_PdoEncode(&l, &f, wire, sizeof wire, &n);
    c->frames_sent++;
    if (c->corrupt_next) { wire[l.crc_offsets[0]] ^= 0xFF; c->corrupt_next = 0; }

    cnx_fsoe_frame_init(&r);
    r.sequence_number = c->seq;
    r.last_crc0 = c->last_crc0;
    if (EcFsoe_PdoDecode(&l, wire, n, &r) != 0 || EcFsoe_PdoValidate(&l, &r) != 0) {
        c->crc_errors++;
        conn_error(c, ERR_CRC);
        conn_fall(c);
        cnx_mbx_record(m, s, FSOE_MBX_TYPE, 0, ERR_CRC);
        cnx_log(1, "FSoE: master %d slave %d connection 0x%04X CRC error", m->index, s, c->cfg.ConnectionId);
        return 0;
    }
    c->frames_received++;
    c->toggle ^= 1;
    c->last_rx_ns = now;
    c->last_crc0 = r.crc_segments[0];
    c->seq = (uint16_t)(c->seq == 0xFFFF ? 1 : c->seq + 1);
    memcpy(c->in, r.safe_data, (size_t)in);
    cnx_mbx_record(m, s, FSOE_MBX_TYPE, 1, 0);
    return 1;
}

static void slave_refuses(cnx_master *m, int s, fsoe_conn *c, int err)
{
    conn_error(c, err);
    c->err_in_slave = 1;
    c->state = c->target = CNX_FSOE_RESET;
    cnx_mbx_record(m, s, FSOE_MBX_TYPE, 0, err);
    cnx_log(1, "FSoE: master %d slave %d refuses connection 0x%04X, error 0x%X", m->index, s, c->cfg.ConnectionId, err);
}

/* One step towards the requested state, after a good frame. */
static void step(cnx_master *m, int s, fsoe_slave *fs, fsoe_conn *c)
{
    if (c->state == c->target) return;
    int next = c->target == CNX_FSOE_FAILSAFE ? CNX_FSOE_FAILSAFE
             : c->state == CNX_FSOE_FAILSAFE ? CNX_FSOE_DATA : c->state + 1;
    int plain = c == &fs->single;
    if (plain && next == CNX_FSOE_PARAMETER && fs->has_address && c->cfg.SafetyAddress != fs->address) {
        slave_refuses(m, s, c, ERR_WRONG_ADDRESS);
        return;
    }
    if (plain && next == CNX_FSOE_DATA && c->state == CNX_FSOE_PARAMETER && fs->params >= 0 && c->nparams != fs->params) {
        slave_refuses(m, s, c, ERR_APP_PARAM_LEN);
        return;
    }
    if (cnx_fsoe_transition(c->state, next) != 1) return;
    cnx_log(3, "FSoE: master %d slave %d connection 0x%04X state 0x%X -> 0x%X", m->index, s, c->cfg.ConnectionId,
            c->state, next);
    c->state = next;
    if (next == CNX_FSOE_DATA) c->wd_expired = 0;
}

static void conn_cycle(cnx_master *m, int s, fsoe_slave *fs, fsoe_conn *c, int64_t now)
{
    if (!c->open || conn_idle(c) || watchdog_check(m, s, c, now)) return;
    cnx_slave *sl = &m->slaves[s];
    if (sl->lost || (sl->state & 0x0F) != CNX_OP) return;   /* no process data, no frames */
    if (exchange(m, s, c, now)) step(m, s, fs, c);
}

/* ------------------------------------------------------------------ operations on one connection */

static int op_request(fsoe_conn *c, int target)
{
    if (!c) return 0;
    int ok;
    if (target < CNX_FSOE_RESET || target > CNX_FSOE_FAILSAFE) ok = 0;
    else if (target == CNX_FSOE_RESET || target == c->state || target == CNX_FSOE_DATA) ok = 1;
    else if (target == CNX_FSOE_FAILSAFE) ok = c->state == CNX_FSOE_DATA;
    else ok = c->state < target && c->state < CNX_FSOE_DATA;   /* a later startup state */
    if (!ok) { conn_error(c, ERR_INVALID_TRANSITION); return 0; }
    if (target == CNX_FSOE_RESET) { conn_reset(c); return 1; }
    if (conn_idle(c)) c->last_rx_ns = cnx_now_ns();
    c->target = target;
    return 1;
}

static int op_status(fsoe_conn *c, fsoe_status *st)
{
    if (!c || !st) return 0;
    st->State = c->state;
    st->LastError = c->last_error;
    st->ErrorCount = c->error_count;
    st->FramesSent = c->frames_sent;
    st->FramesReceived = c->frames_received;
    st->CrcErrors = c->crc_errors;
    st->WatchdogErrors = c->wd_errors;
    st->WatchdogExpired = (int8_t)c->wd_expired;
    st->InFailsafe = (int8_t)(c->state == CNX_FSOE_FAILSAFE);
    st->ToggleBit = (int8_t)c->toggle;
    st->Initialized = 1;
    return 1;
}

/* Safe outputs, or with failsafe set the values the outputs take outside Data. */
static int op_write(fsoe_conn *c, const uint8_t *data, int len, int failsafe)
{
    if (!c || !data || len < 1) return 0;
    if (len > c->cfg.SafeOutputSize) { conn_error(c, ERR_WRONG_DATA); return 0; }
    memcpy(failsafe ? c->failsafe : c->out, data, (size_t)len);
    return 1;
}

static int op_read(fsoe_conn *c, uint8_t *buf, int32_t *len)
{
    if (!c || !buf || !len) return 0;
    int n = *len < c->cfg.SafeInputSize ? *len : c->cfg.SafeInputSize;
    if (n < 0) n = 0;
    memcpy(buf, c->in, (size_t)n);
    *len = n;
    return 1;
}

static int op_params(fsoe_conn *c, const uint8_t *data, int len, int32_t *transferred)
{
    if (transferred) *transferred = 0;
    if (!c || !data || len < 1) return 0;
    if (len > PARAMS_MAX) { conn_error(c, ERR_APP_PARAM_LEN); return 0; }
    memcpy(c->params, data, (size_t)len);
    c->nparams = len;
    if (transferred) *transferred = len;
    return 1;
}

static int op_watchdog(int m, int s, fsoe_conn *c)
{
    if (!c) return 0;
    watchdog_check(cnx_master_get(m), s, c, cnx_now_ns());
    return !c->wd_expired;
}

static void op_clear(int m, int s, fsoe_conn *c)
{
    fsoe_slave *fs = fs_get(m, s);
    if (fs) fs->init_error = 0;
    if (c) c->last_error = c->wd_expired = c->err_in_slave = 0;
}

static int op_close(fsoe_conn *c)
{
    if (!c) return 0;
    c->open = 0;
    return 1;
}

static int state_of(const fsoe_conn *c) { return c ? c->state : -1; }

/* Evaluates expr under the lock. */
#define LOCKED(expr) ({ cnx_lock(); int32_t r_ = (expr); cnx_unlock(); r_; })

/* ------------------------------------------------------------------ FSoE* (one connection per slave) */

CNX_EXPORT int32_t FSoEInitConnection(int16_t m, int16_t s, fsoe_cfg *cfg)
{
    cnx_lock();
    fsoe_slave *fs = fs_get(m, s);
    int ok = 0;
    if (fs && cfg) {
        fsoe_cfg c = {0};
        memcpy(&c, cfg, 20);
        ok = conn_open(fs, &fs->single, &c, 0);
        if (ok) cfg->ConnectionId = fs->single.cfg.ConnectionId;
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t FSoECloseConnection(int16_t m, int16_t s) { return LOCKED(op_close(single_conn(m, s))); }
CNX_EXPORT int32_t FSoEGetStatus(int16_t m, int16_t s, fsoe_status *st) { return LOCKED(op_status(single_conn(m, s), st)); }
CNX_EXPORT int32_t FSoERequestState(int16_t m, int16_t s, int32_t st) { return LOCKED(op_request(single_conn(m, s), st)); }

CNX_EXPORT int32_t FSoEGetState(int16_t m, int16_t s) { return LOCKED(state_of(single_conn(m, s))); }

CNX_EXPORT int32_t FSoEReset(int16_t m, int16_t s) { return LOCKED(op_request(single_conn(m, s), CNX_FSOE_RESET)); }
CNX_EXPORT int32_t FSoEWriteSafeOutput(int16_t m, int16_t s, const uint8_t *d, int32_t n) { return LOCKED(op_write(single_conn(m, s), d, n, 0)); }
CNX_EXPORT int32_t FSoESetFailsafeOutput(int16_t m, int16_t s, const uint8_t *d, int32_t n) { return LOCKED(op_write(single_conn(m, s), d, n, 1)); }
CNX_EXPORT int32_t FSoEReadSafeInput(int16_t m, int16_t s, uint8_t *buf, int32_t *len) { return LOCKED(op_read(single_conn(m, s), buf, len)); }

CNX_EXPORT int32_t FSoEDownloadParameters(int16_t m, int16_t s, const uint8_t *d, int32_t n, int32_t *transferred)
{
    return LOCKED(op_params(single_conn(m, s), d, n, transferred));
}

CNX_EXPORT int32_t FSoECheckWatchdog(int16_t m, int16_t s) { return LOCKED(op_watchdog(m, s, single_conn(m, s))); }
CNX_EXPORT int32_t FSoEGetLastError(int16_t m, int16_t s) { return LOCKED(last_error_of(m, s, single_conn(m, s))); }
CNX_EXPORT void FSoEClearError(int16_t m, int16_t s)
{
    cnx_lock();
    op_clear(m, s, single_conn(m, s));
    cnx_unlock();
}

static int capable(int m, int s)
{
    fsoe_slave *fs = fs_get(m, s);
    return fs && fs->capable;
}

CNX_EXPORT int32_t FSoEIsSlaveCapable(int16_t m, int16_t s) { return LOCKED(capable(m, s)); }

static int mdp_count(int m, int s)
{
    fsoe_slave *fs = fs_get(m, s);
    int n = 0;
    for (int i = 0; fs && i < MDP_MAX; i++) n += fs->mdp[i].open;
    return n;
}

static int master_count(int m)
{
    cnx_master *mm = cnx_master_get(m);
    int n = 0;
    for (int s = 1; mm && s <= mm->nslaves; s++) n += g_fs[m][s].single.open + mdp_count(m, s);
    return n;
}

CNX_EXPORT int16_t FSoEGetConnectionCount(int16_t m) { return (int16_t)LOCKED(master_count(m)); }

CNX_EXPORT void FSoEProcessCycle(int16_t m)
{
    cnx_lock();
    cnx_master *mm = cnx_master_get(m);
    int64_t now = cnx_now_ns();
    for (int s = 1; mm && s <= mm->nslaves; s++) {
        fsoe_slave *fs = &g_fs[m][s];
        conn_cycle(mm, s, fs, &fs->single, now);
        for (int i = 0; i < MDP_MAX; i++) conn_cycle(mm, s, fs, &fs->mdp[i], now);
    }
    cnx_unlock();
}

CNX_EXPORT int32_t FSoEValidateConnId(int16_t id) { return LOCKED(id != 0 && !id_in_use((uint16_t)id, NULL)); }

/* ------------------------------------------------------------------ DxSafeMdp* (up to 8 per slave) */

CNX_EXPORT int32_t DxSafeMdpInitConnection(int16_t m, int16_t s, int16_t idx, fsoe_cfg *cfg)
{
    cnx_lock();
    fsoe_slave *fs = fs_get(m, s);
    fsoe_conn *c = mdp_conn(m, s, idx);
    for (int i = 0; fs && !c && i < MDP_MAX; i++)
        if (!fs->mdp[i].open) c = &fs->mdp[i];
    int ok = 0;
    if (fs && cfg && !c) {
        fs->init_error = ERR_MAX_CONNECTIONS;
    } else if (fs && cfg) {
        c->key = (uint16_t)idx;
        ok = conn_open(fs, c, cfg, 1);
    }
    cnx_unlock();
    return ok;
}

CNX_EXPORT int32_t DxSafeMdpCloseConnection(int16_t m, int16_t s, int16_t i) { return LOCKED(op_close(mdp_conn(m, s, i))); }
CNX_EXPORT int32_t DxSafeMdpGetStatus(int16_t m, int16_t s, int16_t i, fsoe_status *st) { return LOCKED(op_status(mdp_conn(m, s, i), st)); }
CNX_EXPORT int32_t DxSafeMdpRequestState(int16_t m, int16_t s, int16_t i, int32_t st) { return LOCKED(op_request(mdp_conn(m, s, i), st)); }

CNX_EXPORT int32_t DxSafeMdpGetState(int16_t m, int16_t s, int16_t i) { return LOCKED(state_of(mdp_conn(m, s, i))); }

CNX_EXPORT int32_t DxSafeMdpReset(int16_t m, int16_t s, int16_t i) { return LOCKED(op_request(mdp_conn(m, s, i), CNX_FSOE_RESET)); }
CNX_EXPORT int32_t DxSafeMdpWriteSafeOutput(int16_t m, int16_t s, int16_t i, const uint8_t *d, int32_t n) { return LOCKED(op_write(mdp_conn(m, s, i), d, n, 0)); }
CNX_EXPORT int32_t DxSafeMdpSetFailsafeOutput(int16_t m, int16_t s, int16_t i, const uint8_t *d, int32_t n) { return LOCKED(op_write(mdp_conn(m, s, i), d, n, 1)); }
CNX_EXPORT int32_t DxSafeMdpReadSafeInput(int16_t m, int16_t s, int16_t i, uint8_t *buf, int32_t *len) { return LOCKED(op_read(mdp_conn(m, s, i), buf, len)); }

CNX_EXPORT int32_t DxSafeMdpDownloadParameters(int16_t m, int16_t s, int16_t i, const uint8_t *d, int32_t n, int32_t *transferred)
{
    return LOCKED(op_params(mdp_conn(m, s, i), d, n, transferred));
}

CNX_EXPORT int32_t DxSafeMdpCheckWatchdog(int16_t m, int16_t s, int16_t i) { return LOCKED(op_watchdog(m, s, mdp_conn(m, s, i))); }
CNX_EXPORT int32_t DxSafeMdpGetLastError(int16_t m, int16_t s, int16_t i) { return LOCKED(last_error_of(m, s, mdp_conn(m, s, i))); }
CNX_EXPORT void DxSafeMdpClearError(int16_t m, int16_t s, int16_t i)
{
    cnx_lock();
    op_clear(m, s, mdp_conn(m, s, i));
    cnx_unlock();
}

CNX_EXPORT int16_t DxSafeMdpGetSlaveConnectionCount(int16_t m, int16_t s) { return (int16_t)LOCKED(mdp_count(m, s)); }

/* The safety modules the slave offers. */
CNX_EXPORT int16_t DxSafeMdpDetectConnections(int16_t m, int16_t s)
{
    return (int16_t)LOCKED(capable(m, s) ? g_fs[m][s].modules : 0);
}

CNX_EXPORT int32_t DxSafeMdpGetDeviceAddress(int16_t m, int16_t s, uint16_t *addr)
{
    cnx_lock();
    fsoe_slave *fs = fs_get(m, s);
    int ok = fs && fs->capable && fs->has_address;
    if (ok && addr) *addr = fs->address;
    cnx_unlock();
    return ok;
}

static fsoe_conn *module_conn(int m, int s, int module)
{
    fsoe_slave *fs = fs_get(m, s);
    for (int i = 0; fs && i < MDP_MAX; i++)
        if (fs->mdp[i].open && fs->mdp[i].cfg.ModuleNumber == (uint16_t)module) return &fs->mdp[i];
    return NULL;
}

/* The module's communication parameters as 12 words, low byte first: version, safety address,
 * connection ID, watchdog ms, unique device ID (3 words, not set), connection type, comm and appl
 * parameter lengths, SRA CRC (2 words, 0: none). */
CNX_EXPORT int32_t DxSafeMdpGetModuleCommParam(int16_t m, int16_t s, int16_t module, uint8_t *buf, int32_t *len)
{
    cnx_lock();
    fsoe_conn *c = module_conn(m, s, module);
    int ok = c && buf && len;
    if (ok) {
        uint16_t w[12] = {1, c->cfg.SafetyAddress, c->cfg.ConnectionId, (uint16_t)c->cfg.WatchdogTimeMs, 0, 0, 0,
                          c->cfg.ConnectionType, 2, (uint16_t)c->nparams, 0, 0};
        int n = 0;
        for (int k = 0; k < 12 && n + 2 <= *len; k++, n += 2) { buf[n] = (uint8_t)w[k]; buf[n + 1] = (uint8_t)(w[k] >> 8); }
        *len = n;
    }
    cnx_unlock();
    return ok;
}

/* Connection state, and the diagnosis bits: error code, 0x10 error found by the slave, 0x40 in
 * startup, 0x80 master in FailSafe. */
CNX_EXPORT int32_t DxSafeMdpGetModuleDiagnosis(int16_t m, int16_t s, int16_t module, int16_t *conn_state, int16_t *diag)
{
    cnx_lock();
    fsoe_conn *c = module_conn(m, s, module);
    if (c && conn_state) *conn_state = (int16_t)c->state;
    if (c && diag)
        *diag = (int16_t)((c->last_error <= 0x0F ? c->last_error : 0) | (c->err_in_slave ? 0x10 : 0)
                          | (c->state > CNX_FSOE_RESET && c->state < CNX_FSOE_DATA ? 0x40 : 0)
                          | (c->state == CNX_FSOE_FAILSAFE ? 0x80 : 0));
    cnx_unlock();
    return c != NULL;
}

/* fsoe_corrupt <master> <slave> [<mdp index>] */
static int cmd_corrupt(const char *args)
{
    int m, s, idx;
    int n = sscanf(args, "%d %d %d", &m, &s, &idx);
    fsoe_conn *c = n == 2 ? single_conn(m, s) : n == 3 ? mdp_conn(m, s, idx) : NULL;
    if (!c) return -1;
    c->corrupt_next = 1;
    return 0;
}
CNX_COMMAND("fsoe_corrupt", cmd_corrupt)
