/*
 * Holds one HTTP call's URL, method, headers, parameters and body settings, and is passed to
 * RequestPlugin.connect or asyncConnect.
 */
package cn.norvavio.moffice.open.sdk.interf;

import java.util.Map;

/**
 * One HTTP request handed to a RequestPlugin.
 */
public class Request {

    /**
     * Null until setUrl or a direct assignment sets it.
     */
    public String url;
    public RequestType mRequestType = RequestType.GET;
    /**
     * Keys the pending asynchronous call; each request has its own by default.
     */
    public Object mRequestTag = new Object();
    /**
     * Both maps start null, not empty.
     */
    public Map<String, String> mHeaders;
    public Map<String, String> mParams;
    /**
     * These four are private with getters only, so they read as null or false unless set from
     * inside the class.
     */
    private byte[] mParamBytes;
    private String mContentType;
    private String mRequestEncoding;
    private boolean mNoRequestEncoding;

    public void setRequestType(RequestType requestType) {
        this.mRequestType = requestType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getParamBytes() {
        return mParamBytes;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getRequestEncoding() {
        return mRequestEncoding;
    }

    public boolean isNoRequestEncoding() {
        return mNoRequestEncoding;
    }
}
