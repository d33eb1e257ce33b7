/*
 * Implements AppDatabase on top of Room. The open helper's delegate is at version 2: it creates
 * the accounts table with its two indexes on fresh installs, and after migrations it checks the
 * live table against the expected layout. It also forwards create and open events to registered
 * callbacks. clearAllTables empties the data and compacts the file. accountDao lazily builds one
 * DAO per database object.
 */
package com.dalsano.android.mobile2.persistence.database;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.AccountDao;
import dao.AccountDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  private volatile AccountDao accountDaoInstance;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 is the target of MIGRATION_1_2. The two identity strings after the delegate are
    // checked by the open helper against the value stored in room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Fresh installs get the version 2 layout directly, so the secret-key flag column exists
        // without running the migration.
        db.execSQL("CREATE TABLE IF NOT EXISTS `accounts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_name` TEXT NOT NULL, `issuer` TEXT NOT NULL, `key` TEXT NOT NULL, `is_secret_key_encrypted` INTEGER NOT NULL)");
        db.execSQL("CREATE  INDEX `index_accounts_user_name` ON `accounts` (`user_name`)");
        db.execSQL("CREATE  INDEX `index_accounts_issuer` ON `accounts` (`issuer`)");
        // The stored identity lets later opens detect a schema that no longer matches.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a122c817787e8e91d00ab569d809dccd\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the accounts table is dropped; room_master_table is left to the open helper.
        db.execSQL("DROP TABLE IF EXISTS `accounts`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        // The callback list is null when none were added to the builder.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database reference is stored before the invalidation tracker is set up, because the
        // tracker works against it.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase db) {
        // The last Column argument is the primary key position: 1 for id, and 0 for the four
        // columns that are not part of the key.
        final HashMap<String, TableInfo.Column> _columnsAccounts = new HashMap<String, TableInfo.Column>(5);
        _columnsAccounts.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAccounts.put("user_name", new TableInfo.Column("user_name", "TEXT", true, 0));
        _columnsAccounts.put("issuer", new TableInfo.Column("issuer", "TEXT", true, 0));
        _columnsAccounts.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsAccounts.put("is_secret_key_encrypted", new TableInfo.Column("is_secret_key_encrypted", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccounts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccounts = new HashSet<TableInfo.Index>(2);
        _indicesAccounts.add(new TableInfo.Index("index_accounts_user_name", false, Arrays.asList("user_name")));
        _indicesAccounts.add(new TableInfo.Index("index_accounts_issuer", false, Arrays.asList("issuer")));
        final TableInfo _infoAccounts = new TableInfo("accounts", _columnsAccounts, _foreignKeysAccounts, _indicesAccounts);
        final TableInfo _existingAccounts = TableInfo.read(db, "accounts");
        // A mismatch throws and aborts the open, so the app never reads a table whose layout
        // differs from what the DAO expects.
        if (!_infoAccounts.equals(_existingAccounts)) {
          throw new IllegalStateException("Migration didn't properly handle accounts(com.dalsano.android.mobile2.persistence.model.Account).\n"
                  + " Expected:\n" + _infoAccounts + "\n"
                  + " Found:\n" + _existingAccounts);
        }
      }
    }, "a122c817787e8e91d00ab569d809dccd", "3499113b8ee004b80065303ffc5e5207");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `accounts`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends in finally, so a failed DELETE rolls back instead of leaving the
      // transaction open.
      super.endTransaction();
      // A full checkpoint moves the write-ahead log into the main file before VACUUM compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are told about changes to the accounts table only.
    return new InvalidationTracker(this, "accounts");
  }

  @Override
  public AccountDao accountDao() {
    // Double-checked locking on the volatile field builds a single AccountDaoImpl even when
    // threads race. Later calls skip the lock.
    if (accountDaoInstance != null) {
      return accountDaoInstance;
    } else {
      synchronized(this) {
        if(accountDaoInstance == null) {
          accountDaoInstance = new AccountDaoImpl(this);
        }
        return accountDaoInstance;
      }
    }
  }
}
