package cn.norvavio.moffice.open.sdk.interf;

/**
 * Follows an asynchronous request from its start to its response or error.
 */
public interface IRequestHandler {

    void startRequest(Request request);

    void requestFinish(Request request, IResponse response);

    void requestError(Request request, Exception e);
}
