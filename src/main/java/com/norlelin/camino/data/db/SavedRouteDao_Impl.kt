/*
 * Stores and reads rows of the saved_routes table through Room's connection API, converting each
 * row to and from SavedRouteEntity. Writes (insert, delete) run through performSuspending on a
 * writable connection inside a transaction, while find, count and remoteIds run read-only without
 * one. observeAll instead returns a Flow from createFlow that reruns its query whenever Room sees
 * saved_routes change. Each call prepares its own statement and closes it in a finally block, so
 * no statement is shared between calls.
 */
package com.norlelin.camino.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class SavedRouteDao_Impl(
  private val db: RoomDatabase,
) : SavedRouteDao {
  private val insertAdapterOfSavedRouteEntity: EntityInsertAdapter<SavedRouteEntity> = object :
      EntityInsertAdapter<SavedRouteEntity>() {
    // Binding an id of 0, the entity's default, makes nullif yield NULL, so SQLite picks a fresh
    // key; binding 7 stores the row under id 7, and OR ABORT makes an id that already exists fail
    // the insert with a constraint error.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `saved_routes` (`id`,`name`,`profile`,`savedAtMillis`,`distanceMeters`,`durationSeconds`,`ascentMeters`,`descentMeters`,`payloadJson`,`remoteId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    // Parameter indexes are 1-based and must follow the column order in createQuery; the tenth
    // placeholder is remoteId.
    protected override fun bind(statement: SQLiteStatement, entity: SavedRouteEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.profile)
      statement.bindLong(4, entity.savedAtMillis)
      statement.bindDouble(5, entity.distanceMeters)
      statement.bindDouble(6, entity.durationSeconds)
      statement.bindDouble(7, entity.ascentMeters)
      statement.bindDouble(8, entity.descentMeters)
      statement.bindText(9, entity.payloadJson)
      val _tmpRemoteId: Long? = entity.remoteId
      // A null remoteId is stored as SQL NULL, which is what remoteIds() filters out.
      if (_tmpRemoteId == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpRemoteId)
      }
    }
  }

  /**
   * Runs writable and in a transaction; insertAndReturnId yields the row id of the inserted row,
   * which is the generated id when route.id was 0.
   */
  public override suspend fun insert(route: SavedRouteEntity): Long = performSuspending(db, false,
      true) { _connection ->
    return@performSuspending insertAdapterOfSavedRouteEntity.insertAndReturnId(_connection, route)
  }

  public override fun observeAll(): Flow<List<SavedRouteEntity>> {
    val _sql: String = "SELECT * FROM saved_routes ORDER BY savedAtMillis DESC"
    // The false argument means the query is not wrapped in a transaction, and the table list tells
    // Room which invalidations retrigger the block.
    return createFlow(db, false, arrayOf("saved_routes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so the order SELECT * returns them in does not matter,
        // but a column missing from the table throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfSavedAtMillis: Int = getColumnIndexOrThrow(_stmt, "savedAtMillis")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAscentMeters: Int = getColumnIndexOrThrow(_stmt, "ascentMeters")
        val _columnIndexOfDescentMeters: Int = getColumnIndexOrThrow(_stmt, "descentMeters")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _result: MutableList<SavedRouteEntity> = mutableListOf()
        // step() returns false once rows run out, so an empty table emits an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: SavedRouteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpSavedAtMillis: Long
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis)
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Double
          _tmpDurationSeconds = _stmt.getDouble(_columnIndexOfDurationSeconds)
          val _tmpAscentMeters: Double
          _tmpAscentMeters = _stmt.getDouble(_columnIndexOfAscentMeters)
          val _tmpDescentMeters: Double
          _tmpDescentMeters = _stmt.getDouble(_columnIndexOfDescentMeters)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpRemoteId: Long?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getLong(_columnIndexOfRemoteId)
          }
          // Arguments are positional and must stay in the same order as SavedRouteEntity's
          // constructor parameters.
          _item =
              SavedRouteEntity(_tmpId,_tmpName,_tmpProfile,_tmpSavedAtMillis,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAscentMeters,_tmpDescentMeters,_tmpPayloadJson,_tmpRemoteId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(routeId: Long): SavedRouteEntity? {
    val _sql: String = "SELECT * FROM saved_routes WHERE id = ?"
    // true, false means a read-only connection with no transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, routeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfSavedAtMillis: Int = getColumnIndexOrThrow(_stmt, "savedAtMillis")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAscentMeters: Int = getColumnIndexOrThrow(_stmt, "ascentMeters")
        val _columnIndexOfDescentMeters: Int = getColumnIndexOrThrow(_stmt, "descentMeters")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
        val _result: SavedRouteEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpSavedAtMillis: Long
          _tmpSavedAtMillis = _stmt.getLong(_columnIndexOfSavedAtMillis)
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Double
          _tmpDurationSeconds = _stmt.getDouble(_columnIndexOfDurationSeconds)
          val _tmpAscentMeters: Double
          _tmpAscentMeters = _stmt.getDouble(_columnIndexOfAscentMeters)
          val _tmpDescentMeters: Double
          _tmpDescentMeters = _stmt.getDouble(_columnIndexOfDescentMeters)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpRemoteId: Long?
          if (_stmt.isNull(_columnIndexOfRemoteId)) {
            _tmpRemoteId = null
          } else {
            _tmpRemoteId = _stmt.getLong(_columnIndexOfRemoteId)
          }
          _result =
              SavedRouteEntity(_tmpId,_tmpName,_tmpProfile,_tmpSavedAtMillis,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAscentMeters,_tmpDescentMeters,_tmpPayloadJson,_tmpRemoteId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT count(*) FROM saved_routes"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // count(*) comes back as a 64-bit value and is narrowed to Int here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // An aggregate without GROUP BY returns exactly one row, so this branch only guards
          // against step() finding none.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun remoteIds(): List<Long> {
    // Only rows with a remote id are returned, and without ORDER BY their order is unspecified.
    val _sql: String = "SELECT remoteId FROM saved_routes WHERE remoteId IS NOT NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that does not exist removes nothing and raises no error.
   */
  public override suspend fun delete(routeId: Long): Unit {
    val _sql: String = "DELETE FROM saved_routes WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, routeId)
        // A single step() executes the DELETE; no rows are read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to a Long, Double or String, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
