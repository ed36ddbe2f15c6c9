/*
 * Runs the app inside Robolectric the way a device would and reports the screen it ends on. First
 * it prepares the device: the local plugin download host, optional copies of files in external
 * storage, and storage permissions that are either granted or denied. It then builds one or more
 * intents from system properties: start.path, start.activity, or else the launcher intent. Each
 * intent is resolved against the manifest and its activity is built and set up. settle then runs
 * the main looper and returns the next in-app activity the app asked for, which is started the
 * same way. While the app starts nothing, the taps named by start.click are applied one at a time,
 * and at the end the top window is drawn to a PNG and its visible texts are printed.
 */
package cn.norvavio.moffice.start;

import android.app.Activity;
import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // -Dstart.host=404 or =broken: the download host answers 404, or serves a broken archive
        String host = System.getProperty("start.host", "");
        for (PluginType type : PluginType.values()) {
            // Only runs when start.host is set, and never for PluginType.NONE. The value "404"
            // serves null for each type's archive name; any other non-empty value serves the same
            // three bytes to every type.
            if (!host.isEmpty() && type != PluginType.NONE) {
                stubhost.PluginDownloadHost.serve(stubhost.PluginDownloadHost.name(type), host.equals("404") ? null : new byte[]{1, 2, 3});
            }
        }
        // the device's storage: -Dstart.files=a.docx,b.pdf puts copies under external storage's Download
        for (String f : System.getProperty("start.files", "").split(",")) {
            // Splitting an unset property gives one empty string, which this check skips. For
            // example, -Dstart.files=/tmp/a.docx is copied to <external storage>/Download/a.docx,
            // replacing an earlier copy of the same name.
            if (!f.isEmpty()) {
                File dest = new File(Environment.getExternalStorageDirectory(), "Download/" + new File(f).getName());
                // Download may not exist yet on a fresh device, and Files.copy fails when the
                // parent folder is missing.
                dest.getParentFile().mkdirs();
                Files.copy(new File(f).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // the device: it has external storage, and the user has granted storage access unless -Dstart.deny=true
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The three storage permissions are always granted together or denied together.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE};
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so any
        // other value grants storage access.
        if (!Boolean.getBoolean("start.deny")) {
            shadowOf(app).grantPermissions(storage);
        } else {
            // withdraws what the host granted, and all-files access too
            shadowOf(app).denyPermissions(storage);
            // Setting this app op to MODE_ERRORED for this uid and package makes checks of
            // all-files access report it as refused, alongside the denied runtime permissions.
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        }
        // Empty entries from an unset property or from "a,,b" are dropped, so each remaining entry
        // is exactly one tap. The list is consumed in order across all deliveries and all started
        // activities.
        List<String> clicks = new ArrayList<>(Arrays.asList(System.getProperty("start.click", "").split(",")));
        clicks.removeIf(String::isEmpty);
        List<Intent> deliveries = new ArrayList<>();
        // A comma-separated start.path gives one ACTION_VIEW delivery per entry, delivered in the
        // order given.
        for (String arg : System.getProperty("start.path", "").split(",")) {
            if (!arg.isEmpty()) {
                Uri uri = arg.contains("://") ? Uri.parse(arg) : Uri.fromFile(new File(arg).getAbsoluteFile());
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                // start.type, when set, overrides the MIME type for every path. Otherwise the type
                // comes from the extension, for example "pdf" gives "application/pdf", and an
                // unknown extension leaves the type null.
                String type = System.getProperty("start.type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                deliveries.add(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
        }
        // This delivery is added after the path deliveries, so it starts after all of them.
        if (!System.getProperty("start.activity", "").isEmpty()) {
            // as `am start -n`: an activity of the manifest by its class name
            deliveries.add(new Intent().setClassName(app, System.getProperty("start.activity")));
        }
        // The launcher intent is used only when neither start.path nor start.activity produced a
        // delivery; setPackage keeps resolution to this app.
        if (deliveries.isEmpty()) {
            deliveries.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        }
        // The list grows with every start and is set in full each time, so the app sees one
        // process entry per activity started so far.
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        Activity top = null;
        ShadowActivity.PermissionsRequest printed = null;
        for (Intent delivery : deliveries) {
            Intent intent = delivery;
            // The cap of 10 starts per delivery stops activities that keep starting one another.
            // The chain ends when settle returns null and no taps are left.
            for (int started = 0; intent != null && started < 10; started++) {
                ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
                if (ri == null) {
                    System.out.println("[start] nothing in the manifest handles " + intent);
                    break;
                }
                // Making the intent explicit gives the built activity an intent that names its own
                // component, as one started by the system would.
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                // the system starts the activity's process
                processes.add(new ActivityManager.RunningAppProcessInfo(ri.activityInfo.processName, Process.myPid(), null));
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
                System.out.println("[start] starting " + ri.activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
                // setup drives the activity through create, start, resume and visible. Activities
                // started earlier are left as they are, and top always points to the newest one.
                top = Robolectric.buildActivity(cls, intent).setup().get();
                intent = settle(app);
                // Taps happen only while nothing new was started. Once a tap leads to an activity,
                // the outer loop starts it and the remaining taps wait for that next screen.
                while (intent == null && !clicks.isEmpty()) {
                    // the user's tap on the view that shows this text, in a showing dialog or the screen
                    String click = clicks.remove(0);
                    System.out.println("[start] tapping " + click + ": " + tap(screen(top), click));
                    intent = settle(app);
                    // Comparing by identity against the request already printed keeps one
                    // permission request from being printed again after every later tap.
                    ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
                    if (asked != null && asked != printed) {
                        System.out.println("[start] the app asked for the permission " + String.join(", ", asked.requestedPermissions));
                        printed = asked;
                    }
                }
            }
        }
        // top stays null when no delivery resolved to an activity, so there is no screen to save.
        if (top == null) {
            return;
        }
        View root = screen(top);
        screenshot(root, new File("target/start-screen.png"));
        System.out.println("[start] top activity " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("[start] texts on screen:");
        printTexts(root);
    }

    /** The window on top: the latest dialog that shows, else the activity's. */
    private static View screen(Activity top) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing decides between the dialog
        // and the activity window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
    }

    /** Runs the main looper while the app works in the background; answers the next activity it asked for. */
    private static Intent settle(Application app) throws InterruptedException {
        // The wait defaults to 8000 ms and is set by start.wait. When the app starts nothing,
        // every call waits the full time before returning null.
        long end = System.currentTimeMillis() + Long.getLong("start.wait", 8000);
        while (System.currentTimeMillis() < end) {
            // Each pass runs the tasks queued on the main looper, takes at most one started
            // intent, then sleeps 100 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // && binds tighter than ||. An intent is logged and skipped if it is implicit with no
            // package and nothing in the manifest resolves it, or if it names another package. Any
            // other intent is returned to be started.
            if (next != null && (next.getComponent() == null && next.getPackage() == null
                    && app.getPackageManager().resolveActivity(next, 0) == null
                    || next.getPackage() != null && !next.getPackage().equals(app.getPackageName()))) {
                System.out.println("[start] the app asked another app for " + next);
            } else if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Searches depth first for the first TextView whose text contains the given string, so "Open"
     * matches "Open file". From there it walks up the parents: if a parent is an AdapterView, that
     * item is clicked by position and id; otherwise the first clickable view, possibly the
     * TextView itself, is clicked. The result is true only when a click was performed, and a match
     * with no clickable ancestor lets the search go on.
     */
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
        // A root that was never laid out has zero size, so it falls back to a 1080 by 1920 bitmap.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[start] screen saved to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so its children are not printed even if
        // they are themselves visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are printed depth first in child order, and empty TextViews are left out.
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
