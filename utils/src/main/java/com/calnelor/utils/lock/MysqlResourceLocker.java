/*
 * Implements resource locks on a MySQL table whose rows, addressed by id, each hold a JSON column
 * named barrel. A held lock is two members in one row's JSON: the locker name under a "k"-prefixed
 * key, and the acquisition time in milliseconds under a "t_"-prefixed key. Each key is hashed with
 * CRC32 to choose its row, and lock, unlock and check run as conditional JSON updates or a path
 * lookup, batched in one transaction per call. Keys this instance holds are tracked in keyLogTable
 * and, when renewal is on, in a timer wheel whose callback rewrites the time member. A scheduled
 * Cleaner deletes pairs whose time is older than timeoutMs, and instances come only from Builder,
 * whose build() runs init().
 */
package com.calnelor.utils.lock;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calnelor.utils.ExecutorUtils;
import com.calnelor.utils.lifecycle.Lifecycle;
import com.calnelor.utils.lock.utils.Locker;
import com.calnelor.utils.lock.utils.StateKeys;
import com.calnelor.utils.serializable.utils.JacksonDefaultMapper;
import com.calnelor.utils.timerwheel.ITimerWheel;
import com.calnelor.utils.timerwheel.TimeoutNotification;
import com.calnelor.utils.timerwheel.TimerWheel;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the storage steps doLocks, doUnLocks and doIsLocking that AbstractResourceLocker
 * invokes, each working on the keys a StateKeys still reports as not complete.
 */
public class MysqlResourceLocker extends AbstractResourceLocker implements Lifecycle {
    /**
     * An update count of 1 for a batched statement means its row was changed, which is how each
     * key's outcome is judged.
     */
    private static final int SUCCESS = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(MysqlResourceLocker.class);
    private static final String KEY_PREFIX = "k";
    private static final String TIME_KEY_PREFIX = "t_";
    /**
     * The WHERE clause makes the insert conditional: if the row already has the lock path, no row
     * matches and the statement reports 0 instead of overwriting another locker.
     */
    private static final String TRY_LOCK_SQL = "UPDATE %s set barrel = JSON_INSERT(barrel, ?, ?, ?, ?) WHERE id = ? AND JSON_CONTAINS_PATH(barrel, 'all', ?) = 0";
    /**
     * Removes both members only when the stored locker name equals the caller's, so one locker
     * cannot release another's key.
     */
    private static final String UN_LOCK_SQL = "UPDATE %s set barrel = JSON_REMOVE(barrel, ?, ?) WHERE id = ? AND JSON_UNQUOTE(JSON_EXTRACT(barrel, ?)) = ?";
    private static final String IS_LOCK_SQL = "SELECT count(*) FROM %s WHERE id = ? AND JSON_CONTAINS_PATH(barrel, 'all', ?) = 1";
    /**
     * Refreshes only the time member, and only while the caller still owns the key, so a lock
     * taken over by someone else is left alone.
     */
    private static final String RENEWAL_SQL = "UPDATE %s set barrel = JSON_SET(barrel, ?, ?) WHERE id = ? AND JSON_UNQUOTE(JSON_EXTRACT(barrel, ?)) = ?";
    /**
     * Deletes both members with no ownership check; the Cleaner uses it only for pairs it has
     * judged expired.
     */
    private static final String CLEAN_SQL = "UPDATE %s set barrel = JSON_REMOVE(barrel, ?, ?) WHERE id = ?";
    private static final String DEFAULT_TABLE_NAME = "locks";
    //分桶的最小数量为10。
    private static final long DEFAULT_SLOT_SIZE = 10L;

    /**
     * Milliseconds between renewals of a held key's time member; returned from the renewal
     * callback after each successful refresh.
     */
    private long renewalTimeMs;
    /**
     * Age in milliseconds after which the Cleaner treats a lock's stored time as expired.
     */
    private long timeoutMs;
    private long cleanCheckIntervalMs;
    /**
     * Key to RenewalPackage for every key this instance has locked and not yet released; unlock
     * and destroy read it.
     */
    private Map<String, RenewalPackage> keyLogTable;
    private ITimerWheel<RenewalPackage> renewalTimerWheel;
    private ScheduledExecutorService cleanWorker;
    /**
     * Query timeout in seconds set on the lock, unlock and lookup statements; the renewal and
     * cleaning statements do not set one.
     */
    private int tryLockProcessTimeoutSecond = 1;
    private String tableName;
    private DataSource ds;
    private long slotSize;
    private boolean renewal = true;
    /**
     * Set by destroy() so that doLocks and doUnLocks reject further calls with
     * IllegalStateException.
     */
    private boolean closed = false;

