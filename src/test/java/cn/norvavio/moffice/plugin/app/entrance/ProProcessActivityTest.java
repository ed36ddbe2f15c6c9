/*
 * Tests ProProcessActivity, which receives ACTION_VIEW intents from other apps, together with the
 * slot activities it starts. setUp clears process-wide statics left by earlier tests and registers
 * Documents, a content provider under AUTHORITY that serves files from the temp folder by their
 * last path segment. view() resolves the intent through the manifest and builds the activity,
 * open() also waits for the started slot intent, and start() builds that slot. Tests cover
 * consent, the storage-access explanation, empty and unreadable URIs, slot choice across live
 * processes, a slot process ending, record status across processes, and copying edits back to a
 * content URI.
 */
package cn.norvavio.moffice.plugin.app.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvavio.moffice.plugin.app.R;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.plugin.app.helper.DocumentServiceOperation;
import cn.norvavio.moffice.plugin.app.helper.LabelRecord;
import cn.norvavio.moffice.plugin.app.helper.MultiDocumentOperation;
import cn.norvavio.moffice.plugin.app.helper.StartAppIntent;
import cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity0;
import cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity0;
import cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity0;
import cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity0;
import cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity1;
import cn.norvavio.moffice.plugin.app.secret.CommonInterSecretDialog;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.plugin.flavor.secret.UserSecretManager;
import cn.norvavio.moffice.util.FileUriWriteBackUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A document handed over by another app (ACTION_VIEW): consent, storage permission, the URI, the
 * document slot it opens in, and the copy back to a content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class ProProcessActivityTest {
    private static final String AUTHORITY = "other.app.documents";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    /** The other app's documents, served from a folder. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. setUp points it at the
         * test's temp folder before registering the provider.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the display name column is given, taken from the last path segment, so the
            // opened copy keeps the file's name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is looked up by last path segment under root. A name with no file makes
            // ParcelFileDescriptor.open throw FileNotFoundException, which the unreadable-URI test
            // relies on.
            return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the process-wide set-up and records of an earlier test's application start over
        ReflectionHelpers.setField(WPSLiteInstallApplication.getInstance(), "mApplication", null);
        ReflectionHelpers.setStaticField(DocumentServiceOperation.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MultiDocumentOperation.class, "sOperation", null);
        // The list is cleared in place, because the static field keeps holding the same list
        // object.
        ReflectionHelpers.<List<?>>getStaticField(WPSLiteInstallApplication.class, "sActivityStack").clear();
        FileUriWriteBackUtil.cleanCache();
        // the device's external storage, which the storage checks look at
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        stubhost.PluginDownloadHost.start(app);
        Documents.root = tmp.getRoot();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    private void agreedAndGranted() {
        UserSecretManager.setUserSecretAgreesNoBroadcast(app, true);
        // Consent plus read, write and all-files access: the state in which documents open
        // straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private static File zip(File file, String entry, String content) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return file;
    }

    /** A small document named sample.suffix (or the given name) in the temp folder. */
    private File document(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The type is taken from the text after the last dot, so "notes.txt" gives txt and falls
        // to the default plain text.
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "docx":
                return zip(file, "word/document.xml", "<w:document><w:body><w:p><w:r><w:t>Hello</w:t></w:r></w:p></w:body></w:document>");
            case "xlsx":
                return zip(file, "xl/workbook.xml", "<workbook/>");
            case "pptx":
                return zip(file, "ppt/presentation.xml", "<p:presentation/>");
            case "pdf":
                Files.write(file.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
                return file;
            default:
                Files.write(file.toPath(), "Hello text".getBytes(StandardCharsets.UTF_8));
                return file;
        }
    }

    /**
     * Same polling as in the other screen tests: up to 200 rounds of idling and 50 ms sleeps, with
     * null meaning the condition never held.
     */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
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

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The view intent as another app sends it, resolved through the manifest as the system does. */
    private ActivityController<ProProcessActivity> view(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Checks that the manifest's filters send this intent to ProProcessActivity before the
        // class is set explicitly. A filter change then fails here instead of later.
        assertEquals(ProProcessActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ProProcessActivity.class, intent.setClass(app, ProProcessActivity.class)).setup();
    }

    /** Opens the URI and answers the activity that ProProcessActivity starts for it. */
    private Intent open(Uri uri, String type) throws InterruptedException {
        view(uri, type);
        // Null if no activity was started within about 10 seconds.
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> start(Intent intent) throws Exception {
        // The class is loaded from the intent's component name, so any slot that
        // ProProcessActivity starts can be built here.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    private static Uri content(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Test
    public void fileAndContentUrisOpenInTheSlotOfTheirType() throws Exception {
        agreedAndGranted();
        // Each row holds the suffix, the MIME type and the expected slot class. txt opens in the
        // writer slot as docx does.
        String[][] cases = {
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", WriterActivity0.class.getName()},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ExcelActivity0.class.getName()},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation", PPTActivity0.class.getName()},
                {"pdf", "application/pdf", PDFActivity0.class.getName()},
                {"txt", "text/plain", WriterActivity0.class.getName()}};
        for (String[] c : cases) {
            File file = document("sample." + c[0]);
            // Each document is opened once as a file URI and once as a content URI.
            for (Uri uri : new Uri[]{Uri.fromFile(file), content(file.getName())}) {
                Intent slot = open(uri, c[1]);
                assertNotNull(uri.toString(), slot);
                assertEquals(uri.toString(), c[2], slot.getComponent().getClassName());
                String path = slot.getStringExtra("FILEPATH");
                // Only names are compared, because a content URI leads to a local copy at another
                // path with the same name.
                assertEquals(file.getName(), new File(path).getName());
                assertNotNull(slot.getStringExtra("WPS_LITE_SESSION_ID"));
                if ("content".equals(uri.getScheme())) {
                    // a local copy, and the URI handed on for the write-back
                    assertEquals(uri, slot.getData());
                    assertTrue(new File(path).isFile());
                } else {
                    assertEquals(file.getAbsolutePath(), path);
                }
                ActivityController<Activity> screen = start(slot);
                List<String> shown = await(() -> {
                    List<String> out = new ArrayList<>();
                    texts(screen.get().getWindow().getDecorView(), out);
                    return out.contains(file.getName()) ? out : null;
                });
                assertNotNull(uri + " shows", shown);
                // The screen is destroyed so the slot is free again, which lets the next URI be
                // expected in slot 0 as well.
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void consentIsAskedTheFirstTimeOnly() throws Exception {
        // Only all-files access is granted and no consent is stored, so the consent dialog is the
        // first thing shown.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File file = document("sample.docx");
        view(Uri.fromFile(file), "application/msword");
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof CommonInterSecretDialog);
        assertTrue(consent.isShowing());
        assertEquals(app.getString(R.string.public_scre_dialog_title),
                ((TextView) consent.findViewById(R.id.main_title)).getText().toString());
        // No slot starts while the consent dialog waits.
        assertNull(shadowOf(app).getNextStartedActivity());

        consent.findViewById(R.id.positive).performClick();
        assertTrue(UserSecretManager.isUserSecretAgreed(app));
        assertEquals(WriterActivity0.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Shown dialogs are counted before the second open. An equal count afterwards means no
        // consent dialog came that time.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertNotNull(open(Uri.fromFile(file), "application/msword"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void exitOnTheConsentFinishesWithNothingOpened() throws Exception {
        ProProcessActivity activity = view(Uri.fromFile(document("sample.docx")), "application/msword").get();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        // Lets looper work due within the next 100 ms run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertFalse(UserSecretManager.isUserSecretAgreed(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedStorageAccessShowsTheExplanation() throws Exception {
        UserSecretManager.setUserSecretAgreesNoBroadcast(app, true);
        // all-files access refused in the settings
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // a file this app cannot read without that access
        ProProcessActivity activity = view(Uri.fromFile(new File(tmp.getRoot(), "elsewhere.docx")), "application/msword").get();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertEquals(app.getString(R.string.public_refuse_jurisdiction),
                ((TextView) explanation.findViewById(R.id.config_dialog_title)).getText().toString());

        // the settings screen for the access, left without granting it: explained again
        explanation.findViewById(R.id.config_dialog_sure).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        // Coming back from the settings screen with RESULT_CANCELED, access still refused, brings
        // up a new explanation dialog.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != explanation && again.isShowing());

        again.findViewById(R.id.config_dialog_cancel).performClick();
        // Cancel on the second explanation finishes the activity without starting a slot.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyOrUnreadableUriShowsTheToast() throws Exception {
        agreedAndGranted();
        // the build's flavour (xiaomi_inter) shows the load error
        String toast = app.getString(R.string.public_loadDocumentError);
        // An ACTION_VIEW intent with no data at all: the toast is already shown once setup
        // returns.
        Activity empty = Robolectric.buildActivity(ProProcessActivity.class,
                new Intent(Intent.ACTION_VIEW).setClass(app, ProProcessActivity.class)).setup().get();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        ShadowToast.reset();
        Activity unreadable = view(content("gone.docx"), "application/msword").get();
        // Here the toast is awaited, because for a content name with no file it is not shown yet
        // when setup returns.
        assertEquals(toast, await(ShadowToast::getTextOfLatestToast));
        assertTrue(unreadable.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The system starts each slot in its own process: here the slot's process is made alive. */
    private void alive(String... processes) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        for (String name : processes) {
            // Each name is the package name plus the slot's process suffix, all with this test's
            // pid.
            list.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName() + name, Process.myPid(), null));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    @Test
    public void secondDocumentTakesAnotherSlotAndAnOpenOneGoesBackToItsSlot() throws Exception {
        agreedAndGranted();
        Uri first = Uri.fromFile(document("first.docx"));
        Uri second = Uri.fromFile(document("second.docx"));
        String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

        Intent slot = open(first, docx);
        assertEquals(WriterActivity0.class.getName(), slot.getComponent().getClassName());
        ActivityController<Activity> firstScreen = start(slot);
        // writer0 is marked alive after the first screen starts, so the second document must take
        // writer1.
        alive(":writer0");

        slot = open(second, docx);
        assertEquals(WriterActivity1.class.getName(), slot.getComponent().getClassName());
        start(slot);
        alive(":writer0", ":writer1");

        // The first document, already open, goes back to slot 0 and is flagged
        // INTENT_START_ALIVE_PROCESS because that process is alive.
        slot = open(first, docx);
        assertEquals(WriterActivity0.class.getName(), slot.getComponent().getClassName());
        assertTrue(slot.getBooleanExtra("INTENT_START_ALIVE_PROCESS", false));

        // closed, its slot is free again for the next document
        firstScreen.pause().stop().destroy();
        // After the first screen is destroyed, a third document takes slot 0, though writer0 is
        // still listed alive.
        slot = open(Uri.fromFile(document("third.docx")), docx);
        assertEquals(WriterActivity0.class.getName(), slot.getComponent().getClassName());
    }

    @Test
    public void aScreenBackInItsAliveProcessOpensAnotherDocumentInANewOne() throws Exception {
        agreedAndGranted();
        Uri first = Uri.fromFile(document("first.docx"));
        String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        start(open(first, docx));
        alive(":writer0");
        Activity again = start(open(first, docx)).get();
        assertTrue(again.getIntent().getBooleanExtra("INTENT_START_ALIVE_PROCESS", false));

        // From a screen in a live process, StartAppIntent puts another document in writer1 and
        // without the alive flag.
        Intent next = new StartAppIntent(again).getIntent(document("second.docx").getAbsolutePath());
        assertEquals(WriterActivity1.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("INTENT_START_ALIVE_PROCESS", false));
    }

    @Test
    public void aSlotProcessEndsOnlyAfterItsLastScreenIsClosed() throws Exception {
        agreedAndGranted();
        // the configuration that ends a slot's process after its screens are closed
        File config = new File(app.getCacheDir(), "wps_lite_flavor/wps_lite_config.temp");
        // Writes a flavour config and resets CustomAppConfig's isInit before the host restarts, so
        // the new config is read.
        Files.write(config.toPath(), "{\"flavor\":\"browser_oppo_inter\"}".getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setStaticField(CustomAppConfig.class, "isInit", false);
        stubhost.PluginDownloadHost.start(app);
        try {
            alive(":writer0");
            Intent slot = new Intent(app, WriterActivity0.class).putExtra("FILEPATH", document("first.docx").getAbsolutePath());
            ActivityController<Activity> one = start(slot);
            // Two screens from the same intent share slot 0. The process must survive the first
            // destroy and be killed only after the second, each checked after two seconds of
            // looper time.
            ActivityController<Activity> two = start(slot);
            one.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            two.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // The config is deleted and the host restarted, so later tests read the default config
            // again.
            config.delete();
            stubhost.PluginDownloadHost.start(app);
        }
    }

    @Test
    public void aStoredRecordTakesItsStatusInAProcessThatHasNotReadItYet() throws Exception {
        String path = document("first.docx").getAbsolutePath();
        DocumentServiceOperation.instance(app).addOrUpdateLabelRecord(
                new LabelRecord(path, LabelRecord.ActivityType.WRITER, WriterActivity0.class.getName()), true);
        // another process: its own operation over the same stored records
        ReflectionHelpers.setStaticField(DocumentServiceOperation.class, "sInstance", null);
        // Clearing sInstance makes the next instance call build a new operation. setStatus must
        // then find the record in storage and not in memory.
        assertTrue(DocumentServiceOperation.instance(app).setStatus(path, LabelRecord.Status.NORMAL));
        assertEquals(LabelRecord.Status.NORMAL, DocumentServiceOperation.instance(app).getLabelRecord(path).status);
    }

    @Test
    public void changesToADocumentFromAWritableContentUriAreCopiedBack() throws Exception {
        agreedAndGranted();
        File theirs = document("notes.txt");
        Intent slot = open(content(theirs.getName()), "text/plain");
        // A writable content URI passes the write grant on to the slot.
        assertTrue((slot.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        start(slot);

        File copy = new File(slot.getStringExtra("FILEPATH"));
        // The edit goes to the local copy, not to the other app's file.
        Files.write(copy.toPath(), "Hello text, edited".getBytes(StandardCharsets.UTF_8));
        savedAndCopiedBack(theirs);
    }

    @Test
    public void aCopyBackThatFailedIsMadeWhenTheSameContentIsSavedAgain() throws Exception {
        agreedAndGranted();
        File theirs = document("notes.txt");
        Intent slot = open(content(theirs.getName()), "text/plain");
        start(slot);

        File copy = new File(slot.getStringExtra("FILEPATH"));
        Files.write(copy.toPath(), "Hello text, edited".getBytes(StandardCharsets.UTF_8));
        // the other app's file can't be written for now: a folder stands in its place
        assertTrue(theirs.delete() && theirs.mkdir());
        // With a folder at the target path, a direct writeBack of the copy's path returns false.
        assertFalse(ReflectionHelpers.callStaticMethod(FileUriWriteBackUtil.class, "writeBack",
                ReflectionHelpers.ClassParameter.from(String.class, copy.getPath())));
        // writable again, with the old text, and the same content is saved again
        assertTrue(theirs.delete());
        Files.write(theirs.toPath(), "Hello text".getBytes(StandardCharsets.UTF_8));
        // The same edited content is written to the copy again. savedAndCopiedBack then expects it
        // to reach the other app's file, so the earlier failure must not block a copy of identical
        // content.
        Files.write(copy.toPath(), "Hello text, edited".getBytes(StandardCharsets.UTF_8));
        savedAndCopiedBack(theirs);
    }

    /** The copy's close after writing, which Robolectric's FileObserver does not report; then the edit reaches theirs. */
    private void savedAndCopiedBack(File theirs) throws Exception {
        // MODIFY and then CLOSE_WRITE are sent to the static observer by hand, in the order a
        // write followed by a close would give.
        FileObserver observer = ReflectionHelpers.getStaticField(FileUriWriteBackUtil.class, "fileObserver");
        observer.onEvent(FileObserver.MODIFY, null);
        observer.onEvent(FileObserver.CLOSE_WRITE, null);
        // Polls for about 10 seconds until the other app's file holds the edited text. A read that
        // fails meanwhile counts as not yet.
        assertNotNull(await(() -> {
            try {
                String text = new String(Files.readAllBytes(theirs.toPath()), StandardCharsets.UTF_8);
                return "Hello text, edited".equals(text) ? text : null;
            } catch (Exception e) {
                return null;
            }
        }));
    }
}
