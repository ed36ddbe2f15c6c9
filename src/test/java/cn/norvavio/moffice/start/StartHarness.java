package cn.norvavio.moffice.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for the README's start, not a test of the suite: Robolectric plays the system.
 * With no argument it starts the manifest's launcher activity; with -Dstart.path (a file path or a URI)
 * it delivers ACTION_VIEW as the system would, resolved through the manifest. Every activity the app
 * asks to start is started in turn; then the screen is saved to target/start-screen.png and its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stubhost.PluginDownloadHost.start(app);
        // the device's storage: -Dstart.files=a.docx,b.pdf puts copies under external storage's Download
        for (String f : System.getProperty("start.files", "").split(",")) {
            if (!f.isEmpty()) {
                File dest = new File(Environment.getExternalStorageDirectory(), "Download/" + new File(f).getName());
                dest.getParentFile().mkdirs();
                Files.copy(new File(f).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String click = System.getProperty("start.click", "");
        String arg = System.getProperty("start.path", "");
        Intent intent;
        if (arg.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            Uri uri = arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String type = System.getProperty("start.type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Activity top = null;
        for (int started = 0; intent != null && started < 10; started++) {
            if (intent.getComponent() == null) {
                ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
                if (ri == null) {
                    System.out.println("[start] nothing in the manifest handles " + intent);
                    break;
                }
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
            System.out.println("[start] starting " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            top = Robolectric.buildActivity(cls, intent).setup().get();
            intent = settle(app);
            if (intent == null && !click.isEmpty()) {
                // the user's tap on the view that shows this text
                System.out.println("[start] tapping " + click + ": " + tap(top.getWindow().getDecorView(), click));
                click = "";
                intent = settle(app);
            }
        }
        if (top == null) {
            return;
        }
        View root = top.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
            System.out.println("[start] a dialog is showing");
        }
        screenshot(root, new File("target/start-screen.png"));
        System.out.println("[start] finishing: " + top.isFinishing());
        System.out.println("[start] texts on screen:");
        printTexts(root);
    }

    /** Runs the main looper while the app works in the background; answers the next activity it asked for. */
    private static Intent settle(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("start.wait", 8000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static boolean tap(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) {
                    return v.performClick();
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void screenshot(View root, File out) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[start] screen saved to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
