/*
 * Opens the settings screen for a writer document and works its privacy rows. The rows are found
 * by their visible text, and each tap is followed by idling the main looper so the resulting
 * dialogs and activity starts actually happen. find and row are static and package-visible so
 * other tests can reuse the same text-based lookup. setUp leaves the app started with consent
 * already given, so each revoke test begins from an agreed state.
 */
package cn.norvavio.moffice.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cn.norvavio.moffice.R;
import cn.norvavio.moffice.plugin.app.Define;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;
import cn.norvavio.moffice.plugin.flavor.secret.UserSecretManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The privacy settings screen: the policy row, and withdrawing consent through the revoke dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MiSettingActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Plugins come from the local download host, which has to be up before the app's onCreate
        // runs.
        stubhost.PluginDownloadHost.start(app);
        // the app has started (every entry point runs this) and the user has consented
        WPSLiteInstallApplication.getInstance().onCreate(app);
        // Consent is stored without the broadcast, so no other component reacts while the test is
        // being set up.
        UserSecretManager.setUserSecretAgreesNoBroadcast(app, true);
    }

    /** The view showing exactly this text, or null. */
    static TextView find(View view, String text) {
        // Matching is on the whole text and is case-sensitive. A view whose text only contains the
        // wanted string does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The search is depth-first in child order, so when several views show the same text, the
        // first one reached wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tappable row around the text. */
    static View row(Activity activity, int title) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(title));
        assertNotNull(activity.getString(title), view);
        // Climbs from the label to the nearest clickable ancestor. It expects the text to sit
        // inside a clickable row, since the loop has no other stop.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private MiSettingActivity openSettings() {
        MiSettingActivity settings = Robolectric.buildActivity(MiSettingActivity.class,
                new Intent(app, MiSettingActivity.class).putExtra("document_type", "writer")).setup().get();
        // Seeing the settings title proves the layout has been inflated before any rows are looked
        // up.
        assertNotNull(find(settings.getWindow().getDecorView(), app.getString(R.string.documentmanager_phone_setting)));
        return settings;
    }

    /** Taps the revoke row; the dialog shows with confirm disabled while it counts down. */
    private DialogFragment openRevokeDialog(MiSettingActivity settings) {
        row(settings, R.string.public_revoke_privacy_title).performClick();
        // Idling the main looper runs the pending fragment transaction, so the dialog exists when
        // it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("revoke_dialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void policyRowOpensThePolicyInABrowser() {
        MiSettingActivity settings = openSettings();
        row(settings, R.string.public_display_privacy_policy).performClick();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.docs-vendor.example/privacy-policy/"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void revokeConfirmClearsConsentAndFinishesTheOpenDocument() throws Exception {
        File file = new File(tmp.getRoot(), "notes.docx");
        // A zip with only word/document.xml is enough for the writer to open the file and show its
        // name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write("<w:document><w:body><w:p><w:r><w:t>Hello</w:t></w:r></w:p></w:body></w:document>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        Activity document = Robolectric.buildActivity(WriterEntranceActivity.class,
                new Intent(app, WriterEntranceActivity.class).putExtra(Define.FILEPATH, file.getAbsolutePath())).setup().get();
        // Polls for at most 200 rounds of 50 ms, about 10 s, until the document shows its file
        // name. The loop also ends silently if the name never appears.
        for (int i = 0; i < 200 && find(document.getWindow().getDecorView(), "notes.docx") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        MiSettingActivity settings = openSettings();
        DialogFragment dialog = openRevokeDialog(settings);
        View root = dialog.getDialog().getWindow().getDecorView();
        // The confirm label starts with the countdown suffix "(10s)". Matching on that exact text
        // also checks the starting count.
        TextView confirm = find(root, app.getString(R.string.public_revoke, "(10s)"));
        assertNotNull(confirm);
        assertFalse(confirm.isEnabled());
        // After 9 s the countdown has not finished, so confirm stays disabled. Two more seconds,
        // 11 s in total, pass the 10 s mark and enable it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(confirm.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(confirm.isEnabled());
        // Once the count ends, the suffix becomes an empty string.
        assertEquals(app.getString(R.string.public_revoke, ""), confirm.getText().toString());

        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserSecretManager.isUserSecretAgreed(app));
        // Confirming withdraws consent, and it also finishes the document that was opened earlier
        // and the settings screen itself.
        assertTrue(document.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void revokeCancelOnlyClosesTheDialog() {
        MiSettingActivity settings = openSettings();
        DialogFragment dialog = openRevokeDialog(settings);
        find(dialog.getDialog().getWindow().getDecorView(), app.getString(R.string.public_cancel)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancel removes the dialog fragment but keeps the screen open and the consent unchanged.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("revoke_dialog"));
        assertFalse(settings.isFinishing());
        assertTrue(UserSecretManager.isUserSecretAgreed(app));
    }
}
