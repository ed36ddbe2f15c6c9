package cn.norvavio.moffice.open.sdk.interf;

import java.io.IOException;

/**
 * The network layer that plugin downloads and signature checks go through.
 */
public abstract class RequestPlugin {

    public abstract IResponse connect(Request request) throws IOException;

    public abstract void asyncConnect(Request request, IRequestHandler handler);
}
