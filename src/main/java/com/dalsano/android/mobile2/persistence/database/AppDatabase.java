/*
 * Holds one process-wide Room database, named "db", that exposes the account DAO. initialize must
 * run before getInstance, which returns null until then. Repeated initialize calls keep the first
 * instance. The version 1 to 2 migration adds a per-account flag recording whether the secret key
 * is stored encrypted.
 */
package com.dalsano.android.mobile2.persistence.database;

import android.content.Context;
import android.os.Build;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dao.AccountDao;

public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public abstract AccountDao accountDao();

    public static void initialize(Context context) {
        if (instance == null) {
            // The application context is used so the database does not hold on to the caller's
            // activity.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "db")
                    .addMigrations(MIGRATION_1_2)
                    .build();
        }
    }

    public static AppDatabase getInstance() {
        return instance;
    }

    private static Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.beginTransaction();

            boolean hasPKCS8KeyFactory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

            // The NOT NULL column needs a default so existing rows stay valid.
            database.execSQL("ALTER TABLE accounts ADD COLUMN is_secret_key_encrypted INTEGER NOT NULL DEFAULT 1");
            // Every existing row takes its flag from the device API level check above, which
            // overrides the default of 1.
            database.execSQL("UPDATE accounts set is_secret_key_encrypted = ?", new Object[]{hasPKCS8KeyFactory});

            database.setTransactionSuccessful();
            database.endTransaction();
        }
    };
}
