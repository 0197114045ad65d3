/*
 * Stores and reads user records in one SQLite table kept under the app's internal files directory,
 * through a process-wide singleton. getInstance returns the shared object, and init must run
 * before any query so the inner open helper exists and any database left in the external files
 * directory has been moved in. destroy closes the helper and drops the singleton, so the next
 * getInstance needs a fresh init. Reads map cursor columns onto a UserBean by their position in
 * UserBean.USER_COLUMNS. deleteUser blanks a row instead of removing it, and the two list queries
 * skip rows whose column 1 is an empty string.
 */
package com.sollarix.csdk.contro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.utils.SDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Now, this class only operate basic user infos.
 * */
public class DBHelper {
    private static final String TAG = "DBHelper";

    /**
     * Subdirectory name used both under the internal files directory and, for the legacy copy,
     * under the external files directory, so the two paths differ only in their root.
     */
    private static final String DB_DIR_NAME = "SollaRix";
    private static final String DB_FILE_NAME = "ffun.db";
    // database holder
    private DBOpenHelper mHolder;

    /**
     * Shared instance created lazily by getInstance and set back to null by destroy.
     */
    private static DBHelper mHelper;

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the returned
     * object still needs init before its queries work.
     */
    public static synchronized DBHelper getInstance() {
        if (mHelper == null) {
            mHelper = new DBHelper();
        }

        return mHelper;
    }

    /**
     * Must be called before any query; until then mHolder is null, and the resulting
     * NullPointerException is caught inside each method, which then returns null or 0.
     */
    public void init(Context context) {
        File dirFile = new File(context.getFilesDir(), DB_DIR_NAME);
        if (!dirFile.exists())
            dirFile.mkdirs();
        File databaseFile = new File(dirFile, DB_FILE_NAME);
        File externalDir = context.getExternalFilesDir(null);
        if (null != externalDir) {
            // The legacy file is only looked for when external storage is available, since
            // getExternalFilesDir can return null.
            moveLegacyDatabase(new File(new File(externalDir, DB_DIR_NAME), DB_FILE_NAME), databaseFile);
        }
        SDKLogger.d(TAG, "goto app files dir openOrCreateDatabase ");
        // Opening is deferred: SQLiteOpenHelper creates or upgrades the file only on the first
        // getReadableDatabase or getWritableDatabase call, so the move above has already finished
        // before the file is opened.
        mHolder = new DBOpenHelper(context, databaseFile.getAbsolutePath());
    }

