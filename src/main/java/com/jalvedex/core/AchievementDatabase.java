package com.jalvedex.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Achievement ids whose unlock the server has not confirmed yet. The next list request sends
 * them (stringList) and the reply clears them.
 */
public final class AchievementDatabase {
    private SQLiteDatabase db;

    AchievementDatabase(SQLiteDatabase db) {
        this.db = db;
        db.execSQL("create table if not exists pending_achievements (aid integer primary key)");
    }

    public synchronized void addAchievement(int aid) {
        db.execSQL("insert or replace into pending_achievements (aid) values (?)", new Object[]{aid});
    }

    public synchronized void deleteAchievement(int aid) {
        db.execSQL("delete from pending_achievements where aid=?", new Object[]{aid});
    }

    public synchronized void clearAchievements() {
        db.execSQL("delete from pending_achievements");
    }

    /** The pending ids joined by ',', "" when none. */
    public synchronized String stringList() {
        StringBuilder sb = new StringBuilder();
        Cursor c = db.rawQuery("select aid from pending_achievements order by aid", null);
        try {
            while (c.moveToNext()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return sb.toString();
    }
}
