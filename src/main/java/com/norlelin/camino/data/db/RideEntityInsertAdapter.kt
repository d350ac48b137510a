/*
 * Turns a RideEntity into one INSERT into rides, binding each property to its column by position.
 */
package com.norlelin.camino.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RideEntityInsertAdapter : EntityInsertAdapter<RideEntity>() {
  /**
   * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next autoincrement id. An id of
   * 7 is inserted as 7, and OR ABORT fails the statement if row 7 already exists.
   */
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `rides` (`id`,`name`,`profile`,`startedAtMillis`,`endedAtMillis`,`distanceMeters`,`movingTimeSeconds`,`totalTimeSeconds`,`ascentMeters`,`descentMeters`,`maxSpeedMetersPerSecond`,`averageSpeedMetersPerSecond`,`remoteId`,`shareUrl`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RideEntity) {
    // Indices are 1-based and follow the column list in createQuery, so reordering one requires
    // reordering the other.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.profile)
    statement.bindLong(4, entity.startedAtMillis)
    statement.bindLong(5, entity.endedAtMillis)
    statement.bindDouble(6, entity.distanceMeters)
    statement.bindLong(7, entity.movingTimeSeconds)
    statement.bindLong(8, entity.totalTimeSeconds)
    statement.bindDouble(9, entity.ascentMeters)
    statement.bindDouble(10, entity.descentMeters)
    statement.bindDouble(11, entity.maxSpeedMetersPerSecond)
    statement.bindDouble(12, entity.averageSpeedMetersPerSecond)
    val _tmpRemoteId: Long? = entity.remoteId
    // Nullable properties bind SQL NULL when absent, while the non-null ones above are bound
    // directly.
    if (_tmpRemoteId == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpRemoteId)
    }
    val _tmpShareUrl: String? = entity.shareUrl
    if (_tmpShareUrl == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpShareUrl)
    }
  }
}