    /**
     * Moves the old database into place only when the new one is missing and the old one exists,
     * so a database already in internal storage is never overwritten.
     */
    private static void moveLegacyDatabase(File legacyFile, File databaseFile) {
        if (databaseFile.exists() || !legacyFile.exists())
            return;
        // A rename is tried first because it is cheap, but it fails when the two directories sit
        // on different filesystems, so a byte copy follows in that case.
        if (legacyFile.renameTo(databaseFile))
            return;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(legacyFile);
            out = new FileOutputStream(databaseFile);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop; each chunk writes only the
            // len bytes actually read.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // The output is closed before the legacy file is deleted so the copied bytes are on
            // disk first; setting out to null stops the finally block from closing it a second
            // time.
            out.close();
            out = null;
            legacyFile.delete();
        } catch (IOException e) {
            SDKLogger.e(TAG, "moveLegacyDatabase exception: " + e.getLocalizedMessage());
            // Removing the partial copy matters: otherwise the next init would find databaseFile
            // existing, skip the move, and keep a truncated database while the legacy file stays
            // behind.
            databaseFile.delete();
        } finally {
            try {
                if (null != in)
                    in.close();
                if (null != out)
                    out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns every user whose column 1 is not an empty string, newest column 9 value first, or
     * null when there are no such rows or the query fails, never an empty list.
     */
    public List<UserBean> getAllUsers() {
        List<UserBean> userList = null;
        // In SQLite, NULL IS NOT '' is true, so rows with a NULL column 1 are kept and only rows
        // blanked to '' (as deleteUser does) are skipped.
        String sql = "SELECT * FROM " + DBOpenHelper.TABLE_USERS_NAME + " WHERE " + UserBean.USER_COLUMNS[1] + " IS NOT '' ORDER BY " + UserBean.USER_COLUMNS[9] + " DESC";
        Cursor cursor = null;
        try {
            // query from database
            cursor = mHolder.getReadableDatabase().rawQuery(sql, null);
            if (null != cursor && cursor.getCount() > 0) {
                userList = new ArrayList<UserBean>();
                // move the cursor's pointer to position 0.
                cursor.moveToFirst();
                // iterate over all rows
                while (!cursor.isAfterLast()) {
                    UserBean user = new UserBean();
                    // Each getColumnIndex looks the column up by name, so the row mapping does not
                    // depend on the column order of SELECT *.
                    user.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                    user.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                    user.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                    user.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                    user.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                    user.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                    user.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                    user.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                    // Column 8 is stored as 1 or 0; any value other than 1 reads back as false.
                    user.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                    user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                    user.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                    user.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
                    userList.add(user);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getAllUsers exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            // A failure partway through discards the rows read so far, so callers see null rather
            // than a partial list.
            userList = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return userList;
    }

    /**
     * Looks up one row by column 0; because that column is the table's primary key, at most one
     * row can match, and null is returned when none does.
     */
    public UserBean getUserById(long userId) {
        UserBean userBean = null;
        Cursor cursor = null;
        try {
            // query by sql
            cursor = mHolder.getReadableDatabase()
                    .query(DBOpenHelper.TABLE_USERS_NAME,
                            UserBean.USER_COLUMNS,
                            UserBean.USER_COLUMNS[0] + "=?",
                            new String[]{Long.toString(userId)},
                            null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                // only get the first item
                cursor.moveToFirst();
                userBean = new UserBean();
                userBean.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                userBean.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                userBean.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                userBean.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                userBean.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                userBean.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                userBean.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                userBean.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                userBean.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                userBean.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                userBean.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                userBean.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getUserById exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            userBean = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return userBean;
    }

    /**
     * Returns the first row whose column 11 equals 1, or null; with no ORDER BY, SQLite does not
     * define which row is first if several match.
     */
    public UserBean getVisitor() {
        UserBean userBean = null;
        Cursor cursor = null;
        try {
            // query by sql
            cursor = mHolder.getReadableDatabase()
                    .query(DBOpenHelper.TABLE_USERS_NAME,
                            UserBean.USER_COLUMNS,
                            UserBean.USER_COLUMNS[11] + "=?",
                            new String[]{"1"},
                            null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                // only get the first item
                cursor.moveToFirst();
                userBean = new UserBean();
                userBean.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                userBean.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                userBean.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                userBean.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                userBean.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                userBean.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                userBean.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                userBean.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                userBean.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                userBean.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                userBean.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                userBean.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getUserById exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            userBean = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return userBean;
    }

    /*
     *  save a user
     * */
    public long saveUser(UserBean user) {
        // Returns the update's affected-row count when a row with this id exists, otherwise the
        // new SQLite rowid from insert (-1 if the insert fails), 0 for a null user, and the value
        // reached so far if an exception occurs.
        long result = 0;
        if (null == user) {
            return result;
        }

        Cursor cursor = null;
        ContentValues values;
        try {
            cursor = mHolder.getReadableDatabase()
                    .query(DBOpenHelper.TABLE_USERS_NAME,
                            new String[]{UserBean.USER_COLUMNS[0]},
                            UserBean.USER_COLUMNS[0] + "=?",
                            new String[]{Long.toString(user.getUId())},
                            null, null, null);

            // Example: a stored row exists and the bean has token "" and age -1; the token and age
            // keys are left out of values, so the update keeps the stored token and age while
            // still writing columns 8, 10 and 11.
            values = new ContentValues();
            // if the cursor has data, use update action. otherwise use insert action.
            if (null != cursor && cursor.getCount() > 0) {
                // these column maybe updated.
                if (user.getUId() > 0)
                    values.put(UserBean.USER_COLUMNS[0], user.getUId());
                // Token and password are written only when non-empty, while the other text columns
                // are written whenever non-null, so an empty name, nickname, phone or image URL
                // does overwrite the stored value.
                if (!TextUtils.isEmpty(user.getToken()))
                    values.put(UserBean.USER_COLUMNS[1], user.getToken());
                if (null != user.getUName())
                    values.put(UserBean.USER_COLUMNS[2], user.getUName());
                if (!TextUtils.isEmpty(user.getPwd()))
                    values.put(UserBean.USER_COLUMNS[3], user.getPwd());
                if (null != user.getNickName())
                    values.put(UserBean.USER_COLUMNS[4], user.getNickName());
                if (null != user.getPhone())
                    values.put(UserBean.USER_COLUMNS[5], user.getPhone());
                if (user.getAge() >= 0)
                    values.put(UserBean.USER_COLUMNS[6], user.getAge());
                if (null != user.getImageUrl())
                    values.put(UserBean.USER_COLUMNS[7], user.getImageUrl());
                if (user.isThird()) {
                    values.put(UserBean.USER_COLUMNS[8], 1);
                } else {
                    values.put(UserBean.USER_COLUMNS[8], 0);
                }
                // A last login time of 0 or less leaves the stored time unchanged, so ordering by
                // column 9 keeps the row's previous position.
                if (user.getLastLoginTime() > 0)
                    values.put(UserBean.USER_COLUMNS[9], user.getLastLoginTime());
                values.put(UserBean.USER_COLUMNS[10], user.getLoginedTime());
                values.put(UserBean.USER_COLUMNS[11], user.getUserType());

                result = mHolder.getWritableDatabase()
                        .update(DBOpenHelper.TABLE_USERS_NAME,
                                values,
                                UserBean.USER_COLUMNS[0] + "=?",
                                new String[]{Long.toString(user.getUId())});
                SDKLogger.d(TAG, user.toString() + " update result: " + result);
            } else {
                // The insert branch writes every column as given, including null strings and a
                // zero or negative age or login time, unlike the filtered update branch.
                values.put(UserBean.USER_COLUMNS[0], user.getUId());
                values.put(UserBean.USER_COLUMNS[1], user.getToken());
                values.put(UserBean.USER_COLUMNS[2], user.getUName());
                values.put(UserBean.USER_COLUMNS[3], user.getPwd());
                values.put(UserBean.USER_COLUMNS[4], user.getNickName());
                values.put(UserBean.USER_COLUMNS[5], user.getPhone());
                values.put(UserBean.USER_COLUMNS[6], user.getAge());
                values.put(UserBean.USER_COLUMNS[7], user.getImageUrl());
                values.put(UserBean.USER_COLUMNS[8], user.isThird() ? 1 : 0);
                values.put(UserBean.USER_COLUMNS[9], user.getLastLoginTime());
                values.put(UserBean.USER_COLUMNS[10], user.getLoginedTime());
                values.put(UserBean.USER_COLUMNS[11], user.getUserType());

                // Because column 0 is declared Long rather than INTEGER, it is not an alias for
                // SQLite's rowid, so the returned rowid need not equal the user id.
                result = mHolder.getWritableDatabase()
                        .insert(DBOpenHelper.TABLE_USERS_NAME,
                                null,
                                values);
                SDKLogger.d(TAG, user.toString() + " insert result: " + result);
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "saveUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Writes only column 6 for the row matching the user id and returns the number of rows
     * changed, 0 when no row has that id or the update throws.
     */
    public int updateAge(UserBean user) {
        int result = 0;
        if (null == user) {
            return result;
        }

        ContentValues values;
        try {
            values = new ContentValues();

            values.put(UserBean.USER_COLUMNS[6], user.getAge());

            result = mHolder.getWritableDatabase()
                    .update(DBOpenHelper.TABLE_USERS_NAME,
                            values,
                            UserBean.USER_COLUMNS[0] + "=?",
                            new String[]{Long.toString(user.getUId())});
            SDKLogger.d(TAG, "updateAge " + user.getLoginedTime() + " result: " + result);

        } catch (Exception e) {
            SDKLogger.e(TAG, "updateAge exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Does not remove the row: it keeps the id and columns 9 and 10 and sets the text columns to
     * "" and the numbers to 0. The empty column 1 then hides the row from getAllUsers and
     * getLastLoginUser, while getUserById still finds it.
     */
    public int deleteUser(UserBean user) {
        int result = 0;
        if (null == user) {
            return result;
        }

        ContentValues values;
        try {
            values = new ContentValues();

            values.put(UserBean.USER_COLUMNS[0], user.getUId());
            values.put(UserBean.USER_COLUMNS[1], "");
            values.put(UserBean.USER_COLUMNS[2], "");
            values.put(UserBean.USER_COLUMNS[3], "");
            values.put(UserBean.USER_COLUMNS[4], "");
            values.put(UserBean.USER_COLUMNS[5], "");
            values.put(UserBean.USER_COLUMNS[6], 0);
            values.put(UserBean.USER_COLUMNS[7], "");
            values.put(UserBean.USER_COLUMNS[8], 0);
            values.put(UserBean.USER_COLUMNS[9], user.getLastLoginTime());
            values.put(UserBean.USER_COLUMNS[10], user.getLoginedTime());
            // Setting column 11 to 0 also stops getVisitor, which matches on 1, from returning
            // this row.
            values.put(UserBean.USER_COLUMNS[11], 0);

            result = mHolder.getWritableDatabase()
                    .update(DBOpenHelper.TABLE_USERS_NAME,
                            values,
                            UserBean.USER_COLUMNS[0] + "=?",
                            new String[]{Long.toString(user.getUId())});
            SDKLogger.d(TAG, "deleteUser result: " + result);

        } catch (Exception e) {
            SDKLogger.e(TAG, "deleteUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        SDKLogger.d(TAG, user.toString() + " deleteUser result: " + result);

        return result;
    }

    /**
     * Returns the row with the highest column 9 among rows whose column 1 is not '', or null if
     * none exist or the query fails.
     */
    public UserBean getLastLoginUser() {
        UserBean user = null;

        // LIMIT 1 makes SQLite return only the top row after sorting, so at most one row is read.
        String sql = "SELECT * FROM " + DBOpenHelper.TABLE_USERS_NAME + " WHERE " + UserBean.USER_COLUMNS[1] + " IS NOT '' ORDER BY " + UserBean.USER_COLUMNS[9] + " DESC LIMIT 1";

        Cursor cursor = null;
        try {
            // query from database
            cursor = mHolder.getReadableDatabase().rawQuery(sql, null);
            if (null != cursor && cursor.getCount() > 0) {
                user = new UserBean();
                if (cursor.moveToFirst()) {
                    user.setUId(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[0])));
                    user.setToken(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[1])));
                    user.setUName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[2])));
                    user.setPwd(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[3])));
                    user.setNickName(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[4])));
                    user.setPhone(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[5])));
                    user.setAge(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[6])));
                    user.setImageUrl(cursor.getString(cursor.getColumnIndex(UserBean.USER_COLUMNS[7])));
                    user.setThird(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[8])) == 1);
                    user.setLastLoginTime(cursor.getLong(cursor.getColumnIndex(UserBean.USER_COLUMNS[9])));
                    user.setLoginedTime(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[10])));
                    user.setUserType(cursor.getInt(cursor.getColumnIndex(UserBean.USER_COLUMNS[11])));
                }
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getLastLoginUser exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            user = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * After this call the instance cannot query again; the next getInstance builds a new object
     * that needs init before use.
     */
    public void destroy() {
        if (null != mHolder)
            mHolder.close();

        mHolder = null;
        mHelper = null;
    }

    /**
     * Inner class so it can reach the enclosing helper's context; it creates the single user table
     * and upgrades it from version 1.
     */
    class DBOpenHelper extends SQLiteOpenHelper {
        private static final String TABLE_USERS_NAME = "user";
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version on the
         * next open, so any change here needs a matching branch in onUpgrade.
         */
        private static final int DB_VERSION = 2;

        public DBOpenHelper(Context context, String dbPathName) {
            super(context, dbPathName, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onCreateTable(db);
        }

        private void onCreateTable(SQLiteDatabase db) {
            // A fresh install gets all twelve columns, column 11 included, so onUpgrade's column
            // addition is only needed for databases created at version 1.
            String sql = "create table if not exists " + TABLE_USERS_NAME + " ("
                    + UserBean.USER_COLUMNS[0] + " Long primary key, "
                    + UserBean.USER_COLUMNS[1] + " varchar(100), "
                    + UserBean.USER_COLUMNS[2] + " varchar(100), "
                    + UserBean.USER_COLUMNS[3] + " varchar(100), "
                    + UserBean.USER_COLUMNS[4] + " varchar(100), "
                    + UserBean.USER_COLUMNS[5] + " varchar(100), "
                    + UserBean.USER_COLUMNS[6] + " integer, "
                    + UserBean.USER_COLUMNS[7] + " text, "
                    + UserBean.USER_COLUMNS[8] + " integer, "
                    + UserBean.USER_COLUMNS[9] + " Long, "
                    + UserBean.USER_COLUMNS[10] + " integer, "
                    + UserBean.USER_COLUMNS[11] + " integer"
                    + ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 is migrated; an upgrade from any other stored version leaves the
            // schema as it is.
            if (oldVersion == 1) {
                db.beginTransaction();
                // version 2 adds the user type column
                String sql = "Alter table " + TABLE_USERS_NAME + " add column " + UserBean.USER_COLUMNS[11] + " interger default 0";
                db.execSQL(sql);
                // Marking the transaction successful before endTransaction commits the column
                // addition; without it endTransaction would roll it back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }

        }
    }

}
