/*
 * Drives the app's real HTTP templates, taken from MyApplication's ApiTemplate, against the shared
 * StubServer. It checks the order of callbacks and the data they carry. Every request gets its own
 * Call recorder, whose await pumps the main looper until onFinish has been recorded. Because the
 * server keeps its state across tests in the JVM, each test uses its own account, and a second
 * registration of the same email must fail.
 */
package pritero.co.base.httpApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pritero.co.TestEnv;
import pritero.co.base.base.MyApplication;
import pritero.co.base.httpApi.api.ApiTemplate;
import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyErrorMessage;
import pritero.co.base.httpApi.request.Login;
import pritero.co.base.httpApi.request.QueryParameter;
import pritero.co.base.httpApi.request.Register;
import pritero.co.base.httpApi.response.LoginResult;
import pritero.co.base.httpApi.response.RegisterResult;
import pritero.co.base.httpApi.response.SearchUserResult;
import pritero.co.base.httpApi.response.TVNumberResult;
import pritero.co.stubserver.StubServer;

/** The real templates and Volley against the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTemplateTest {

    private StubServer server;
    private ApiTemplate api;

    @Before
    public void setUp() {
        // Fetching the server here also sets the proxy properties before any request is sent.
        server = TestEnv.server();
        api = MyApplication.getInstance().getmApi();
    }

    /** Records what a request's callback saw. */
    static class Call<T> implements MyCallback<T> {
        /**
         * Callback names in arrival order. Tests compare the whole list, so exactly one of success
         * or error must come, and it must come before finish.
         */
        final List<String> events = new ArrayList<>();
        T result;
        String error;

        @Override
        public void onSuccess(T r) {
            result = r;
            events.add("success");
        }

        @Override
        public void onError(MyErrorMessage message) {
            error = message.getMessage();
            events.add("error");
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }

        /**
         * Returns this so that a test can chain await and then read result, error or events.
         */
        Call<T> await() {
            TestEnv.await("the answer", () -> events.contains("finish"));
            return this;
        }
    }

    private Register register(String email) {
        Register register = new Register();
        register.setEmail(email);
        register.setName("TV device");
        register.setPassword("secret");
        return register;
    }

    @Test
    public void aDeviceAccountRegistersThenLogsIn_andCannotRegisterTwice() {
        Call<RegisterResult> first = new Call<>();
        api.getDataTemplate().register(null, register("device-a"), first);
        // Exactly success then finish, with no error recorded.
        assertEquals(List.of("success", "finish"), first.await().events);

        Call<RegisterResult> again = new Call<>();
        api.getDataTemplate().register(null, register("device-a"), again);
        // Registering the same email again must give error then finish, and the message must
        // contain the server's text for an account that already exists.
        assertEquals(List.of("error", "finish"), again.await().events);
        assertTrue(again.error, again.error.contains("此帐号已经注册"));

        Login login = new Login();
        login.setEmail("device-a");
        login.setPassword("secret");
        Call<LoginResult> in = new Call<>();
        api.getDataTemplate().login(login, in);
        LoginResult result = in.await().result;
        // The id and token are issued by the stub; the name must come back as the one given at
        // registration.
        assertNotNull(result.getId());
        assertNotNull(result.getToken());
        assertEquals("TV device", result.getName());
    }

    @Test
    public void aServerErrorReachesOnErrorWithTheServersMessage_andOnFinishRuns() {
        // addUser creates the account directly on the stub, so only the wrong password is under
        // test.
        server.addUser("device-b", "secret", "TV device", null);
        Login login = new Login();
        login.setEmail("device-b");
        login.setPassword("wrong");
        Call<LoginResult> in = new Call<>();
        api.getDataTemplate().login(login, in);
        assertEquals(List.of("error", "finish"), in.await().events);
        assertTrue(in.error.length() > 0);
        // The message handed to onError must be the server's own text, not a Volley error or an
        // exception description.
        assertTrue(in.error, !in.error.contains("Volley") && !in.error.contains("Exception"));
    }

    @Test
    public void dialLookups_phoneFindsTheUser_aTvNumberMapsBack_anUnknownNumberHasNoUser() {
        String userId = server.addUser("phone-user", "pw", "Wang", "13912345678");
        // The token the stub issued for this user; the authenticated lookups below send it.
        String token = server.tokenFor(userId);

        QueryParameter query = new QueryParameter();
        query.setFilter_term("13912345678");
        Call<SearchUserResult> search = new Call<>();
        api.getDataTemplate().searchUser(token, query, search);
        SearchUserResult found = search.await().result;
        assertEquals(1, found.getEntries().size());
        assertEquals(userId, found.getEntries().get(0).getId());

        Call<TVNumberResult> created = new Call<>();
        api.getCompayServerTemplate().createVNumber(token, userId, created);
        String number = created.await().result.getNumber();
        // The stub hands out eight-character TV numbers; getUserIdByNumber must then map that
        // number back to the same user.
        assertEquals(8, number.length());

        Call<TVNumberResult> byNumber = new Call<>();
        api.getCompayServerTemplate().getUserIdByNumber(token, number, byNumber);
        assertEquals(userId, byNumber.await().result.getUserId());

        Call<TVNumberResult> unknown = new Call<>();
        api.getCompayServerTemplate().getUserIdByNumber(token, "00000000", unknown);
        // An unknown number still reaches onSuccess, since result is dereferenced here, but it
        // carries no user id.
        assertNull(unknown.await().result.getUserId());
    }
}
