package cn.norvavio.moffice.plugin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import cn.norvavio.moffice.plugin.app.entrance.PPTEntranceActivity;
import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocsScratchShotTest extends DocumentScreenTest {
    static void shot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/shot-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File f = document(dir, "pptx");
        document(dir, "docx");
        Activity home = Robolectric.buildActivity(HomeRootActivity.class).setup().get();
        shot(home.getWindow().getDecorView(), "home");
        Activity a = Robolectric.buildActivity(PPTEntranceActivity.class, new Intent().putExtra(Define.FILEPATH, f.getAbsolutePath())).setup().get();
        View root = a.getWindow().getDecorView();
        await(() -> shown(root, "sample.pptx"));
        shot(root, "ppt");
        File bad = new File(dir, "bad.docx");
        java.nio.file.Files.write(bad.toPath(), new byte[]{1, 2});
        stubhost.PluginDownloadHost.serve(stubhost.PluginDownloadHost.name(cn.norvavio.moffice.open.sdk.interf.plugin.PluginType.WRITER), null);
        cn.norvavio.moffice.plugin.app.util.FileUtil.clearCache(org.robolectric.RuntimeEnvironment.getApplication());
        Activity b = Robolectric.buildActivity(WriterEntranceActivity.class, new Intent().putExtra(Define.FILEPATH, bad.getAbsolutePath())).setup().get();
        View rb = b.getWindow().getDecorView();
        await(() -> shown(rb, "Retry"));
        shot(rb, "retry");
    }
}
