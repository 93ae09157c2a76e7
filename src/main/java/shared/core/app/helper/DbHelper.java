/*
 * Opens one of two SQLite databases through the context that AppUtils.init stored. One is the
 * shared content database, with an entity table. The other is a user database, whose entity_record
 * table links entity ids to table names. The update, delete and image lookup methods address rows
 * of whatever table they are given by its id column, so that table needs one; deleteEntityRecord
 * works on entity_record alone. Tables are created at version 1, and onUpgrade does nothing.
 */
package shared.core.app.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's content database (getInstance()) and the user's database (new DbHelper(true)). */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Content-database helper, built on first use; getInstance is synchronized so that concurrent
     * first calls share one object.
     */
    private static DbHelper instance;
    private final boolean userDb;

    public static synchronized DbHelper getInstance() {
        if (instance == null) {
            instance = new DbHelper(false);
        }
        return instance;
    }

    public DbHelper(boolean userDb) {
        super(AppUtils.context, userDb ? "user.db" : "content.db", null, 1);
        this.userDb = userDb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(userDb ? "CREATE TABLE entity_record (entity_id TEXT, table_name TEXT)"
                : "CREATE TABLE entity (id INTEGER PRIMARY KEY, name TEXT, image TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateColumnValue(String entityId, String tableName, String columnName, String value) {
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        // The column name goes into the update as given; no row changes when the id matches none,
        // and the count of changed rows is dropped.
        getWritableDatabase().update(tableName, values, "id = ?", new String[]{entityId});
    }

    public void deleteEntity(String entityId, String tableName) {
        getWritableDatabase().delete(tableName, "id = ?", new String[]{entityId});
    }

    /** The entity's image names: its image column, names separated by commas. */
    public ArrayList<String> getEntityImageNames(String entityId, String tableName) {
        ArrayList<String> imageNames = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(tableName, new String[]{"image"}, "id = ?",
                new String[]{entityId}, null, null, null)) {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    // Example: a value of "a1.jpg,b1.jpg" adds two names, a null column adds none,
                    // and an empty text adds one empty name.
                    imageNames.addAll(Arrays.asList(cursor.getString(0).split(",")));
                }
            }
        }
        return imageNames;
    }

    public void deleteEntityRecord(String entityId, String tableName) {
        getWritableDatabase().delete("entity_record", "entity_id = ? AND table_name = ?",
                new String[]{entityId, tableName});
    }
}
