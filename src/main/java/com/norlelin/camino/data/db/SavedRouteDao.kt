/*
 * Reads and writes saved_routes through Room: observeAll emits the full list, newest saved first,
 * again after each table change, while suspend calls act on single rows by id.
 */
package com.norlelin.camino.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedRouteDao {
    @Query("SELECT * FROM saved_routes ORDER BY savedAtMillis DESC")
    fun observeAll(): Flow<List<SavedRouteEntity>>

    @Insert
    suspend fun insert(route: SavedRouteEntity): Long

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM saved_routes WHERE id = :routeId")
    suspend fun find(routeId: Long): SavedRouteEntity?

    @Query("DELETE FROM saved_routes WHERE id = :routeId")
    suspend fun delete(routeId: Long)

    @Query("SELECT remoteId FROM saved_routes WHERE remoteId IS NOT NULL")
    suspend fun remoteIds(): List<Long>

    @Query("SELECT COUNT(*) FROM saved_routes")
    suspend fun count(): Int
}
