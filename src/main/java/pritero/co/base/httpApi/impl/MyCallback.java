/*
 * Callers implement this once per API call and MyVolleyListener invokes it; onSuccess gets null
 * when the answer body was empty.
 */
package pritero.co.base.httpApi.impl;

/**
 * Answer of one API call, delivered on the main thread: onSuccess or onError, then onFinish.
 */
public interface MyCallback<T> {

    void onSuccess(T result);

    void onError(MyErrorMessage errorMessage);

    void onFinish();
}
