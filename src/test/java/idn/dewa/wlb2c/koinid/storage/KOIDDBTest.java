/*
 * Exercises KOIDDB under Robolectric across its stores: per-account inboxes, a notification table
 * filtered by a user name set through the static getUser, counts, users and fingerprints. Several
 * tests read results through column, which drains and closes each cursor. The inbox tests call
 * CreateNotifDb before inserting, and fileThree calls it again after a test has already created
 * the same inbox.
 */
package idn.dewa.wlb2c.koinid.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KOIDDBTest {

    /**
     * Two distinct account keys, so one inbox can be shown not to see the other's rows.
     */
    private static final String ACCOUNT = "3f2504e0-4f89-11d3-9a0c-0305e82c3301";
    private static final String OTHER = "9b1deb4d-3b7d-4bad-9bdd-2b0d7b3dcb6d";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final KOIDDB koiddb = new KOIDDB(ctx);

    /**
     * Files ids 1 to 3 with titles, contents, links and message ids numbered to match, so a row
     * can be recognised by any field; distinct message ids keep the repeat check meaningful.
     */
    private void fileThree() throws Exception {
        koiddb.CreateNotifDb(ctx, ACCOUNT);
        for (int id = 1; id <= 3; id++) {
            koiddb.InsertNotif(ctx, ACCOUNT, id, "title" + id, "content" + id, "1", "https://koin.id/" + id, "msg-" + id);
        }
    }

    /** Reads one text column of every row, then closes the cursor. */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow fails on a misspelled column instead of yielding -1, so a
            // wrong name breaks the test rather than reading the wrong data.
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void inboxCountsPerAccountAndRefusesARepeatedMessage() throws Exception {
        koiddb.CreateNotifDb(ctx, ACCOUNT);
        assertTrue(koiddb.isNotifEmpty(ctx, ACCOUNT));
        assertEquals(0, koiddb.getlastidnotif(ctx, ACCOUNT));

        // Creating an inbox that already exists must neither fail nor clear it.
        fileThree();
        assertFalse(koiddb.isNotifEmpty(ctx, ACCOUNT));
        assertEquals(3, koiddb.getlastidnotif(ctx, ACCOUNT));
        // Both counts are 3 because nothing is read yet; the next test shows CountNotif falling
        // after readednotif.
        assertEquals(3, koiddb.CountNotif(ctx, ACCOUNT));
        assertEquals(3, koiddb.CountAllNotif(ctx, ACCOUNT));
        // The repeat is refused by message id: id 4 is new, but msg-1 is already filed, and the
        // total stays 3.
        assertThrows(Exception.class,
                () -> koiddb.InsertNotif(ctx, ACCOUNT, 4, "again", "again", "0", "", "msg-1"));
        assertEquals(3, koiddb.CountAllNotif(ctx, ACCOUNT));

        koiddb.CreateNotifDb(ctx, OTHER);
        assertTrue(koiddb.isNotifEmpty(ctx, OTHER));
        assertEquals(0, koiddb.CountAllNotif(ctx, OTHER));
    }

    @Test
    public void inboxPagesNewestFirstAndMarksRead() throws Exception {
        fileThree();
        // With limit 2 the newest ids come first, 3 then 2; index 0 of a row is the id and index 1
        // the title.
        List<String[]> first = koiddb.readNotif(ctx, ACCOUNT, 2);
        assertEquals(2, first.size());
        assertEquals("3", first.get(0)[0]);
        assertEquals("title3", first.get(0)[1]);
        assertEquals("2", first.get(1)[0]);
        // The page after the first two rows holds only id 1.
        List<String[]> next = koiddb.nextNotif(ctx, ACCOUNT, 2, 2);
        assertEquals(1, next.size());
        assertEquals("1", next.get(0)[0]);

        // Per the expected array, loadnotif returns title, content, the sixth insert argument, and
        // link.
        assertArrayEquals(new String[]{"title2", "content2", "1", "https://koin.id/2"},
                koiddb.loadnotif(ctx, ACCOUNT, 2));
        // Marking id 2 read drops the unread count from 3 to 2; in the newest-first list of three,
        // id 2 sits at index 1 and index 5 of its row becomes 1.
        koiddb.readednotif(ctx, ACCOUNT, 2);
        assertEquals(2, koiddb.CountNotif(ctx, ACCOUNT));
        assertEquals("1", koiddb.readNotif(ctx, ACCOUNT, 3).get(1)[5]);
    }

    @Test
    public void notificationStoreGivesTheUsersAndBroadcastRowsNewestFirst() {
        // Targets are alice, empty, bob and alice, with dates chosen so insertion order differs
        // from date order.
        long old = koiddb.insertData("m1", "alice", "old", "b1", "", "0", "", "info", "", "", "0", "2026-01-01");
        koiddb.insertData("m2", "", "all", "b2", "", "0", "", "info", "", "", "0", "2026-03-01");
        koiddb.insertData("m3", "bob", "bobs", "b3", "", "0", "", "info", "", "", "0", "2026-04-01");
        long recent = koiddb.insertData("m4", "alice", "recent", "b4", "", "0", "", "info", "", "", "0", "2026-02-01");

        // Though given as Alice, the user matches the lowercase alice rows. getData returns them
        // plus the untargeted row, newest date first (03-01, 02-01, 01-01), leaving out bob's.
        KOIDDB.getUser("Alice");
        assertEquals(List.of("all", "recent", "old"), column(koiddb.getData(), "title"));

        // readnotification returns the number of rows changed and leaves the other alice row
        // unread.
        assertEquals(1, koiddb.readnotification(old, "1"));
        assertEquals(List.of("1"), column(koiddb.loadnotification(old), "isRead"));
        assertEquals(List.of("0"), column(koiddb.loadnotification(recent), "isRead"));
        // All four rows change, bob's included, not only the current user's.
        assertEquals(4, koiddb.readallnotification("1"));
        assertEquals(List.of("1"), column(koiddb.loadnotification(recent), "isRead"));

        koiddb.delete(old);
        assertEquals(List.of("all", "recent"), column(koiddb.getData(), "title"));
        // After deleteAll, getData still yields a cursor, just an empty one.
        koiddb.deleteAll();
        assertEquals(List.of(), column(koiddb.getData(), "title"));
    }

    @Test
    public void getReadsBackAFiledNotification() {
        long id = koiddb.insertData("m1", "", "Promo", "Ten percent off", "", "0", "", "promo",
                "https://koin.id/promo.png", "", "0", "2026-05-01");
        // get renames columns: body comes back as message, imgntf as imageurl, and the row key as
        // id.
        ContentValues values = koiddb.get(id);
        assertEquals(Long.valueOf(id), values.getAsLong("id"));
        assertEquals("Promo", values.getAsString("title"));
        assertEquals("Ten percent off", values.getAsString("message"));
        assertEquals("https://koin.id/promo.png", values.getAsString("imageurl"));
        assertEquals("2026-05-01", values.getAsString("date"));
        // An unknown id yields an empty ContentValues, not null.
        assertEquals(0, koiddb.get(id + 1).size());
    }

    @Test
    public void countsUsersAndFingerprintsMatchLowerCasedNames() {
        // The user is set in upper case, yet the lookups below still match Alice and alice.
        KOIDDB.getUser("ALICE");
        long countId = koiddb.insertCount(5, "Alice");
        assertEquals(List.of("5"), column(koiddb.getCount(), "count"));
        assertEquals(1, koiddb.updateCount(countId, 9, "alice"));
        assertEquals(List.of("9"), column(koiddb.getCount(), "count"));
        // No unnamed row exists yet; after one is filed with an empty name and count 2,
        // getCountNull returns just that row.
        assertEquals(0, column(koiddb.getCountNull(), "count").size());
        koiddb.insertCount(2, "");
        assertEquals(List.of("2"), column(koiddb.getCountNull(), "count"));

        koiddb.insertUser("Alice");
        koiddb.insertUser("Bob");
        // Names come back lower-cased; getUser returns only the current user's, getAllUser every
        // name.
        assertEquals(List.of("alice"), column(koiddb.getUser(), "username"));
        assertEquals(List.of("alice", "bob"), column(koiddb.getAllUser(), "username"));

        int printId = (int) koiddb.insertFingerprint("Alice", "secret", "on", "pixel");
        assertEquals(List.of("on"), column(koiddb.getUserFingerPrint("aLiCe"), "status"));
        // An update whose name does not match changes 0 rows and leaves the status on; ALICE
        // matches regardless of case and changes 1.
        assertEquals(0, koiddb.updateFingerprint(printId, "bob", "off"));
        assertEquals(List.of("on"), column(koiddb.getUserFingerPrint("alice"), "status"));
        assertEquals(1, koiddb.updateFingerprint(printId, "ALICE", "off"));
        assertEquals(List.of("off"), column(koiddb.getUserFingerPrint("alice"), "status"));
    }
}
