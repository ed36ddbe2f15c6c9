/*
 * Checks how InflaterHelper turns layout attribute strings into values. Hex color strings become
 * ARGB integers, and a hex string resource id becomes that string's text. Before each test,
 * PluginHelper is pointed at a resource proxy of the test application and InflaterHelper is
 * cleaned, so every lookup resolves against the app's own resources.
 */
package cn.norvavio.moffice.common.klayout.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import cn.norvavio.moffice.R;
import cn.norvavio.moffice.plugin.app.ResourceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Layout attribute strings turned into colors and text through the app's resource manager.
 */
@RunWith(RobolectricTestRunner.class)
public class InflaterHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PluginHelper.setResourceManager(ResourceHelper.getResourceProxy(app));
        // Runs after the resource manager is set, so each test starts from a cleaned
        // InflaterHelper that already uses the current proxy.
        InflaterHelper.clean();
    }

    @Test
    public void hexadecimalColorsAreParsed() {
        // A six-digit value gets an opaque alpha, so 0x00FF00 is expected as 0xFF00FF00. The
        // eight-digit 0x80FF0000 keeps its own 0x80 alpha.
        assertEquals(Integer.valueOf(0xFF00FF00), InflaterHelper.parseColor("0x00FF00"));
        assertEquals(Integer.valueOf(0x80FF0000), InflaterHelper.parseColor("0x80FF0000"));
    }

    @Test
    public void aHexadecimalStringIdResolvesToItsText() {
        // The id is written as "0x" plus its hex digits and must come back as the same text that
        // app.getString gives for it.
        assertEquals(app.getString(R.string.public_close),
                InflaterHelper.parseString("0x" + Integer.toHexString(R.string.public_close)));
    }
}
