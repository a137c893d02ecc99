/*
 * Keeps one SQLite database with three tables: pavis for pavilion rows (pid, name, longitude,
 * latitude), push for logged pid numbers, and guide for names. Callers share the instance returned
 * by getInstance. Every data method is synchronized and opens the cached db handle when it is
 * null, so the methods can be called in any order. Batch inserts run in one transaction each, and
 * reads copy the cursor rows into new lists and close the cursor before returning.
 */
package com.telratra.boya.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telratra.boya.mvc.model.Pavilion;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Single process-wide instance, created on the first getInstance call; the Context passed on
     * later calls is ignored.
     */
    private static DBHelper mInstance;
    private static final String DATABASE_NAME = "yiban.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates all
     * three tables, so the stored rows are lost.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Handle shared by all methods; null means not yet opened or closed by closeDB, and each
     * method reopens it on demand.
     */
    private SQLiteDatabase db;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        // id is filled by AUTOINCREMENT, so the inserts below pass NULL in that position.
        db.execSQL("CREATE TABLE IF NOT EXISTS pavis(id INTEGER PRIMARY KEY AUTOINCREMENT,pid INTEGER, name VARCHAR, longitude DOUBLE, latitude DOUBLE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS push(id INTEGER PRIMARY KEY AUTOINCREMENT,pid INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS guide(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change that reaches here rebuilds the schema from scratch; no rows are
        // migrated.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS pavis");
            db.execSQL("DROP TABLE IF EXISTS push");
            db.execSQL("DROP TABLE IF EXISTS guide");
            onCreate(db);
        }
    }

    public synchronized void addNewGuide(String name) {
        if (db == null) {
            db = getWritableDatabase();
        }
        // Duplicate names are not rejected here; queryHasGuides tests whether a row with the name
        // already exists.
        db.execSQL("INSERT INTO guide VALUES(NULL,?)", new Object[]{name});
    }

    public synchronized boolean queryHasGuides(String name) {
        if (db == null) {
            db = getReadableDatabase();
        }
        Cursor cursor = db.rawQuery("select * from guide where name=?", new String[]{name});
        // Only the presence of a first row matters, and the cursor is closed on both branches
        // before returning.
        if(cursor.moveToNext()){
            cursor.close();
            return true;
        }else{
            cursor.close();
            return false;
        }
    }

    public synchronized List<Integer> queryAllPushLogs() {
        if (db == null) {
            db = getReadableDatabase();
        }
        List<Integer> tmpList = new ArrayList<Integer>();
        // Only the pid column is read, and an empty table yields an empty list rather than null.
        Cursor cursor = db.rawQuery("select * from push", null);
        while (cursor.moveToNext()) {
            tmpList.add(cursor.getInt(cursor.getColumnIndex("pid")));
        }
        cursor.close();
        return tmpList;
    }

    public synchronized void addPushLogs(List<Integer> mList) {
        if (db == null) {
            db = getWritableDatabase();
        }
        db.beginTransaction();// 手动设置开始事务
        try {
            // There is no column list, so the values follow the table order (id, pid); an empty
            // list commits an empty transaction.
            for (Integer pid : mList) {
                db.execSQL("INSERT INTO push VALUES(NULL,?)", new Object[] {pid});
            }
            db.setTransactionSuccessful();// 设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction();// 处理完成
        }
    }

    public synchronized void deleteAllPushLogs() {
        if (db == null) {
            db = getWritableDatabase();
        }
        // A null where clause deletes every row in push.
        db.delete("push", null, null);
    }

    public synchronized void addPavilions(List<Pavilion> mList) {
        if (db == null) {
            db = getWritableDatabase();
        }
        db.beginTransaction();// 手动设置开始事务
        try {
            for (Pavilion pavilion : mList) {
                // After the NULL id, the values must match the pavis column order pid, name,
                // longitude, latitude; a change to the table layout needs the same change here.
                db.execSQL("INSERT INTO pavis VALUES(NULL,?, ?, ?, ?)", new Object[] {
                    pavilion.getPid(), pavilion.getPname(), pavilion.getLongitude(),
                    pavilion.getLatitude()
                });
            }
            db.setTransactionSuccessful();// 设置事务处理成功，不设置会自动回滚不提交
        } finally {
            db.endTransaction();// 处理完成
        }
    }

    public synchronized void deleteAllPavis() {
        if (db == null) {
            db = getWritableDatabase();
        }
        db.delete("pavis", null, null);
    }

    public synchronized List<Pavilion> queryAllPavis() {
        if (db == null) {
            db = getReadableDatabase();
        }
        List<Pavilion> tmpList = new ArrayList<Pavilion>();
        // Columns are looked up by name, so id is skipped and each row becomes a new Pavilion.
        Cursor cursor = db.rawQuery("select * from pavis", null);
        while (cursor.moveToNext()) {
            Pavilion pavilion = new Pavilion();
            pavilion.setPid(cursor.getInt(cursor.getColumnIndex("pid")));
            pavilion.setPname(cursor.getString(cursor.getColumnIndex("name")));
            pavilion.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
            pavilion.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
            tmpList.add(pavilion);
        }
        cursor.close();
        return tmpList;
    }

    public synchronized void closeDB() {
        if (db != null) {
            db.close();
            // Clearing the field makes the next data call open a fresh handle instead of reusing a
            // closed one.
            db = null;
        }
    }
}
