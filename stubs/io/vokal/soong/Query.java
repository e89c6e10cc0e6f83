/*
 * Stand-in for the query builder of io.vokal.soong (the ORM under LanravoDBHelper): soong is not
 * served by the Maven registry, so io.vokal.soong is a small working replacement on
 * android.database.sqlite.
 */
package io.vokal.soong;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A select on one model's table. Each clause is kept in its own parentheses, so a clause with OR
 * in it does not leak into the others.
 */
public class Query<T> {

    private final SQLiteDatabase mDb;
    private final Table mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();

    Query(SQLiteDatabase db, Table table) {
        mDb = db;
        mTable = table;
    }

    public Query<T> where(String clause, String... args) {
        return add(clause, args);
    }

    public Query<T> and(String clause) {
        return add(clause);
    }

    private Query<T> add(String clause, String... args) {
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append('(').append(clause).append(')');
        mArgs.addAll(Arrays.asList(args));
        return this;
    }

    public CursorObjectIterator<T> iterable() {
        String selection = mSelection.length() > 0 ? mSelection.toString() : null;
        return new CursorObjectIterator<>(mDb, mTable,
                mDb.query(mTable.name, null, selection, mArgs.toArray(new String[0]), null, null, "_id"));
    }

    public List<T> list() {
        CursorObjectIterator<T> iterator = iterable();
        List<T> result = new ArrayList<>();
        try {
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }
        } finally {
            iterator.close();
        }
        return result;
    }
}
