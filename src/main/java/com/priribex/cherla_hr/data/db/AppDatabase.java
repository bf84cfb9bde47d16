package com.priribex.cherla_hr.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priribex.cherla_hr.utils.AppConstants;

/**
 * The app's local database, file {@link AppConstants#DB_NAME}. It keeps the notifications the
 * device has received; {@link DatabaseInitializer} reads and writes them.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    static final String TABLE_NOTIFICATION = "notification";
    static final String COLUMN_ID = "id";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_BODY = "body";
    static final String COLUMN_CODE = "code";
    static final String COLUMN_TIME = "time";

    private static AppDatabase instance;

    private final Context appContext;

    private AppDatabase(Context appContext) {
        super(appContext, AppConstants.DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper for the application, made on the first call. It is made again only if the
     * application context is no longer the one it was made from, which happens when a test host
     * starts a new application in the same process.
     */
    public static synchronized AppDatabase getAppDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new AppDatabase(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_BODY + " TEXT, "
                + COLUMN_CODE + " INTEGER, "
                + COLUMN_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to migrate.
    }
}
