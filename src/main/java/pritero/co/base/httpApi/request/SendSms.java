/*
 * Holds the invitee's name and phone number through setters only.
 */
package pritero.co.base.httpApi.request;

/**
 * Body of an SMS download invitation (POST sms/invite/download).
 */
public class SendSms {
    private String name;
    private String phone;

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
