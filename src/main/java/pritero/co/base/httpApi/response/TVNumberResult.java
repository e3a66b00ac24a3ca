/*
 * Both values are Strings, so a number such as "007" keeps its leading zeros.
 */
package pritero.co.base.httpApi.response;

/**
 * 电视号与用户ID的对应 (v1/number/...).
 */
public class TVNumberResult {
    private String userId;
    private String number; // 电视号

    public String getUserId() {
        return userId;
    }

    public String getNumber() {
        return number;
    }
}
