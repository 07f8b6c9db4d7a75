/*
 * Checks under Robolectric that the helper's writable database holds both the notification and
 * navigation tables, and that onUpgrade leaves them empty but still usable.
 */
package idn.dewa.wlb2c.koinid.storage;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static long rows(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void opensKoinidDbWithBothTablesAndUpgradeRecreatesThem() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only some notification columns are given, so the others must accept being left out.
        db.execSQL("insert into notification (messageId, title, body, imgntf) values ('m1', 't', 'b', 'i')");
        db.execSQL("insert into navigation (title, LinkURI) values ('Home', 'app://home')");
        assertEquals(1, rows(db, "notification"));
        assertEquals(1, rows(db, "navigation"));

        // The version numbers are arbitrary; the zero counts show the rows are gone, and the
        // insert afterwards shows the table exists again rather than only being dropped.
        helper.onUpgrade(db, 1, 2);

        assertEquals(0, rows(db, "notification"));
        assertEquals(0, rows(db, "navigation"));
        db.execSQL("insert into navigation (title, LinkURI) values ('Home', 'app://home')");
        assertEquals(1, rows(db, "navigation"));
        helper.close();
    }
}
