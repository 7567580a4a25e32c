/*
 * Keeps the SDK's session key/value data as text properties in a single file, with one shared
 * instance created by init and returned by getCurrent, which throws until init has run. Loading
 * either reads that file or moves an older SharedPreferences store into it. Each put that changes
 * a value rewrites the whole file through save. Setting disableOffline stops both the file read in
 * load and every write.
 */
package io.jalvato;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.jalvato.internal.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

public class Session {

    private static final String KEY_INSTALLED = "installed";

    static Session instance;
    /**
     * When true, load skips the file and save writes nothing, so values live only in memory for
     * this process.
     */
    static boolean disableOffline = false;

    private Properties props;
    private File preferenceFile;

    static void init(Context context) {
        instance = new Session(context);
    }

    public static Session getCurrent() {
        if (instance == null) {
            throw new IllegalStateException("You must initialize JalvaTo SDK first.");
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Session(Context context) {
        // Keep the session file out of automatic backups where the platform supports it.
        File preferenceDir =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                context.getNoBackupFilesDir() : context.getFilesDir();
        // The same name "ab_session" is used for the older SharedPreferences store that load
        // migrates from.
        preferenceFile = new File(preferenceDir, "ab_session");
        props = new Properties();
        load(context);
    }

    /**
     * Called from the constructor; props must already exist because the migration loop goes
     * through put.
     */
    public void load(Context context) {
        // With disableOffline set, this branch runs even if the file exists, so only the old
        // preferences can seed the session.
        if (!preferenceFile.exists() || disableOffline) {
            SharedPreferences prefs = context.getSharedPreferences("ab_session", Context.MODE_MULTI_PROCESS);
            // Migration only happens if the old store holds "initialTransactionId"; otherwise the
            // session starts empty.
            if (prefs.contains("initialTransactionId")) {
                Logger.d("Old session file found. Migrating...");
                Map<String, ?> prefData = prefs.getAll();
                for (String key : prefData.keySet()) {
                    // Each put here saves the file again, so the file holds every migrated entry
                    // before the old preferences are cleared.
                    put(key, prefData.get(key));
                }
                prefs.edit().clear().apply();
            }
        } else {
            try (FileInputStream in = new FileInputStream(preferenceFile)) {
                props.load(in);
            } catch (Exception e) {
                Logger.e("Failed to load existing session.", e);
            }
        }

        String initialTransactionId = getString("initialTransactionId", null);
        boolean hasInitialTransaction = initialTransactionId != null && !"".equals(initialTransactionId);

        // A non-empty initial transaction id means the app had already been installed, so
        // isFirstTime becomes false. An empty string counts as absent.
        if (isFirstTime() && hasInitialTransaction) {
            Logger.d("Initial transaction migration.");
            put(KEY_INSTALLED, true);
        }
    }

    public void put(String key, Object value) {
        // Null values are ignored, so a key can't be removed through put.
        if (value == null) {
            return;
        }
        // Stored entries are always Strings, so this skip applies only when value is an equal
        // String. A Boolean true is stored and saved again even if "true" is already there.
        if (value.equals(props.get(key))) {
            return;
        }
        props.put(key, value.toString());
        save();
    }

    public synchronized void save() {
        if (disableOffline) {
            return;
        }
        // The file is overwritten with the full property set each time, not appended to.
        try (FileOutputStream out = new FileOutputStream(preferenceFile)) {
            Logger.d("Saving session data...");
            props.store(out, null);
        } catch (Throwable e) {
            Logger.e("Failed to save session data.", e);
        }
    }

    public void setInstalled() {
        put(KEY_INSTALLED, true);
    }

    public boolean hasActiveSession() {
        return !isFirstTime();
    }

    public boolean isFirstTime() {
        return !getBoolean(KEY_INSTALLED, false);
    }

    public void delete() {
        props.clear();
        try {
            preferenceFile.delete();
        } catch (Exception e) {
            Logger.e("Failed to remove session data", e);
        }
        // Writes "installed" as false and saves it, so the file is created again unless
        // disableOffline is set, and isFirstTime returns true.
        put(KEY_INSTALLED, false);
    }

    public String getString(String key, String defaults) {
        return props.getProperty(key, defaults);
    }

    public int getInt(String key, int defaults) {
        // A stored value that isn't a valid integer makes Integer.valueOf throw
        // NumberFormatException. getLong behaves the same way.
        return Integer.valueOf(props.getProperty(key, String.valueOf(defaults)));
    }

    public long getLong(String key, long defaults) {
        return Long.valueOf(props.getProperty(key, String.valueOf(defaults)));
    }

    public boolean getBoolean(String key, boolean defaults) {
        // Only "true", in any letter case, gives true. Any other stored text gives false rather
        // than the default.
        return Boolean.valueOf(props.getProperty(key, String.valueOf(defaults)));
    }

}
