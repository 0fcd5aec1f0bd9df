/*
 * Declares the app's Room database, which holds the weight and daily step tables at schema version
 * 2. Version 1 files move up through an automatic migration, and every caller shares one instance.
 */
package dev.garvano.steptracker.data.local

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [WeightEntity::class, DailyStepsEntity::class],
    version = 2,
    autoMigrations = [AutoMigration(from = 1, to = 2)],
    exportSchema = true,
)
abstract class MainichiWalkDatabase : RoomDatabase() {
    abstract fun weightDao(): WeightDao
    abstract fun dailyStepsDao(): DailyStepsDao

    companion object {
        @Volatile private var instance: MainichiWalkDatabase? = null

        /**
         * The second null check inside synchronized stops two threads that both missed the fast
         * path from building two databases. Using applicationContext keeps the singleton from
         * holding a short-lived context.
         */
        fun get(context: Context): MainichiWalkDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                MainichiWalkDatabase::class.java,
                "mainichi-walk.db",
            ).build().also { instance = it }
        }
    }
}
