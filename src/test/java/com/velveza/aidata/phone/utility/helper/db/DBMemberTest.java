/*
 * Checks DBMember's storage of Member rows: a saved member is read back by host id and account,
 * adding the same host id and account again updates that row, and the cloud-type queries follow
 * adds and removes. Each test opens DBMember on the Robolectric application.
 */
package com.velveza.aidata.phone.utility.helper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBMemberTest {

    /**
     * Only the account varies, so two calls with the same account describe the same row.
     */
    private static Member nas(String account) {
        Member m = new Member(EnumMember.Type.Velveza);
        m.setHostId("00:11:22:33:44:55");
        m.setAcct(account);
        m.setHost("127.0.0.1:8000");
        m.setPw("secret");
        return m;
    }

    @Test
    public void savesAMemberAndReadsItBackByHostAndAccount() {
        DBMember db = new DBMember(RuntimeEnvironment.getApplication());
        // The id add returns must be the one getMember reports.
        long id = db.add(nas("admin"));

        Member read = db.getMember("00:11:22:33:44:55", "admin");
        assertEquals(Long.valueOf(id), read.getId());
        assertEquals(EnumMember.Type.Velveza, read.getMemType());
        assertEquals("127.0.0.1:8000", read.getHost());
        assertEquals("secret", read.getPw());
    }

    @Test
    public void addingTheSameAccountAgainUpdatesItsRow() {
        DBMember db = new DBMember(RuntimeEnvironment.getApplication());
        long first = db.add(nas("admin"));
        Member again = nas("admin");
        again.setSid("new-sid");
        // A second add of admin with a new sid is expected to return the first id and overwrite
        // the stored sid.
        long second = db.add(again);
        db.add(nas("guest"));

        assertEquals(first, second);
        assertEquals("new-sid", db.getMember(first).getSid());
        // admin and guest share one host id, so two accounts are listed for it.
        assertEquals(2, db.getMemberAccounts("00:11:22:33:44:55").size());
    }

    @Test
    public void removeAndCloudTypeQueries() {
        DBMember db = new DBMember(RuntimeEnvironment.getApplication());
        assertFalse(db.isDropbox());
        assertNull(db.getBoxNet());
        Member box = new Member(EnumMember.Type.BoxNet);
        // The BoxNet member gets the host id BoxNet.
        box.setHostId("BoxNet");
        long id = db.add(box);
        db.add(nas("admin"));

        assertTrue(db.isBoxnet());
        assertFalse(db.isGoogleDrive());
        assertEquals(Long.valueOf(id), db.getBoxNet().getId());
        db.remove(id);
        assertFalse(db.isBoxnet());
        // After the removal only the admin member remains.
        assertEquals(1, db.getMembers().size());
    }
}
