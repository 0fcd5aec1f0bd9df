/*
 * Upgrades a version 1 database to version 2 by adding the daily_steps table and leaves weight
 * rows alone.
 */
package dev.garvano.steptracker.data.local

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

class MainichiWalkDatabase_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // This DDL must match the daily_steps table in createAllTables and onValidateSchema, or
    // upgraded files fail validation.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_steps` (`epochDay` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `source` TEXT NOT NULL, `partial` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`epochDay`))")
  }
}
