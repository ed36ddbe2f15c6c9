/*
 * Exercises the document screens in a Robolectric app with storage permissions granted. It covers
 * HomeRootActivity's document list and its clean button, SdkLauncher's create and launch paths,
 * the WPSViewHelper entry, a missing file, plugin ABI choice, and AssemblyViewLoader's state after
 * a failed load. Tests build small documents with document() and load them into a view. await()
 * then runs the main looper until the TextViews gathered by texts() contain the file name. The
 * launch test follows each started intent from SdkLauncher through PreStartActivity2 to the
 * entrance screen and builds each activity itself.
 */
package cn.norvavio.moffice.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvavio.moffice.documentmanager.PreStartActivity2;
import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.AssemblyViewLoader;
import cn.norvavio.moffice.open.sdk.WPSView;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.entrance.ExcelEntranceActivity;
import cn.norvavio.moffice.plugin.app.entrance.PDFEntranceActivity;
import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;
import cn.norvavio.moffice.plugin.single.view.WPSViewHelper;
import cn.norvavio.moffice.sdk.launcher.SdkLauncher;
import cn.norvavio.moffice.sdk.launcher.SoLibType;

import com.plugin.OpenSdkLifeHook;
import com.plugin.PluginManager;
import com.plugin.PluginSignature;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The document screens: the launcher list, SdkLauncher create and launch, and a missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        stubhost.PluginDownloadHost.start(app);
        // the user grants storage access, as the document screen asks for on this API level
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Adds the external storage directory to Robolectric's known external directories; the
        // launcher test puts its files below it.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Entries come in name/content pairs: even indexes are entry names, odd indexes the content
     * written as UTF-8. An odd count would throw ArrayIndexOutOfBoundsException when reading the
     * last name's content.
     */
    static File zip(File file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A small document of each type, each holding the text "Hello " + its suffix. */
    File document(File dir, String suffix) throws Exception {
        // The file is always named sample.<suffix>, so a second call with the same folder and
        // suffix overwrites the earlier file.
        File file = new File(dir, "sample." + suffix);
        switch (suffix) {
            case "docx":
                return zip(file, "word/document.xml", "<w:document><w:body><w:p><w:r><w:t>Hello docx</w:t></w:r></w:p></w:body></w:document>");
            case "xlsx":
                // Cell A1 has type s and value 0, a reference to the first shared string, so the
                // cell reads Hello xlsx.
                return zip(file, "xl/workbook.xml", "<workbook/>",
                        "xl/sharedStrings.xml", "<sst><si><t>Hello xlsx</t></si></sst>",
                        "xl/worksheets/sheet1.xml", "<worksheet><sheetData><row><c r=\"A1\" t=\"s\"><v>0</v></c></row></sheetData></worksheet>");
            case "pptx":
                return zip(file, "ppt/presentation.xml", "<p:presentation/>",
                        "ppt/slides/slide1.xml", "<p:sld><a:p><a:r><a:t>Hello pptx</a:t></a:r></a:p></p:sld>");
            case "pdf":
                // The stream Length is the content's char count. Every character is ASCII, so this
                // equals its byte count in ISO-8859-1.
                String content = "BT /F1 12 Tf 72 720 Td (Hello pdf) Tj ET";
                Files.write(file.toPath(), ("%PDF-1.4\n1 0 obj\n<< /Length " + content.length() + " >>\nstream\n"
                        + content + "\nendstream\nendobj\ntrailer\n<< >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
                return file;
            default:
                // Any other suffix gets a plain text file holding "Hello " plus the suffix.
                Files.write(file.toPath(), ("Hello " + suffix).getBytes(StandardCharsets.UTF_8));
                return file;
        }
    }

    /** Runs the main looper while the plugin installs in the background, until the condition holds. */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        // Up to 200 rounds with 50 ms sleeps, about 10 seconds. A null result means the condition
        // never gave a non-null value, and callers assert on that.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Depth-first with parents before children, so list order follows the view tree. Tests rely on
     * the text after the file name being the document's content.
     */
    static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the screen once they contain the given one, else null. */
    static List<String> shown(View root, String text) {
        List<String> out = new ArrayList<>();
        texts(root, out);
        // Returns null rather than an empty list, so it fits await, which treats null as not yet.
        return out.contains(text) ? out : null;
    }

    @Test
    public void launcherListsNewestFirstAndOpensTheEntranceScreen() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File download = new File(storage, "Download/sub");
        File qq = new File(storage, "tencent/QQfile_recv");
        download.mkdirs();
        qq.mkdirs();
        File old = document(download, "docx");
        File newest = document(qq, "pdf");
        File middle = document(download, "xlsx");
        Files.write(new File(download, "notes.bin").toPath(), new byte[]{1});
        // Times are set after all files exist, so the order follows these values and not creation
        // order. With pdf at 3,000,000 ms, xlsx at 2,000,000 and docx at 1,000,000, newest first
        // is pdf, xlsx, docx.
        old.setLastModified(1_000_000L);
        middle.setLastModified(2_000_000L);
        newest.setLastModified(3_000_000L);

        HomeRootActivity home = Robolectric.buildActivity(HomeRootActivity.class).setup().get();
        ListView list = home.findViewById(R.id.listviwe);
        // Three items: the documents from both folders are listed and notes.bin is not.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("sample.pdf", list.getAdapter().getItem(0));
        assertEquals("sample.xlsx", list.getAdapter().getItem(1));
        assertEquals("sample.docx", list.getAdapter().getItem(2));

        // Position 1 is sample.xlsx in the order above, so the spreadsheet entrance must start
        // with that file's full path in FILEPATH.
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ExcelEntranceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(middle.getAbsolutePath(), started.getStringExtra(Define.FILEPATH));

        list.performItemClick(null, 0, 0);
        assertEquals(PDFEntranceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cleanButtonClearsThePluginCacheAndRestarts() throws Exception {
        // A file is put under the plugin folder so the clean can be seen to delete it.
        File installed = new File(app.getDir("wps_lite_plugins", Context.MODE_PRIVATE), "writer/classes.dex");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), new byte[]{1});
        HomeRootActivity home = Robolectric.buildActivity(HomeRootActivity.class).setup().get();

        home.findViewById(R.id.view_clean).performClick();
        assertFalse(installed.exists());
        // Two seconds of looper time let the delayed restart run. The restart shows up as a
        // scheduled alarm whose pending intent starts HomeRootActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(HomeRootActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void createEmbedsTheDocumentOfEachType() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // One host activity is reused for all four types. Each view is destroyed at the end of its
        // round, before the next type is created.
        for (String suffix : new String[]{"docx", "xlsx", "pptx", "pdf"}) {
            File file = document(tmp.getRoot(), suffix);
            AtomicReference<WPSView> view = new AtomicReference<>();
            new SdkLauncher().file(file.getAbsolutePath()).toLaunchOptions().create(host, view::set);
            assertNotNull(suffix, view.get());
            host.setContentView(view.get());
            view.get().load();

            List<String> texts = await(() -> shown(view.get(), "sample." + suffix));
            assertNotNull("document view of " + suffix, texts);
            // Index 1 assumes that the first TextView holds the file name and the second the
            // document's text.
            assertTrue(texts.toString(), texts.get(1).startsWith("Hello " + suffix));
            view.get().onDestroy();
        }
    }

    @Test
    public void olderEntryCreateWpsViewShowsTheDocument() throws Exception {
        File file = document(tmp.getRoot(), "pdf");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString(Define.FILEPATH, file.getAbsolutePath());
        // The bundle carries only the file path under Define.FILEPATH.
        WPSView view = WPSViewHelper.createWPSView(host, bundle);
        assertNotNull(view);
        host.setContentView(view);
        view.load();
        assertNotNull(await(() -> shown(view, "sample.pdf")));
    }

    @Test
    public void launchStartsPreStartWhichOpensTheDocumentScreen() throws Exception {
        File file = document(tmp.getRoot(), "docx");
        // The session id and plugin options given here must travel with the intents. The id
        // reaches both PreStartActivity2 and the entrance screen, and the type reaches
        // PreStartActivity2 as PluginType.WRITER for a docx.
        new SdkLauncher().file(file.getAbsolutePath()).toLaunchOptions()
                .onObtainSessionId(() -> "session-1")
                .onObtainPluginOptions(type -> new SdkLauncher.PluginOptions().pluginType(type))
                .launch(app);

        Intent preStart = shadowOf(app).getNextStartedActivity();
        assertEquals(PreStartActivity2.class.getName(), preStart.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), preStart.getStringExtra(Define.FILEPATH));
        assertEquals("session-1", preStart.getStringExtra("WPS_LITE_SESSION_ID"));
        assertEquals(PluginType.WRITER, preStart.getSerializableExtra("WPS_LITE_PLUGIN_TYPE"));

        Activity pre = Robolectric.buildActivity(PreStartActivity2.class, preStart).setup().get();
        // PreStartActivity2 is finishing after setup, and the screen it started is the
        // application's next started activity.
        assertTrue(pre.isFinishing());
        Intent screen = shadowOf(app).getNextStartedActivity();
        // isAssignableFrom accepts WriterEntranceActivity or any subclass of it as the started
        // screen, and the message names the class actually started.
        assertTrue(screen.getComponent().getClassName(),
                WriterEntranceActivity.class.isAssignableFrom(Class.forName(screen.getComponent().getClassName())));
        assertEquals("session-1", screen.getStringExtra("WPS_LITE_SESSION_ID"));

        @SuppressWarnings("unchecked")
        Activity document = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen.getComponent().getClassName()), screen).setup().get();
        View root = document.getWindow().getDecorView();
        List<String> texts = await(() -> shown(root, "sample.docx"));
        assertNotNull(texts);
        assertTrue(texts.toString(), texts.get(texts.indexOf("sample.docx") + 1).startsWith("Hello docx"));
    }

    @Test
    public void missingFileShowsTheErrorAndFinishes() throws Exception {
        File missing = new File(tmp.getRoot(), "gone.docx");
        Activity screen = Robolectric.buildActivity(WriterEntranceActivity.class,
                new Intent(app, WriterEntranceActivity.class).putExtra(Define.FILEPATH, missing.getAbsolutePath())).setup().get();
        // The toast and the finish are both seen right after setup, without running the looper.
        assertEquals(app.getString(R.string.public_fileNotExist), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // a document that cannot be loaded is reported once, and no view is made for it
        AtomicInteger errors = new AtomicInteger();
        AtomicInteger views = new AtomicInteger();
        // The URI path with a parse-error callback: after one idle, the missing file must have
        // reached the callback exactly once and the view consumer never.
        new SdkLauncher().uri(Uri.fromFile(missing), "application/msword")
                .onFileParseError(e -> errors.incrementAndGet()).toLaunchOptions()
                .create(Robolectric.buildActivity(Activity.class).setup().get(), v -> views.incrementAndGet());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.get());
        assertEquals(0, views.get());
    }

    @Test
    public void pluginAbiFollowsTheDevice() {
        // The device ABIs are saved here, so the finally block puts them back for later tests
        // whatever the assertions do.
        String[] abis64 = Build.SUPPORTED_64_BIT_ABIS;
        String[] abis32 = Build.SUPPORTED_32_BIT_ABIS;
        try {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[]{"arm64-v8a"});
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_32_BIT_ABIS", new String[0]);
            // With only a 64-bit ABI the choice is TYPE_64. With only a 32-bit ABI it is TYPE_32.
            assertEquals(SoLibType.TYPE_64, new SdkLauncher.PluginOptions().pluginAbi());
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", new String[0]);
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_32_BIT_ABIS", new String[]{"armeabi-v7a"});
            assertEquals(SoLibType.TYPE_32, new SdkLauncher.PluginOptions().pluginAbi());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_64_BIT_ABIS", abis64);
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_32_BIT_ABIS", abis32);
        }
    }

    @Test
    public void loadWithoutLifeHandlerLeavesTheLoaderFreeForTheNextLoad() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File file = document(tmp.getRoot(), "docx");
        // The loader gets the activity, document, assembly, plugin manager, config builder and
        // signature, but no life handler.
        AssemblyViewLoader loader = new AssemblyViewLoader(app, ResourceHelper.getResourceProxy(host)).setActivity(host)
                .setDocument(file).setAssembly(Assembly.Writer).setPluginManager(PluginManager.getInstance(host))
                .setPluginConfigBuilder(new SdkLauncher.PluginOptions().pluginType(PluginType.WRITER).toConfigBuilder(app))
                .setSignature(new PluginSignature());
        WPSView view = new WPSView(host);
        view.setAssemblyLoader(loader);
        // Without a life handler, load throws NullPointerException. isLoading being false
        // afterwards shows the failed load did not leave the loader marked busy.
        assertThrows(NullPointerException.class, view::load);
        assertFalse(loader.isLoading());

        // Once the life handler is set, the same loader and view load the document and show its
        // name.
        loader.setLifeHandler(new OpenSdkLifeHook(host, file.getAbsolutePath(), host.getLocalClassName(), Assembly.Writer, "session-2"));
        host.setContentView(view);
        view.load();
        assertNotNull(await(() -> shown(view, "sample.docx")));
    }
}
