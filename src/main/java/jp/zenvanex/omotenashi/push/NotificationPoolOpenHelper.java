/*
 * Defines the SQLite database, at schema version 1, that holds pending notifications in a single
 * table, and creates that table the first time the database is opened. Other classes in the
 * package use the column-name constants to build their queries against the same names. Some
 * constants differ from their column text, for example KEY_SCHEDULED_AT maps to "schedule_at", so
 * queries should use the constants and not literal strings.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotificationPoolOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes the framework call onUpgrade for databases that already exist,
     * instead of onCreate.
     */
    private static final int DB_VERSION = 1;

    static final String DB_NAME = "notification.db";

    static final String TABLE_NAME = "notification";

    static final String KEY_DB_ID = "id";

    static final String KEY_SCHEDULED_AT = "schedule_at";

    static final String KEY_SCHEDULED_ID = "schedule_id";

    static final String KEY_TITLE = "message_title";

    static final String KEY_MESSAGE = "message_text";

    static final String KEY_WHEN = "time_in_millis";

    static final String KEY_EXPIRE = "expires_at";

    static final String KEY_LABEL = "label_id";

    static final String KEY_PRIORITY = "priority";

    static final String KEY_NOTIFICATION_ID = "notification_id";

    static final String KEY_IMAGE_PATH = "image_path";

    static final String KEY_EXTRA = "extra_text";

    static final String KEY_JSON = "json";

    NotificationPoolOpenHelper(Context context) {
        // A null cursor factory gives the default cursors; the file is opened or created only when
        // a readable or writable database is first requested.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. Inserts must supply every not-null
        // column that has no default; only the title and image path may be null.
        String sql = "create table " + TABLE_NAME + " ( "
                + KEY_DB_ID + " integer not null primary key autoincrement, "
                + KEY_SCHEDULED_AT + " text not null, "
                + KEY_SCHEDULED_ID + " text not null, "
                + KEY_TITLE + " text, "
                + KEY_MESSAGE + " text not null, "
                + KEY_WHEN + " integer not null default 0, "
                + KEY_EXPIRE + " integer not null default 0, "
                + KEY_LABEL + " text not null, "
                + KEY_PRIORITY + " integer not null default 0, "
                + KEY_NOTIFICATION_ID + " integer not null default 0, "
                + KEY_IMAGE_PATH + " text, "
                + KEY_EXTRA + " text not null, "
                + KEY_JSON + " text not null);";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
