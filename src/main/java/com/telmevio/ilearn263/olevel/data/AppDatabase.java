/*
 * Declares the Room database over four tables, converting Date fields through DateConverters. It
 * hands out one process-wide instance, built the first time it is asked for.
 */
package com.telmevio.ilearn263.olevel.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import app.accounts.AccountEntity;
import app.accounts.PendingAccountDao;
import app.analytics.sync.AnalyticsDao;
import app.analytics.sync.PageVisitRecord;

import model.AnalyticsSession;
import model.AppOpenRecord;

/**
 * The app's one database: accounts waiting to be sent, and the analytics rows waiting to be synced.
 */
@Database(entities = {AccountEntity.class, AnalyticsSession.class, AppOpenRecord.class, PageVisitRecord.class}, version = 1, exportSchema = false)
@TypeConverters(DateConverters.class)
public abstract class AppDatabase extends RoomDatabase {
    // Volatile, so a thread that reads it outside the lock sees a fully built database.
    private static volatile AppDatabase instance;

    public abstract PendingAccountDao pendingAccountDao();

    public abstract AnalyticsDao analyticsDao();

    public static AppDatabase getInstance(Context context) {
        AppDatabase database = instance;
        if (database == null) {
            // The field is checked again under the lock, because another thread may have built the
            // database between the first check and entering the lock.
            synchronized (AppDatabase.class) {
                database = instance;
                if (database == null) {
                    // Building it on the application context keeps the instance from holding on to
                    // an activity.
                    database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
                    instance = database;
                }
            }
        }
        return database;
    }
}
