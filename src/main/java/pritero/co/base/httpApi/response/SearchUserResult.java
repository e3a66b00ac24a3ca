/*
 * entries is null, not empty, when the answer lacks it; check before iterating.
 */
package pritero.co.base.httpApi.response;

import java.util.List;

/**
 * 用户搜索结果 (v1/users?filter_term=...).
 */
public class SearchUserResult {
    private List<UserInfoResult> entries;

    public List<UserInfoResult> getEntries() {
        return entries;
    }
}
