/*
 * The Room data access interface for the accounts table: it reads all rows or one row by id, and
 * inserts, bulk-inserts, updates and deletes Account rows.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import model.Account;

@Dao
public interface AccountDao {
    @Query("SELECT * FROM accounts")
    List<Account> getAll();

    /**
     * Yields null when no row has the id.
     */
    @Query("SELECT * FROM accounts WHERE id = :id")
    Account findById(long id);

    /** @return the row id of the new account */
    @Insert
    long insert(Account account);

    @Insert
    void insertAll(Account... accounts);

    @Update
    void update(Account account);

    @Delete
    void delete(Account account);
}
