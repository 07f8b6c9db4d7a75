/*
 * Stores notifications in two separate SQLite files. Per-user notification tables named from a
 * GUID live in KOIDDB-1.db, which each of those methods opens with Context.openOrCreateDatabase
 * and closes before returning; CreateNotifDb must run for a GUID before any other method queries
 * that table. The notification, count, user and fingerprint tables live in notification.db,
 * managed by the inner SimpleSQLiteOpenHelper; methods that return a Cursor leave that database
 * open for the caller, while the others close it. The static userid, set through getUser(String),
 * limits getData, getCount and getUser() to one lowercased user name and is shared by every
 * instance.
 */
package idn.dewa.wlb2c.koinid.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class KOIDDB {

    public static final int DATABASE_VERSION = 0;
    public static final String DATABASE_NAME = "KOIDDB-1.db";

    private SQLiteOpenHelper _openHelper;

    /**
     * Lowercased user name shared by all instances; until getUser(String) sets it, getCount and
     * getUser() bind the text "null", since String.valueOf turns a null reference into that word.
     */
    static String userid;
    /**
     * Handle for KOIDDB-1.db, reassigned by every GUID-table method and closed before it returns.
     */
    private SQLiteDatabase db;

    /**
     * Handle for notification.db, set by openDatabase or by the helper's onCreate; close() closes
     * whichever was set last, so one of them must have run first.
     */
    SQLiteDatabase dbase;

    public KOIDDB(Context context) {
        _openHelper = new SimpleSQLiteOpenHelper(context);
    }

    public void openDatabase(){
        dbase = this._openHelper.getWritableDatabase();
    }

    public void close() {
        dbase.close();
    }

    /**
     * Creates the GUID's table only if it is absent, so repeated calls are harmless; messageID is
     * unique and id is the primary key, so an insert that repeats either fails, and date fills
     * itself with the UTC time of insertion.
     */
    public void CreateNotifDb(Context ctx, String _GUID_KOI){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        db.execSQL("CREATE TABLE IF NOT EXISTS "+notifTable(_GUID_KOI)+" ("
                +"`id` int(255), "
                +"`messageID` VARCHAR(255) not null unique ,"
                +"`title` VARCHAR(255),"
                +"`content` longtext,"
                +"`isLink` int(2),"
                +"`LinkURI` longtext, "
                +"`is_read` int(2),"
                +"`date` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                +"PRIMARY KEY (`id`)"
                +");");
        db.close();
    }

    public int CountNotif(Context ctx,String _GUID_KOI){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        // is_read has integer affinity, so the text '0' is compared as the number 0 and matches
        // rows that InsertNotif added and readednotif has not yet set to 1.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+ notifTable(_GUID_KOI) +" WHERE `is_read` = '0'", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    public int CountAllNotif(Context ctx,String _GUID_KOI){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        // WHERE 1 is always true, so every row is counted, read or not.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+ notifTable(_GUID_KOI) +" WHERE 1", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    public boolean isNotifEmpty(Context ctx, String _GUID_KOI){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+ notifTable(_GUID_KOI), null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        // Empty means zero rows; a missing table makes the query throw instead of returning true.
        if(count > 0){
            return false;
        }else {
            return true;
        }
    }

    public int getlastidnotif(Context ctx,String _GUID_KOI){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        // Counting first lets an empty table return 0 without running the second query.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+ notifTable(_GUID_KOI), null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        if(count > 0){
            // Takes the highest id, not the newest date; with ids 3, 7 and 5 stored, this returns
            // 7.
            Cursor cursor2 = db.rawQuery("SELECT `id` FROM "+ notifTable(_GUID_KOI) +" WHERE 1 ORDER BY `id` DESC LIMIT 1;", null);
            cursor2.moveToFirst();
            if(cursor2 == null){
                return 0;
            }else {
                int lastId = cursor2.getInt(0);
                cursor2.close();
                db.close();
                return lastId;
            }
        }else {
            db.close();
            return 0;
        }
    }

    public void InsertNotif (Context ctx, String _GUID_KOI, int id, String title, String content, String isLink, String LinkURI, String messageID) throws Exception{
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        // is_read is always written as '0', so each new row counts as unread until readednotif
        // marks it; a duplicate id or messageID makes execSQL throw.
        db.execSQL("INSERT INTO "+notifTable(_GUID_KOI)+" (`id`,`title`, `content`, `isLink`, `LinkURI`, `is_read`, `messageID`) VALUES (?,?,?,?,?,'0',?)",
                new Object[]{id, title, content, isLink, LinkURI, messageID});
        db.close();
    }

    public List<String[]> readNotif (Context ctx, String _GUID_KOI, int list){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        // LIMIT 0,list takes the first list rows by id, highest first; list 20 over ids 1 to 50
        // yields ids 50 down to 31.
        Cursor cursor = db.rawQuery("SELECT * FROM "+notifTable(_GUID_KOI)+" WHERE 1 ORDER BY `id` DESC LIMIT 0,"+ list +";", null);
        List<String[]> parsed = new ArrayList<String[]>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            // Indexes follow the column order of CreateNotifDb; index 1, messageID, is skipped, so
            // each array holds id, title, content, isLink, LinkURI, is_read and date in that
            // order.
            int notifId = cursor.getInt(0);
            String notifTitle = cursor.getString(2);
            String notifContent = cursor.getString(3);
            int notifisLink = cursor.getInt(4);
            String notifLink = cursor.getString(5);
            int notifIsRead = cursor.getInt(6);
            String notifTime = cursor.getString(7);
            parsed.add(new String[]{Integer.toString(notifId), notifTitle, notifContent, Integer.toString(notifisLink), notifLink, Integer.toString(notifIsRead),notifTime});
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return parsed;
    }

    public List<String[]> nextNotif(Context ctx, String _GUID_KOI,int list,int offset){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        Log.d("MIME","SELECT * FROM "+notifTable(_GUID_KOI)+" WHERE 1 ORDER BY `id` DESC LIMIT "+offset+","+list+";");
        // LIMIT offset,list skips offset rows first; offset 20 and list 20 over ids 1 to 50 yield
        // ids 30 down to 11, the page after readNotif's first 20.
        Cursor cursor = db.rawQuery("SELECT * FROM "+notifTable(_GUID_KOI)+" WHERE 1 ORDER BY `id` DESC LIMIT "+offset+","+list+";", null);
        List<String[]> parsed = new ArrayList<String[]>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            int notifId = cursor.getInt(0);
            String notifTitle = cursor.getString(2);
            String notifContent = cursor.getString(3);
            int notifisLink = cursor.getInt(4);
            String notifLink = cursor.getString(5);
            int notifIsRead = cursor.getInt(6);
            String notifTime = cursor.getString(7);
            parsed.add(new String[]{Integer.toString(notifId), notifTitle, notifContent, Integer.toString(notifisLink), notifLink, Integer.toString(notifIsRead),notifTime});
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return parsed;
    }

    public String[] loadnotif (Context ctx, String _GUID_KOI, int id){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        // id is an int, so concatenating it cannot change the shape of the statement.
        String query = "SELECT `title`,`content`,`isLink`,`LinkURI` FROM "+notifTable(_GUID_KOI)+" WHERE `id` = "+id;
        Cursor cursor = db.rawQuery(query, null);
        // With no row for id the cursor is empty, and the getString calls below throw instead of
        // returning null; isLink comes back as text, such as "1".
        cursor.moveToFirst();
        String [] result = new String [] {
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3)
        };
        cursor.close();
        db.close();
        return result;
    }

    public void readednotif (Context ctx, String _GUID_KOI, int id){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,null);
        // Sets is_read to 1 so CountNotif stops counting the row; an id with no matching row
        // changes nothing.
        String query = "UPDATE "+notifTable(_GUID_KOI)+" SET `is_read` = '1' WHERE `id` = "+id;
        db.execSQL(query);
        db.close();
    }

    /**
     * Returns rows addressed to the current userid plus rows whose target is empty; the cursor
     * stays open and the caller must close it. date is text, so the order follows string
     * comparison of whatever insertData stored.
     */
    public Cursor getData()
    {
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        if(db == null)  return null;
        String q = "SELECT * FROM notification WHERE target = ? OR target = '' ORDER BY date DESC";
        Log.e("userrrr",userid);
        return db.rawQuery(q, new String[]{String.valueOf(userid)});
    }

    public Cursor getCount()
    {
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        if(db == null)  return null;

        // insertCount stores user lowercased, which matches userid because getUser(String) also
        // lowercases it.
        String q = "SELECT * FROM count WHERE user = ?";
        return db.rawQuery(q, new String[]{String.valueOf(userid)});
    }

    public Cursor getCountNull()
    {
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        if(db == null)  return null;

        // Selects only rows whose user is the empty string, with no parameter bound.
        String q = "SELECT * FROM count WHERE user = ''";
        return db.rawQuery(q, null);
    }

    public Cursor getUser()
    {
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        if(db == null)  return null;

        String q = "SELECT * FROM user WHERE username = ?";
        return db.rawQuery(q, new String[]{String.valueOf(userid)});
    }

    public Cursor getAllUser()
    {
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        if(db == null)  return null;

        String q = "SELECT * FROM user";
        return db.rawQuery(q, null);
    }

    /**
     * Copies one notification row into ContentValues under the keys id, title, message, imageurl
     * and date; an unknown id yields empty ContentValues rather than null.
     */
    public ContentValues get(long id)
    {
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        if(db == null)  return null;

        ContentValues values = new ContentValues();

        // SQLite column names ignore case, so imgntf matches the column that insertData fills
        // under imgNtf.
        String q = "select _id, title, body, imgntf, date from notification where _id = ?";
        Cursor cursor = db.rawQuery(q, new String[] {
                String.valueOf(id) });

        if(cursor.moveToNext()) {
            values.put("id", cursor.getLong(0));
            values.put("title", cursor.getString(1));
            values.put("message", cursor.getString(2));
            values.put("imageurl", cursor.getString(3));
            values.put("date", cursor.getString(4));
        }

        cursor.close();
        db.close();

        return values;
    }

    public Cursor getUserFingerPrint(String username){
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        if (db == null) return null;
        String q = "SELECT * FROM fingerprint WHERE username=?";
        // The argument is lowercased to match insertFingerprint, so lookups ignore case; a null
        // username throws.
        return db.rawQuery(q, new String[]{username.toLowerCase()});
    }

    public long insertFingerprint(String username, String password, String status, String device){
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("username", username.toLowerCase());
        values.put("password", password);
        values.put("status", status);
        values.put("device", device);

        // insert returns the new _id, or -1 if the row could not be written.
        long id = db.insert("fingerprint", null, values);
        db.close();

        return id;
    }

    /**
     * Changes only status, and only on the row whose _id and lowercased username both match;
     * returns the number of rows changed, 0 if none match.
     */
    public long updateFingerprint(int id, String username, String status){
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        Log.e("status", status);
        values.put("status", status);

        long rowsAffected = db.update("fingerprint", values, "_id="+id+" AND username=?", new String[]{username.toLowerCase()});
        db.close();

        return rowsAffected;
    }

    public long insertData(String messageId, String target, String title, String body, String webbody,
                           String isLink, String LinkURI, String type, String imgNtf,
                           String NotifMessage, String isRead, String Date) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("messageId", messageId);
        values.put("target", target);
        values.put("title", title);
        values.put("body", body);
        values.put("webbody", webbody);
        values.put("isLink", isLink);
        values.put("LinkURI", LinkURI);
        values.put("type", type);
        values.put("imgNtf", imgNtf);
        values.put("NotifMessage", NotifMessage);
        values.put("isRead", isRead);
        values.put("date", Date);

        // Returns the new _id, or -1 if the insert fails; date is stored exactly as passed, and
        // getData sorts on that text.
        long id = db.insert("notification", null, values);
        db.close();

        return id;
    }

    public long insertCount(Integer count, String user) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("count", count);
        // Lowercased so getCount, which binds the lowercased userid, finds this row.
        values.put("user", user.toLowerCase());

        long id = db.insert("count", null, values);
        db.close();

        return id;
    }

    public long insertUser(String user) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        // The returned _id is logged and returned; getUser() later finds the row by the lowercased
        // name.
        values.put("username", user.toLowerCase());

        long id = db.insert("user", null, values);
        Log.e("userid", String.valueOf(id));
        db.close();

        return id;
    }

    public long updateCount(long id , long count, String user){
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("count", count);
        values.put("user", user.toLowerCase());

        // _id is written back with its own value, so only count and user can change; the row must
        // match both id and the lowercased user.
        long rowsAffected = db.update("count", values, "_id="+id+" AND user=?", new String[]{user.toLowerCase()});
        db.close();

        return rowsAffected;
    }

    public Cursor loadnotification(long id){
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return null;
        // id is quoted as text, but _id has integer affinity, so '5' still matches 5; the cursor
        // is left open for the caller.
        String q = "SELECT * FROM notification WHERE _id = '"+id+"'";
        return db.rawQuery(q, null);
    }

    public long readnotification(long id, String isread) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("isRead", isread);

        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };

        // Returns 1 when the row exists and 0 when no row has that _id.
        long rowsAffected = db.update("notification", values, selection,
                selectionArgs);
        db.close();

        return rowsAffected;
    }

    public long readallnotification(String isread) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return 0;

        ContentValues values = new ContentValues();
        values.put("isRead", isread);

        // A null where clause updates every notification row, whatever its target or user.
        long rowsAffected = db.update("notification", values,
                null, null);
        db.close();

        return rowsAffected;
    }

    public void delete(long id) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return;

        String selection = "_id = ?";
        String[] selectionArgs = { String.valueOf(id) };

        // Removes at most one row, since _id is the primary key.
        db.delete("notification", selection, selectionArgs);
        db.close();
    }

    public void deleteAll() {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if (db == null) return;

        // Deletes all rows from notification only; the count, user and fingerprint tables keep
        // theirs.
        db.delete("notification", null, null);
        db.close();
    }

    public static void getUser(String user){
        // Only stores the lowercased name in the static userid used by getData, getCount and
        // getUser(); a null user throws.
        userid = user.toLowerCase();
    }

    private static String notifTable(String guid) {
        // Backticks in the GUID are doubled so the whole value stays one quoted identifier; guid
        // "ab" gives `notif_ab`, and a null guid gives `notif_null`.
        return "`notif_" + String.valueOf(guid).replace("`", "``") + "`";
    }

    /**
     * Non-static inner class, so onCreate can assign the outer instance's dbase.
     */
    class SimpleSQLiteOpenHelper extends SQLiteOpenHelper {

        SimpleSQLiteOpenHelper(Context context) {
            // Uses its own file, notification.db, at version 1, separate from KOIDDB-1.db.
            super(context, "notification.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when notification.db does not yet exist, and creates all four tables in
            // one pass.
            db.execSQL("create table notification (_id integer primary key autoincrement, messageId text, target text, title text, body text, webbody text, isLink text, LinkURI text, type text, imgntf text, NotifMessage text, isRead text, date text)");
            db.execSQL("create table count (_id integer primary key autoincrement, count integer, user text)");
            db.execSQL("create table user (_id integer primary key autoincrement, username text)");
            db.execSQL("create table fingerprint (_id integer primary key autoincrement, username text, password text, status text, device text)");
            dbase = db;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
