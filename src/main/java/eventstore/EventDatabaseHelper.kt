/*
 * Creates the SQLite events table: each row holds a transport name, a millisecond timestamp and a
 * payload blob.
 */
package eventstore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventDatabaseHelper(context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, " +
                "timestamp_ms INTEGER NOT NULL, payload BLOB NOT NULL)"
        )
    }

    /**
     * Every version change drops and recreates the table, so stored events are lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
