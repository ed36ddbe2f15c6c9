/*
 * Binds each PDF service by its intent action through ServiceClient.bind. Task binders of the
 * query-style services are reached through queryBinder and remote. Each test then calls the
 * service and blocks in await until the callback stub has put its answer on a queue. Fresh docx
 * and xlsx fixtures are written to a temporary folder before each test, and result URIs are mapped
 * back to files through the file provider so pdfPages can count their pages. A caller's identity
 * is faked by setting the binder's calling uid and the package name reported for it. Permission
 * prompts are driven by granting permissions on the shadowed application and by running the
 * started screen by hand.
 */
package cn.norvavio.moffice.service.lite;

import static cn.norvavio.moffice.service.lite.ServiceClient.await;
import static cn.norvavio.moffice.service.lite.ServiceClient.bind;
import static cn.norvavio.moffice.service.lite.ServiceClient.pdfPages;
import static cn.norvavio.moffice.service.lite.ServiceClient.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;
import cn.norvavio.moffice.service.exposed.QueryBinderService;
import cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfCallback;
import cn.norvavio.moffice.service.exposed.imageconverterpdf.ImageConverterPdfService;
import cn.norvavio.moffice.service.exposed.permission.RequestPermissionCallback;
import cn.norvavio.moffice.service.exposed.permission.RequestPermissionService;
import cn.norvavio.moffice.service.lite.exposedservice.BinderTaskNameConstant;
import cn.norvavio.moffice.service.lite.imageconverterpdf.PicConverterPdfTool;
import cn.norvavio.moffice.service.lite.pdfconvertertool.PDFConverterTool;
import cn.norvavio.moffice.service.lite.permission.ExposedServicePermissionManager;
import cn.norvavio.moffice.service.miexposed.pdfconverter.CancelConverCallback;
import cn.norvavio.moffice.service.miexposed.pdfconverter.PDFConverterCallback;
import cn.norvavio.moffice.service.miexposed.pdfconverter.PDFConverterService;
import cn.norvavio.moffice.service.work.pdfconverter.PDFConverterService.PDFConverterServiceStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The four PDF services, bound by their actions: documents and pictures become PDFs of the right
 * page count, and each answers its error code (unsupported format, cancel with nothing running,
 * unreadable input, caller outside the white list, a picture of the app's own data); their
 * permission binders answer at once, or ask through the translucent screen where allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File docx;
    private File xlsx;

    @Before
    public void setUp() throws Exception {
        // This is the Robolectric application: its files folder holds the converters' working
        // copies, and its shadow records started screens and granted permissions.
        app = RuntimeEnvironment.getApplication();
        docx = ServiceClient.docx(tmp.getRoot());
        xlsx = ServiceClient.xlsx(tmp.getRoot());
    }

    @Test
    public void pathServiceConvertsDocumentsAndAnswersItsCodes() throws Exception {
        // The older action hands out a miexposed query binder, and the PDF_CONVERTER task binder
        // it returns is wrapped as the path-based converter.
        PDFConverterService service = PDFConverterService.Stub.asInterface(remote(
                cn.norvavio.moffice.service.miexposed.QueryBinderService.Stub.asInterface(
                        bind("cn.norvavio.moffice.service.lite.pdfconverter.action")).queryBinder(BinderTaskNameConstant.PDF_CONVERTER)));
        // Callbacks may arrive on another thread, so each answer is queued and await takes it, one
        // answer per call.
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        PDFConverterCallback callback = new PDFConverterCallback.Stub() {
            @Override
            public void callback(int returnCode) {
                answers.add(returnCode);
            }
        };
        for (File input : new File[]{docx, xlsx}) {
            File output = new File(tmp.getRoot(), input.getName() + ".pdf");
            service.convertToPdf(input.getPath(), output.getPath(), callback);
            // The fixture's name is the assertion message, so a failure shows which input broke.
            assertEquals(input.getName(), PDFConverterTool.Success, (int) await(answers));
            // Both fixtures are expected to give a two-page PDF.
            assertEquals(input.getName(), 2, pdfPages(output));
        }
        // a PDF is no format the converters take
        File pdf = ServiceClient.pdf(tmp.getRoot());
        service.convertToPdf(pdf.getPath(), new File(tmp.getRoot(), "again.pdf").getPath(), callback);
        // The test expects code 10010 when the input is a PDF.
        assertEquals(10010, (int) await(answers));

        // This is called with no conversion running, since each earlier call has already answered.
        service.cancelConvert(new CancelConverCallback.Stub() {
            @Override
            public void callback(int state) {
                answers.add(state);
            }
        });
        assertEquals("nothing to cancel", 20004, (int) await(answers));
    }

    @Test
    public void uriServiceConvertsAndAsksForStoragePermission() throws Exception {
        // The newer action gives the exposed query binder, which serves both the URI converter and
        // the permission binder used later in this test.
        QueryBinderService query = QueryBinderService.QueryBinderStub.asInterface(
                bind("cn.norvavio.moffice.service.lite.pdfconverter.new.action"));
        cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterService service =
                cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterService.PDFConverterServiceStub.asInterface(remote(
                        query.queryBinder(BinderTaskNameConstant.PDF_CONVERTER)));
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback callback =
                new cn.norvavio.moffice.service.exposed.pdfconverter.PDFConverterCallback.PDFConverterCallbackStub() {
                    @Override
                    public void callback(int returnCode, Bundle info) {
                        // The service's Bundle carries the result URI, so the code is stored into
                        // it to make one queued item hold both.
                        info.putInt("code", returnCode);
                        answers.add(info);
                    }
                };
        // The input is a file URI, and the result arrives under the "Uri" key as a URI that fileOf
        // maps back to a file.
        service.convertToPdf(Uri.fromFile(xlsx), callback);
        Bundle answer = await(answers);
        assertEquals(PDFConverterTool.Success, answer.getInt("code"));
        assertEquals(2, pdfPages(fileOf(answer.getParcelable("Uri"))));

        // a PDF is no format the converters take: the code still comes
        service.convertToPdf(Uri.fromFile(ServiceClient.pdf(tmp.getRoot())), callback);
        answer = await(answers);
        assertEquals(10010, answer.getInt("code"));
        assertNull(answer.getParcelable("Uri"));

        // A file that does not exist cannot be opened from its URI, so the service answers
        // PARSE_URI_FAIL.
        service.convertToPdf(Uri.fromFile(new File(tmp.getRoot(), "missing.docx")), callback);
        assertEquals(PDFConverterTool.PARSE_URI_FAIL, await(answers).getInt("code"));
        // conversions run one at a time, so the PDF's call has ended, and its copy is gone
        assertEquals(0, copies("paper.pdf").length);

        RequestPermissionService permission = RequestPermissionService.RequestPermissionServiceStub.asInterface(remote(
                query.queryBinder(BinderTaskNameConstant.REQUEST_PERMISSION)));
        BlockingQueue<Boolean> grants = new LinkedBlockingQueue<>();
        RequestPermissionCallback permissionCallback = new RequestPermissionCallback.Stub() {
            @Override
            public void callback(boolean granted) {
                grants.add(granted);
            }
        };
        // The test application starts without WRITE_EXTERNAL_STORAGE, and here the service is
        // expected to answer false rather than wait for a screen.
        permission.requestPermisson(permissionCallback);
        assertFalse("not granted, and no screen may ask here", await(grants));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same call answers true straight away.
        permission.requestPermisson(permissionCallback);
        assertTrue(await(grants));
    }

    @Test
    public void exportServiceConvertsForWhiteListOnly() throws Exception {
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        cn.norvavio.moffice.service.work.pdfconverter.PDFConverterCallback callback =
                new cn.norvavio.moffice.service.work.pdfconverter.PDFConverterCallback.PDFConverterCallbackStub() {
                    @Override
                    public void callback(int returnCode, Bundle info) {
                        info.putInt("code", returnCode);
                        answers.add(info);
                    }
                };
        // The calling uid must be set before the call, because the service looks up the caller's
        // package name by uid; this package is expected to pass.
        callFrom(10201, "com.android.printspooler");
        cn.norvavio.moffice.service.work.pdfconverter.PDFConverterService service = PDFConverterServiceStub.asInterface(
                bind("cn.norvavio.moffice.service.lite.work.exportpdf.action"));
        // no PDF is written for a PDF: the code still comes
        service.convertToPdf(Uri.fromFile(ServiceClient.pdf(tmp.getRoot())), null, callback);
        Bundle answer = await(answers);
        assertEquals(10010, answer.getInt("code"));
        assertNull(answer.getParcelable("outputUri"));

        service.convertToPdf(Uri.fromFile(docx), null, callback);
        answer = await(answers);
        assertEquals(PDFConverterTool.Success, answer.getInt("code"));
        assertEquals(2, pdfPages(fileOf(answer.getParcelable("outputUri"))));
        // conversions run one at a time, so the PDF's call has ended, and its copy is gone
        assertEquals(0, copies("paper.pdf").length);

        // The same input comes from a package expected to be refused, so only the caller changes
        // between the two calls.
        callFrom(10202, "com.example.other");
        service.convertToPdf(Uri.fromFile(docx), null, callback);
        answer = await(answers);
        // A refused caller gets Authority_Fail and no output URI.
        assertEquals(PDFConverterTool.Authority_Fail, answer.getInt("code"));
        assertNull(answer.getParcelable("outputUri"));
    }

    @Test
    public void pictureServiceMakesOnePagePerPicture() throws Exception {
        ImageConverterPdfService service = ImageConverterPdfService.ImageConverterPdfServiceStub.asInterface(remote(
                QueryBinderService.QueryBinderStub.asInterface(bind("cn.norvavio.moffice.service.lite.picconverterpdf.action"))
                        .queryBinder(BinderTaskNameConstant.IMAGE_CONVERTER_PDF)));
        BlockingQueue<Bundle> answers = new LinkedBlockingQueue<>();
        ImageConverterPdfCallback callback = new ImageConverterPdfCallback.ImageConverterPdfCallbackStub() {
            @Override
            public void callback(int returnCode, Bundle info) {
                info.putInt("code", returnCode);
                answers.add(info);
            }
        };
        // Two pictures of different sizes and shapes are passed with 0 as the second argument, and
        // each should become one page.
        service.imageConverterPdf(Arrays.asList(picture(tmp.getRoot(), "one.png", 60, 40), picture(tmp.getRoot(), "two.png", 30, 50)), 0, callback);
        Bundle answer = await(answers);
        assertEquals(PicConverterPdfTool.SUCCESS, answer.getInt("code"));
        // SUCCESS_IMAGE_CODE is expected to count the pictures turned into pages.
        assertEquals(2, answer.getInt("SUCCESS_IMAGE_CODE"));
        assertEquals(2, pdfPages(fileOf(answer.getParcelable("URI"))));

        // a file of the app's own data is never read for a caller
        service.imageConverterPdf(Arrays.asList(picture(app.getFilesDir(), "own.png", 20, 20)), 0, callback);
        answer = await(answers);
        assertEquals(PicConverterPdfTool.ERROR_CONVERTER_FAILED, answer.getInt("code"));
        assertNull(answer.getParcelable("URI"));
    }

    @Test
    public void permissionBinderAsksThroughTranslucentScreenWhereAllowed() throws Exception {
        // on MIUI, with starting screens from the background allowed, the service may ask the user
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        cn.norvavio.moffice.service.miexposed.permission.RequestPermissionService permission =
                cn.norvavio.moffice.service.miexposed.permission.RequestPermissionService.RequestPermissionServiceStub
                        .asInterface(remote(cn.norvavio.moffice.service.miexposed.QueryBinderService.Stub.asInterface(
                                bind("cn.norvavio.moffice.service.lite.pdfconverter.action"))
                                .queryBinder(BinderTaskNameConstant.REQUEST_PERMISSION)));
        BlockingQueue<Boolean> grants = new LinkedBlockingQueue<>();
        permission.requestPermisson(new cn.norvavio.moffice.service.miexposed.permission.RequestPermissionCallback.Stub() {
            @Override
            public void callback(boolean granted) {
                grants.add(granted);
            }
        });
        // The service does not answer at once but starts a screen, whose intent is taken from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        ResolveInfo screen = app.getPackageManager().resolveActivity(started, 0);
        // The screen's class is resolved from the manifest by the started intent, so the test
        // never names it. setup runs it through create, start and resume, where it asks for the
        // permission.
        Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), started)
                .setup().get();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(asked[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No answer may come while the screen still waits for the user.
        assertTrue(grants.isEmpty());

        shadowOf(app).grantPermissions(asked);
        // Granting first and then delivering the result with the manager's request code stands in
        // for the user's choice.
        activity.onRequestPermissionsResult(ExposedServicePermissionManager.REQUEST_CODE_FOR_PERMISSION, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The screen is expected to close itself once it has passed the answer on to the callback.
        assertTrue(activity.isFinishing());
        assertTrue(await(grants));
    }

    private void callFrom(int uid, String packageName) {
        // ShadowBinder makes this uid the calling uid seen by the binder calls that follow, until
        // it is set again.
        ShadowBinder.setCallingUid(uid);
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
    }

    /** The copies of the named input left in the converters' folder. */
    private String[] copies(String name) {
        // Copies are matched by suffix, so a copy whose name carries a prefix before the input's
        // name is still counted.
        return new File(app.getFilesDir(), ".topdf").list((dir, file) -> file.endsWith(name));
    }

    private File fileOf(Uri uri) {
        // This returns null for a URI whose path climbs out of its root.
        return MofficeFileProvider.getFileForUri(app, uri.toString());
    }

    private static Uri picture(File dir, String name, int width, int height) throws Exception {
        // A solid blue bitmap is saved as PNG; the quality argument of 100 has no effect on
        // lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A plain file URI is returned, so the service must open the path itself.
        return Uri.fromFile(file);
    }
}
