package com.calnelor.utils.lock;

import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the MariaDB that .ci/run starts (JDBC URL: -Ddcs.jdbc.url or DCS_JDBC_URL).
 */
class MysqlResourceLockerTest {

    /**
     * The system property wins over the environment variable, which wins over the local default.
     */
    private static final String URL = System.getProperty("dcs.jdbc.url", System.getenv().getOrDefault("DCS_JDBC_URL",
            "jdbc:mysql://127.0.0.1:3306/dcs?user=dcs&password=dcs"));

    private final MysqlDataSource ds = new MysqlDataSource();
    private final List<MysqlResourceLocker> lockers = new ArrayList<>();

    @BeforeEach
    void emptyTable() throws Exception {
        ds.setUrl(URL);
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // Rows are emptied, not deleted, because build refuses a table with fewer rows than
            // slots.
            st.executeUpdate("UPDATE locks SET barrel = '{}'");
        }
    }

    @AfterEach
    void destroy() throws Exception {
        // Every locker is destroyed so that held keys and background threads do not carry into the
        // next test.
        for (MysqlResourceLocker locker : lockers) {
            locker.destroy();
        }
    }

    private MysqlResourceLocker locker(boolean renewal, long renewalMs, long timeoutMs, long cleanMs) throws Exception {
        MysqlResourceLocker locker = MysqlResourceLocker.Builder.anMysqlResourceLocker().withDs(ds)
                .withRenewal(renewal).withRenewalTimeMs(renewalMs).withTimeoutMs(timeoutMs)
                .withCleanCheckIntervalMs(cleanMs).build();
        lockers.add(locker);
        return locker;
    }

    private MysqlResourceLocker locker() throws Exception {
        // 30 s renewal, 60 s timeout and an hourly cleaner, so neither expiry nor cleaning happens
        // during a test.
        return locker(true, 30_000, 60_000, 3_600_000);
    }

    @Test
    void twoLockersContendForOneKeyAndOnlyTheHolderUnlocks() throws Exception {
        MysqlResourceLocker a = locker();
        MysqlResourceLocker b = locker();
        assertTrue(a.tryLock("order.1"));
        assertFalse(b.tryLock("order.1"));
        assertFalse(a.tryLock("order.1"), "a held key is not taken twice");
        assertTrue(b.isLocking("order.1"));
        assertFalse(b.isLocking("order.2"));

        // another locker's unlock is reported done (the key is not its own) but frees nothing
        b.unlock("order.1");
        assertTrue(a.isLocking("order.1"));
        // another thread of the holding locker is a different holder
        boolean[] otherThread = new boolean[1];
        Thread t = new Thread(() -> otherThread[0] = a.unlock("order.1"));
        t.start();
        t.join();
        assertFalse(otherThread[0]);
        assertTrue(a.isLocking("order.1"));

        long start = System.currentTimeMillis();
        // A failing timed tryLock waits out the full 700 ms before it returns.
        assertFalse(b.tryLock(700, "order.1"));
        assertTrue(System.currentTimeMillis() - start >= 700);

        String[] released = new String[1];
        Thread waiter = new Thread(() -> {
            try {
                b.lock("order.1");
                // unlocks returns the keys it released, so this joins to "order.1".
                released[0] = String.join(",", b.unlocks("order.1"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        waiter.start();
        // Gives the waiter time to block in lock before the holder releases.
        sleep(300);
        assertTrue(waiter.isAlive(), "lock waits while the key is held");
        assertTrue(a.unlock("order.1"));
        // The bounded join fails the assertion below instead of hanging if the wakeup is missed.
        waiter.join(5_000);
        assertEquals("order.1", released[0]);
        assertFalse(a.isLocking("order.1"));
    }

    @Test
    void severalKeysAreAllOrNothing() throws Exception {
        MysqlResourceLocker a = locker();
        MysqlResourceLocker b = locker();
        assertTrue(a.tryLock("k2"));
        // One key held elsewhere fails the whole batch, and k1 and k3 are left free.
        assertFalse(b.tryLocks("k1", "k2", "k3"));
        assertFalse(a.isLocking("k1"));
        assertFalse(a.isLocking("k3"));

        assertTrue(a.unlock("k2"));
        assertTrue(b.tryLocks("k1", "k2", "k3"));
        assertEquals(3, b.unlocks("k1", "k2", "k3").length);
        assertFalse(a.isLocking("k2"));
    }

    @Test
    void renewalKeepsAHeldLockPastTheTimeout() throws Exception {
        // Renewing every 200 ms keeps the 1 s timeout from expiring, although the cleaner checks
        // every 300 ms during the 2.5 s sleep.
        MysqlResourceLocker a = locker(true, 200, 1_000, 300);
        assertTrue(a.tryLock("renewed"));
        sleep(2_500);
        assertTrue(a.isLocking("renewed"));
        assertFalse(locker().tryLock("renewed"));
    }

    @Test
    void cleanerRemovesALockWhoseRenewalStopped() throws Exception {
        // With no renewal the lock expires at 500 ms; a cleaner pass every 300 ms removes it well
        // before 1.5 s.
        MysqlResourceLocker a = locker(false, 200, 500, 300);
        assertTrue(a.tryLock("stale"));
        sleep(1_500);
        assertFalse(a.isLocking("stale"));
        assertTrue(locker().tryLock("stale"));
    }

    @Test
    void aKeyTakenRightAfterTheCleanerFreedItStaysHeld() throws Exception {
        // b uses the plain data source and an hourly cleaner, so only a's cleaner reaches the hook
        // below.
        MysqlResourceLocker b = locker(true, 200, 500, 3_600_000);
        boolean[] taken = new boolean[1];
        MysqlDataSource watched = new MysqlDataSource() {
            @Override
            public Connection getConnection() throws SQLException {
                // another locker takes the key as soon as the cleaner has freed it
                if (Thread.currentThread().getName().startsWith("mysql-lock-cleaner") && !taken[0] && !b.isLocking("stale")) {
                    taken[0] = b.tryLock("stale");
                }
                return super.getConnection();
            }
        };
        watched.setUrl(URL);
        MysqlResourceLocker a = MysqlResourceLocker.Builder.anMysqlResourceLocker().withDs(watched)
                .withRenewal(false).withTimeoutMs(500).withCleanCheckIntervalMs(300).build();
        lockers.add(a);
        // a never renews, so its cleaner frees the key after 500 ms, and b takes it inside the
        // same cleaner pass.
        assertTrue(a.tryLock("stale"));
        sleep(1_500);
        assertTrue(taken[0]);
        assertTrue(b.isLocking("stale"), "the cleaner leaves the new holder's lock alone");
    }

    @Test
    void destroyReleasesHeldKeys() throws Exception {
        MysqlResourceLocker a = locker();
        assertTrue(a.tryLocks("d1", "d2"));
        a.destroy();
        lockers.remove(a);
        MysqlResourceLocker b = locker();
        assertFalse(b.isLocking("d1"));
        assertTrue(b.tryLocks("d1", "d2"));
        // A destroyed locker refuses to lock again.
        assertThrows(IllegalStateException.class, () -> a.tryLock("d3"));
    }

    @Test
    void buildRefusesATableWithFewerRowsThanSlots() {
        // The locks table holds fewer than 20 rows, so building with 20 slots fails.
        assertThrows(RuntimeException.class, () -> MysqlResourceLocker.Builder.anMysqlResourceLocker()
                .withDs(ds).withSlotSize(20).build());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }
}
