/*
 * Provides the process-wide logger: one shared instance passes each message to its registered
 * listeners, then stores it in a single default LogView unless its category is gated off. DEBUG is
 * gated by a system property read once at class load, and PDO and MAILBOX by runtime flags; every
 * other category is always stored. LogView keeps a capped entry list and a category-filtered copy,
 * rebuilt lazily under its own lock, and runs update callbacks after each change. acquireView and
 * releaseView count users of the default view, and the first user may clear it.
 */
package com.calnovex.ethercat.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 主进程内共享的唯一日志入口。
 *
 * <p>日志写入默认 {@link LogView}，视图通过 {@link LogView#setFilter} 设置展示的类别。
 *
 * <p>DEBUG 发射受 {@code -Dcalnovex.sdk.debug=true} 标志控制；PDO 与 MAILBOX 追踪独立于 debug
 * 标志，通过 {@link #setPdoTraceEnabled(boolean)} / {@link #setMailboxTraceEnabled(boolean)}
 * 按需开启。
 */
public class LogManager {

    /**
     * 日志消息订阅器。通过 {@link LogManager#addMessageListener(LogMessageListener)} 注册后，
     * 每条经由 {@link LogManager#addLog(int, String)} / {@link LogManager#addLog(LogCategory, String)}
     * 写入的日志消息都会同步投递给这里。
     */
    public interface LogMessageListener {
        void onLog(LogCategory category, String message);
    }

    /**
     * Copy-on-write lets addLog iterate without locking while other threads add or remove
     * listeners.
     */
    private final CopyOnWriteArrayList<LogMessageListener> listeners = new CopyOnWriteArrayList<>();

    /** 注册日志消息订阅器（重复注册静默忽略）。 */
    public void addMessageListener(LogMessageListener listener) {
        // The contains check, by equals, skips a listener that is already registered, so it is
        // called once per message.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** 取消注册日志消息订阅器。 */
    public void removeMessageListener(LogMessageListener listener) {
        listeners.remove(listener);
    }

    public enum LogCategory {
        /** 错误级别。 */
        ERROR(0),
        /** 警告级别。 */
        WARNING(1),
        /** 信息级别。 */
        MESSAGE(2),
        /** Mailbox 协议追踪，通过 {@link #setMailboxTraceEnabled(boolean)} 按需开启。 */
        MAILBOX(3),
        /** PDO 交换追踪，通过 {@link #setPdoTraceEnabled(boolean)} 按需开启。 */
        PDO(4),
        /** 调试级别，仅 {@code -Dcalnovex.sdk.debug=true} 时展示。 */
        DEBUG(5),
        LOCAL(6);

        public final int value;

        LogCategory(int value) {
            this.value = value;
        }

        /**
         * Unknown codes fall back to MESSAGE, so fromValue(9) returns MESSAGE and integer callers
         * never get null.
         */
        public static LogCategory fromValue(int value) {
            for (LogCategory c : values()) {
                if (c.value == value) return c;
            }
            return MESSAGE;
        }
    }

    private static final LogManager sharedInstance = new LogManager();
    private final LogView defaultView = new LogView();
    /** 活着的 LogView 使用者计数。 */
    private volatile int viewUsers = 0;

    /**
     * Read once when the class loads; setting the property later does not turn on DEBUG storage.
     */
    private static final boolean debugEnabled = Boolean.getBoolean("calnovex.sdk.debug");

    private volatile boolean pdoTraceEnabled = false;
    private volatile boolean mailboxTraceEnabled = false;

    private LogManager() {
    }

    public static LogManager getInstance() {
        return sharedInstance;
    }

    /**
     * 获取默认日志视图。
     */
    public LogView getDefaultView() {
        return defaultView;
    }

    /**
     * LogView 使用者注册。首个使用者注册时，若默认视图尚未初始化则清空其缓冲。
     */
    void acquireView() {
        // Only the change from 0 to 1 user can clear the buffer, and only while the view's
        // initialized flag is false.
        if (++viewUsers == 1 && !defaultView.initialized) {
            defaultView.clearEntries();
        }
    }

    /** LogView 使用者注销。 */
    void releaseView() {
        // The count stops at zero, so an extra release cannot make it negative.
        if (viewUsers > 0) {
            viewUsers--;
        }
    }

    /** 查询 PDO 追踪是否开启。 */
    public boolean isPdoTraceEnabled() {
        return pdoTraceEnabled;
    }

    /**
     * 按需开启/关闭 PDO 交换追踪。关闭时 PDO 类别日志不写入默认视图。
     */
    public void setPdoTraceEnabled(boolean enabled) {
        this.pdoTraceEnabled = enabled;
    }

    /** 查询 Mailbox 追踪是否开启。 */
    public boolean isMailboxTraceEnabled() {
        return mailboxTraceEnabled;
    }

    /**
     * 按需开启/关闭 Mailbox 协议追踪。关闭时 MAILBOX 类别日志不写入默认视图。
     */
    public void setMailboxTraceEnabled(boolean enabled) {
        this.mailboxTraceEnabled = enabled;
    }

    /**
     * 写入一条 SDK 内部日志。
     *
     * <p>行为：
     *
     * <ul>
     *   <li>DEBUG 级别：仅 {@code -Dcalnovex.sdk.debug=true} 时记录，其余时候早返回；</li>
     *   <li>PDO 级别：仅 {@link #setPdoTraceEnabled(boolean) 开启} 后记录；</li>
     *   <li>MAILBOX 级别：仅 {@link #setMailboxTraceEnabled(boolean) 开启} 后记录；</li>
     *   <li>ERROR / WARNING / MESSAGE：总是记录；级别过滤由各视图的 {@link LogView#setFilter}
     *       控制。</li>
     * </ul>
     */
    public void addLog(LogCategory category, String rawMessage) {
        // 先投递给已注册订阅器（在 SDK 级别就投，不受视图过滤影响——视图过滤见下）。
        if (!listeners.isEmpty()) {
            // Listeners see every message, including DEBUG, PDO and MAILBOX ones that the gates
            // below drop.
            for (LogMessageListener l : listeners) {
                try {
                    l.onLog(category, rawMessage);
                } catch (Throwable t) {
                    // 订阅器自身异常不波及调用线程
                    System.err.println("[LogManager] 日志消息监听器异常: " + t);
                }
            }
        }

        if (category == LogCategory.DEBUG && !debugEnabled) {
            return;
        }

        if (category == LogCategory.PDO && !pdoTraceEnabled) {
            return;
        }

        if (category == LogCategory.MAILBOX && !mailboxTraceEnabled) {
            return;
        }

        // LOCAL passes all the gates and is stored, but the default filter hides it until
        // setFilter includes LOCAL.
        LogEntry entry = new LogEntry(category, rawMessage);
        defaultView.addEntry(entry);
    }

    /** 整型类别入口。 */
    public void addLog(int categoryValue, String rawMessage) {
        // Goes through fromValue, so an unknown code is logged as MESSAGE.
        addLog(LogCategory.fromValue(categoryValue), rawMessage);
    }

    /**
     * 清空默认视图。
     */
    public void clear() {
        defaultView.clearEntries();
    }

    /**
     * 单条日志记录。
     */
    public static class LogEntry {
        /**
         * The timestamp is taken when the entry is built, which in addLog is after the listeners
         * have already run.
         */
        public final Date timestamp = new Date();
        public final LogCategory category;
        public final String message;

        private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        public LogEntry(LogCategory category, String message) {
            this.category = category;
            // A null message is stored as empty text, so toString never prints "null".
            this.message = message != null ? message : "";
        }

        @Override
        public String toString() {
            String levelName;
            switch (category) {
                case ERROR:
                    levelName = "ERROR";
                    break;
                case WARNING:
                    levelName = "WARNING";
                    break;
                case MESSAGE:
                    levelName = "MESSAGE";
                    break;
                case DEBUG:
                    levelName = "DEBUG";
                    break;
                case PDO:
                    levelName = "PDO";
                    break;
                case MAILBOX:
                    levelName = "MAILBOX";
                    break;
                case LOCAL:
                    levelName = "LOCAL";
                    break;
                default:
                    levelName = "UNKNOWN";
                    break;
            }
            // SimpleDateFormat is not thread-safe and this formatter is shared by all entries, so
            // formatting is serialized on it.
            synchronized (timeFormat) {
                return "[" + timeFormat.format(timestamp) + "] [" + levelName + "] " + message;
            }
        }
    }

    /**
     * Log 视图模型。保存日志条目，并按本视图的过滤类别维护快照。
     */
    public static class LogView {
        private final List<LogEntry> entries = new ArrayList<>();
        /**
         * Holds the entries that match categoryFilter; it is valid only while filterDirty is
         * false.
         */
        private List<LogEntry> filteredEntries = new ArrayList<>();
        private boolean filterDirty = true;
        private final Object lock = new Object();

        private Set<LogCategory> categoryFilter;

        /** 单视图容量上限。超过时丢弃最旧的 {@link #TRIM_COUNT} 条。 */
        private static final int MAX_ENTRIES = 10000;
        /**
         * When the 10001st entry arrives, the oldest 2000 are dropped, leaving 8001, so trimming
         * happens once per 2000 adds instead of on every add.
         */
        private static final int TRIM_COUNT = 2000;

        volatile boolean initialized = false;

        private final CopyOnWriteArrayList<Runnable> updateListeners = new CopyOnWriteArrayList<>();

        /**
         * The default filter shows ERROR, WARNING and MESSAGE; stored MAILBOX, PDO, DEBUG and
         * LOCAL entries stay hidden until setFilter includes them.
         */
        LogView() {
            categoryFilter = new HashSet<>(Arrays.asList(
                    LogCategory.ERROR,
                    LogCategory.WARNING,
                    LogCategory.MESSAGE));
        }

        public void setFilter(LogCategory... categories) {
            synchronized (lock) {
                // Calling with no categories gives an empty set, so the view shows nothing, though
                // the stored entries are kept.
                categoryFilter = new HashSet<>(Arrays.asList(categories));
                filterDirty = true;
            }
            // Callbacks run after the lock is released, so listener code never runs while this
            // view's lock is held.
            notifyUpdated();
        }

        public int getCount() {
            synchronized (lock) {
                return getFilteredEntries().size();
            }
        }

        /**
         * The index refers to the filtered list; an index out of range throws
         * IndexOutOfBoundsException.
         */
        public LogEntry get(int index) {
            synchronized (lock) {
                return getFilteredEntries().get(index);
            }
        }

        /**
         * Returns an unfiltered copy of everything stored, whatever categoryFilter is.
         */
        public List<LogEntry> getAll() {
            synchronized (lock) {
                return new ArrayList<>(entries);
            }
        }

        public List<LogEntry> getFilteredSnapshot() {
            synchronized (lock) {
                return new ArrayList<>(getFilteredEntries());
            }
        }

        public void addUpdatedListener(Runnable listener) {
            if (listener != null) {
                updateListeners.add(listener);
            }
        }

        public void removeUpdatedListener(Runnable listener) {
            updateListeners.remove(listener);
        }

        void addEntry(LogEntry entry) {
            synchronized (lock) {
                entries.add(entry);
                if (entries.size() > MAX_ENTRIES) {
                    entries.subList(0, TRIM_COUNT).clear();
                }
                // Every add marks the cache dirty, so the next filtered read rebuilds it with a
                // full pass over the entries.
                filterDirty = true;
            }
            notifyUpdated();
        }

        void clearEntries() {
            synchronized (lock) {
                entries.clear();
                filterDirty = true;
            }
            notifyUpdated();
        }

        /**
         * The caller must hold lock, as every caller in this class does, because this reads
         * entries and replaces the cache.
         */
        private List<LogEntry> getFilteredEntries() {
            if (filterDirty) {
                List<LogEntry> filtered = new ArrayList<>();
                for (LogEntry entry : entries) {
                    if (categoryFilter.contains(entry.category)) {
                        filtered.add(entry);
                    }
                }
                filteredEntries = filtered;
                filterDirty = false;
            }
            return filteredEntries;
        }

        private void notifyUpdated() {
            // Exceptions thrown by a callback are swallowed, so one failing listener does not stop
            // the others or the writer; Errors still propagate.
            for (Runnable listener : updateListeners) {
                try {
                    listener.run();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
