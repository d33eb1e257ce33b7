/*
 * Implements AccountDao over a RoomDatabase. The constructor builds three statement adapters
 * (insert, delete, update) once, and both reads go through query, which maps each cursor row onto
 * a new Account. Writes run inside runInTransaction and reads do not. Each public method first
 * asserts that it is not called during a suspending transaction.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import model.Account;

/**
 * The Room DAO of table accounts, written as Room generates it.
 */
public final class AccountDaoImpl implements AccountDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<Account> __insertionAdapterOfAccount;
  private final EntityDeletionOrUpdateAdapter<Account> __deletionAdapterOfAccount;
  private final EntityDeletionOrUpdateAdapter<Account> __updateAdapterOfAccount;

  public AccountDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so the database picks the id of an account not
        // yet saved; any other id is inserted as given. OR ABORT makes a conflict fail the
        // statement.
        return "INSERT OR ABORT INTO `accounts` (`id`,`user_name`,`issuer`,`key`,`is_secret_key_encrypted`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        // Shares bindAccount with the update adapter, so both use the same column order for
        // parameters 1 to 5.
        bindAccount(stmt, value);
      }
    };
    this.__deletionAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `accounts` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        // Only id is bound; a row is deleted by its id alone, whatever the other fields hold.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // id appears both in SET and in WHERE; the row is found by its id, and id is rewritten
        // with the same value.
        return "UPDATE OR ABORT `accounts` SET `id` = ?,`user_name` = ?,`issuer` = ?,`key` = ?,`is_secret_key_encrypted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        bindAccount(stmt, value);
        // Parameter 6 is the WHERE id; bindAccount fills parameters 1 to 5.
        stmt.bindLong(6, value.getId());
      }
    };
  }

  /**
   * Binds in the column order of the INSERT and UPDATE lists (id, user_name, issuer, key,
   * is_secret_key_encrypted) and stores the flag as 1 or 0.
   */
  private static void bindAccount(SupportSQLiteStatement stmt, Account value) {
    stmt.bindLong(1, value.getId());
    stmt.bindString(2, value.getName());
    stmt.bindString(3, value.getIssuer());
    stmt.bindString(4, value.getKey());
    stmt.bindLong(5, value.isSecretKeyEncrypted() ? 1 : 0);
  }

  @Override
  public List<Account> getAll() {
    return query(RoomSQLiteQuery.acquire("SELECT * FROM accounts", 0));
  }

  @Override
  public Account findById(long id) {
    // Acquires a pooled statement sized for one argument; query releases it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM accounts WHERE id = ?", 1);
    _statement.bindLong(1, id);
    final List<Account> _result = query(_statement);
    // With no matching row the list is empty; for example findById(7) returns null when there is
    // no row 7.
    return _result.isEmpty() ? null : _result.get(0);
  }

  private List<Account> query(RoomSQLiteQuery _statement) {
    // Room's check that this blocking call is not made while a suspending transaction is in
    // progress.
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used directly instead of first being copied into memory.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up once by name, throwing if a column is missing, so the loop
      // can read by index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfSecretKeyEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_secret_key_encrypted");
      final List<Account> _result = new ArrayList<Account>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Account _item = new Account();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setIssuer(_cursor.getString(_cursorIndexOfIssuer));
        _item.setKey(_cursor.getString(_cursorIndexOfKey));
        // Any non-zero stored value counts as encrypted.
        _item.setSecretKeyEncrypted(_cursor.getInt(_cursorIndexOfSecretKeyEncrypted) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes and the statement returns to the pool even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final Account account) {
    __db.assertNotSuspendingTransaction();
    // insertAndReturnId returns the new row id, which becomes the result of insert.
    return __db.runInTransaction(() -> __insertionAdapterOfAccount.insertAndReturnId(account));
  }

  @Override
  public void insertAll(final Account... accounts) {
    __db.assertNotSuspendingTransaction();
    // All accounts go in one transaction, so a failure on any of them rolls back the whole batch.
    __db.runInTransaction(() -> __insertionAdapterOfAccount.insert(accounts));
  }

  @Override
  public void update(final Account account) {
    __db.assertNotSuspendingTransaction();
    // handle returns the number of rows changed, which is dropped here, so updating an id with no
    // row just changes nothing.
    __db.runInTransaction(() -> __updateAdapterOfAccount.handle(account));
  }

  @Override
  public void delete(final Account account) {
    __db.assertNotSuspendingTransaction();
    // Likewise, deleting an account whose id has no row changes nothing and reports nothing.
    __db.runInTransaction(() -> __deletionAdapterOfAccount.handle(account));
  }
}
