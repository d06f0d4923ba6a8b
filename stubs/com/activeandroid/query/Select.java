// Stand-in for ActiveAndroid's Select: entry point of a query, "new Select().from(Type.class)".
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select() {
    }

    public From from(Class<? extends Model> type) {
        return new From(type);
    }
}
