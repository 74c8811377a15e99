/*
 * Stores scores in a local_scores table shared by every board, with each row tagged by the board
 * name given to this instance. The constructor creates the table if it is absent, so addScore and
 * listScores can run on a new database. The methods synchronize on this instance only.
 */
package com.jalvedex.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.social.PPYLocalScore;

import java.util.ArrayList;
import java.util.List;

/** The scores set on this device for one board, newest first. */
public final class ScoreDatabase {
    private SQLiteDatabase db;
    private String board;

    ScoreDatabase(SQLiteDatabase db, String board) {
        this.db = db;
        this.board = board;
        db.execSQL("create table if not exists local_scores (board text, score integer, time integer)");
    }

    public synchronized void addScore(int score, long time) {
        db.execSQL("insert into local_scores (board, score, time) values (?, ?, ?)", new Object[]{board, score, time});
    }

    public synchronized List<PPYLocalScore> listScores(int limit) {
        ArrayList<PPYLocalScore> scores = new ArrayList<PPYLocalScore>();
        // Equal times fall back to rowid descending, so the later insert comes first; the limit is
        // bound as text, and the cursor is closed in finally even if reading fails.
        Cursor c = db.rawQuery("select score, time from local_scores where board=? order by time desc, rowid desc limit ?",
                new String[]{board, String.valueOf(limit)});
        try {
            while (c.moveToNext()) {
                scores.add(new PPYLocalScore(c.getInt(0), c.getLong(1)));
            }
        } finally {
            c.close();
        }
        return scores;
    }
}
