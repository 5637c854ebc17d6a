/*
 * Replaces the whole aite_user table with a given list of AiTeListInfo rows, storing with each
 * nickname a one-character sort key taken from its pinyin, and returns the table as a raw Cursor.
 * Every method gets its database from the shared DbOpenHelper instance. Only delAllAiteInfo closes
 * the database afterwards.
 */
package com.norvozo.high.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvozo.high.model.AiTeListInfo;
import com.norvozo.high.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class AiteUserDao {

    private DbOpenHelper dbHelper;
    public  static  final String TABLE_NAME = "aite_user";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NICKNAME = "nickname";
    public static final String COLUMN_NAME_PINGYING_NICKNAME = "pingying_nickname";
    public static final String COLUMN_NAME_AVATARURL = "avatar_url";

    public AiteUserDao(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * Every existing row is deleted first, so afterwards the table holds exactly this list, and an
     * empty list leaves it empty. Rows are then inserted one by one in list order.
     */
    public void saveAiteUserList(List<AiTeListInfo> aiTeListInfos) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME, null, null);
            //convert the nickname to the pingying.
            ConvertUtils convertUtils =new ConvertUtils();
            for (AiTeListInfo info : aiTeListInfos) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_ID, info.getId());
                values.put(COLUMN_NAME_NICKNAME, info.getNickname());
                // The pinyin form is upper-cased here, and getSortKey keeps only its first
                // character.
                String pinYinString=convertUtils.converterToPinYin(info.getNickname()).toUpperCase();
                //取第一个字母如果不是A-Z就转换成#号，如果是就还是取原来的字母
                values.put(COLUMN_NAME_PINGYING_NICKNAME, getSortKey(pinYinString));
                values.put(COLUMN_NAME_AVATARURL, info.getAvatar_url());
                db.insert(TABLE_NAME, null, values);
            }
        }
    }

    // 返回sortKey
    private String getSortKey(String sortKeyString) {
        // Needs a non-empty string, because substring(0,1) throws on an empty one. For example,
        // "ZHANGSAN" gives "Z", and "9TAILS" gives "#" because 9 is outside A-Z.
        String key = sortKeyString.substring(0,1).toUpperCase();
        if (key.matches("[A-Z]")) {
            return key;
        } else {
            return "#";
        }

    }

    /**
     * Returns a Cursor over every row, in no guaranteed order since the query has no ORDER BY, or
     * null if the database isn't open. The caller owns the cursor and must close it.
     */
    public Cursor getAiteInfoList() {
      SQLiteDatabase db=  dbHelper.getReadableDatabase();
        ArrayList<AiTeListInfo> list = new ArrayList<>();
       if (db.isOpen()) {
           String aiTeUserListSql = "select * from " + TABLE_NAME ;
           return db.rawQuery(aiTeUserListSql, null);
       }
        return  null;
    }

    /**
     * Unlike the other two methods, this one also closes the database after clearing the table.
     */
    public void delAllAiteInfo() {
       SQLiteDatabase db= dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME, null, null);
            db.close();
        }
  }
}
