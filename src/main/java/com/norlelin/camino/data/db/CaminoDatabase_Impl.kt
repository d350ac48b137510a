/*
 * Implements the database declared in CaminoDatabase. It creates all three tables at version 4 on
 * a fresh file, turns on foreign keys on every open, and checks that each table's columns, foreign
 * keys and indices exactly match the entity layout. DAO implementations are built lazily on first
 * request and share this database object. The invalidation tracker and clearAllTables work over
 * the same three table names, so a new entity table has to be added in createAllTables,
 * dropAllTables, onValidateSchema, the tracker and clearAllTables together.
 */
package com.norlelin.camino.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class CaminoDatabase_Impl : CaminoDatabase() {
  /**
   * Built on the first rideDao() call; Kotlin's default lazy is synchronized, so concurrent
   * callers all get one shared RideDao_Impl.
   */
  private val _rideDao: Lazy<RideDao> = lazy {
    RideDao_Impl(this)
  }

  /**
   * Gives savedRouteDao() the same single, lazily built instance.
   */
  private val _savedRouteDao: Lazy<SavedRouteDao> = lazy {
    SavedRouteDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 4 matches the @Database version. The first hash is the one createAllTables stores in
    // room_master_table, and Room compares the stored value on open to tell whether the file's
    // schema matches this code.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "38b53fc5f39d29b523d9acc24600b8df", "e6e0932566f689bc7d3d7c61a06aeb1c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Runs for a brand-new file, which starts directly at version 4 with no migrations.
        // remoteId and shareUrl are therefore present from the start as nullable trailing columns,
        // the same shape MIGRATION_2_3 produces by appending them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `profile` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `endedAtMillis` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `movingTimeSeconds` INTEGER NOT NULL, `totalTimeSeconds` INTEGER NOT NULL, `ascentMeters` REAL NOT NULL, `descentMeters` REAL NOT NULL, `maxSpeedMetersPerSecond` REAL NOT NULL, `averageSpeedMetersPerSecond` REAL NOT NULL, `remoteId` INTEGER, `shareUrl` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `elevation` REAL, `timestampMillis` INTEGER NOT NULL, `speedMetersPerSecond` REAL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The index on rideId lets the cascade and any query filtered by rideId avoid scanning the
        // whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_points_rideId` ON `ride_points` (`rideId`)")
        // remoteId comes last here, which is also where MIGRATION_3_4's ALTER TABLE places it on
        // upgraded files.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_routes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `profile` TEXT NOT NULL, `savedAtMillis` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `durationSeconds` REAL NOT NULL, `ascentMeters` REAL NOT NULL, `descentMeters` REAL NOT NULL, `payloadJson` TEXT NOT NULL, `remoteId` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row even if this runs against an existing
        // room_master_table.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '38b53fc5f39d29b523d9acc24600b8df')")
      }

      // Drops the three entity tables but not room_master_table, whose row the INSERT OR REPLACE
      // in createAllTables overwrites.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `rides`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_points`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_routes`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the tracker from createInvalidationTracker on this connection, so later writes
        // to the three tables can be reported to observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears any full-text-search sync triggers before migrations run; none of the tables
        // declared here is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn (rides, ride_points, saved_routes)
      // and reads the live table with TableInfo.read. It returns invalid with an expected/found
      // message at the first mismatch, so a bad rides table hides any problem in the later two.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Columns are keyed by name, so column order in the file does not affect the comparison,
        // but type, nullability and primary key position do.
        val _columnsRides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // primaryKeyPosition 1 marks id as the sole primary key column, and 0 on every other
        // column means that column is not part of the key.
        _columnsRides.put("id", TableInfo.Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("name", TableInfo.Column(
            name = "name",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("profile", TableInfo.Column(
            name = "profile",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("startedAtMillis", TableInfo.Column(
            name = "startedAtMillis",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("endedAtMillis", TableInfo.Column(
            name = "endedAtMillis",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("distanceMeters", TableInfo.Column(
            name = "distanceMeters",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("movingTimeSeconds", TableInfo.Column(
            name = "movingTimeSeconds",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("totalTimeSeconds", TableInfo.Column(
            name = "totalTimeSeconds",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("ascentMeters", TableInfo.Column(
            name = "ascentMeters",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("descentMeters", TableInfo.Column(
            name = "descentMeters",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("maxSpeedMetersPerSecond", TableInfo.Column(
            name = "maxSpeedMetersPerSecond",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("averageSpeedMetersPerSecond", TableInfo.Column(
            name = "averageSpeedMetersPerSecond",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Example: a version 2 file upgraded by MIGRATION_2_3 gains remoteId INTEGER without NOT
        // NULL, which reads back as notNull false and so equals this entry.
        _columnsRides.put("remoteId", TableInfo.Column(
            name = "remoteId",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRides.put("shareUrl", TableInfo.Column(
            name = "shareUrl",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // rides declares no foreign keys or indices, so the live table must have none either for
        // the check to pass.
        val _foreignKeysRides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRides: TableInfo = TableInfo("rides", _columnsRides, _foreignKeysRides, _indicesRides)
        val _existingRides: TableInfo = read(connection, "rides")
        if (!_infoRides.equals(_existingRides)) {
          return RoomOpenDelegate.ValidationResult(
              isValid = false,
              expectedFoundMsg = "rides(com.norlelin.camino.data.db.RideEntity).\n Expected:\n${_infoRides}\n Found:\n${_existingRides}"
          )
        }
        val _columnsRidePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRidePoints.put("id", TableInfo.Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRidePoints.put("rideId", TableInfo.Column(
            name = "rideId",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRidePoints.put("latitude", TableInfo.Column(
            name = "latitude",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRidePoints.put("longitude", TableInfo.Column(
            name = "longitude",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // elevation and speedMetersPerSecond are the only nullable ride_points columns, matching
        // the null branches in RidePointEntityInsertAdapter.
        _columnsRidePoints.put("elevation", TableInfo.Column(
            name = "elevation",
            type = "REAL",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRidePoints.put("timestampMillis", TableInfo.Column(
            name = "timestampMillis",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsRidePoints.put("speedMetersPerSecond", TableInfo.Column(
            name = "speedMetersPerSecond",
            type = "REAL",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysRidePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Must mirror the FOREIGN KEY clause in createAllTables, down to the CASCADE and NO ACTION
        // actions, or a fresh file fails its own check.
        _foreignKeysRidePoints.add(TableInfo.ForeignKey(
            referenceTable = "rides",
            onDelete = "CASCADE",
            onUpdate = "NO ACTION",
            columnNames = listOf("rideId"),
            referenceColumnNames = listOf("id")
        ))
        val _indicesRidePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // Matches index_ride_points_rideId from createAllTables: non-unique, with one ascending
        // column.
        _indicesRidePoints.add(TableInfo.Index(
            name = "index_ride_points_rideId",
            unique = false,
            columns = listOf("rideId"),
            orders = listOf("ASC")
        ))
        // ride_points is compared together with its foreign key and index, so a migration that
        // drops or renames index_ride_points_rideId fails this check.
        val _infoRidePoints: TableInfo = TableInfo("ride_points", _columnsRidePoints, _foreignKeysRidePoints, _indicesRidePoints)
        val _existingRidePoints: TableInfo = read(connection, "ride_points")
        if (!_infoRidePoints.equals(_existingRidePoints)) {
          return RoomOpenDelegate.ValidationResult(
              isValid = false,
              expectedFoundMsg = "ride_points(com.norlelin.camino.data.db.RidePointEntity).\n Expected:\n${_infoRidePoints}\n Found:\n${_existingRidePoints}"
          )
        }
        val _columnsSavedRoutes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedRoutes.put("id", TableInfo.Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("name", TableInfo.Column(
            name = "name",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("profile", TableInfo.Column(
            name = "profile",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("savedAtMillis", TableInfo.Column(
            name = "savedAtMillis",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("distanceMeters", TableInfo.Column(
            name = "distanceMeters",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("durationSeconds", TableInfo.Column(
            name = "durationSeconds",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("ascentMeters", TableInfo.Column(
            name = "ascentMeters",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("descentMeters", TableInfo.Column(
            name = "descentMeters",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSavedRoutes.put("payloadJson", TableInfo.Column(
            name = "payloadJson",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Example: a version 3 file upgraded by MIGRATION_3_4 gets remoteId as a nullable INTEGER,
        // which matches this entry; the saved_routes table that MIGRATION_1_2 created already has
        // every other column listed here.
        _columnsSavedRoutes.put("remoteId", TableInfo.Column(
            name = "remoteId",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Like rides, saved_routes has no foreign keys or indices.
        val _foreignKeysSavedRoutes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedRoutes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedRoutes: TableInfo = TableInfo("saved_routes", _columnsSavedRoutes, _foreignKeysSavedRoutes, _indicesSavedRoutes)
        val _existingSavedRoutes: TableInfo = read(connection, "saved_routes")
        if (!_infoSavedRoutes.equals(_existingSavedRoutes)) {
          return RoomOpenDelegate.ValidationResult(
              isValid = false,
              expectedFoundMsg = "saved_routes(com.norlelin.camino.data.db.SavedRouteEntity).\n Expected:\n${_infoSavedRoutes}\n Found:\n${_existingSavedRoutes}"
          )
        }
        // Reached only when all three tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no FTS shadow tables or views, so both maps stay empty and only the three base
    // tables are tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rides", "ride_points", "saved_routes")
  }

  public override fun clearAllTables() {
    // true tells Room that the schema has foreign keys, since ride_points references rides; the
    // same three tables are cleared.
    super.performClear(true, "rides", "ride_points", "saved_routes")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Each DAO's required converter classes come from its own implementation and are keyed by the
    // DAO interface.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RideDao::class, RideDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedRouteDao::class, SavedRouteDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because there are no auto-migrations; every upgrade goes through the manual migrations
    // added in CaminoDatabase.get.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Returns no migrations, matching the empty spec set above.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built instance on every call.
   */
  public override fun rideDao(): RideDao = _rideDao.value

  public override fun savedRouteDao(): SavedRouteDao = _savedRouteDao.value
}
