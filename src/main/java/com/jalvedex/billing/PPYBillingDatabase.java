/*
 * Keeps verification requests that are waiting for a server reply in a per-app SQLite table, one
 * row per payment secret, holding the request URL. The constructor opens the database and creates
 * the table. insertPurchase adds or replaces a row, getPurchaseList reads all rows back as
 * PPYPurchases, and deletePurchase removes one row by its secret. Write failures are logged rather
 * than thrown.
 */
package com.jalvedex.billing;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.core.AppFacade;
import com.jalvedex.core.ImageUtils;
import com.jalvedex.core.Logger;
import com.jalvedex.core.StringUtils;

public class PPYBillingDatabase {
	private SQLiteDatabase db;
	private int appId;
	
	protected PPYBillingDatabase(int appId) {
		this.appId = appId;
		db = AppFacade.getApplicationContext().openOrCreateDatabase(getDBname(), 0, null);
		createInitialTables();
	}
	
	private String getDBname() {
        // The file name joins appId with the MD5 of a fixed string, so each app id gets its own
        // database file.
        String secret = ImageUtils.md5("papaya_inappbilling_server_verify");
        return StringUtils.format("inappbilling.%d.%s.db", appId, secret);
    }
	
	public void close() {
		if (db != null)
			db.close();		
	}
	
	void createInitialTables() {
		createTable(
			StringUtils.format(
				"create table if not exists %s (%s)",
				"papaya_inappbilling_history", "url text, paymentSecret integer,primary key(paymentSecret)"));
	}
	
    public synchronized boolean createTable(String createSql) {
        if (db != null) {
            try {
                db.execSQL(createSql);
                return true;
            } catch (SQLException e) {
                Logger.e(e, "Failed to create table with sql %s", createSql);
            }
        }
        return false;
    }
    
	public boolean deletePurchase(long secret) {
		String sql = StringUtils.format("delete from %s where %s=?", "papaya_inappbilling_history", "paymentSecret");
		Logger.d(sql);
		return update(sql, secret);	
	}
	
	/**
	 * Needs an open database. The array is sized to the row count, so if reading stops early the
	 * remaining slots stay null; a null cursor gives a null result.
	 */
	public PPYPurchases[] getPurchaseList() {
		PPYPurchases[] lists = null;
		Cursor c = db.query("papaya_inappbilling_history", new String[]{"paymentSecret","url"}, 				
				null, null, 
				null, null, null);
		if (c != null) {
			try {
				lists = new PPYPurchases[c.getCount()];
				int i = 0;
				while (c.moveToNext()) {
					lists[i++] = new PPYPurchases(c.getString(1), c.getLong(0));
				}
			} catch (Exception e) {
				Logger.e(e, "Failed to get purchase lists.");
			} finally {
				c.close();
			}
		}		
		return lists;
	}
	
	public void insertPurchase(PPYPurchases purchases) {
		if (db != null) {
			try {
				String sql = StringUtils.format("REPLACE INTO %s (%s, %s) VALUES (?, ?)", "papaya_inappbilling_history", 
						 "url", "paymentSecret");
				// REPLACE keeps at most one row per secret, because paymentSecret is the primary
				// key.
				db.execSQL(sql, new Object[]{ purchases.getURL().toString(), purchases.getSecret()});
			} catch (Exception e) {
				Logger.e("Failed to save (%d, %s)", purchases.getSecret(), purchases.getURL());
			}
		}		
	}
	
    /**
     * A null args array is replaced by an empty one before execSQL. Returns false when no database
     * is open or the statement throws SQLException.
     */
    public synchronized boolean update(String sql, Object... args) {
        if (db != null) {
            try {
                if (args == null) {
                    args = new Object[0];
                } 
                db.execSQL(sql, args);
                return true;
            } catch (SQLException e) {
                Logger.e(e, "failed to update %s, args %s", sql, StringUtils.toString(args));
            }
        }
        return false;
    }
}
