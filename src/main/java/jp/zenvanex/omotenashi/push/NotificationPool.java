/*
 * Persists scheduled local notifications as rows of the SQLite table notification, opened through
 * NotificationPoolOpenHelper. Rows are turned back into PushLocalDataModel objects by rebuilding
 * the same JSON object used when adding. add creates the model, replaces any rows sharing its
 * label id, inserts the new row and then prunes rows whose time has passed. Readers walk the table
 * with a cursor-backed iterator. When a column lookup fails or a row cannot be rebuilt, recreateDB
 * deletes the database file and swaps in a new helper, so every stored schedule is dropped.
 */
package jp.zenvanex.omotenashi.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPool {
    /**
     * Not final, because recreateDB replaces it with a helper for the new, empty database.
     */
    private NotificationPoolOpenHelper _helper;
    private final Context _context;
    /**
     * A far-future instant, computed once per pool and written as the expiry of every inserted
     * row.
     */
    private final long _defaultExpireDateMilliSecond;

    NotificationPool(Context context) {
        this._helper = new NotificationPoolOpenHelper(context);
        this._context = context;
        this._defaultExpireDateMilliSecond = this.getMaxCalendarMilliseconds();
    }

    void recreateDB() {
        // Deleting the file by the helper's own database name drops every row; the replacement
        // helper opens a new file on its next use.
        _context.deleteDatabase(_helper.getDatabaseName());
        _helper = new NotificationPoolOpenHelper(_context);
    }

    /**
     * ローカルにプッシュ通知をスケジュールする(DBに問題がある場合はDBを再作成)
     *
     * @param title              通知のタイトル
     * @param message            通知のメッセージ
     * @param calendar           指定時刻にスケジュールする
     * @param id                 内部でスケジュールを取り消すためのID
     * @param priority           通知プライオリティ
     * @param notificationId     通知ID
     * @param imagePath          画像パス
     * @param extraString        通知のUserInfo(Intentから利用可能)
     * @return {@link PushLocalDataModel} 通知モデル
     */
    public PushLocalDataModel add(String title,
                                  String message,
                                  Calendar calendar,
                                  String id,
                                  LocalNotificationPriority priority,
                                  int notificationId,
                                  String imagePath,
                                  String extraString) {
        // A new random UUID becomes the scheduled id on every call, even when an existing label id
        // is being replaced.
        String uniqueString = UUID.randomUUID().toString(); // unique string
        PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromData(title, message, calendar, id, priority, notificationId, imagePath, extraString, uniqueString);
        // Null only when the JSON object cannot be built; nothing is written in that case.
        if (pushLocalDataModel == null) {
            return null;
        }
        // The lookup may itself recreate the database if the matching row is unreadable; it then
        // answers false and the insert goes into the fresh table.
        boolean isExistSameScheduleIdInDb = isExistSameScheduleIdInDB(id);
        // idが同じだったら新しいのに上書き
        if (isExistSameScheduleIdInDb) {
            removeNotificationFromDB(id);
        }
        addPushLocalDataModelToDB(pushLocalDataModel);
        OmoteLog.d(pushLocalDataModel.getJsonData().toString());
        // Pruning runs after the insert. A notification whose stored time_in_millis is already
        // earlier than now, for example 1000 ms before the current time, is inserted and then
        // deleted again in this same call, yet the model is still returned.
        removePassedNotificationFromDB();

        return pushLocalDataModel;
    }

    /**
     * ローカル通知DBの全内容をdump
     */
    void printAllDB() {
        OmoteLog.d("Print All Notification DB");
        OmoteLog.d(getAllDBDescription());
    }

    /**
     * ローカル通知DBの全内容を返す
     *
     * @return ローカル通知DBの文字列表現
     */
    String getAllDBDescription() {
        // Pretty-prints each row's JSON with two-space indentation, one row per line; the output
        // ends at the first row that cannot be rebuilt.
        StringBuilder builder = new StringBuilder();
        NotificationPoolIterator iterator = new NotificationPoolIterator();
        while (iterator.hasNext()) {
            PushLocalDataModel pushLocalDataModel = iterator.next();
            if (pushLocalDataModel == null) {
                break;
            }
            try {
                builder.append(pushLocalDataModel.getJsonData().toString(2));
            } catch (JSONException e) {
                builder.append("JSON ERROR");
            }
            builder.append(System.lineSeparator());
        }
        return builder.toString();
    }

    /**
     * Builds the model from a JSON object keyed by PushLocalDataModel's constants, storing the
     * calendar twice: as formatted text and as epoch milliseconds. calendar and priority must be
     * non-null. A JSONException raised inside is logged and turns into null.
     */
    private PushLocalDataModel getPushLocalDataModelFromData(String title,
                                                             String message,
                                                             Calendar calendar,
                                                             String id,
                                                             LocalNotificationPriority priority,
                                                             int notificationId,
                                                             String imagePath,
                                                             String extraString,
                                                             String uniqueString) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_LABEL, id);
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_AT, UtilDataModelHelper.getFormattedDate(calendar));
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_ID, uniqueString);
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_TITLE, title);
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_MESSAGE, message);
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_NOTIFICATION_ID, notificationId);
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_IMAGE_PATH, imagePath);
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_EXTRA, extraString);
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_PRIORITY, priority.getPriorityValue());
            jObject.put(PushLocalDataModel.LOCAL_DATA_KEY_WHEN, calendar.getTimeInMillis());
            return PushLocalDataModel.fromJson(jObject);
        } catch (JSONException e) {
            OmoteLog.e("in-app local notification db : Invalid Parameter");
            return null;
        }
    }

    /**
     * Reads the cursor's current row and rebuilds the model through the same JSON path as add,
     * reusing the stored scheduled id instead of a new UUID. getColumnIndexOrThrow raises
     * IllegalArgumentException for a missing column, which becomes null so callers can treat the
     * row as broken.
     */
    private PushLocalDataModel getPushLocalDataModelFromCursor(Cursor cursor) {
        try {
            // カラムが存在しないとき例外を発生させるのでここで記述
            String title = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_TITLE));
            String message = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_MESSAGE));
            long timeInMillis = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_WHEN));
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTimeInMillis(timeInMillis);
            long expireInMilliSecond = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_EXPIRE));
            Calendar calendarExpire = Calendar.getInstance();
            calendarExpire.setTimeInMillis(expireInMilliSecond);
            return getPushLocalDataModelFromData(title,
                message,
                calendarTime, cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_LABEL)),
                LocalNotificationPriority.PRIORITY_FROM_VALUE(
                    cursor.getInt(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_PRIORITY))),
                cursor.getInt(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_NOTIFICATION_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_IMAGE_PATH)),
                cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_EXTRA)),
                cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_SCHEDULED_ID)));
        } catch (IllegalArgumentException e) {
            OmoteLog.e("in-app local notification db : cursor may be broken");
            OmoteLog.printStackTrace(e);
            return null;
        }
    }

    /**
     * Calendar上で最大となる日時を計算する
     *
     * @return ミリ秒単位の時間(UNIX時間と同じ)
     */
    private long getMaxCalendarMilliseconds() {
        Calendar calendar = Calendar.getInstance();
        // 最大値を求める前に月・日・時・秒を最小に揃える
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.SECOND, 0);

        // Moving to January 1 first keeps the year change from rolling the date over.
        // DAY_OF_MONTH's actual maximum is read only after the month is set to the last one, so it
        // comes out as 31.
        calendar.set(Calendar.YEAR, calendar.getMaximum(Calendar.YEAR));
        calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR, calendar.getActualMaximum(Calendar.HOUR));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));

        return calendar.getTimeInMillis();
    }

    /**
     * Writes each field of the model into its own column, adds the pool-wide expiry, and also
     * stores the whole JSON text.
     */
    private void addPushLocalDataModelToDB(PushLocalDataModel pushLocalDataModel) {
        ContentValues cv = new ContentValues();
        cv.put(NotificationPoolOpenHelper.KEY_LABEL, pushLocalDataModel.getId());
        cv.put(NotificationPoolOpenHelper.KEY_SCHEDULED_AT, UtilDataModelHelper.getFormattedDate(pushLocalDataModel.getScheduledAt()));
        cv.put(NotificationPoolOpenHelper.KEY_SCHEDULED_ID, pushLocalDataModel.getScheduledId());
        cv.put(NotificationPoolOpenHelper.KEY_TITLE, pushLocalDataModel.getTitle());
        cv.put(NotificationPoolOpenHelper.KEY_MESSAGE, pushLocalDataModel.getMessage());
        cv.put(NotificationPoolOpenHelper.KEY_NOTIFICATION_ID, pushLocalDataModel.getNotificationId());
        cv.put(NotificationPoolOpenHelper.KEY_IMAGE_PATH, pushLocalDataModel.getImagePath());
        cv.put(NotificationPoolOpenHelper.KEY_EXTRA, pushLocalDataModel.getExtraString());
        cv.put(NotificationPoolOpenHelper.KEY_PRIORITY, pushLocalDataModel.getLocalNotificationPriority().getPriorityValue());
        cv.put(NotificationPoolOpenHelper.KEY_WHEN, pushLocalDataModel.getTimeInMillis());
        cv.put(NotificationPoolOpenHelper.KEY_EXPIRE, this._defaultExpireDateMilliSecond);
        cv.put(NotificationPoolOpenHelper.KEY_JSON, pushLocalDataModel.getJsonData().toString());
        this._helper.getWritableDatabase().insert(NotificationPoolOpenHelper.TABLE_NAME, null, cv);
    }

    /**
     * iDで既存通知データの検索を行う
     *
     * @param notificationId ユーザデータのID (PushLocalDataModel内にある)
     * @return boolean 同じIDの通知データが存在し、正しく読み出せればtrue
     */
    private boolean isExistSameScheduleIdInDB(String notificationId) {
        boolean isExistSameNotification = false;

        // The try-with-resources block closes the database handle as well as the cursor when the
        // lookup ends.
        try (SQLiteDatabase db = _helper.getReadableDatabase();) {

            // expires_at(期限切れ)の条件は外す
            try (Cursor cursor = db.query("notification",
                    null,
                    "label_id = ?",
                    new String[]{notificationId},
                    null, null, null);) {

                // A count above zero sets the answer to true, but it is reset to false if the
                // first row cannot be positioned or rebuilt; only the first matching row is
                // checked.
                if (cursor.getCount() > 0) {
                    isExistSameNotification = true;
                    if (cursor.moveToFirst()) {
                        PushLocalDataModel pushLocalData = getPushLocalDataModelFromCursor(cursor);
                        if (pushLocalData == null) {
                            OmoteLog.e("in-app local notification db may be broken.");
                            // An unreadable row is taken to mean a damaged database, so the whole
                            // file is replaced rather than just this row.
                            recreateDB();
                            isExistSameNotification = false;
                        } else {
                            OmoteLog.d(pushLocalData.getJsonData().toString());
                        }
                    } else {
                        isExistSameNotification = false;
                        OmoteLog.e("in-app local notification db : failed cursor.moveToFirst().");
                    }
                }
            }
        }
        return isExistSameNotification;
    }

    /**
     * 通知データから同一のIdの既存通知データを削除
     *
     * @param pushLocalDataModel プッシュ通知提供したい通知データ
     */
    void removeSameNotification(PushLocalDataModel pushLocalDataModel) {
        removeNotificationFromDB(pushLocalDataModel.getId());
    }

    /**
     * notificationテーブルのlabel_idを検索キーに、マッチするデータ全てを削除する
     *
     * @param ownNotificationId ユーザデータのID (PushLocalDataModel内にある)
     */
    void removeNotificationFromDB(String ownNotificationId) {
        // Looks up the primary ids for the label, then deletes each row by id while walking the
        // cursor; no match leaves the table unchanged.
        try (
            SQLiteDatabase db = _helper.getReadableDatabase();
            Cursor cursor = db.query("notification", new String[]{"id", "label_id"}, "label_id = ?", new String[]{ownNotificationId}, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                try {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_DB_ID));
                        db.delete("notification", "id = ?", new String[]{String.valueOf(id)});
                    } while (cursor.moveToNext());
                } catch (IllegalArgumentException e) {
                    OmoteLog.e("in-app local notification db : fatal error in database");
                    // Raised when the id column is missing; the database is recreated, which
                    // removes every row, not only those with this label.
                    recreateDB();
                }
            }
        }
    }

    void removeAllNotification() {
        // Deletes every row by passing a null where clause; the table itself stays.
        _helper.getWritableDatabase().delete("notification", null, null);
    }

    /**
     * 表示時間が過ぎている通知と、同一のIdの通知を削除
     *
     * @param pushLocalDataModel  プッシュ通知提供したい通知データ
     */
    void removePassedAndSameNotificationFromDB(PushLocalDataModel pushLocalDataModel) {
        // Pruning happens first and the label's rows go next; a null model only prunes.
        removePassedNotificationFromDB();
        if (pushLocalDataModel != null) {
            removeNotificationFromDB(pushLocalDataModel.getId());
        }
    }

    /**
     * 削除処理: remove passed data from DB notifications
     */
    private void removePassedNotificationFromDB() {
        // Rows strictly earlier than this are removed, so a row at now minus 1 ms goes while a row
        // at exactly now stays.
        long milliSecond = Calendar.getInstance().getTimeInMillis();

        try (SQLiteDatabase db = _helper.getWritableDatabase();
             Cursor cursor = db.query("notification", new String[]{"id", "time_in_millis", "message_text"}, "time_in_millis < ?", new String[]{Long.toString(milliSecond)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                try {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_DB_ID));
                        long timeInMillis = cursor.getLong(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_WHEN));
                        Calendar calendarTime = Calendar.getInstance();
                        calendarTime.setTimeInMillis(timeInMillis);

                        String message = cursor.getString(cursor.getColumnIndexOrThrow(NotificationPoolOpenHelper.KEY_MESSAGE));
                        // Each removed row is logged with its id, formatted time and message
                        // before it is deleted.
                        OmoteLog.d("remove passed push data : id : " + id + " : " +
                                UtilDataModelHelper.getFormattedDate(calendarTime) + " : " + message);
                        db.delete("notification", "id = ?", new String[]{String.valueOf(id)});
                    } while (cursor.moveToNext());
                } catch (IllegalArgumentException e) {
                    OmoteLog.e("in-app local notification db : fatal error in database");
                    recreateDB();
                }
            }
        }
    }

    /**
     * 表示待ちの通知データのリストを返す
     *
     * @return 表示待ちの通知データListのIterator
     */
    Iterator<PushLocalDataModel> getNotificationObjectListIterator() {
        // Each call opens its own cursor over the whole table, with no filter on expiry.
        return new NotificationPoolIterator();
    }

    /**
     * Walks every row of the table in query order, rebuilding one model per call to next, and
     * closes the cursor as soon as no row is left. With two rows, moveToFirst leaves position 0
     * and hasNext sees 2 > 0. next reads row 0 and moves to 1; the second next reads row 1, the
     * move fails and the cursor closes, so hasNext becomes false.
     */
    private class NotificationPoolIterator implements Iterator<PushLocalDataModel> {
        private final Cursor _cursor;

        NotificationPoolIterator() {
            SQLiteDatabase db = _helper.getReadableDatabase();
            _cursor = db.query("notification", null, null, null, null, null, null, null);
            // The cursor is closed once it has no more rows.
            if (!_cursor.moveToFirst()) {
                _cursor.close();
            }
        }

        @Override
        public boolean hasNext() {
            // An empty table, or a cursor past its last row, has been closed, so iteration ends.
            return !_cursor.isClosed() && (_cursor.getCount() > _cursor.getPosition());
        }

        @Override
        public PushLocalDataModel next() {
            // A row that cannot be rebuilt yields null, while the cursor still advances.
            PushLocalDataModel pushLocalDataModel = getPushLocalDataModelFromCursor(_cursor);
            if (!_cursor.moveToNext()) {
                _cursor.close();
            }
            return pushLocalDataModel;
        }
    }
}
