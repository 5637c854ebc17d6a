/*
 * Saves three users through AiteUserDao, reads them back through its cursor and checks the sort
 * letter stored beside each nickname, then deletes everything through the same DAO and checks the
 * cursor comes back empty.
 */
package com.norvozo.high.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.norvozo.high.model.AiTeListInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AiteUserDaoTest {

    @Test
    public void savesUsersUnderTheirSortLettersAndDeletesAll() {
        AiteUserDao dao = new AiteUserDao(RuntimeEnvironment.getApplication());
        dao.saveAiteUserList(Arrays.asList(user("1", "张三"), user("2", "abc"), user("3", "1x")));

        Map<String, String> letters = new HashMap<>();
        try (Cursor cursor = dao.getAiteInfoList()) {
            while (cursor.moveToNext()) {
                // Keyed by nickname, so the check does not depend on the order the cursor returns
                // rows in; a duplicate nickname would overwrite its earlier entry.
                letters.put(cursor.getString(cursor.getColumnIndexOrThrow(AiteUserDao.COLUMN_NAME_NICKNAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(AiteUserDao.COLUMN_NAME_PINGYING_NICKNAME)));
            }
        }
        // The Han-character name is expected under Z, the Latin name under its own uppercase first
        // letter, and the name starting with a digit under '#'.
        Map<String, String> expected = new HashMap<>();
        expected.put("张三", "Z");
        expected.put("abc", "A");
        expected.put("1x", "#");
        assertEquals(expected, letters);

        // Delete runs after the first cursor is closed, and a new cursor is opened to see its
        // effect.
        dao.delAllAiteInfo();
        try (Cursor cursor = dao.getAiteInfoList()) {
            assertEquals(0, cursor.getCount());
        }
    }

    private static AiTeListInfo user(String id, String nickname) {
        AiTeListInfo info = new AiTeListInfo();
        info.setId(id);
        info.setNickname(nickname);
        info.setAvatar_url("http://api.service.example/files/" + id + ".png");
        return info;
    }
}
