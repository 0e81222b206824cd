/*
 * Maps JIS X 0213 kuten codes to Unicode code points through a SQLite database bundled as an
 * asset. getInstance copies the database file into the app's database directory and builds the
 * single instance; later calls return that instance. findUcfromKuten runs a parameterised select
 * and collects every matching code point.
 */
package com.talbeza.android.nfbookreader.aozora;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.talbeza.android.ibunko.IBunkoDB;

import java.io.IOException;
import java.util.ArrayList;

/**
 * JISコードを入れるとUnicodeを出すデータベース
 */
public class JISX0213UnicodeDB extends IBunkoDB {

    /**
     * マッピングテーブル
     */
    public static enum Table implements TableType {
        MAP,;

        @Override
        public String toString() {
            // Gives the SQL table name "map" used in the query.
            return name().toLowerCase();
        }
    }

    public interface MapColumns extends BaseColumns {
        /** 区点コード */
        public static final String KUTEN = "kuten";
        /** Unicode */
        public static final String UC    = "uc";
    }

    public class Map {
        public String  mKuten;
        public int     mUc;

        public Map(String kuten, int uc) {
            mKuten = kuten;
            mUc    = uc;
        }
    }

    private static final String DATABASE_NAME = "uc0213.db"; // データベースファイル名

    /* シングルトン実装のため必要 */
    private static JISX0213UnicodeDB mInstance = null;

    /* シングルトン実装のためコンストラクタはプライベート。インスタンスの取得はgetInstance()で行う */
    private JISX0213UnicodeDB(Context context) {
        super(context, DATABASE_NAME);
    }

    /**
     * シングルトンパターンを使って唯一のインスタンスを取得する。
     */
    public static JISX0213UnicodeDB getInstance(Context context) {
        // Once the instance exists, later calls return it whatever context they pass.
        if (mInstance != null) {
            return mInstance;
        }

        // Assetからアプリのデータベース領域にデータベースをコピーする
        String targetFullPath = "/data/data/" + context.getPackageName() + "/databases/" + DATABASE_NAME;
        try {
            copyAssetsFile(context, DATABASE_NAME, targetFullPath, false);
        } catch (IOException e) {
            // A failed copy returns null and leaves mInstance unset, so the next call tries the
            // copy again.
            return null;
        }

        mInstance = new JISX0213UnicodeDB(context);
        return mInstance;
    }

    /**
     * 区点コードからUnicodeに変換する呼び出し
     */
    public ArrayList<Integer> findUcfromKuten(final String key) {
        final ArrayList<Integer> result = new ArrayList<Integer>();

        // The key is bound to "?" rather than joined into the SQL text.
        final String cmd = "select " + MapColumns.UC + " from " + Table.MAP
            + " where " + MapColumns.KUTEN + "=?";
        // The listener adds the first column of each row to result; with no matching row the list
        // comes back empty.
        query(cmd, new QueryListener() {
            @Override
            public boolean onQuery(ArrayList<?> args, Cursor cur) {
                @SuppressWarnings("unchecked")
                ArrayList<Integer> list = (ArrayList<Integer>)args;
                final int          uc   = cur.getInt(0);
                list.add(uc);
                return true;
            }
        }, result, key);

        return result;
    }
}
