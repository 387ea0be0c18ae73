/*
 * Stores saved accounts in one SQLite table and maps each row to a Member and back. COLUMNS fixes
 * the column order for both the table definition and the cursor reads, so query() can read every
 * field by its index. add() looks up an existing row first, either by id or by host id and
 * account, and updates it rather than inserting a second row. Every read goes through query(),
 * which orders rows by id, so the single-row lookups return the lowest matching id.
 */
package com.velveza.aidata.phone.utility.helper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveza.aidata.phone.AiDataConfig;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;

import java.util.ArrayList;

/**
 * The saved accounts, one Member a row in table Member. add() keeps one row for each account of a
 * host: a Member with an id, or with the host id and account of a saved row, updates that row.
 */
public class DBMember extends SQLiteOpenHelper {

	/**
	 * The position of each name is the cursor index used in query() and the column order built in
	 * onCreate(), so adding or moving a name shifts every index after it.
	 */
	private static final String[] COLUMNS = {"id", "type", "account", "password", "user_name", "sid", "host",
			"port", "encry", "cloud_id", "ddns", "wan_ip", "mac_array", "ip_array", "login_type", "host_id",
			"server_name", "description", "ssl_only", "auto_signin", "show_port", "serial", "wow_username",
			"wow_password"};

	public DBMember(Context context) {
		super(context, AiDataConfig.DB_NAME_MEMBER, null, AiDataConfig.DB_VER_MEMBER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id and type columns are spelled out here because the loop below starts at index 2.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + AiDataConfig.DB_TAB_MEMBER
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER");
		for (int i = 2; i < COLUMNS.length; i++) {
			// Index 8 is "encry", the only other INTEGER column, which query() reads with
			// getInt(8). All other columns are TEXT.
			sql.append(", ").append(COLUMNS[i]).append(i == 8 ? " INTEGER" : " TEXT");
		}
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and every saved account with it, then builds the
		// empty table again.
		db.execSQL("DROP TABLE IF EXISTS " + AiDataConfig.DB_TAB_MEMBER);
		onCreate(db);
	}

	//** Actions **//
	public long add(Member member) {
		// A Member with no id is matched on host id and account. A Member with an id is matched on
		// that id only.
		Member saved = member.getId() != null ? getMember(member.getId()) : getMember(member.getHostId(), member.getAcct());
		if (saved != null) {
			member.setId(saved.getId());
			// The caller's Member takes the saved row's id, so update() overwrites that row and
			// the caller sees the same id as the return value.
			update(member);
			return saved.getId();
		}
		// toValues() has no "id" entry, so AUTOINCREMENT assigns one. The new id is written back
		// into the Member.
		long id = getWritableDatabase().insert(AiDataConfig.DB_TAB_MEMBER, null, toValues(member));
		member.setId(id);
		return id;
	}

	public void update(Member member) {
		getWritableDatabase().update(AiDataConfig.DB_TAB_MEMBER, toValues(member), "id = ?",
				new String[]{String.valueOf(member.getId())});
	}

	public void remove(long id) {
		getWritableDatabase().delete(AiDataConfig.DB_TAB_MEMBER, "id = ?", new String[]{String.valueOf(id)});
	}

	public ArrayList<Member> getMembers() {
		return query(null, null);
	}

	public Member getMember(long id) {
		return first(query("id = ?", new String[]{String.valueOf(id)}));
	}

	public Member getMember(String hostId, String account) {
		// String.valueOf turns a null hostId or account into the text "null", and that text is
		// what gets matched.
		return first(query("host_id = ? AND account = ?", new String[]{String.valueOf(hostId), String.valueOf(account)}));
	}

	public ArrayList<Member> getMemberAccounts(String hostId) {
		return query("host_id = ?", new String[]{String.valueOf(hostId)});
	}

	public Member getBoxNet() {
		// Rows come back ordered by id, so this is the oldest saved BoxNet account, or null if
		// there is none.
		return first(ofType(EnumMember.Type.BoxNet));
	}

	public boolean isDropbox() {
		return !ofType(EnumMember.Type.Dropbox).isEmpty();
	}

	public boolean isBoxnet() {
		return !ofType(EnumMember.Type.BoxNet).isEmpty();
	}

	public boolean isGoogleDrive() {
		return !ofType(EnumMember.Type.GoogleDrive).isEmpty();
	}

	private ArrayList<Member> ofType(EnumMember.Type type) {
		return query("type = ?", new String[]{String.valueOf(type.getValue())});
	}

	private static Member first(ArrayList<Member> members) {
		return members.isEmpty() ? null : members.get(0);
	}

	private ArrayList<Member> query(String selection, String[] args) {
		ArrayList<Member> members = new ArrayList<>();
		Cursor c = getReadableDatabase().query(AiDataConfig.DB_TAB_MEMBER, COLUMNS, selection, args, null, null, "id");
		try {
			while (c.moveToNext()) {
				// The cursor indices follow COLUMNS, with 0 as id and 1 as type.
				Member m = new Member(c.getInt(1));
				m.setId(c.getLong(0));
				m.setAcct(c.getString(2));
				m.setPw(c.getString(3));
				m.setUserName(c.getString(4));
				m.setSid(c.getString(5));
				m.setHost(c.getString(6));
				m.setPort(c.getString(7));
				m.setEncry(c.getInt(8));
				m.setCloudId(c.getString(9));
				m.setDDNS(c.getString(10));
				m.setWanIp(c.getString(11));
				m.setMacArray(c.getString(12));
				m.setIpArray(c.getString(13));
				m.setLoginType(c.getString(14));
				m.setHostId(c.getString(15));
				m.setServerName(c.getString(16));
				m.setDescription(c.getString(17));
				m.setSSLOnly(c.getString(18));
				m.setAutoSignin(c.getString(19));
				m.setShowPort(c.getString(20));
				m.setSerial(c.getString(21));
				m.setWowUsername(c.getString(22));
				m.setWowPassword(c.getString(23));
				members.add(m);
			}
		} finally {
			c.close();
		}
		return members;
	}

	private static ContentValues toValues(Member m) {
		ContentValues v = new ContentValues();
		v.put("type", m.getType());
		v.put("account", m.getAcct());
		v.put("password", m.getPw());
		v.put("user_name", m.getUserName());
		v.put("sid", m.getSid());
		v.put("host", m.getHost());
		// The port is written from getPortCode(), while query() reads the same column back through
		// setPort().
		v.put("port", m.getPortCode());
		v.put("encry", m.getEncry());
		v.put("cloud_id", m.getCloudId());
		v.put("ddns", m.getDDNS());
		v.put("wan_ip", m.getWanIp());
		v.put("mac_array", m.getMacArray());
		v.put("ip_array", m.getIpArray());
		v.put("login_type", m.getLoginType());
		v.put("host_id", m.getHostId());
		v.put("server_name", m.getServerName());
		v.put("description", m.getDescription());
		v.put("ssl_only", m.getSSLOnly());
		v.put("auto_signin", m.getAutoSignin());
		v.put("show_port", m.getShowPort());
		v.put("serial", m.getSerial());
		v.put("wow_username", m.getWowUsername());
		v.put("wow_password", m.getWowPassword());
		return v;
	}
}
