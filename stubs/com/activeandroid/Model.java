// Stand-in for ActiveAndroid's Model: base class of persisted objects. Each subclass is one
// table (named by @Table); its @Column fields are the columns, plus an "Id" primary key.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    private Long id;

    public Model() {
    }

    /** The row id, or null until the model has been saved or loaded. */
    public final Long getId() {
        return id;
    }

    final void setId(Long id) {
        this.id = id;
    }

    /** Inserts the row (and stores its new id) or, once it has an id, updates that row. */
    public void save() {
        Class<? extends Model> type = getClass();
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        String table = TableInfo.tableName(type);
        ContentValues values = TableInfo.toValues(this);
        if (id != null) {
            db.update(table, values, TableInfo.ID_COLUMN + " = ?", new String[] {id.toString()});
        } else {
            id = db.insertOrThrow(table, null, values);
        }
    }
}
