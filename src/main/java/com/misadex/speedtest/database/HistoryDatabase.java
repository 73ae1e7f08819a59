/*
 * Keeps speed test history in one SQLite table whose columns are all text except the integer id
 * and the time column. insertRecord adds a row from five strings. getAllRecords reads every row
 * back into SpeedTestResult objects, highest id first, and rows are removed one by id or all at
 * once. Raising the version passed to the constructor drops the table, so every stored record is
 * lost.
 */
package com.misadex.speedtest.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.misadex.speedtest.SpeedTestResult;

import java.util.ArrayList;

public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "SpeedTestHistory.db";
    private static final String UID = "id";
    private static final String TABLE_NAME = "speedtesthistory";
    private static final String type = "speedtest_type";
    private static final String time = "speedtest_time";
    private static final String downloadSpeed = "download_speed";
    private static final String uploadSpeed = "upload_speed";
    private static final String ping = "speedtest_ping";


    public HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // An integer primary key aliases SQLite's rowid, so an insert that gives no id gets one
        // assigned automatically.
        sqLiteDatabase.execSQL("create table " + TABLE_NAME + " (id integer primary key, " + type +
                " text,"+ ping +" text,"+ time +" DATETIME DEFAULT CURRENT_TIMESTAMP, " + downloadSpeed + " text,"
                + uploadSpeed + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " +TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public boolean insertRecord(String typeRecord,String pingRecord,String timeRecord, String downloadSpeedRecord, String uploadSpeedRecord)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(type,typeRecord);
        contentValues.put(ping,pingRecord);
        contentValues.put(time,timeRecord);
        contentValues.put(downloadSpeed,downloadSpeedRecord);
        contentValues.put(uploadSpeed,uploadSpeedRecord);
        // The id is left out so that SQLite assigns it. The row id returned by insert is
        // discarded, and the method returns true in every case.
        db.insert(TABLE_NAME,null,contentValues);
        return true;
    }

    public Integer deleteRecord(Integer id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, 0 or 1, because id is the primary key.
        return db.delete(TABLE_NAME, "id = ? ", new String[] {Integer.toString(id)});
    }

    public ArrayList<SpeedTestResult> getAllRecords()
    {

        ArrayList<SpeedTestResult> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Descending id order puts the most recently inserted rows first, and the fragment maps a
        // tapped position to a record using this list order.
        Cursor res = db.rawQuery( "select * from "+TABLE_NAME+" ORDER BY "+
                UID +" DESC", null );
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop does not
        // run and an empty list is returned.
        res.moveToFirst();
        while(res.isAfterLast() == false){
            SpeedTestResult speedTestResult = new SpeedTestResult();
            String resType=(res.getString(res.getColumnIndex(type)));
            speedTestResult.setType(resType);

            speedTestResult.setTime((res.getString(res.getColumnIndex(time))));

            speedTestResult.setDownloadSpeed((res.getString(res.getColumnIndex(downloadSpeed))));
            speedTestResult.setUploadSpeed((res.getString(res.getColumnIndex(uploadSpeed))));
            speedTestResult.setPing((res.getString(res.getColumnIndex(ping))));
            speedTestResult.setId(res.getInt(res.getColumnIndex(UID)));

            arrayList.add(speedTestResult);
            res.moveToNext();
        }
        res.close();
        return arrayList;
    }

	public void clearRecords() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_NAME);
		// Closes the helper's database; a later call to getWritableDatabase or getReadableDatabase
		// opens it again.
		db.close();
	}
}
