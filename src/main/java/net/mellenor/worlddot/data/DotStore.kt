/*
 * Keeps received dots on the device in one SQLite table, so the map shows them at start-up before
 * any server read. Rows are keyed by dot id and a save replaces rows with the same id. Every call
 * touches the database, so callers use a background dispatcher.
 */
package net.mellenor.worlddot.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import net.mellenor.worlddot.core.BrushSize
import net.mellenor.worlddot.core.Dot

class DotStore(context: Context) {

    private val helper = object : SQLiteOpenHelper(context.applicationContext, "dots.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE dots (id INTEGER PRIMARY KEY, lat REAL NOT NULL, lon REAL NOT NULL, " +
                    "color INTEGER NOT NULL, size INTEGER NOT NULL, placed_at INTEGER NOT NULL)",
            )
        }

        // Une seule version pour l'instant : rien à migrer.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /** Every stored dot by ascending id; a row whose size no BrushSize has is skipped. */
    fun loadAll(): List<Dot> {
        val dots = ArrayList<Dot>()
        helper.readableDatabase
            .query("dots", arrayOf("id", "lat", "lon", "color", "size", "placed_at"), null, null, null, null, "id ASC")
            .use { c ->
                while (c.moveToNext()) {
                    val size = BrushSize.fromDiameter(c.getInt(4)) ?: continue
                    dots.add(Dot(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getInt(3), size, c.getLong(5)))
                }
            }
        return dots
    }

    /** Inserts or replaces by id, all in one transaction. */
    fun save(dots: List<Dot>) {
        if (dots.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val values = ContentValues()
            for (dot in dots) {
                values.put("id", dot.id)
                values.put("lat", dot.lat)
                values.put("lon", dot.lon)
                values.put("color", dot.color)
                values.put("size", dot.size.diameterMeters)
                values.put("placed_at", dot.placedAtMs)
                db.insertWithOnConflict("dots", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAll() {
        helper.writableDatabase.delete("dots", null, null)
    }

    fun close() {
        helper.close()
    }
}
