// Stand-in for ActiveAndroid's From: collects WHERE / ORDER BY for one table and runs a
// single-row SELECT with the WHERE values passed as selection arguments.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class From {

    private final Class<? extends Model> type;
    private Object[] whereArgs = new Object[0];
    private String where;
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    /** Sets the WHERE clause; its "?" placeholders take the args, passed as selection arguments. */
    public From where(String clause, Object... args) {
        where = clause;
        whereArgs = args;
        return this;
    }

    /** Sets the ORDER BY clause, e.g. "id DESC". */
    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** Returns the first matching row as a new model, or null when nothing matches. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.tableName(type));
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        sql.append(" LIMIT 1");
        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs())) {
            return cursor.moveToFirst() ? (T) TableInfo.fromCursor(type, cursor) : null;
        }
    }

    private String[] selectionArgs() {
        String[] args = new String[whereArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(whereArgs[i]);
        }
        return args;
    }
}
