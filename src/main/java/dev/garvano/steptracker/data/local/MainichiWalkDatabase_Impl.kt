/*
 * Implements the abstract database. It supplies Room with the SQL to create, drop and check both
 * tables, names the tables whose writes notify observers, and builds each DAO lazily. When a file
 * opens, a new file runs createAllTables. A version 1 file runs the migrations from
 * createAutoMigrations between onPreMigrate and onPostMigrate. onValidateSchema then compares the
 * resulting tables with the entity shapes and rejects the file on any mismatch. Each DAO is built
 * once per database object and shared by all callers.
 */
package dev.garvano.steptracker.data.local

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

@Suppress("ClassName", "UNCHECKED_CAST", "UNCHECKED_CAST_TO_EXTERNAL_TYPE", "LocalVariableName",
    "RemoveRedundantBackticks")
public class MainichiWalkDatabase_Impl : MainichiWalkDatabase() {
  /**
   * lazy delays building the DAO until weightDao() is first called. In its default synchronized
   * mode it builds the DAO only once, even under concurrent calls.
   */
  private val _weightDao: Lazy<WeightDao> = lazy {
    WeightDao_Impl(this)
  }

  private val _dailyStepsDao: Lazy<DailyStepsDao> = lazy {
    DailyStepsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, and the first hash must equal the one inserted
    // into room_master_table below. Any schema edit needs both changed together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "24da06b376e2424424bc95308f972845", "f8f3716b823896c5630969f3eab22d0f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // epochDay is the primary key, so each day has one weight row. healthConnectRecordId is
        // the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weight_entries` (`epochDay` INTEGER NOT NULL, `kg` REAL NOT NULL, `source` TEXT NOT NULL, `healthConnectRecordId` TEXT, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`epochDay`))")
        // This DDL is the same as the 1-to-2 migration, so fresh installs and upgraded files end
        // with identical daily_steps tables. partial is stored as INTEGER because SQLite has no
        // boolean type.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_steps` (`epochDay` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `source` TEXT NOT NULL, `partial` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`epochDay`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row holding the current hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '24da06b376e2424424bc95308f972845')")
      }

      // Only the two entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `weight_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_steps`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // The tracker is set up on every open so that observing queries such as observeAll learn
        // about later writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Rebuilds the expected shape of each table and compares it with what read() finds in the
      // file. The first mismatch returns failure with both descriptions, so daily_steps is checked
      // only after weight_entries passes.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsWeightEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, position in the primary key (1 for
        // epochDay, 0 for the others), default value and origin.
        _columnsWeightEntries.put("epochDay", TableInfo.Column("epochDay", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("kg", TableInfo.Column("kg", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Passing false here matches the nullable column in createAllTables; changing only one of
        // the two makes validation fail.
        _columnsWeightEntries.put("healthConnectRecordId", TableInfo.Column("healthConnectRecordId",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeightEntries.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWeightEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWeightEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWeightEntries: TableInfo = TableInfo("weight_entries", _columnsWeightEntries,
            _foreignKeysWeightEntries, _indicesWeightEntries)
        val _existingWeightEntries: TableInfo = read(connection, "weight_entries")
        // Any difference in columns, types, nullability or key position fails here.
        if (!_infoWeightEntries.equals(_existingWeightEntries)) {
          return RoomOpenDelegate.ValidationResult(false,
              "weight_entries(dev.garvano.steptracker.data.local.WeightEntity).\n Expected:\n" +
              _infoWeightEntries + "\n Found:\n" + _existingWeightEntries)
        }
        val _columnsDailySteps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailySteps.put("epochDay", TableInfo.Column("epochDay", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySteps.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySteps.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The Boolean partial is expected as INTEGER, matching how it is created.
        _columnsDailySteps.put("partial", TableInfo.Column("partial", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySteps.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailySteps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailySteps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailySteps: TableInfo = TableInfo("daily_steps", _columnsDailySteps,
            _foreignKeysDailySteps, _indicesDailySteps)
        val _existingDailySteps: TableInfo = read(connection, "daily_steps")
        if (!_infoDailySteps.equals(_existingDailySteps)) {
          return RoomOpenDelegate.ValidationResult(false,
              "daily_steps(dev.garvano.steptracker.data.local.DailyStepsEntity).\n Expected:\n" +
              _infoDailySteps + "\n Found:\n" + _existingDailySteps)
        }
        // This line is reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views. Writes only to the two listed tables invalidate observing
   * queries, so a new entity table must be added here or its queries will not refresh.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "weight_entries", "daily_steps")
  }

  public override fun clearAllTables() {
    // The false flag matches the empty foreign-key sets declared in onValidateSchema.
    super.performClear(false, "weight_entries", "daily_steps")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps each DAO interface to the converter classes its implementation asks for.
    _typeConvertersMap.put(WeightDao::class, WeightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailyStepsDao::class, DailyStepsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // This set is empty because the 1-to-2 migration needs no spec class, so createAutoMigrations
    // ignores its map argument.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // Only the step from 1 to 2 is listed. A version 2 file runs nothing, and a version 1 file
    // runs exactly this migration.
    _autoMigrations.add(MainichiWalkDatabase_AutoMigration_1_2_Impl())
    return _autoMigrations
  }

  /**
   * Every call on this database object returns the same instance.
   */
  public override fun weightDao(): WeightDao = _weightDao.value

  public override fun dailyStepsDao(): DailyStepsDao = _dailyStepsDao.value
}
