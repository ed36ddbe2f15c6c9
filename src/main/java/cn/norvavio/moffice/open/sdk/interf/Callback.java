package cn.norvavio.moffice.open.sdk.interf;

/**
 * Result of an asynchronous step, such as verifying the app key.
 */
public interface Callback<T> {

    void onSuccess(T t);

    void onFailed(T t, Throwable error);
}
