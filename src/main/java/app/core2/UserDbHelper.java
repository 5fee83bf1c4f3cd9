/*
 * Keeps at most one remembered login in the SQLite table su, under i = 1, with the user name
 * Base64-encoded in u and the password in p exactly as given. saveUser deletes any existing row
 * before inserting, and getSavedUser decodes the name on the way out.
 */
package app.core2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.valletro.mwinner.Util;

import app.model4.StringPair;

public class UserDbHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public UserDbHelper(Context context) {
		super(context, "CMS_DB", null, DATABASE_VERSION);
	}

	public StringPair getSavedUser() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Only the first row is read; null is returned when the table is empty.
		Cursor cursor = db.query("su", new String[] { "i", "u", "p" }, null, null, null, null, null);
		if (cursor.moveToNext()) {
			Util.logInfo("MainActivity", "[getSavedUser] user found");
			StringPair saveUser = new StringPair();
			saveUser.first = cursor.getString(cursor.getColumnIndexOrThrow("u"));

			try {
				// If decoding fails, first keeps the raw stored text, and the lookup still
				// succeeds.
				saveUser.first = new String(Base64.decode(saveUser.first.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
			} catch (Exception e) {
				Util.logExceptionWithMessage("MainActivity", e);
			}

			saveUser.second = cursor.getString(cursor.getColumnIndexOrThrow("p"));
			cursor.close();
			return saveUser;
		} else {			
			Util.logMessage("MainActivity", "[getSavedUser] user NOT found");
			cursor.close();
			return null;
		}
	}

	public void removeSavedUser() {
		Util.logWarning("MainActivity", "[removeSavedUser] deleting table su");
		SQLiteDatabase db = this.getWritableDatabase();
		// LIKE with "1" matches the row whose i is 1, the only id that saveUser ever writes.
		db.delete("su", "i LIKE ?", new String[] { String.valueOf(1) });
	}

	public boolean saveUser(String user, String pw) {
		try {
			// The old row must go first: i is the primary key, so inserting a second row with i =
			// 1 would make insertOrThrow throw.
			if (getSavedUser() != null) {
				Util.logMessage("MainActivity", "[saveUser] old user record found");
				removeSavedUser();
			}

			user = new String(Base64.encode(user.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("i", 1);
			cv.put("u", user);
			cv.put("p", pw);
			db.insertOrThrow("su", null, cv);
			return true;
		} catch (Exception e) {
			Util.logExceptionWithMessage("MainActivity", e);
			// Any failure, including a failed insert, is logged and reported as false.
			return false;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE su (i INTEGER PRIMARY KEY,u TEXT,p TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
