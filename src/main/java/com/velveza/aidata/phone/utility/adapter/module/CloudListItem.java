/*
 * Describes one entry in a list of storage accounts: its icon resource, account, host, names, and
 * its storage type kept both as an int and as an EnumMember.Type. Two static adapter methods build
 * these entries from Member records. Both pick the icon from the member's type and copy fields
 * across. The second also loads the current member from the database and drops entries that repeat
 * its cloud.
 */
package com.velveza.aidata.phone.utility.adapter.module;

import android.app.Activity;
import android.net.nsd.NsdServiceInfo;

import com.velveza.aidata.phone.AiDataApp;
import com.velveza.aidata.phone.enumeration.EnumMember;
import com.velveza.aidata.phone.module.Member;
import com.velveza.aidata.phone.utility.helper.db.DBMember;
import com.velveza.nasdata.R;

import java.util.ArrayList;

public class CloudListItem {
    private Integer mImage;
    private String mAccount;
    private String mHost;
    /**
     * Raw type value, while mCloudType holds the same type as an enum. Both adapters set both from
     * mem.getType().
     */
    private int mType;
    private EnumMember.Type mCloudType;
    /**
     * Public, and also reachable through getters and setters.
     */
    public String serverName;
    public String description;
    public String autoSignin;
    public String hostId;

    /**
     * Neither adapter fills this; it is set only through setServiceInfo.
     */
    private NsdServiceInfo serviceInfo;

    private long mId;

    private String mUserName;

    public CloudListItem() {

    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setServiceInfo(NsdServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public NsdServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setImage(int img) {
        mImage = img;
    }

    /**
     * Null until setImage is called, since the field is a boxed Integer.
     */
    public Integer getLogo() {
        return mImage;
    }

    public void setUserName(String name) {
        mUserName = name;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Stores the enum's int value, so getType returns a plain number whichever overload set it.
     */
    public void setType(EnumMember.Type type) {
        mType = type.getValue();
    }

    public int getType() {
        return mType;
    }

    /**
     * @param cloudType an {@link EnumMember.Type} or its integer value
     */
    public void setCloudType(Object cloudType) {
        // Any other argument type, null included, leaves the previous value in place.
        if (cloudType instanceof EnumMember.Type)
            mCloudType = (EnumMember.Type) cloudType;
        else if (cloudType instanceof Integer)
            mCloudType = EnumMember.Type.getKey((Integer) cloudType);
    }

    public EnumMember.Type getCloudType() {
        return mCloudType;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public String getHost() {
        return mHost;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setAutoSignin(String autoSignin) {
        this.autoSignin = autoSignin;
    }

    public String getAutoSignin() {
        return autoSignin;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostId() {
        return hostId;
    }

    /**
     * A null list gives an empty result. Any type without its own case, Velveza included, gets
     * favorite_img.
     */
    public static ArrayList<CloudListItem> adapter(ArrayList<Member> arrMem) {
        ArrayList<CloudListItem> arrItem = new ArrayList<CloudListItem>();
        CloudListItem item;
        if (arrMem != null) {
            for (Member mem : arrMem) {
                item = new CloudListItem();
                // getKey maps the stored int back to the enum, and the enum picks the icon.
                switch (EnumMember.Type.getKey(mem.getType())) {
                    case Dropbox:
                        item.setImage(R.drawable.ic_cloud_dropbox);
                        break;
                    case GoogleDrive:
                        item.setImage(R.drawable.ic_cloud_googledrive);
                        break;
                    case BoxNet:
                        item.setImage(R.drawable.ic_cloud_boxnet);
                        break;
                    case FTP:
                        item.setImage(R.drawable.ic_cloud_ftp);
                        break;
                    default:
                        item.setImage(R.drawable.favorite_img);
                        break;
                }
                // This overload copies every descriptive field, including description, auto
                // sign-in and host id.
                item.setAccount(mem.getAcct());
                item.setId(mem.getId());
                item.setUserName(mem.getUserName());
                item.setCloudType(mem.getType());
                item.setType(mem.getType());
                item.setHost(mem.getHost());
                item.setServerName(mem.getServerName());
                item.setDescription(mem.getDescription());
                item.setAutoSignin(mem.getAutoSignin());
                item.setHostId(mem.getHostId());

                arrItem.add(item);
            }
        }
        return arrItem;
    }

    /**
     * Two members count as the same cloud only when type, account, password, host and port code
     * are all equal. A null logged-in member never matches.
     */
    private static boolean isSameCloud(Member memLogin, Member mem) {
        if (memLogin != null) {
            if (memLogin.getMemType().equals(mem.getMemType())
                    && memLogin.getAcct().equals(mem.getAcct())
                    && memLogin.getPw().equals(mem.getPw())
                    && memLogin.getHost().equals(mem.getHost())
                    && memLogin
                    .getPortCode().equals(mem.getPortCode()))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Keeps the current member and drops other entries that point at the same cloud. If memCurrent
     * is null, no entry counts as the same and all are kept. The default icon here is
     * ic_cloud_velveza.
     */
    public static ArrayList<CloudListItem> adapter(Activity act,
                                                   ArrayList<Member> arrMem, boolean isCpMvTo) {
        ArrayList<CloudListItem> arrItem = new ArrayList<CloudListItem>();
        CloudListItem item;
        long id;

        // The current member id comes from the application object. Its full record is then loaded
        // through DBMember so the other members can be compared with it.
        AiDataApp app = (AiDataApp) act.getApplication();
        id = app.getCurrentMemberId();

        DBMember dbMember = new DBMember(act);
        Member memCurrent = dbMember.getMember(id);
        if (arrMem != null) {
            for (Member mem : arrMem) {
                // For example, if the current member is id 3 and member 7 has the same type,
                // account, password, host and port code, 3 is kept and 7 is dropped. Members
                // pointing anywhere else are kept.
                if (id == mem.getId() || !isSameCloud(memCurrent, mem)) { // skip other entries that duplicate the current cloud
                    item = new CloudListItem();
                    switch (EnumMember.Type.getKey(mem.getType())) {
                        case Dropbox:
                            item.setImage(R.drawable.ic_cloud_dropbox);
                            break;
                        case GoogleDrive:
                            item.setImage(R.drawable.ic_cloud_googledrive);
                            break;
                        case BoxNet:
                            item.setImage(R.drawable.ic_cloud_boxnet);
                            break;
                        case FTP:
                            item.setImage(R.drawable.ic_cloud_ftp);
                            break;
                        default:
                            // This default icon differs from the one used by the one-argument
                            // adapter.
                            item.setImage(R.drawable.ic_cloud_velveza);
                            break;
                    }
                    item.setId(mem.getId());
                    item.setAccount(mem.getAcct());
                    // Sets the four-letter string "null", not a null reference. Server name, user
                    // name, type and host are copied, but auto sign-in and host id are left unset.
                    item.setDescription("null");
                    item.setServerName(mem.getServerName());
                    item.setUserName(mem.getUserName());
                    item.setCloudType(mem.getType());
                    item.setType(mem.getType());
                    item.setHost(mem.getHost());
                    arrItem.add(item);
                }
            }
        }
        return arrItem;
    }
}
