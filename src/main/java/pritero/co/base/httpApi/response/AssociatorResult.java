/*
 * Exposes only the level. If the answer lacks it, the int stays 0, meaning not a VIP.
 */
package pritero.co.base.httpApi.response;

/**
 * 会员信息 (v1/member/info/{accountId}). A level above 0 is a VIP.
 */
public class AssociatorResult {
    private int level; // 会员等级

    public int getLevel() {
        return level;
    }
}
