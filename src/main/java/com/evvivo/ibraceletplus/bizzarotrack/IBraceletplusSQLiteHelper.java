/*
 * Stores the bracelet address in a one-column bledevice table. getBleDeviceInfo reads the first
 * row and wraps it in a BleDeviceItem, whose address is null when the table is empty.
 */
package com.evvivo.ibraceletplus.bizzarotrack;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper
{

    public IBraceletplusSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE bledevice (address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change discards saved addresses and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS bledevice");
        onCreate(db);
    }

    public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper)
    {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT address FROM bledevice LIMIT 1", null);
        // The query has no ORDER BY, so with several rows the row returned is not fixed. The
        // cursor is closed before the item is built.
        String address = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return new BleDeviceItem(address);
    }

}
