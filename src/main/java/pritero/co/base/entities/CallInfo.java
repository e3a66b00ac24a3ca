/*
 * Plain holder for one call-history row. Each field mirrors a column of the table DBOpenHelper
 * creates, and nothing here checks or converts values.
 */
package pritero.co.base.entities;

/**
 * A row of the call history (ContentData.CallNearTableData).
 */
public class CallInfo {

    private String meetingId;
    /**
     * A long, to match the INTEGER MEETING_TIME column; the other times stay strings, like their
     * TEXT columns.
     */
    private long mettingTime;
    private String name;
    private String answerState;
    private String updataTime;
    /**
     * 0 when never set, the same as the column's DEFAULT 0.
     */
    private int count;
    /**
     * Kept as one string, as stored in the TEXT MEMBERS column; this class never splits it.
     */
    private String members;
    private String avatarUrl;

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public long getMettingTime() {
        return mettingTime;
    }

    public void setMettingTime(long mettingTime) {
        this.mettingTime = mettingTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnswerState() {
        return answerState;
    }

    public void setAnswerState(String answerState) {
        this.answerState = answerState;
    }

    public String getUpdataTime() {
        return updataTime;
    }

    public void setUpdataTime(String updataTime) {
        this.updataTime = updataTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
