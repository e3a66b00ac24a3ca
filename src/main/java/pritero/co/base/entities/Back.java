/*
 * Callback types for asynchronous calls. Callback reports bare success and Result<T> delivers a
 * value; both report failures as an int code and a message.
 */
package pritero.co.base.entities;

public class Back {
    public static abstract class Callback {
        public abstract void onSuccess();

        public abstract void onError(int code, String message);
    }

    public static abstract class Result<T> {
        public abstract void onSuccess(T result);

        public abstract void onError(int code, String message);
    }
}
