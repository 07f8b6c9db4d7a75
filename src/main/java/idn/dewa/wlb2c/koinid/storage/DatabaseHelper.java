/*
 * Opens the app's koinid.db at schema version 1 and hands table creation and upgrades to the
 * NotificationDb and NavigationDb hooks, notifications first each time.
 */
package idn.dewa.wlb2c.koinid.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import idn.dewa.wlb2c.koinid.storage.navigation.NavigationDb;
import idn.dewa.wlb2c.koinid.storage.notification.NotificationDb;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "koinid.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
        NotificationDb.onCreate(database);
        NavigationDb.onCreate(database);
    }

    /**
     * Passes the same old and new version numbers to both hooks, in the same order as onCreate.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        NotificationDb.onUpdate(database, oldVersion, newVersion);
        NavigationDb.onUpdate(database, oldVersion, newVersion);
    }
}
