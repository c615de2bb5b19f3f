/*
 * Keeps each hash's service list as one row of a SQLite table, serialized into a blob with the
 * Thrift binary protocol and read back with the same protocol. Hashes are unique, and insertion
 * order is kept by the autoincrement id, which purging relies on. Schema version 1 has no upgrade
 * steps.
 */
package com.amazon.whisperlink.port.platform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.service.Description;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.BinaryProtocol;
import unnamed.ListDescriptor;
import unnamed.ListMetadata;
import unnamed.Protocol;
import unnamed.StreamTransport;

/**
 * The app's database of discovered service lists by their hash, so a device announcing a known
 * hash needs no service exchange. A list is stored as a Thrift binary list of Descriptions.
 */
public class HashServicesDatabase extends SQLiteOpenHelper implements HashServicesProvider {
    private static final String DB_NAME = "whisperlink_hash_services.db";
    private static final String TABLE = "hash_services";

    public HashServicesDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on hash lets replace overwrite an existing entry; AUTOINCREMENT keeps ids rising,
        // so a larger id means a newer row.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT UNIQUE NOT NULL, services BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Keeps the maxSize most recently added hashes. */
    @Override
    public void countAndPurge(int maxSize) {
        // Keeps the maxSize largest ids: with 120 rows and maxSize 100, the 20 oldest are deleted.
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE _id NOT IN (SELECT _id FROM " + TABLE
                + " ORDER BY _id DESC LIMIT ?)", new Object[] {maxSize});
    }

    @Override
    public long addHashServices(String hash, List<Description> services) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Protocol out = new BinaryProtocol(new StreamTransport(bytes));
        // List header with element type 12, Thrift's struct type, and the count, so the reader
        // knows how many Descriptions follow.
        out.writeListBegin(new ListMetadata((byte) 12, services.size()));
        for (Description d : services) {
            d.write(out);
        }
        out.writeListEnd();
        ContentValues row = new ContentValues();
        row.put("hash", hash);
        row.put("services", bytes.toByteArray());
        // Replace deletes any row with the same hash and inserts a new one, so a re-added hash
        // gets a new id and counts as newest for purging; returns the row id, or -1 on error.
        return getWritableDatabase().replace(TABLE, null, row);
    }

    @Override
    public List<Description> getServicesByHash(String hash) {
        Cursor c = getReadableDatabase().rawQuery("SELECT services FROM " + TABLE + " WHERE hash = ?", new String[] {hash});
        try {
            // Null, not an empty list, when the hash is unknown.
            if (!c.moveToFirst()) {
                return null;
            }
            Protocol in = new BinaryProtocol(new StreamTransport(new ByteArrayInputStream(c.getBlob(0))));
            ListDescriptor list = in.readListBegin();
            List<Description> services = new ArrayList<Description>(list.size);
            // Reads exactly the count given in the list header.
            for (int i = 0; i < list.size; i++) {
                Description d = new Description();
                d.read(in);
                services.add(d);
            }
            in.readListEnd();
            return services;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean hasHash(String hash) {
        // Selects a constant, so the blob is never read.
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABLE + " WHERE hash = ?", new String[] {hash});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
