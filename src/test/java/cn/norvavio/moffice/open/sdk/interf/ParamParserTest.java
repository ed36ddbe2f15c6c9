package cn.norvavio.moffice.open.sdk.interf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * The form text that ParamParser builds, read back the way a server reads it.
 */
public class ParamParserTest {

    private static Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a&b=c d");
        params.put("name", "Grüße.docx");
        return params;
    }

    private static void assertReadBack(HttpUrl url) {
        assertEquals(2, url.querySize());
        assertEquals("a&b=c d", url.queryParameter("q"));
        assertEquals("Grüße.docx", url.queryParameter("name"));
    }

    @Test
    public void formBodyKeepsValuesWithReservedCharacters() {
        // a form body is read with the same rules as a query
        assertReadBack(HttpUrl.get("http://127.0.0.1/check?" + ParamParser.buildParamForm(params())));
    }
}
