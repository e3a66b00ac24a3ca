/*
 * Plain holder for one contact row, with fields mirroring the columns DBOpenHelper creates for
 * contacts; no value is checked or converted here.
 */
package pritero.co.base.entities;

/**
 * A row of the contacts table (ContentData.CallContactsTableData).
 */
public class ContactsInfo {

    /**
     * The USER_ID column has no UNIQUE constraint, so the same id can appear in several rows.
     */
    private String userId;
    private String name;
    private String remark;
    private String tvNumber;
    private String headUrl;
    /**
     * Both times are strings, like the TEXT columns UPDATA_TIME and SAVE_TIME.
     */
    private String updatatime;
    private String savetime;
    /**
     * The three flags sit in INTEGER columns that default to 0, the stored form of false.
     */
    private boolean friend;
    private boolean usually;
    private boolean isTV;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTvNumber() {
        return tvNumber;
    }

    public void setTvNumber(String tvNumber) {
        this.tvNumber = tvNumber;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getUpdatatime() {
        return updatatime;
    }

    public void setUpdatatime(String updatatime) {
        this.updatatime = updatatime;
    }

    public String getSavetime() {
        return savetime;
    }

    public void setSavetime(String savetime) {
        this.savetime = savetime;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public boolean isUsually() {
        return usually;
    }

    public void setUsually(boolean usually) {
        this.usually = usually;
    }

    public boolean isTV() {
        return isTV;
    }

    public void setTV(boolean TV) {
        isTV = TV;
    }
}
