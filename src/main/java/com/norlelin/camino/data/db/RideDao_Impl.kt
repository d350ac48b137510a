/*
 * Implements RideDao on Room's connection API. Reads run through performSuspending as read-only
 * blocks and writes as transactional blocks. The observe methods use createFlow, which runs their
 * query again whenever the rides table changes. Each method prepares its SQL on the connection it
 * is given, binds parameters, steps the statement and closes it in finally. readRides maps the
 * rows of every query that selects all columns of rides, and write handles statements that return
 * nothing. insertRideWithPoints runs the interface's default body inside one transaction.
 */
package com.norlelin.camino.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class RideDao_Impl(
  private val db: RoomDatabase,
) : RideDao {
  private val insertAdapterOfRideEntity: RideEntityInsertAdapter = RideEntityInsertAdapter()

  private val insertAdapterOfRidePointEntity: RidePointEntityInsertAdapter = RidePointEntityInsertAdapter()

  /**
   * The flags false, true mark a block that writes inside a transaction. The id returned here is
   * what insertRideWithPoints stamps on each point.
   */
  public override suspend fun insertRide(ride: RideEntity): Long = performSuspending(db, false, true) { _connection ->
    return@performSuspending insertAdapterOfRideEntity.insertAndReturnId(_connection, ride)
  }

  /**
   * The points must already carry their rideId; insertRideWithPoints sets it before calling here.
   */
  public override suspend fun insertPoints(points: List<RidePointEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfRidePointEntity.insert(_connection, points)
  }

  /**
   * The ride and its points commit together: a failure on any point rolls the ride back too.
   */
  public override suspend fun insertRideWithPoints(ride: RideEntity, points: List<RidePointEntity>): Long =
      performInTransactionSuspending(db) {
    // super runs RideDao's default body, so its insertRide and insertPoints calls nest inside the
    // transaction opened here.
    super.insertRideWithPoints(ride, points)
  }

  public override fun observeRides(): Flow<List<RideEntity>> {
    val _sql: String = "SELECT * FROM rides ORDER BY startedAtMillis DESC"
    // The table set names rides only. Any write to rides, such as markSynced or a purge, makes the
    // Flow run the query again and emit a fresh list. Changes limited to ride_points do not
    // trigger it.
    return createFlow(db, false, arrayOf("rides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readRides(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTotals(): Flow<RideTotals> {
    val _sql: String = "SELECT COUNT(*) AS rideCount, COALESCE(SUM(distanceMeters), 0) AS totalDistanceMeters, COALESCE(SUM(ascentMeters), 0) AS totalAscentMeters, COALESCE(SUM(movingTimeSeconds), 0) AS totalMovingTimeSeconds, COALESCE(MAX(distanceMeters), 0) AS longestRideMeters, COALESCE(MAX(ascentMeters), 0) AS biggestClimbMeters, COALESCE(MAX(averageSpeedMetersPerSecond), 0) AS bestAverageSpeedMetersPerSecond FROM rides"
    return createFlow(db, false, arrayOf("rides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // An aggregate without GROUP BY always yields exactly one row.
        _stmt.step()
        // Columns are read by position in SELECT order. COALESCE turns SUM and MAX over an empty
        // table into 0, so with no rides this yields rideCount 0 and every total 0.0 instead of
        // nulls.
        RideTotals(
            rideCount = _stmt.getLong(0).toInt(),
            totalDistanceMeters = _stmt.getDouble(1),
            totalAscentMeters = _stmt.getDouble(2),
            totalMovingTimeSeconds = _stmt.getLong(3),
            longestRideMeters = _stmt.getDouble(4),
            biggestClimbMeters = _stmt.getDouble(5),
            bestAverageSpeedMetersPerSecond = _stmt.getDouble(6),
        )
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRide(id: Long): RideEntity? {
    val _sql: String = "SELECT * FROM rides WHERE id = ?"
    // The flags true, false mark a read-only block outside a transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        // firstOrNull gives null when no row has this id.
        readRides(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPoints(rideId: Long): List<RidePointEntity> {
    // Ordering by id after the timestamp breaks ties between points with equal timestamps, so
    // repeated reads return the same order.
    val _sql: String = "SELECT * FROM ride_points WHERE rideId = ? ORDER BY timestampMillis, id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, rideId)
        // Indexes are looked up by name once per query, so the mapping does not depend on the
        // table's column order. A missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfElevation: Int = getColumnIndexOrThrow(_stmt, "elevation")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        // Elevation and speed map SQL NULL to null. Speed is read as a Double and narrowed to
        // Float.
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speedMetersPerSecond")
        val _result: MutableList<RidePointEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
              RidePointEntity(
                  id = _stmt.getLong(_columnIndexOfId),
                  rideId = _stmt.getLong(_columnIndexOfRideId),
                  latitude = _stmt.getDouble(_columnIndexOfLatitude),
                  longitude = _stmt.getDouble(_columnIndexOfLongitude),
                  elevationMeters = if (_stmt.isNull(_columnIndexOfElevation)) null else _stmt.getDouble(_columnIndexOfElevation),
                  timestampMillis = _stmt.getLong(_columnIndexOfTimestampMillis),
                  speedMetersPerSecond = if (_stmt.isNull(_columnIndexOfSpeed)) null else _stmt.getDouble(_columnIndexOfSpeed).toFloat(),
              ),
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id that matches no row changes nothing and does not throw.
   */
  public override suspend fun deleteRide(id: Long): Unit = write("DELETE FROM rides WHERE id = ?") { bindLong(1, id) }

  public override suspend fun deleteAll(): Unit = write("DELETE FROM rides") { }

  public override suspend fun deleteEndedBefore(cutoffMillis: Long): Int {
    val _sql: String = "DELETE FROM rides WHERE endedAtMillis < ?"
    // Both statements run in this one block on the same connection, so the count read afterwards
    // belongs to this delete. For example, purging three old rides returns 3.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, cutoffMillis)
        // A DELETE yields no rows, so a single step executes it completely.
        _stmt.step()
      } finally {
        _stmt.close()
      }
      // changes() reports the rows touched by the last statement on this connection.
      val _changes: SQLiteStatement = _connection.prepare("SELECT changes()")
      try {
        _changes.step()
        _changes.getLong(0).toInt()
      } finally {
        _changes.close()
      }
    }
  }

  public override fun observeUnsyncedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM rides WHERE remoteId IS NULL"
    // Re-emits on every change to rides, so saving a ride or marking one synced updates the
    // pending count.
    return createFlow(db, false, arrayOf("rides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        _stmt.getLong(0).toInt()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnsyncedRides(limit: Int): List<RideEntity> {
    val _sql: String = "SELECT * FROM rides WHERE remoteId IS NULL ORDER BY startedAtMillis LIMIT ?"
    // Oldest first, so a limited batch sends rides in start order. Once markSynced fills their
    // remoteId, the next call moves on to the rides after them.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        readRides(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Parameters bind by position: 1 is remoteId and 2 is id, matching the order of the placeholders
   * in the SQL.
   */
  public override suspend fun markSynced(id: Long, remoteId: Long): Unit =
      write("UPDATE rides SET remoteId = ? WHERE id = ?") {
    bindLong(1, remoteId)
    bindLong(2, id)
  }

  public override suspend fun setShareUrl(id: Long, url: String?): Unit =
      write("UPDATE rides SET shareUrl = ? WHERE id = ?") {
    // A null url binds SQL NULL, which clears the stored link.
    if (url == null) bindNull(1) else bindText(1, url)
    bindLong(2, id)
  }

  public override suspend fun clearSyncState(): Unit = write("UPDATE rides SET remoteId = NULL, shareUrl = NULL") { }

  /** Runs one write statement in a transaction, binding its parameters through [bind]. */
  private suspend fun write(sql: String, bind: SQLiteStatement.() -> Unit): Unit =
      performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      _stmt.bind()
      // One step runs the UPDATE or DELETE. The affected row count is not read here, unlike in
      // deleteEndedBefore.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** Reads every row of a `SELECT * FROM rides` statement; columns are looked up by name. */
  private fun readRides(_stmt: SQLiteStatement): List<RideEntity> {
    // Indexes are looked up on each call, so getRide, getUnsyncedRides and the observed list all
    // share this one mapping.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
    val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
    val _columnIndexOfEndedAtMillis: Int = getColumnIndexOrThrow(_stmt, "endedAtMillis")
    val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
    val _columnIndexOfMovingTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "movingTimeSeconds")
    val _columnIndexOfTotalTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "totalTimeSeconds")
    val _columnIndexOfAscentMeters: Int = getColumnIndexOrThrow(_stmt, "ascentMeters")
    val _columnIndexOfDescentMeters: Int = getColumnIndexOrThrow(_stmt, "descentMeters")
    val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeedMetersPerSecond")
    val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeedMetersPerSecond")
    // remoteId and shareUrl are the two columns read through isNull, so unsynced rides come back
    // with nulls.
    val _columnIndexOfRemoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
    val _columnIndexOfShareUrl: Int = getColumnIndexOrThrow(_stmt, "shareUrl")
    val _result: MutableList<RideEntity> = mutableListOf()
    // step returns false after the last row, so an empty result gives an empty list.
    while (_stmt.step()) {
      _result.add(
          RideEntity(
              id = _stmt.getLong(_columnIndexOfId),
              name = _stmt.getText(_columnIndexOfName),
              profile = _stmt.getText(_columnIndexOfProfile),
              startedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis),
              endedAtMillis = _stmt.getLong(_columnIndexOfEndedAtMillis),
              distanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters),
              movingTimeSeconds = _stmt.getLong(_columnIndexOfMovingTimeSeconds),
              totalTimeSeconds = _stmt.getLong(_columnIndexOfTotalTimeSeconds),
              ascentMeters = _stmt.getDouble(_columnIndexOfAscentMeters),
              descentMeters = _stmt.getDouble(_columnIndexOfDescentMeters),
              maxSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfMaxSpeed),
              averageSpeedMetersPerSecond = _stmt.getDouble(_columnIndexOfAverageSpeed),
              remoteId = if (_stmt.isNull(_columnIndexOfRemoteId)) null else _stmt.getLong(_columnIndexOfRemoteId),
              shareUrl = if (_stmt.isNull(_columnIndexOfShareUrl)) null else _stmt.getText(_columnIndexOfShareUrl),
          ),
      )
    }
    return _result
  }

  public companion object {
    /**
     * Every column maps to a plain Long, Double, Float or String, so no converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
