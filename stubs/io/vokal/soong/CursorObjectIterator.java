/*
 * Stand-in for io.vokal.soong.CursorObjectIterator: soong (the ORM under LanravoDBHelper) is not
 * served by the Maven registry, so io.vokal.soong is a small working replacement on
 * android.database.sqlite.
 */
package io.vokal.soong;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the rows of a query, turning each into a model. The caller closes it.
 */
public class CursorObjectIterator<T> implements Iterator<T> {

    private final SQLiteDatabase mDb;
    private final Table mTable;
    private final Cursor mCursor;

    CursorObjectIterator(SQLiteDatabase db, Table table, Cursor cursor) {
        mDb = db;
        mTable = table;
        mCursor = cursor;
    }

    @Override
    public boolean hasNext() {
        return !mCursor.isClosed() && mCursor.getPosition() < mCursor.getCount() - 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        mCursor.moveToNext();
        return (T) mTable.read(mDb, mCursor);
    }

    public void close() {
        mCursor.close();
    }
}
