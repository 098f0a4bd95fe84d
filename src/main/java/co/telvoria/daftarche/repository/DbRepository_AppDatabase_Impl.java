/*
 * Implements the abstract AppDatabase for Room. It hands out one shared VendorDao, builds the open
 * helper that creates, checks and migrates the vendor and post tables, and registers those two
 * tables with the invalidation tracker. Room calls createOpenHelper and createInvalidationTracker
 * while building the database. The open helper then drives the delegate's callbacks as the file is
 * created, migrated or opened. clearAllTables empties both tables inside one transaction.
 */
package co.telvoria.daftarche.repository;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.vendor.store.VendorDbRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class DbRepository_AppDatabase_Impl extends DbRepository.AppDatabase {
  /**
   * volatile, so a DAO published inside the lock by one thread is seen fully by other threads on
   * the unlocked fast path.
   */
  private volatile DbRepository.VendorDao vendorDao;

  /**
   * Double-checked locking: the unlocked check serves the common case. The second check under the
   * lock keeps two simultaneous first callers from each building a VendorDbRepository.
   */
  @Override
  public DbRepository.VendorDao getVendorDao() {
    if (vendorDao != null) {
      return vendorDao;
    } else {
      synchronized(this) {
        if(vendorDao == null) {
          vendorDao = new VendorDbRepository(this);
        }
        return vendorDao;
      }
    }
  }

  /**
   * Must run off the main thread, or assertNotMainThread throws. Both deletes commit together or
   * not at all. Afterwards a full WAL checkpoint is forced, and VACUUM runs only when no outer
   * transaction is open, since SQLite refuses VACUUM inside a transaction.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `vendor`");
      _db.execSQL("DELETE FROM `post`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Change notifications and observed queries cover only vendor and post; no shadow tables or
   * views are mapped.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "vendor","post");
  }

  /**
   * The version 4 given to the delegate is compared with the file's version to decide whether
   * migrations run. The two strings are hashes checked against the one stored in room_master_table
   * on open.
   */
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // vendor_id and post_id use AUTOINCREMENT, so SQLite never hands out a deleted key again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vendor` (`vendor_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `token` TEXT, `alias` TEXT, `object` TEXT, `createdTime` INTEGER DEFAULT CURRENT_TIMESTAMP, `lastModifiedTime` INTEGER DEFAULT CURRENT_TIMESTAMP)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `post` (`post_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `text` TEXT, `createdTime` INTEGER DEFAULT CURRENT_TIMESTAMP, `lastModifiedTime` INTEGER DEFAULT CURRENT_TIMESTAMP)");
        // room_master_table holds a single row under key 42 carrying the identity hash; INSERT OR
        // REPLACE keeps it to that one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '447805f303dc1fcf511042297ab43b5c')");
      }

      // Used for a destructive migration: drops both tables and notifies every registered
      // callback, after which createAllTables rebuilds them empty.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `vendor`");
        _db.execSQL("DROP TABLE IF EXISTS `post`");
        if (DbRepository_AppDatabase_Impl.this.mCallbacks != null) {
          int _size = DbRepository_AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            DbRepository_AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (DbRepository_AppDatabase_Impl.this.mCallbacks != null) {
          int _size = DbRepository_AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            DbRepository_AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The database is stored and the invalidation tracker is set up before the callbacks run, so
      // callbacks can already query through this database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        DbRepository_AppDatabase_Impl.this.mDatabase = _db;
        DbRepository_AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (DbRepository_AppDatabase_Impl.this.mCallbacks != null) {
          int _size = DbRepository_AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            DbRepository_AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Removes full-text-search sync triggers before migrations run. This schema declares no FTS
      // tables, so there are none of its own to remove.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected columns for each table and compares them with what TableInfo.read
      // finds in the file. The first mismatch returns a failure naming what was expected and what
      // was found, and Room then refuses to open the database. In each column entry, the fourth
      // argument is the primary-key position: 1 for the key column, 0 otherwise.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> __columnsVendor = new HashMap<String, TableInfo.Column>(7);
        __columnsVendor.put("vendor_id", new TableInfo.Column("vendor_id", "INTEGER", true, 1, null, 1));
        __columnsVendor.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        __columnsVendor.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, 1));
        __columnsVendor.put("alias", new TableInfo.Column("alias", "TEXT", false, 0, null, 1));
        __columnsVendor.put("object", new TableInfo.Column("object", "TEXT", false, 0, null, 1));
        __columnsVendor.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", false, 0, "CURRENT_TIMESTAMP", 1));
        __columnsVendor.put("lastModifiedTime", new TableInfo.Column("lastModifiedTime", "INTEGER", false, 0, "CURRENT_TIMESTAMP", 1));
        final HashSet<TableInfo.ForeignKey> __foreignKeysVendor = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> __indicesVendor = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVendor = new TableInfo("vendor", __columnsVendor, __foreignKeysVendor, __indicesVendor);
        final TableInfo _existingVendor = TableInfo.read(_db, "vendor");
        if (! _infoVendor.equals(_existingVendor)) {
          return new RoomOpenHelper.ValidationResult(false, "vendor(co.telvoria.daftarche.repository.DbRepository.Vendor).\n"
                  + " Expected:\n" + _infoVendor + "\n"
                  + " Found:\n" + _existingVendor);
        }
        final HashMap<String, TableInfo.Column> __columnsPost = new HashMap<String, TableInfo.Column>(5);
        __columnsPost.put("post_id", new TableInfo.Column("post_id", "INTEGER", true, 1, null, 1));
        __columnsPost.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        __columnsPost.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
        __columnsPost.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", false, 0, "CURRENT_TIMESTAMP", 1));
        __columnsPost.put("lastModifiedTime", new TableInfo.Column("lastModifiedTime", "INTEGER", false, 0, "CURRENT_TIMESTAMP", 1));
        final HashSet<TableInfo.ForeignKey> __foreignKeysPost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> __indicesPost = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPost = new TableInfo("post", __columnsPost, __foreignKeysPost, __indicesPost);
        final TableInfo _existingPost = TableInfo.read(_db, "post");
        if (! _infoPost.equals(_existingPost)) {
          return new RoomOpenHelper.ValidationResult(false, "post(co.telvoria.daftarche.repository.DbRepository.Post).\n"
                  + " Expected:\n" + _infoPost + "\n"
                  + " Found:\n" + _existingPost);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "447805f303dc1fcf511042297ab43b5c", "413fa6bc38a91cc7dcb85d32b052386e");
    // Passes the delegate as the callback of the SQLite helper opened under the database name from
    // configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * No automatic migrations exist, so upgrades from older files rely on migrations supplied
   * through the configuration.
   */
  @Override
  public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  /**
   * Lists the converters VendorDbRepository needs, so Room can match them against converters
   * supplied when the database is built.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DbRepository.VendorDao.class, VendorDbRepository.getRequiredConverters());
    return _typeConvertersMap;
  }
}
