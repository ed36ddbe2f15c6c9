package cn.norvavio.moffice.open.sdk.interf;

/**
 * A Callback that does nothing, so callers override only what they need.
 */
public class EmptyCallback<T> implements Callback<T> {

    @Override
    public void onSuccess(T t) {
    }

    @Override
    public void onFailed(T t, Throwable error) {
    }
}
