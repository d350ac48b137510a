/*
 * Turns a RidePointEntity into one INSERT into ride_points, binding each property by position.
 */
package com.norlelin.camino.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RidePointEntityInsertAdapter : EntityInsertAdapter<RidePointEntity>() {
  /**
   * An id of 0 becomes NULL and gets an autoincrement id; with foreign keys on, a rideId that has
   * no rides row aborts the insert.
   */
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `ride_points` (`id`,`rideId`,`latitude`,`longitude`,`elevation`,`timestampMillis`,`speedMetersPerSecond`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RidePointEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.rideId)
    statement.bindDouble(3, entity.latitude)
    statement.bindDouble(4, entity.longitude)
    // The elevationMeters property fills the elevation column.
    val _tmpElevationMeters: Double? = entity.elevationMeters
    if (_tmpElevationMeters == null) {
      statement.bindNull(5)
    } else {
      statement.bindDouble(5, _tmpElevationMeters)
    }
    statement.bindLong(6, entity.timestampMillis)
    val _tmpSpeedMetersPerSecond: Float? = entity.speedMetersPerSecond
    if (_tmpSpeedMetersPerSecond == null) {
      statement.bindNull(7)
    } else {
      // The Float speed is widened to double for the REAL column, so 5.5f binds as 5.5.
      statement.bindDouble(7, _tmpSpeedMetersPerSecond.toDouble())
    }
  }
}
