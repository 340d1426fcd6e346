/*
 * Exercises the JDBC pool named "pooltest" from several threads. It covers blocking when every
 * connection is out, reclaiming a connection whose thread ended without releasing it, and
 * replacing a connection closed while held. It also checks JDBCResourceBundle lookups keyed by
 * timestamp and binary columns. One PooledConnection object is shared by all threads, and each
 * thread calls enable with a label before using it and disable afterwards. Exceptions thrown
 * inside worker threads are kept in a shared field and asserted at the end, since they would not
 * fail the test by themselves.
 */
package com.torbetix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The class timeout bounds any test that would otherwise wait forever on a pool that never frees a
 * connection.
 */
@Timeout(40)
class ConnectionPoolTest
{
    /**
     * Holds the last throwable raised by any worker thread started through start. Tests expect it
     * to stay null.
     */
    final AtomicReference<Throwable> failure = new AtomicReference<>();

    interface Job { void run() throws Exception; }

    Thread start(Job job)
    {
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Throwable e) { failure.set(e); }
        });
        t.start();
        return t;
    }

    static int count(PooledConnection pc) throws Exception
    {
        ResultSet rs = pc.createStatement().executeQuery("SELECT COUNT(*) FROM item");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void twoThreadsHoldThePoolAndAThirdWaitsForARelease() throws Exception
    {
        PooledConnection pc = ConnectionPool.getPoolConnection("pooltest");
        pc.enable("setup");
        pc.createStatement().execute("CREATE TABLE IF NOT EXISTS item (id INT PRIMARY KEY, name VARCHAR(20))");
        pc.createStatement().execute("DELETE FROM item");
        pc.disable("setup");

        // Both holders insert a row and then wait on release while still holding their
        // connections. The third thread can therefore get a connection only after release is
        // counted down.
        CountDownLatch taken = new CountDownLatch(2), release = new CountDownLatch(1);
        Thread[] holders = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int id = i;
            holders[i] = start(() -> {
                pc.enable("holder");
                PreparedStatement ps = pc.prepareStatement("INSERT INTO item (id, name) VALUES (?, ?)");
                ps.setInt(1, id);
                ps.setString(2, "item" + id);
                ps.executeUpdate();
                taken.countDown();
                release.await();
                pc.disable("holder");
            });
        }
        taken.await();
        int[] seen = {-1};
        Thread third = start(() -> {
            pc.enable("third");
            seen[0] = count(pc);
            pc.disable("third");
        });
        // Finding the third thread still alive after 500 ms shows it is blocked while both
        // connections are out, not finished.
        third.join(500);
        assertTrue(third.isAlive(), "third thread waits while both connections are out");
        release.countDown();
        third.join(5000);
        for (Thread t : holders) t.join(5000);
        assertNull(failure.get());
        // A count of 2 shows the third thread's query ran only after both holders' inserts.
        assertEquals(2, seen[0]);
    }

    @Test
    void watcherReclaimsTheConnectionOfADeadThread() throws Exception
    {
        PooledConnection pc = ConnectionPool.getPoolConnection("pooltest");
        pc.enable("main");
        // This thread enables and ends without disable, leaving a connection held by a dead
        // thread. With main holding the other connection, the waiter can proceed only once the
        // pool's watcher takes that connection back, hence the long 25-second join.
        start(() -> pc.enable("dies holding it")).join();
        Thread waiter = start(() -> {
            pc.enable("waiter");
            pc.disable("waiter");
        });
        waiter.join(25000);
        assertFalse(waiter.isAlive(), "the watcher returned the dead thread's connection");
        assertNull(failure.get());
        pc.disable("main");
    }

    @Test
    void connectionClosedWhileHeldGoesBackToThePoolAndIsReopened() throws Exception
    {
        PooledConnection pc = ConnectionPool.getPoolConnection("pooltest");
        pc.enable("closed");
        // Closes the underlying connection through a statement while it is held. The next enable
        // must still yield a working connection, which SELECT 1 confirms.
        pc.createStatement().getConnection().close();
        pc.disable("closed");
        pc.enable("again");
        ResultSet rs = pc.createStatement().executeQuery("SELECT 1");
        rs.next();
        assertEquals(1, rs.getInt(1));
        pc.disable("again");
    }

    @Test
    void bundleFindsTimestampAndBinaryKeys() throws Exception
    {
        PooledConnection pc = ConnectionPool.getPoolConnection("pooltest");
        pc.enable("setup");
        pc.createStatement().execute("CREATE TABLE IF NOT EXISTS rate_at (at TIMESTAMP PRIMARY KEY, rate VARCHAR(10))");
        pc.createStatement().execute("CREATE TABLE IF NOT EXISTS tag (k VARBINARY(8) PRIMARY KEY, label VARCHAR(10))");
        // MERGE inserts or replaces by primary key, so repeated runs against the same table leave
        // one row per key.
        PreparedStatement ps = pc.prepareStatement("MERGE INTO rate_at (at, rate) VALUES (?, ?)");
        ps.setTimestamp(1, java.sql.Timestamp.valueOf("2001-03-05 12:00:00.5"));
        ps.setString(2, "1.5");
        ps.executeUpdate();
        ps = pc.prepareStatement("MERGE INTO tag (k, label) VALUES (?, ?)");
        ps.setBytes(1, "ab".getBytes());
        ps.setString(2, "first");
        ps.executeUpdate();
        pc.disable("setup");

        // The timestamp key is looked up by its string form, fraction of a second included, and
        // the test expects the rate column's value back.
        JDBCResourceBundle bundle = new JDBCResourceBundle("pooltest", "rate", "rate_at", "at =", Types.TIMESTAMP);
        assertEquals("1.5", bundle.getString("2001-03-05 12:00:00.5"));
        bundle = new JDBCResourceBundle("pooltest", "k", "tag", "k =", Types.VARBINARY);
        // For the binary key, the lookup string is the key's text followed by "?label", and the
        // test expects the label column's value. The part after '?' selects the column that is
        // returned.
        assertEquals("first", bundle.getString("ab?label"));
    }
}