    private MysqlResourceLocker() {
    }

    @Override
    public void init() throws Exception {
        // Sets the retry delay kept by the base class.
        super.setRetryDelay(500);
        // Any requested size of 10 or less is raised to 10, so the modulo in calculateSlot never
        // divides by zero.
        if (this.slotSize <= DEFAULT_SLOT_SIZE) {
            this.slotSize = DEFAULT_SLOT_SIZE;
        }
        // Counts the table's rows; init fails when the configured slot count exceeds it, so every
        // slot a key can hash to has a row available.
        long size = this.readMysqlSlotSize();
        if (slotSize > size) {
            throw new RuntimeException(String.format("The %s slot is set up, but there are only %s slots.", this.slotSize, size));
        }
        this.keyLogTable = new ConcurrentHashMap<>();
        // The timer wheel exists only with renewal on; every use of renewalTimerWheel is guarded
        // by the same flag.
        if (this.renewal) {
            this.renewalTimerWheel = new TimerWheel<>(new RenewalTimeoutNotification(this.ds));
        }
        this.cleanWorker = Executors.newScheduledThreadPool(1, ExecutorUtils.buildNameThreadFactory("mysql-lock-cleaner"));
        // The first clean runs one interval after init, and later runs start one interval after
        // the previous run ends.
        this.cleanWorker.scheduleWithFixedDelay(new Cleaner(this.ds, this.tableName), this.cleanCheckIntervalMs, this.cleanCheckIntervalMs, TimeUnit.MILLISECONDS);
        this.closed = false;
    }

    @Override
    public void destroy() throws Exception {
        // Marked closed first so that new lock and unlock calls are refused while the remaining
        // locks are released below.
        this.closed = true;
        if (this.renewal) {
            this.renewalTimerWheel.close();
        }
        ExecutorUtils.shutdownAndAwaitTermination(this.cleanWorker);
        LOGGER.info("Start cleaning existing locks.");
        // Releases every key still recorded as held; doMysqlUnLock is called directly, so the
        // closed flag does not block these releases.
        for (RenewalPackage renewalPackage : this.keyLogTable.values()) {
            String key = renewalPackage.getKey();
            String locker = renewalPackage.getLocker();
            StateKeys stateKeys = new StateKeys(key);
            this.doMysqlUnLock(locker, stateKeys);
        }
    }

    public long getSlotSize() {
        return this.slotSize;
    }

