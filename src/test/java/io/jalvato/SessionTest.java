/*
 * Runs Robolectric tests of Session across repeated JalvaTo.init calls. They check that values
 * written with put survive a new init, that setInstalled yields an active session and that delete
 * makes the next start a first run. They also check that data left in the old "ab_session"
 * preferences moves over on init and leaves that store empty.
 */
package io.jalvato;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call re-runs the whole init on the same context and returns the Session it then holds.
     */
    private Session start() {
        JalvaTo.init(context, "demo", "http://127.0.0.1:8080");
        return Session.getCurrent();
    }

    @Test
    public void valuesInstalledAndDeleteHoldAcrossInit() {
        Session session = start();
        // Counts this process's open file descriptors on Linux. The 21 puts that follow may add at
        // most 4, so each write must not leave a file open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 23; i >= 3; i--) {
            // Writes 23 down to 3; the last write wins, so 3 is expected after the new init.
            session.put("count", i);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 5);
        session.put("time", 1234567890123L);
        session.put("name", "ann");
        session.setInstalled();

        session = start();
        assertEquals(3, session.getInt("count", 0));
        assertEquals(1234567890123L, session.getLong("time", 0));
        assertEquals("ann", session.getString("name", null));
        // setInstalled alone is expected to make the session active after a new init.
        assertTrue(session.hasActiveSession());

        session.delete();
        assertTrue(start().isFirstTime());
    }

    @Test
    public void oldPreferencesAreMigratedOnce() {
        // commit writes synchronously, so the old value is stored before init reads it.
        context.getSharedPreferences("ab_session", 0).edit().putString("initialTransactionId", "t1").commit();

        // Initialized twice: the second init must keep the migrated value and find the old store
        // already empty.
        start();
        Session session = start();
        assertEquals("t1", session.getString("initialTransactionId", null));
        assertTrue(session.hasActiveSession());
        assertTrue(context.getSharedPreferences("ab_session", 0).getAll().isEmpty());
    }

}
