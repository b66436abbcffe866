/*
 * Keeps five separate listener lists for one slave's state-change, emergency, DC-sync-lost,
 * offline and online events, and each trigger method passes its arguments to every listener of
 * that kind. Registration goes through one generic helper that rejects null and skips duplicates,
 * while removal and clearAll act on the lists directly. Triggers call listeners on the caller's
 * thread, one at a time in registration order, and catch each listener's Exception so the loop
 * goes on.
 */
package com.calnovex.ethercat.slave;

import com.calnovex.ethercat.data.EcState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 从站事件管理类
 * 管理从站状态变化、紧急事件、DC 同步丢失、离线/上线等事件
 */
public class SlaveEvents {
    /**
     * Each list is a CopyOnWriteArrayList, so every add or remove copies the array and a trigger
     * loop walks the snapshot taken when it began; a listener added or removed during dispatch
     * only counts for later triggers.
     */
    private final List<StateChangedListener> stateChangedListeners = new CopyOnWriteArrayList<>();
    private final List<EmergencyListener> emergencyListeners = new CopyOnWriteArrayList<>();
    private final List<DCSyncLostListener> dcSyncLostListeners = new CopyOnWriteArrayList<>();
    private final List<OfflineListener> offlineListeners = new CopyOnWriteArrayList<>();
    private final List<OnlineListener> onlineListeners = new CopyOnWriteArrayList<>();
    
    /**
     * 状态变化监听器
     */
    @FunctionalInterface
    public interface StateChangedListener {
        /**
         * Both states arrive exactly as the caller of triggerStateChanged passed them; no
         * comparison or filtering is done here.
         */
        void onStateChanged(EcState oldState, EcState newState);
    }
    
    /**
     * 紧急事件监听器
     */
    @FunctionalInterface
    public interface EmergencyListener {
        void onEmergency(short status, short errorCode, byte errorReg, short man, short eeprom);
    }
    
    
    /**
     * DC 同步丢失监听器
     */
    @FunctionalInterface
    public interface DCSyncLostListener {
        void onDCSyncLost(int lostCount);
    }
    
    /**
     * 离线事件监听器
     */
    @FunctionalInterface
    public interface OfflineListener {
        void onOffline();
    }
    
    /**
     * 上线事件监听器
     */
    @FunctionalInterface
    public interface OnlineListener {
        void onOnline();
    }

    // ────────────────────────────────────────────────────────────────────────
    //  内部管理
    // ────────────────────────────────────────────────────────────────────────

    /**
     * 泛型 addListener，统一 5 个 add*Listener 中的 null-check + contains-guard。
     */
    private static <T> void addListener(List<T> list, T listener) {
        // Rejecting null at registration means the dispatch loops never meet a null element.
        if (listener == null) throw new NullPointerException("listener");
        // contains compares with equals, so registering the same instance twice keeps one entry,
        // which is notified once per event; two separate lambdas with identical bodies count as
        // two entries.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    //  Public API：注册 / 移除监听器
    // ────────────────────────────────────────────────────────────────────────

    /**
     * 添加状态变化监听器
     */
    public void addStateChangedListener(StateChangedListener listener) {
        addListener(stateChangedListeners, listener);
    }
    
    /**
     * 移除状态变化监听器
     */
    public void removeStateChangedListener(StateChangedListener listener) {
        // Removing a listener that was never added, or null, leaves the list unchanged, and the
        // boolean result is discarded.
        stateChangedListeners.remove(listener);
    }
    
    /**
     * 添加紧急事件监听器
     */
    public void addEmergencyListener(EmergencyListener listener) {
        addListener(emergencyListeners, listener);
    }
    
    public void removeEmergencyListener(EmergencyListener listener) {
        emergencyListeners.remove(listener);
    }

    /**
     * 添加 DC 同步丢失监听器
     */
    public void addDCSyncLostListener(DCSyncLostListener listener) {
        addListener(dcSyncLostListeners, listener);
    }

    public void removeDCSyncLostListener(DCSyncLostListener listener) {
        dcSyncLostListeners.remove(listener);
    }

    /**
     * 添加离线事件监听器
     */
    public void addOfflineListener(OfflineListener listener) {
        addListener(offlineListeners, listener);
    }
    
    /**
     * 移除离线事件监听器
     */
    public void removeOfflineListener(OfflineListener listener) {
        offlineListeners.remove(listener);
    }
    
    /**
     * 添加上线事件监听器
     */
    public void addOnlineListener(OnlineListener listener) {
        addListener(onlineListeners, listener);
    }
    
    /**
     * 移除上线事件监听器
     */
    public void removeOnlineListener(OnlineListener listener) {
        onlineListeners.remove(listener);
    }
    
    /**
     * 清除所有监听器
     */
    public void clearAll() {
        // Each list is cleared on its own, so a trigger already running on another thread still
        // finishes notifying the listeners in its snapshot.
        stateChangedListeners.clear();
        emergencyListeners.clear();
        dcSyncLostListeners.clear();
        offlineListeners.clear();
        onlineListeners.clear();
    }

    // ────────────────────────────────────────────────────────────────────────
    //  Internal：事件派发（吞掉监听器异常）
    // ────────────────────────────────────────────────────────────────────────

    /**
     * 触发状态变化事件
     * <p>监听器抛出的异常被吞掉，不影响其余监听器与调用线程。</p>
     */
    public void triggerStateChanged(EcState oldState, EcState newState) {
        // Listeners run in registration order on the calling thread, so a slow listener delays
        // both the later listeners and the caller.
        for (StateChangedListener listener : stateChangedListeners) {
            try {
                // Only Exception is caught; an Error thrown by a listener leaves this method and
                // the remaining listeners are not called.
                listener.onStateChanged(oldState, newState);
            } catch (Exception ignore) {
                // 用户回调异常不向调用方传播
            }
        }
    }

    /**
     * 触发紧急事件
     */
    public void triggerEmergency(short status, short errorCode, byte errorReg, 
                                 short man, short eeprom) {
        for (EmergencyListener listener : emergencyListeners) {
            try {
                // All five values are passed on unchanged, with no decoding or range check in this
                // class.
                listener.onEmergency(status, errorCode, errorReg, man, eeprom);
            } catch (Exception ignore) {
                // 用户回调异常不向调用方传播
            }
        }
    }

    /**
     * 触发 DC 同步丢失事件
     */
    public void triggerDCSyncLost(int lostCount) {
        for (DCSyncLostListener listener : dcSyncLostListeners) {
            try {
                // lostCount is passed on as given; this class neither counts nor resets lost
                // syncs.
                listener.onDCSyncLost(lostCount);
            } catch (Exception ignore) {
                // 用户回调异常不向调用方传播
            }
        }
    }
    
    /**
     * 触发离线事件
     */
    public void triggerOffline() {
        for (OfflineListener listener : offlineListeners) {
            try {
                listener.onOffline();
            } catch (Exception ignore) {
                // 用户回调异常不向调用方传播
            }
        }
    }
    
    /**
     * 触发上线事件
     */
    public void triggerOnline() {
        for (OnlineListener listener : onlineListeners) {
            try {
                listener.onOnline();
            } catch (Exception ignore) {
                // 用户回调异常不向调用方传播
            }
        }
    }
}
