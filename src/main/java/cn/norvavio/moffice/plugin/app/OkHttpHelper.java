package cn.norvavio.moffice.plugin.app;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.norvavio.moffice.open.sdk.encrypt.DefaultObfuscator;
import cn.norvavio.moffice.open.sdk.interf.IRequestHandler;
import cn.norvavio.moffice.open.sdk.interf.IResponse;
import cn.norvavio.moffice.open.sdk.interf.ParamParser;
import cn.norvavio.moffice.open.sdk.interf.Request;
import cn.norvavio.moffice.open.sdk.interf.RequestPlugin;
import cn.norvavio.moffice.open.sdk.interf.RequestType;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OkHttpHelper extends RequestPlugin {
    final static String TAG = OkHttpHelper.class.getName();
    /**
     * Connect timeout in seconds; read and write timeouts keep OkHttp's builder defaults.
     */
    private static final int TIME_OUT = 20;
    private static OkHttpClient client;
    /**
     * Maps mRequestTag.hashCode() to the enqueued Call and is locked on itself, because the OkHttp
     * callbacks run on dispatcher threads. Two tags with equal hashes share one slot, so the later
     * call replaces the earlier entry.
     */
    final SparseArray<Call> pendingCalls = new SparseArray<>();
    static byte[] generateBodyContent(Request request, byte[] paramBytes) {
        DefaultObfuscator obfuscator = new DefaultObfuscator();
        byte[] realBytes = obfuscator.encryptBody(paramBytes);
        if (realBytes == null) {
            realBytes = new byte[0];
        }
        return realBytes;
    }

    /**
     * Turns the form string into bytes with the media type's charset before the same encryptBody
     * step. If that charset name is unsupported, formBytes stays null and is passed on as null.
     */
    static byte[] generateBodyContent(Request request, String form, MediaType mediaType) {
        Charset charset = getCharset(mediaType);
        byte[] formBytes = null;
        try {
            formBytes = form.getBytes(charset.displayName());
        } catch (UnsupportedEncodingException e) {
        }
        byte[] realBytes = new DefaultObfuscator().encryptBody(formBytes);
        if (realBytes == null) {
            realBytes = new byte[0];
        }
        return realBytes;
    }

    // falls back to UTF-8 when no media type is given
    private static Charset getCharset(MediaType mediaType) {
        // mediaType.charset(UTF_8) also yields UTF-8 when the type carries no charset parameter.
        return mediaType != null ? mediaType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
    }

    /**
     * Adapts an OkHttp Response to IResponse. The body text is cached in mResult because an OkHttp
     * body can be read only once, so repeated getResult calls return the same string.
     */
    static class OKHttpResponse implements IResponse {

        private Exception mThrowable;
        private Response mResponse;
        private String mResult;

        OKHttpResponse(Response response) {
            this.mResponse = response;
        }

        @Override
        public void close() {
            try {
                if (mResponse != null) {
                    mResponse.close();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public InputStream getByteStream() {
            if (mResponse == null) {
                return null;
            }
            ResponseBody body = mResponse.body();
            if (body == null) {
                return null;
            }
            // The stream reads straight from the body's source, so it cannot be used once close()
            // has run.
            return body.source().inputStream();
        }

        @Override
        public long getContentLength() {
            if (mResponse == null) {
                return -1;
            }
            Headers headers = mResponse.headers();
            if (headers == null) {
                return -1;
            }
            // Returns -1 when there is no response, and 0 when the header is missing or not a
            // number. For example, "1024" gives 1024 and "abc" gives 0.
            String contentLength = headers.get("Content-Length");
            long result = 0;
            try {
                if(!TextUtils.isEmpty(contentLength)) {
                    result = Long.valueOf(contentLength);
                }
            } catch(Exception e) {

            }

            return result;
        }

        @Override
        public int getHttpCode() {
            if (mResponse == null) {
                // 0 marks a missing response, apart from any real HTTP status.
                return 0;
            }
            return mResponse.code();
        }

        public Throwable getParseError() {
            return mThrowable;
        }


        @Override
        public String getResult() {
            try {
                ResponseBody body = mResponse.body();
                if (body == null) {
                    return null;
                }
                if (mResult == null) {
                    // The first call consumes the body. On failure the exception is stored in
                    // mThrowable for getParseError and null is returned.
                    mResult = body.string();
                    if (mResult == null) {
                        mResult = "";
                    }
                }
                return mResult;
            } catch (Exception e) {
                mThrowable = e;
                if(CustomAppConfig.isDebugLogWork()) {
                    Log.e(TAG, "getResult error:", e);
                }
            }
            return null;
        }

        @Override
        public boolean isSuccess() {
            // True only when a body exists and the status is in 200–299.
            return mResponse.body() != null && mResponse.isSuccessful();
        }

    }
    /**
     * Builds the shared client once with double-checked locking. The dispatcher's executor has no
     * core threads, creates up to 100 on demand and drops idle ones after 60 seconds. Its
     * SynchronousQueue holds no backlog, so every task needs an idle or new thread. Threads are
     * named "OkHttp Dispatcher" and are not daemons.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (OkHttpHelper.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
                    builder.dispatcher(new Dispatcher(
                            new ThreadPoolExecutor(0, 100, 60, TimeUnit.SECONDS,
                                    new SynchronousQueue<Runnable>(), Util.threadFactory("OkHttp Dispatcher", false))));
                    client = builder.build();
                }
            }
        }
        return client;
    }

    private final OkHttpClient okHttpClient;

    public OkHttpHelper() {
        // Every instance reuses the one client, so its connection pool and dispatcher are shared.
        okHttpClient = getClient();
    }

    /**
     * Sets the URL and adds each header whose value is non-null. addHeader appends rather than
     * replaces, so repeated names all go out. Returns the same builder.
     */
    private okhttp3.Request.Builder addUrlAndHeaders(okhttp3.Request.Builder builder, Request request) {
        builder.url(request.url);
        if (request.mHeaders != null && request.mHeaders.size() > 0) {
            Set<Map.Entry<String,String>> entrySet = request.mHeaders.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String value = entry.getValue();
                if (value != null) {
                    String key = entry.getKey();

                    builder.addHeader(key, value);

                }
            }
        }
        return builder;
    }

    @Override
    public void asyncConnect(final Request request, final IRequestHandler handler) {
        okhttp3.Request.Builder builder;
        // Anything other than GET, POST, PUT or HEAD is sent as DELETE here. connect instead
        // falls back to GET.
        if (request.mRequestType == RequestType.GET) {
            builder = createOkHttpGetBuilder(request);
        } else if (request.mRequestType == RequestType.POST) {
            builder = createOkHttpPostBuilder(request);
        } else if (request.mRequestType == RequestType.PUT) {
            builder = createOkHttpPutBuilder(request);
        } else if (request.mRequestType == RequestType.HEAD) {
            builder = createOkHttpHeaderBuilder(request);
        } else {
            builder = createOkHttpDeleteBuilder(request);
        }

        okhttp3.Request httpRequest = builder.build();

        // perform the HTTP call
        final Call call = okHttpClient.newCall(httpRequest);

        // The handler gets startRequest before the call is queued. The call goes into pendingCalls
        // before enqueue, so neither callback can run ahead of the put.
        if (handler != null) {
            handler.startRequest(request);
        }
        synchronized (pendingCalls) {
            pendingCalls.put(request.mRequestTag.hashCode(), call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The pending entry is dropped first. When call.isCanceled() holds, the handler gets no
                // error callback.
                synchronized (pendingCalls) {
                    pendingCalls.remove(request.mRequestTag.hashCode());
                }
                if (call.isCanceled()) {
                    return;
                } else {

                    if (handler != null) {
                        handler.requestError(request, e);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                OKHttpResponse response = null;
                try {
                    if (httpResponse != null) {
                        // When isSuccessful() is false the response becomes an error carrying the code, and
                        // requestFinish is not called.
                        if (!httpResponse.isSuccessful()) {
                            httpResponse.close();
                            onFailure(call, new IOException("http error, error code is " + httpResponse.code()));
                            return;
                        }
                        response = new OKHttpResponse(httpResponse);
                        Throwable parserError = response.getParseError();
                        if (parserError != null) {
                            onFailure(call, new IOException(parserError));
                            return;
                        }
                        // requestFinish runs before the finally block closes the response, so the
                        // handler must consume the body inside this callback.
                        if (handler != null) {
                            handler.requestFinish(request, response);
                        }
                        synchronized (pendingCalls) {
                            pendingCalls.remove(request.mRequestTag.hashCode());
                        }
                    } else {

                        onFailure(call, new IOException("http error, response is null"));
                    }
                } catch (Exception e) {
                    onFailure(call,new IOException("http error, error: " + e.getMessage()));

                }finally {
                    if (response != null) {
                        response.close();
                    }
                }

            }
        });
    }

    /**
     * Form path of generateRequestBody: encodes mParams with buildParamForm, then converts the
     * string with mediaType's charset and passes it through generateBodyContent.
     */
    public byte[] buildFormRequestBody(Request request, MediaType mediaType) {
        String form = buildParamForm(request.mParams);
        return generateBodyContent(request, form, mediaType);
    }

    /**
     * Values are URL-encoded in UTF-8, and order follows the map's iteration. E.g. {a=1, b=null}
     * gives "a=1&b=". A null or empty map gives "".
     */
    public static String buildParamForm(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }

        StringBuilder urlSb = new StringBuilder();
        boolean first = true;
        Set<String> keys = params.keySet();
        for (String key : keys) {
            String value = params.get(key);
            if (value == null) {
                value = "";
            }

            if (first) {
                // Keys are appended as they are; only values go through ParamParser.encode.
                urlSb.append(key);
                first = false;
            } else {
                urlSb.append('&');
                urlSb.append(key);
            }

            urlSb.append('=');
            urlSb.append(ParamParser.encode(value));
        }
        return urlSb.toString();
    }


    /**
     * The content type comes from the first source present: a Content-Type header matched ignoring
     * case, else request.getContentType(), else getSuggestContentType. With a header, the body is
     * created with a null content type, so the header from addUrlAndHeaders is what is sent and
     * the parsed type only picks the form charset. For example, header "application/json" has no
     * charset, so "application/json;charset=utf-8" is used for that choice.
     */
    public RequestBody buildRequestBody(Request request) {
        boolean hasSetContentType = false;
        RequestBody body = null;
        String contentTypeFromHeaders = getValueWithKeyIgnoreCase(request.mHeaders, "Content-Type");
        if (!TextUtils.isEmpty(contentTypeFromHeaders)) {
            // content type to object
            final String WPS3_CONTENT_TYPE = "wps3-Content-Type";
            // The marker value "wps3-Content-Type" skips parsing, so a form body is encoded in
            // UTF-8.
            if (contentTypeFromHeaders.equals(WPS3_CONTENT_TYPE)) {
                body = generateRequestBody(null, null, request);
            } else {
                MediaType suggestMediaType = MediaType.parse(contentTypeFromHeaders);

                if (suggestMediaType.charset(null) == null) {
                    suggestMediaType = MediaType.parse(contentTypeFromHeaders + buildRequestEncoding(request));
                }

                body = generateRequestBody(null, suggestMediaType, request);
            }
            hasSetContentType = true;
        }

        if (!hasSetContentType) {
            String strReqEncoding = buildRequestEncoding(request);

            // use the default contentType
            MediaType suggestMediaType;
            String paramContentType = request.getContentType();
            if (!TextUtils.isEmpty(paramContentType)) {
                // For example, getContentType() "text/plain" with the default encoding gives
                // "text/plain;charset=utf-8", which becomes the body's content type.
                suggestMediaType = MediaType.parse(paramContentType + strReqEncoding);
            } else {
                suggestMediaType = getSuggestContentType(request, strReqEncoding);
            }

            body = generateRequestBody(suggestMediaType, suggestMediaType, request);
        }
        return body;
    }

    /**
     * E.g. "UTF-8" gives ";charset=utf-8". An empty or null encoding ends as ";charset=utf-8"
     * too, or as "" when isNoRequestEncoding() holds.
     */
    public String buildRequestEncoding(Request request) {
        String strReqEncoding;
        String reqEncoding = request.getRequestEncoding();
        if(!TextUtils.isEmpty(reqEncoding)) {
            strReqEncoding = ";charset=" + reqEncoding.toLowerCase();
        } else {
            strReqEncoding = request.isNoRequestEncoding() ? "" : null;
        }

        if(strReqEncoding == null) {
            strReqEncoding = ";charset=utf-8";
        }
        return strReqEncoding;
    }

    /**
     * Raw parameter bytes win over mParams when both are set. suggestReqCT becomes the body's
     * content type; mediaType only decides the charset used to encode the form.
     */
    private RequestBody generateRequestBody(MediaType suggestReqCT, MediaType mediaType, Request request) {
        RequestBody body;
        if (request.getParamBytes() != null) {
                byte[] paramsBytes = generateBodyContent(request, request.getParamBytes());
                body = RequestBody.create(suggestReqCT, paramsBytes, 0, paramsBytes.length);
        } else {
            byte[] paramsBytes = buildFormRequestBody(request, mediaType);
            body = RequestBody.create(suggestReqCT, paramsBytes, 0, paramsBytes.length);
        }
        return body;
    }

    /**
     * DELETE, like PUT below, carries mParams as an OkHttp FormBody. Unlike POST, both skip
     * generateBodyContent and ignore getParamBytes.
     */
    private okhttp3.Request.Builder createOkHttpDeleteBuilder(Request request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        this.addUrlAndHeaders(builder, request);
        builder.method("DELETE", this.createFormBody(request));
        return builder;
    }


    /**
     * No method is set, so the builder's default of GET applies and no body is sent.
     */
    private okhttp3.Request.Builder createOkHttpGetBuilder(Request request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        this.addUrlAndHeaders(builder, request);
        return builder;
    }

    private okhttp3.Request.Builder createOkHttpHeaderBuilder(Request request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        this.addUrlAndHeaders(builder, request);
        // HEAD needs a null body.
        builder.method("HEAD", null);
        return builder;
    }

    private okhttp3.Request.Builder createOkHttpPostBuilder(Request request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        this.addUrlAndHeaders(builder, request);
        RequestBody body = this.buildRequestBody(request);
        builder.method("POST", body);
        return builder;
    }

    private okhttp3.Request.Builder createOkHttpPutBuilder(Request request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        this.addUrlAndHeaders(builder, request);
        builder.method("PUT", this.createFormBody(request));
        return builder;
    }

    /**
     * Picks octet-stream for raw bytes and form-urlencoded otherwise, then appends the charset
     * suffix. For example, ";charset=utf-8" with no raw bytes gives
     * "application/x-www-form-urlencoded;charset=utf-8".
     */
    private MediaType getSuggestContentType(Request request, String charset) {
        MediaType suggestReqCT;
        if (request.getParamBytes() != null) {
            suggestReqCT = MediaType.parse("application/octet-stream" + charset);
        } else {
            suggestReqCT = MediaType.parse("application/x-www-form-urlencoded" + charset);
        }
        return suggestReqCT;
    }

    /**
     * Returns the value of the first key, in the map's iteration order, that equals key ignoring
     * case; for example, "content-type" matches "Content-Type". Empty keys are skipped, and null
     * means no match.
     */
    private String getValueWithKeyIgnoreCase(Map<String, String> headers, String key) {
        if(TextUtils.isEmpty(key) || headers == null || headers.isEmpty()) {
            return null;
        }

        String lowerCaseKey = key.toLowerCase();
        Set<String> keySet = headers.keySet();
        for(String item : keySet) {
            if(TextUtils.isEmpty(item)) {
                continue;
            }

            if(lowerCaseKey.equals(item.toLowerCase())) {
                return headers.get(item);
            }
        }

        return null;
    }

    /**
     * Entries with null values are left out. A null key with a non-null value throws
     * NullPointerException.
     */
    private FormBody createFormBody(Request request) {
        FormBody.Builder builder = new FormBody.Builder();

        if (request.mParams != null && request.mParams.size() > 0) {
            Set<Map.Entry<String, String>> entrySet = request.mParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                if (entry.getValue() != null) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    Objects.requireNonNull(key, "name == null");
                    Objects.requireNonNull(value, "value == null");
                    // form-encode names and values with the builder's charset
                    builder.add(key, value);
                }
            }
        }
        return builder.build();
    }


    /**
     * Runs the call on the calling thread and throws IOException on a network failure. Any HTTP
     * status is wrapped without checking, and the call is not tracked in pendingCalls. The caller
     * must close the returned response, and types not listed fall back to GET.
     */
    @Override
    public IResponse connect(Request request) throws IOException {
        okhttp3.Request.Builder builder;
        if (request.mRequestType == RequestType.POST) {
            builder = createOkHttpPostBuilder(request);
        } else if (request.mRequestType == RequestType.PUT) {
            builder = createOkHttpPutBuilder(request);
        } else if (request.mRequestType == RequestType.DELETE) {
            builder = createOkHttpDeleteBuilder(request);
        } else if (request.mRequestType == RequestType.HEAD) {
            builder = createOkHttpHeaderBuilder(request);
        } else {
            builder = createOkHttpGetBuilder(request);
        }

        okhttp3.Request httpRequest = builder.build();
        Response httpResponse = okHttpClient.newCall(httpRequest).execute();
        return new OKHttpResponse(httpResponse);
    }
}
