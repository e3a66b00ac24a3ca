/*
 * Holds one telephone fare balance in fen, set only from a response and read through its getter.
 */
package pritero.co.base.httpApi.response;

/**
 * 话费余额 (v1/member/info/{id}/meeting/telephonefare), in fen (1/100 yuan).
 */
public class UserFareResult {
    private long telephonefare;

    public long getTelephonefare() {
        return telephonefare;
    }
}