    @Override
    protected void doLocks(Locker locker, StateKeys stateKeys) {
        // A closed locker throws rather than touching the table; SQL failures are logged and
        // rethrown unchecked.
        if (closed) {
            throw new IllegalStateException("Mysql locker is closed!");
        }
        try {
            doMysqlLock(locker.getName(), stateKeys);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected void doUnLocks(Locker locker, StateKeys stateKeys) {
        if (closed) {
            throw new IllegalStateException("Mysql locker is closed!");
        }
        try {
            this.doMysqlUnLock(locker.getName(), stateKeys);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @Override
    protected boolean doIsLocking(String key) {
        try {
            return this.doMysqlIsLock(key);
        } catch (SQLException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    @Override
    protected boolean autoUnlocks() {
        return false;
    }

    /**
     * Runs an unfiltered COUNT(*), so the result is the total number of rows in the table.
     */
    private long readMysqlSlotSize() throws SQLException {
        try (Connection conn = this.getConnection();
                Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(String.format("SELECT COUNT(*) FROM %s", this.tableName))) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * A key counts as locked when its row has the "k"-prefixed path, whoever the owner is.
     */
    private boolean doMysqlIsLock(String key) throws SQLException {
        boolean locked;
        try (Connection conn = this.getConnection()) {
            long slot = this.calculateSlot(key);
            try (PreparedStatement ps = conn.prepareStatement(this.buildIsLockSql())) {
                ps.setQueryTimeout(this.tryLockProcessTimeoutSecond);
                this.bindIsLock(ps, key, slot);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    locked = rs.getInt(1) > 0;
                }
            }
        }
        return locked;
    }

    /**
     * Releases the caller's keys in one batch, then marks a key complete if its statement changed
     * the row or if this instance never recorded it as held.
     */
    private void doMysqlUnLock(String locker, StateKeys stateKeys) throws SQLException {
        Connection conn = this.getConnection();
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            String[] keys = stateKeys.getNoCompleteKeys();
            int[] results;
            //解锁时不存在，也报成功。
            Map<String, Object> noLockKeys = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(this.buildUnLockSql())) {
                ps.setQueryTimeout(this.tryLockProcessTimeoutSecond);
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    // Keys absent from keyLogTable are still sent to the database; they are only
                    // marked so their result is ignored below.
                    if (!this.keyLogTable.containsKey(key)) {
                        noLockKeys.put(key, "");
                    }
                    long slot = this.calculateSlot(key);
                    this.bindUnLock(ps, locker, key, slot);
                    ps.addBatch();
                    // The wheel entry is removed by equality on slot, key and locker, so an entry
                    // built fresh here matches the one added at lock time.
                    if (this.renewal) {
                        RenewalPackage renewalPackage = new RenewalPackage(locker, this.calculateSlot(key), key);
                        this.renewalTimerWheel.remove(renewalPackage);
                    }
                }
                results = ps.executeBatch();
                // Results are read by index, relying on executeBatch returning counts in the same
                // order the statements were added.
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    if (noLockKeys.containsKey(key)) {
                        stateKeys.completed(key);
                    } else if (results[i] == SUCCESS) {
                        stateKeys.completed(key);
                        this.keyLogTable.remove(key);
                    }
                }
            } catch (Exception ex) {
                throw new SQLException(ex.getMessage(), ex);
            }
            // Commits the batch, since getConnection turned auto-commit off.
            conn.commit();
        } finally {
            conn.setAutoCommit(autoCommit);
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * All-or-nothing acquisition: every key's conditional insert runs in one transaction, which
     * commits only if each statement changed its row.
     */
    private void doMysqlLock(String locker, StateKeys stateKeys) throws SQLException {
        Connection conn = this.getConnection();
        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        // Only keys not yet completed are attempted, so a retry after a partial failure does not
        // resend keys already held.
        String[] keys = stateKeys.getNoCompleteKeys();
        try {
            int[] results;
            try (PreparedStatement ps = conn.prepareStatement(this.buildLockSql())) {
                ps.setQueryTimeout(this.tryLockProcessTimeoutSecond);
                for (String key : keys) {
                    long slot = this.calculateSlot(key);
                    this.bindLock(ps, locker, key, slot);
                    ps.addBatch();
                }
                results = ps.executeBatch();
            } catch (Exception ex) {
                throw new SQLException(ex.getMessage(), ex);
            }
            if (results != null) {
                long successSize = Arrays.stream(results).filter(r -> r == SUCCESS).count();
                // Example: with three keys and results [1, 0, 1], two succeed, which is not 3, so
                // the transaction rolls back and none of the three keys is held.
                if (successSize == keys.length) {
                    for (String key : keys) {
                        stateKeys.completed(key);
                        // Each acquired key is scheduled for renewal and recorded as held before
                        // the commit.
                        RenewalPackage renewalPackage = new RenewalPackage(locker, this.calculateSlot(key), key);
                        if (this.renewal) {
                            this.renewalTimerWheel.add(renewalPackage, this.renewalTimeMs);
                        }
                        this.keyLogTable.put(key, renewalPackage);
                    }
                    conn.commit();
                } else {
                    conn.rollback();
                }
            } else {
                conn.rollback();
            }
        } finally {
            conn.setAutoCommit(autoCommit);
            if (conn != null) {
                conn.close();
            }
        }
    }

    private String buildIsLockSql() {
        return String.format(IS_LOCK_SQL, this.tableName);
    }

    private void bindIsLock(PreparedStatement ps, String key, long slot) throws SQLException {
        ps.setLong(1, slot);
        ps.setString(2, jsonPath(wrapperKey(key)));
    }

    private String buildLockSql() {
        return String.format(TRY_LOCK_SQL, this.tableName);
    }

    /**
     * Binds, in placeholder order: lock path, locker name, time path, current milliseconds, row id
     * (the slot), and the lock path again for the existence test.
     */
    private void bindLock(PreparedStatement ps, String locker, String key, long slot) throws SQLException {
        String lockPath = jsonPath(wrapperKey(key));
        String lockTimePath = jsonPath(wrapperTimeKey(key));
        long time = System.currentTimeMillis();
        ps.setString(1, lockPath);
        ps.setString(2, locker);
        ps.setString(3, lockTimePath);
        ps.setLong(4, time);
        ps.setLong(5, slot);
        ps.setString(6, lockPath);
    }

    private String buildUnLockSql() {
        return String.format(UN_LOCK_SQL, this.tableName);
    }

    /**
     * Binds both paths to remove, then the row id, then the lock path and locker name for the
     * ownership test.
     */
    private void bindUnLock(PreparedStatement ps, String locker, String key, long slot) throws SQLException {
        String lockPath = jsonPath(wrapperKey(key));
        String lockTimePath = jsonPath(wrapperTimeKey(key));
        ps.setString(1, lockPath);
        ps.setString(2, lockTimePath);
        ps.setLong(3, slot);
        ps.setString(4, lockPath);
        ps.setString(5, locker);
    }

    private String buildRenewalSql() {
        return String.format(RENEWAL_SQL, this.tableName);
    }

    /**
     * Binds the time path and new time for JSON_SET, then the row id, then the lock path and
     * locker name for the ownership test.
     */
    private void bindRenewal(PreparedStatement ps, String locker, String key, long slot) throws SQLException {
        String lockPath = jsonPath(wrapperKey(key));
        String lockTimePath = jsonPath(wrapperTimeKey(key));
        long time = System.currentTimeMillis();
        ps.setString(1, lockTimePath);
        ps.setLong(2, time);
        ps.setLong(3, slot);
        ps.setString(4, lockPath);
        ps.setString(5, locker);
    }

    private String buildCleanSql() {
        return String.format(CLEAN_SQL, this.tableName);
    }

    /**
     * Binds the two paths and the row id; no locker is bound because CLEAN_SQL does not compare
     * owners.
     */
    private void bindClean(PreparedStatement ps, String key, long slot) throws SQLException {
        ps.setString(1, jsonPath(wrapperKey(key)));
        ps.setString(2, jsonPath(wrapperTimeKey(key)));
        ps.setLong(3, slot);
    }

    /**
     * Double-quotes the member and escapes backslashes and quotes inside it, so the key is read as
     * one member name. Example: "korder.7" becomes $."korder.7", whose dot is part of the name and
     * not a path step.
     */
    private static String jsonPath(String member) {
        return "$.\"" + member.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String wrapperKey(String key) {
        return KEY_PREFIX + key;
    }

    private String wrapperTimeKey(String key) {
        return TIME_KEY_PREFIX + key;
    }

    /**
     * Returns a connection with auto-commit off, so callers must commit themselves.
     */
    private Connection getConnection() throws SQLException {
        Connection conn = this.ds.getConnection();
        if (conn.getAutoCommit()) {
            conn.setAutoCommit(false);
        }
        return conn;
    }

    /**
     * Example: now 100000, stored 40000, timeoutMs 60000 gives 60000 >= 60000, which is expired;
     * the boundary itself counts as expired.
     */
    private boolean isTimeout(long time) {
        return System.currentTimeMillis() - time >= this.timeoutMs;
    }

    /**
     * Example: "t_order" yields "order"; a name without the prefix throws
     * IllegalArgumentException.
     */
    private String parseKeyFromTimeKey(String timeKey) {
        if (timeKey.startsWith(TIME_KEY_PREFIX)) {
            return timeKey.substring(TIME_KEY_PREFIX.length());
        } else {
            throw new IllegalArgumentException(String.format("Wrong time key.[%s]", timeKey));
        }
    }

    /**
     * Hashes the UTF-8 bytes with CRC32 and reduces modulo slotSize, mapping a remainder of 0 to
     * 1. Example: with slotSize 10, a CRC of 20 gives 0, so slot 1; a CRC of 37 gives 7. Results
     * lie from 1 to slotSize - 1, and the same key always lands in the same row.
     */
    protected long calculateSlot(String key) {
        CRC32 crc32 = new CRC32();
        crc32.update(key.getBytes(StandardCharsets.UTF_8));
        long slot = crc32.getValue() % this.slotSize;
        return (slot == 0) ? slot + 1 : slot;
    }

    /**
     * Identifies one held lock by locker, row and key; used as the timer wheel entry and as the
     * keyLogTable value.
     */
    private static class RenewalPackage {
        private final long slot;
        private final String key;
        private final String locker;

        public RenewalPackage(String locker, long slot, String key) {
            this.slot = slot;
            this.key = key;
            this.locker = locker;
        }

        public long getSlot() {
            return this.slot;
        }

        public String getKey() {
            return this.key;
        }

        public String getLocker() {
            return this.locker;
        }

        /**
         * Equality over all three fields lets unlock remove a wheel entry by building a new
         * package with the same values.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RenewalPackage)) {
                return false;
            }
            RenewalPackage that = (RenewalPackage) o;
            return this.getSlot() == that.getSlot()
                    && Objects.equals(this.getKey(), that.getKey())
                    && Objects.equals(this.getLocker(), that.getLocker());
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.getSlot(), this.getKey(), this.getLocker());
        }
    }

    /**
     * Timer wheel callback that refreshes a held key's stored time so the Cleaner does not treat
     * it as expired while the owner still holds it.
     */
    private class RenewalTimeoutNotification implements TimeoutNotification<RenewalPackage> {
        private DataSource ds;

        public RenewalTimeoutNotification(DataSource ds) {
            this.ds = ds;
        }

        /**
         * Runs the conditional renewal update and commits it; if the locker no longer owns the
         * key, the update changes nothing but still returns renewalTimeMs.
         */
        @Override
        public long notice(RenewalPackage renewalPackage) {
            Connection conn = null;
            try {
                conn = MysqlResourceLocker.this.getConnection();
                String locker = renewalPackage.getLocker();
                String key = renewalPackage.getKey();
                long slot = renewalPackage.getSlot();
                String sql = MysqlResourceLocker.this.buildRenewalSql();
                try (PreparedStatement statement = conn.prepareStatement(sql)) {
                    MysqlResourceLocker.this.bindRenewal(statement, locker, key, slot);
                    statement.executeUpdate();
                }
                conn.commit();
                return MysqlResourceLocker.this.renewalTimeMs;
            } catch (Exception ex) {
                MysqlResourceLocker.LOGGER.error(ex.getMessage(), ex);
                // Any failure is logged and 0 is returned to the timer wheel instead of
                // renewalTimeMs.
                return 0;
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception closeEx) {
                    MysqlResourceLocker.LOGGER.error(closeEx.getMessage(), closeEx);
                }

            }
        }
    }

    /**
     * One expired lock found by the Cleaner: the row id it lives in and its key without prefixes.
     */
    private static class CleanPackage {
        private long slot;
        private String key;

        public CleanPackage(long slot, String key) {
            this.slot = slot;
            this.key = key;
        }

        public long getSlot() {
            return slot;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Periodic sweep in two phases: collect expired pairs from a full table scan, then delete them
     * in one batch.
     */
    private class Cleaner implements Runnable {
        private final String sql;
        private final DataSource ds;

        public Cleaner(DataSource ds, String tableName) {
            this.ds = ds;
            this.sql = String.format("SELECT id, barrel FROM %s", tableName);
        }

        @Override
        public void run() {
            // Exceptions are caught and logged so that one failed sweep does not stop the
            // scheduled executor from running later ones.
            LOGGER.info("Start clean...");
            try {
                List<CleanPackage> cleanPackages = this.findNeedClean();
                this.clean(cleanPackages);
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
            LOGGER.info("Clean finished.");
        }

        /**
         * Walks every row, parses its barrel into a map, and collects each "t_" member whose value
         * is old enough according to isTimeout.
         */
        private List<CleanPackage> findNeedClean() throws Exception {
            List<CleanPackage> needCleanKeys = new ArrayList<>();
            try (Connection conn = this.ds.getConnection()) {
                try (Statement st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY)) {
                    // With MySQL Connector/J, a forward-only read-only statement with fetch size
                    // Integer.MIN_VALUE streams rows one at a time instead of loading the whole
                    // table.
                    st.setFetchSize(Integer.MIN_VALUE);
                    try (ResultSet rs = st.executeQuery(this.sql)) {
                        while (rs.next()) {
                            long id = rs.getLong("id");
                            String json = rs.getString("barrel");
                            Map<String, Object> values;
                            try {
                                values = JacksonDefaultMapper.OBJECT_MAPPER.readValue(json, Map.class);
                            } catch (JsonProcessingException e) {
                                e.printStackTrace(System.err);
                                // A row whose JSON cannot be parsed is skipped, and the scan
                                // continues with the next row.
                                continue;
                            }
                            for (Map.Entry<String, Object> entry : values.entrySet()) {
                                String key = entry.getKey();
                                if (key.startsWith(TIME_KEY_PREFIX)) {
                                    long timeMs = (Long) entry.getValue();
                                    if (MysqlResourceLocker.this.isTimeout(timeMs)) {
                                        String originalKey = MysqlResourceLocker.this.parseKeyFromTimeKey(key);
                                        // The row id is stored as the slot, because CLEAN_SQL
                                        // addresses the row by id.
                                        needCleanKeys.add(new CleanPackage(id, originalKey));
                                    }
                                }
                            }
                        }
                    }
                }
                // Expired keys are only collected here; run() removes them once, after the
                // streaming result set and statement have closed.
            }
            return needCleanKeys;
        }

        /**
         * Adds one unconditional removal per expired pair to a single batch.
         */
        private void clean(List<CleanPackage> cleanPackages)
            throws SQLException {
            try (Connection conn = this.ds.getConnection()) {
                try (PreparedStatement st = conn.prepareStatement(MysqlResourceLocker.this.buildCleanSql())) {
                    for (CleanPackage c : cleanPackages) {
                        MysqlResourceLocker.this.bindClean(st, c.key, c.slot);
                        st.addBatch();
                    }
                    st.executeBatch();
                }
            }
        }
    }

    /**
     * The only way to create a locker; defaults are a one-hour clean interval, 30-second renewal,
     * 60-second expiry, one-second query timeout, the "locks" table and 10 slots.
     */
    public static final class Builder {
        private long cleanCheckIntervalMs = Duration.ofHours(1).toMillis();
        private long renewalTimeMs = Duration.ofSeconds(30).toMillis();
        /**
         * With the defaults, renewal every 30 seconds keeps a held key's time younger than the
         * 60-second expiry the Cleaner applies.
         */
        private long timeoutMs = Duration.ofSeconds(60).toMillis();
        private int tryLockProcessTimeoutSecond = 1;
        private String tableName = DEFAULT_TABLE_NAME;
        private DataSource ds;
        private long slotSize = DEFAULT_SLOT_SIZE;
        private boolean renewal = true;

        private Builder() {
        }

        public static Builder anMysqlResourceLocker() {
            return new Builder();
        }

        public Builder withRenewalTimeMs(long renewalTimeMs) {
            this.renewalTimeMs = renewalTimeMs;
            return this;
        }

        public Builder withTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder withTryLockProcessTimeoutSecond(int tryLockProcessTimeoutSecond) {
            this.tryLockProcessTimeoutSecond = tryLockProcessTimeoutSecond;
            return this;
        }

        public Builder withTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder withCleanCheckIntervalMs(long cleanCheckIntervalMs) {
            this.cleanCheckIntervalMs = cleanCheckIntervalMs;
            return this;
        }

        public Builder withDs(DataSource ds) {
            this.ds = ds;
            return this;
        }

        public Builder withSlotSize(long slotSize) {
            this.slotSize = slotSize;
            return this;
        }

        public Builder withRenewal(boolean renewal) {
            this.renewal = renewal;
            return this;
        }

        /**
         * Copies every setting onto a new instance and calls init() on it, so the returned locker
         * has checked its slot count and started its background work.
         */
        public MysqlResourceLocker build() throws Exception {
            MysqlResourceLocker mysqlResourceLocker = new MysqlResourceLocker();
            mysqlResourceLocker.tableName = this.tableName;
            mysqlResourceLocker.ds = this.ds;
            mysqlResourceLocker.slotSize = this.slotSize;
            mysqlResourceLocker.renewal = this.renewal;
            mysqlResourceLocker.tryLockProcessTimeoutSecond = this.tryLockProcessTimeoutSecond;
            mysqlResourceLocker.cleanCheckIntervalMs = this.cleanCheckIntervalMs;
            mysqlResourceLocker.renewalTimeMs = this.renewalTimeMs;
            mysqlResourceLocker.timeoutMs = this.timeoutMs;
            mysqlResourceLocker.init();
            return mysqlResourceLocker;
        }
    }
}
