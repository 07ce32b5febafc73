/*
 * Base for data sources over the app's SQLite database: it owns a DataSQLiteDbHelper and the
 * SQLiteDatabase handle that package code queries through. Callers open the database for reading
 * or writing before querying and close the helper afterwards. cursorToString turns query results
 * into a compact text dump, either on the open handle or through a static one-off helper.
 */
package com.norlalix.autocontrol.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public abstract class AbstractDataSource {

    private static final String TAG_LOG = AbstractDataSource.class.getSimpleName();

    // Database fields
    private DataSQLiteDbHelper m_dbHelper;
    /**
     * Stays null until openForWrite or openForRead succeeds, and is set back to null when opening
     * fails; queryRaw needs it set.
     */
    SQLiteDatabase m_database;

    AbstractDataSource(final Context context, final DatabaseErrorHandler databaseErrorHandler){
        m_dbHelper = new DataSQLiteDbHelper(context,null,databaseErrorHandler);
        m_database = null;
    }

    /**
     * Returns this so calls can be chained, or null after logging an SQLiteException; openForRead
     * follows the same rule.
     */
    public AbstractDataSource openForWrite() {
        try {
            m_database = m_dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG_LOG,"open() error opening. " + e.getMessage());
            m_database = null;
            return null;
        }
        return this;
    }

    public AbstractDataSource openForRead(){
        try {
            m_database = m_dbHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG_LOG,"open() error opening. " + e.getMessage());
            m_database = null;
            return null;
        }
        return this;
    }

    public void close(){
        m_dbHelper.close();
    }

    /**
     * Execute a raw query
     */
    public String queryRaw(final String query){
        Cursor cursor = m_database.rawQuery(query,null);
        String ret = cursorToString(cursor);
        cursor.close();
        return ret;
    }

    /**
     * Each row becomes one line of name:value| pairs with column names cut to four characters,
     * e.g. columns iId=3 and sTipo=a give iId:3|sTip:a| followed by a newline. Afterwards the
     * cursor is moved back to its first row, and a null cursor gives an empty string.
     */
    public static String cursorToString(final Cursor cursor){
        String ret = "";
        if(cursor != null){
            while( cursor.moveToNext()){
                int nCols = cursor.getColumnCount();
                for(int iCol = 0 ;iCol < nCols; iCol++){
                    String columnName = cursor.getColumnName(iCol);
                    ret += columnName.substring(0,Math.min(columnName.length(), 4)) + ":" + cursor.getString(iCol) +"|";
                }
                ret += "\n";
            }
            cursor.moveToFirst();
        }
        return ret;
    }

    /**
     * Builds its own helper without a cursor factory or error handler, so it needs no open
     * instance; both the cursor and the helper are closed before returning.
     */
    public static String rawQuery(final Context context,final String query){
        DataSQLiteDbHelper dbHelper = new DataSQLiteDbHelper(context,null,null);
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query,null);
        String ret = cursorToString(cursor);
        cursor.close();
        dbHelper.close();
        return ret;
    }
}
