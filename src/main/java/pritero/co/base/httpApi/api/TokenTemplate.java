/*
 * Requests a token from the console host's oauth/token path, sending a Token body and parsing a
 * TokenResult for the callback.
 */
package pritero.co.base.httpApi.api;

import pritero.co.base.httpApi.impl.MyCallback;
import pritero.co.base.httpApi.impl.MyRequest;
import pritero.co.base.httpApi.impl.MyVolleyListener;
import pritero.co.base.httpApi.impl.VolleyClient;
import pritero.co.base.httpApi.request.Token;
import pritero.co.base.httpApi.response.TokenResult;

public class TokenTemplate extends BaseTemplate {
    public TokenTemplate(VolleyClient client, String server) {
        super(client);
        setServer(server);
    }

    public Object getToken(String authtype, Token token, MyCallback<TokenResult> callback) {
        String url = getUrl("oauth/token");

        // authtype goes in the first MyRequest argument, where other templates pass the caller's
        // token. Whatever MyRequest does with that value, it does with authtype here.
        MyRequest<TokenResult> mRequest = new MyRequest<TokenResult>(authtype, url, token, TokenResult.class, new MyVolleyListener(callback));
        return postRequest(mRequest);
    }

}
