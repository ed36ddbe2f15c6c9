/*
 * Drives the snapshot services the way an outside app would. Each service is bound through
 * ServiceClient.bind, so its calls pass through parcels and the service's onTransact, and each
 * answer arrives on an AIDL callback. The callback pushes the answer into a BlockingQueue, and
 * await drains that queue while running the main looper. The two URI services read the caller's
 * identity, which callFrom fakes through the shadow Binder and package manager. That means
 * callFrom must run before the bind and the snapshot call it should apply to. Pictures are checked
 * only by their decoded width and height.
 */
package cn.norvavio.moffice.service.lite;

import static cn.norvavio.moffice.service.lite.ServiceClient.await;
import static cn.norvavio.moffice.service.lite.ServiceClient.bind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;
import cn.norvavio.moffice.service.lite.permission.ExposedServicePermissionActivity;
import cn.norvavio.moffice.service.lite.permission.ExposedServicePermissionManager;
import cn.norvavio.moffice.service.lite.util.SnapShotTool;
import cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubhost.PluginDownloadHost;

/**
 * The three snapshot services, bound by their actions: a picture of the asked size for a writer
 * document and a PDF (the plugins installed from the download host), false for an unknown type,
 * and the URI services refusing callers outside their white list; the snapshot tool without plugin
 * settings, and the permission screen that the services start.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotServicesTest {
    /**
     * Base of the fake caller uids. callFrom adds the package name's length, so two package names
     * get different uids only when their lengths differ.
     */
    private static final int CALLER_UID = 10123;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File docx;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The download host has to be running before any service loads its plugins, so it starts
        // before anything is bound.
        PluginDownloadHost.start(app);
        // Both inputs live in the per-test temporary folder, so each test starts with fresh files.
        docx = ServiceClient.docx(tmp.getRoot());
        pdf = ServiceClient.pdf(tmp.getRoot());
    }

    @Test
    public void liteServiceSnapshotsPathsAndAnswersFalseForUnknownType() throws Exception {
        // the all-files access that this service asks for on API 30 and later
        ShadowEnvironment.addExternalDir("external");
        // asInterface gets the wrapping binder rather than the local Stub, so it returns a proxy
        // and the call is marshalled like a real cross-process call.
        OfficeLiteService service = OfficeLiteService.Stub.asInterface(bind("cn.norvavio.moffice.service.lite.action"));
        for (File input : new File[]{docx, pdf}) {
            File output = new File(tmp.getRoot(), input.getName() + ".png");
            // A size written as "WIDTHXHEIGHT" asks for exactly that picture: "320X240" must give
            // a 320 by 240 PNG for both the writer document and the PDF.
            assertTrue(input.getName(), snapshot(service, input.getPath(), output.getPath(), "320X240"));
            assertSize(output, 320, 240);
        }
        File unknown = tmp.newFile("notes.xyz");
        // The input exists but is empty and has an extension no plugin handles, so the service
        // answers false. The "low" size name is never reached in a way that matters.
        assertFalse(snapshot(service, unknown.getPath(), new File(tmp.getRoot(), "u.png").getPath(), "low"));
    }

    @Test
    public void snapShotWithoutPluginConfigUsesPresentCode() throws Exception {
        File xlsx = ServiceClient.xlsx(tmp.getRoot());
        File output = new File(tmp.getRoot(), "budget.png");
        BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
        // The tool is called directly with VERSION_V1 and null for its last two arguments. The
        // workbook still has to render from the code already present, with no plugin settings
        // supplied.
        SnapShotTool.snapShot(app, new SnapShotTool.SnapCallback() {
            @Override
            public void callback(boolean success) {
                answers.add(success);
            }

            // Only the final callback result is asserted, so the dex-loading notice is ignored.
            @Override
            public void loadDexAllFinish(boolean load) {
            }
        }, xlsx.getPath(), output.getPath(), "320X240", SnapShotTool.VERSION_V1, null, null);
        assertTrue(await(answers));
        assertSize(output, 320, 240);
    }

    @Test
    public void permissionScreenFinishesAndAnswersWhenAlreadyGranted() throws Exception {
        // on MIUI, with starting screens from the background allowed, the screen asks for the service
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        BlockingQueue<Boolean> grants = new LinkedBlockingQueue<>();
        // The grant lands in the queue through grants::add. requestPermission only starts the
        // permission screen here; it does not answer on the spot.
        ExposedServicePermissionManager.requestPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE, grants::add);
        // granted meanwhile, before the screen comes up
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is created from the intent that requestPermission queued. Because the
        // permission is already held at that point, the screen must finish right away and answer
        // true.
        Activity screen = Robolectric.buildActivity(ExposedServicePermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(await(grants));
    }

    @Test
    public void workServiceAnswersProviderUriToWhiteListOnly() throws Exception {
        // With the length-based uid, "com.android.fileexplorer" (24 characters) maps to 10147.
        // That uid is registered under this package name, which the service checks against its
        // white list.
        callFrom("com.android.fileexplorer");
        cn.norvavio.moffice.service.work.snapshot.OfficeLiteService service = cn.norvavio.moffice.service.work.snapshot
                .OfficeLiteService.Stub.asInterface(bind("cn.norvavio.moffice.service.lite.work.snapshot.action"));
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        cn.norvavio.moffice.service.work.snapshot.OfficeLiteCallback callback =
                new cn.norvavio.moffice.service.work.snapshot.OfficeLiteCallback.Stub() {
                    @Override
                    public void callback(boolean success, Bundle bundle) {
                        // The success flag is copied into the bundle, so one queue item carries
                        // both the flag and any output URI.
                        bundle.putBoolean("success", success);
                        answers.add(bundle);
                    }
                };
        service.snapshot(callback, Uri.fromFile(pdf), "400X300", null);
        // The answer carries an output content URI. assertPicture turns it back into a file
        // through the file provider and checks it is 400 by 300.
        assertPicture(await(answers), 400, 300);

        // A package outside the white list (17 characters, uid 10140). The service is bound again
        // after the caller changes.
        callFrom("com.example.other");
        service = cn.norvavio.moffice.service.work.snapshot.OfficeLiteService.Stub.asInterface(
                bind("cn.norvavio.moffice.service.lite.work.snapshot.action"));
        service.snapshot(callback, Uri.fromFile(docx), "400X300", null);
        Bundle refused = await(answers);
        assertFalse(refused.getBoolean("success"));
        // A refusal is success false with no outputUri in the bundle.
        assertNull(refused.getParcelable("outputUri"));
    }

    @Test
    public void v2ServiceSnapshotsTellsClientOfStopAndRefusesOthers() throws Exception {
        callFrom("com.coloros.filemanager");
        cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteService service = cn.norvavio.moffice.service.work.snapshotv2
                .OfficeLiteService.Stub.asInterface(bind("cn.norvavio.moffice.service.lite.work.snapshot.actionv2"));
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteCallback callback =
                new cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteCallback.Stub() {
                    @Override
                    public void callback(boolean success, Bundle bundle) {
                        bundle.putBoolean("success", success);
                        answers.add(bundle);
                    }
                };
        service.snapshot(callback, Uri.fromFile(docx), "medium", null);
        // The "medium" size name must give 1280 by 720.
        assertPicture(await(answers), 1280, 720);

        BlockingQueue<Boolean> stops = new LinkedBlockingQueue<>();
        service.setSnapshotClient(new OfficeLiteClient.Stub() {
            @Override
            public void downloadFileFinish(boolean success, String message, Bundle extras) {
            }

            @Override
            public void killProcess(boolean allowed, String message, Bundle extras) {
                stops.add(allowed);
            }
        });
        // killProcess answers through the client set just before, not through a return value. The
        // client must be registered first or the stops queue would never fill.
        service.killProcess(null);
        assertTrue("no install running: the process may stop", await(stops));

        callFrom("com.example.other");
        service = cn.norvavio.moffice.service.work.snapshotv2.OfficeLiteService.Stub.asInterface(
                bind("cn.norvavio.moffice.service.lite.work.snapshot.actionv2"));
        service.snapshot(callback, Uri.fromFile(docx), "medium", null);
        assertFalse(await(answers).getBoolean("success"));
    }

    private void callFrom(String packageName) {
        // Example: "com.example.other" has 17 characters, so it gets uid 10123 + 17 = 10140.
        int uid = CALLER_UID + packageName.length();
        ShadowBinder.setCallingUid(uid);
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
    }

    private void assertPicture(Bundle answer, int width, int height) {
        assertTrue(answer.getBoolean("success"));
        Uri output = answer.getParcelable("outputUri");
        assertNotNull(output);
        // The URI is resolved back to a file path through the file provider before its pixels are
        // measured.
        assertSize(MofficeFileProvider.getFileForUri(app, output.toString()), width, height);
    }

    /**
     * Turns the callback-style call into a plain boolean by waiting on a queue. await gives up
     * with an AssertionError if no answer comes.
     */
    private static boolean snapshot(OfficeLiteService service, String input, String output, String size) throws Exception {
        BlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
        service.snapshot(new OfficeLiteCallback.Stub() {
            @Override
            public void callback(boolean success) {
                answers.add(success);
            }
        }, input, output, size);
        return await(answers);
    }

    private static void assertSize(File picture, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so the dimensions come back without building a bitmap. If
        // decoding fails, outWidth and outHeight stay at -1, and the message reads "-1x-1" instead
        // of the expected "320x240".
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), options);
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }
}
