package cn.norvavio.moffice.open.sdk.interf;

import java.io.InputStream;

/**
 * The answer to one Request; the caller closes it.
 */
public interface IResponse {

    void close();

    InputStream getByteStream();

    long getContentLength();

    int getHttpCode();

    String getResult();

    boolean isSuccess();
}
