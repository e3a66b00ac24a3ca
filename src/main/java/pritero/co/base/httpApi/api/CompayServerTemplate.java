/*
 * Queries the enterprise host for consultation lookup data, plus member, number, fare and SMS
 * operations. The consultation calls build their query by hand and send no token, while the
 * member, number and SMS calls pass the caller's token. Only sendSms sends a body. Each response
 * is parsed into the named result class and reaches the caller through the MyCallback wrapped in a
 * MyVolleyListener.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.request.SendSms;
import pritero.co.base.httpApi.response.AreasListResult;
import pritero.co.base.httpApi.response.AssociatorResult;
import pritero.co.base.httpApi.response.CompayListResult;
import pritero.co.base.httpApi.response.PersonListResult;
import pritero.co.base.httpApi.response.PublicResult;
import pritero.co.base.httpApi.response.ScheduleListResult;
import pritero.co.base.httpApi.response.ServerListResult;
import pritero.co.base.httpApi.response.TVNumberResult;
import pritero.co.base.httpApi.response.UserFareResult;

public class CompayServerTemplate extends BaseTemplate {
    public CompayServerTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object getServerList(MyCallback<ServerListResult> callback) {
        // The path stops at "time=" and the next line finishes the query, giving
        // v1/consultation/dataSources?time=0&category=CNSLTN_TYPE. getAreasList differs only in
        // category=AREAS.
        String url = getUrl("v1/consultation/dataSources?time=");

        url += "0&category=CNSLTN_TYPE";

        MyRequest<ServerListResult> mRequest = new MyRequest<ServerListResult>(null, url, ServerListResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getAreasList(MyCallback<AreasListResult> callback) {
        String url = getUrl("v1/consultation/dataSources?time=");

        url += "0&category=AREAS";

        MyRequest<AreasListResult> mRequest = new MyRequest<AreasListResult>(null, url, AreasListResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getCompayList(String mTypeId, String mAreasId, MyCallback<CompayListResult> callback) {
        // Both ids are joined without encoding. For example, type "3" and area "7" give
        // entities?offset=0&type=3&area=7. A null id becomes the text "null" through Java string
        // concatenation, and offset is always 0.
        String url = getUrl("v1/consultation/entities?offset=0&type=");
        url += mTypeId;

        url += "&area=" + mAreasId;

        MyRequest<CompayListResult> mRequest = new MyRequest<CompayListResult>(null, url, CompayListResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getPersonList(String companyId, MyCallback<PersonListResult> callback) {
        String url = getUrl("v1/consultation/entities/");
        // companyId becomes a path segment, giving
        // v1/consultation/entities/{companyId}/professors.
        url += companyId + "/professors";

        MyRequest<PersonListResult> mRequest = new MyRequest<PersonListResult>(null, url, PersonListResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getScheduleList(String professorId, String mDate, MyCallback<ScheduleListResult> callback) {
        String url = getUrl("v1/consultation/entities/");
        // The same entities/ prefix is reused, here with a professor id. mDate goes into the date
        // query value exactly as the caller passes it.
        url += professorId + "/schedules?date=" + mDate;

        MyRequest<ScheduleListResult> mRequest = new MyRequest<ScheduleListResult>(null, url, ScheduleListResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getAssociatorInfo(String token, String accountId, MyCallback<AssociatorResult> callback) {
        // accountId is the only variable part of the path. getUserFare extends this same path.
        String url = getUrl("v1/member/info/" + accountId);

        MyRequest<AssociatorResult> mRequest = new MyRequest<AssociatorResult>(token, url, AssociatorResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object createVNumber(String token, String userId, MyCallback<TVNumberResult> callback) {
        // The three number calls share the v1/number/{id}/ prefix and TVNumberResult. init and
        // number take a user id while userId takes the number, so passing the wrong kind of id
        // still builds a well-formed URL.
        String url = getUrl("v1/number/" + userId + "/init");

        MyRequest<TVNumberResult> mRequest = new MyRequest<TVNumberResult>(token, url, TVNumberResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getUserIdByNumber(String token, String vNumber, MyCallback<TVNumberResult> callback) {
        String url = getUrl("v1/number/" + vNumber + "/userId");

        MyRequest<TVNumberResult> mRequest = new MyRequest<TVNumberResult>(token, url, TVNumberResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getNumberByUserId(String token, String userId, MyCallback<TVNumberResult> callback) {
        String url = getUrl("v1/number/" + userId + "/number");

        MyRequest<TVNumberResult> mRequest = new MyRequest<TVNumberResult>(token, url, TVNumberResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object getUserFare(String token, String accountId, MyCallback<UserFareResult> callback) {
        // Adds /meeting/telephonefare to the member info path of getAssociatorInfo, keyed by the
        // same accountId.
        String url = getUrl("v1/member/info/" + accountId + "/meeting/telephonefare");

        MyRequest<UserFareResult> mRequest = new MyRequest<UserFareResult>(token, url, UserFareResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

    public Object sendSms(String token, SendSms sendSms, MyCallback<PublicResult> callback) {
        // This is the only call here with a body: the SendSms object, sent with the caller's
        // token.
        String url = getUrl("sms/invite/download");

        MyRequest<PublicResult> mRequest = new MyRequest<PublicResult>(token, url, sendSms, PublicResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }
}
