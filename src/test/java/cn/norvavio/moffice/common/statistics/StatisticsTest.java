/*
 * Follows usage statistics from a docx opened through SdkLauncher, with a RecordingHandler as its
 * stat handler, and checks which events reach that handler. With consent, an open event and an
 * open result arrive. Without consent, or with support_stat false in the cached config file, the
 * handler records nothing. setUp clears KStatAgent's static consent, so each test reads the
 * consent it set itself. A last test checks that AcrossProtocol.call returns even when the
 * provider throws.
 */
package cn.norvavio.moffice.common.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvavio.moffice.common.statistics.core.AcrossProtocol;
import cn.norvavio.moffice.common.statistics.core.KStatProvider;
import cn.norvavio.moffice.open.sdk.WPSView;
import cn.norvavio.moffice.plugin.flavor.secret.UserSecretManager;
import cn.norvavio.moffice.sdk.launcher.SdkLauncher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Usage statistics from opening a document to the stat handler that the SDK caller sets: only with
 * consent and only while the settings support statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    /** The SDK caller's handler: keeps the parameters of each event by name. */
    public static class RecordingHandler extends BaseStatProxyHandler {
        /**
         * Keyed by event name, so a repeated event keeps only its last parameters. Each map is
         * copied, so later changes by the sender do not alter what was recorded.
         */
        final Map<String, Map<String, String>> events = new HashMap<>();

        @Override
        public void event(String key, Map<String, String> map) {
            events.put(key, new HashMap<>(map));
        }

        @Override
        public void openResult(HashMap<String, String> map) {
            // The open result has no event key of its own, so it is stored under "openResult" next
            // to the named events.
            events.put("openResult", new HashMap<>(map));
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        stubhost.PluginDownloadHost.start(app);
        // a new process: no consent read yet
        ReflectionHelpers.setStaticField(KStatAgent.class, "agreeUserSecret", null);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly.
     * The opened document's name showing is taken as the sign that loading is done.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The SDK caller opens a .docx in its activity with its stat handler, until the document shows. */
    private RecordingHandler openDocument() throws Exception {
        File file = new File(tmp.getRoot(), "report.docx");
        // A minimal docx: a zip holding only word/document.xml with one run of text. The consent
        // test expects this to be reported with type writer.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write("<w:document><w:body><w:p><w:r><w:t>Hello</w:t></w:r></w:p></w:body></w:document>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        RecordingHandler handler = new RecordingHandler();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<WPSView> view = new AtomicReference<>();
        // create hands the view to the consumer. The next line calls view.get() directly, so the
        // view must already be set when create returns.
        new SdkLauncher().file(file.getAbsolutePath()).stat(handler).toLaunchOptions().create(host, view::set);
        host.setContentView(view.get());
        view.get().load();
        // Polls up to 200 rounds with 50 ms sleeps, about 10 seconds. Each round runs the main
        // looper's queued tasks, so posted work can go on until the file name shows.
        for (int i = 0; i < 200 && !shows(view.get(), "report.docx"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(shows(view.get(), "report.docx"));
        // One more idle after the name appears, so that events posted along with the display reach
        // the handler before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void withConsentOpenDocumentAndResultReachTheCallersHandler() throws Exception {
        UserSecretManager.setUserSecretAgreesNoBroadcast(app, true);
        RecordingHandler handler = openDocument();

        Map<String, String> open = handler.events.get("lite_openfile");
        // The failure message prints every recorded event, so a failure shows what arrived
        // instead.
        assertNotNull(handler.events.toString(), open);
        assertEquals("writer", open.get("type"));
        Map<String, String> result = handler.events.get("openResult");
        assertNotNull(handler.events.toString(), result);
        assertEquals("success", result.get("result"));
    }

    @Test
    public void withoutConsentNothingReachesIt() throws Exception {
        UserSecretManager.setUserSecretAgreesNoBroadcast(app, false);
        // "{}" is the string form of an empty HashMap: no event reached the handler, not even the
        // open result.
        assertEquals("{}", openDocument().events.toString());
    }

    @Test
    public void withStatisticsOffInTheSettingsNothingReachesIt() throws Exception {
        UserSecretManager.setUserSecretAgreesNoBroadcast(app, true);
        // Files.write does not create folders, so this relies on the folder existing after the
        // host start in setUp. The host is started again after writing, so that it reads
        // support_stat false.
        File dir = new File(app.getCacheDir(), "wps_lite_flavor");
        Files.write(new File(dir, "wps_lite_config.temp").toPath(),
                "{\"support_stat\":\"false\"}".getBytes(StandardCharsets.UTF_8));
        stubhost.PluginDownloadHost.start(app);
        assertEquals("{}", openDocument().events.toString());
    }

    /** A call to a statistics provider that fails, as one that is not there, returns to the caller. */
    @Test
    public void aCallThatTheProviderFailsReturns() throws Exception {
        // Registers a provider at the authority that AcrossProtocol uses. Its call throws the same
        // exception an unknown authority gives.
        ShadowContentResolver.registerProviderInternal(AcrossProtocol.getUri(app).getAuthority(), new KStatProvider() {
            @Override
            public Bundle call(String method, String arg, Bundle extras) {
                throw new IllegalArgumentException("Unknown authority");
            }
        });
        // The call runs on a daemon thread and is given 10 seconds to end. If it hangs, isAlive
        // stays true and the test fails, and the daemon flag keeps the stuck thread from holding
        // the JVM open.
        Thread caller = new Thread(() -> AcrossProtocol.call(app, AcrossProtocol.Constants.METHOD_EVENT_NORMAL,
                null, AcrossProtocol.event2Bundle(new KStatEvent("lite_openfile", null))));
        caller.setDaemon(true);
        caller.start();
        caller.join(10000);
        assertFalse(caller.isAlive());
    }
}
