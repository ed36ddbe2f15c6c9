package cn.norvavio.moffice.documentmanager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norvavio.moffice.plugin.app.Define;
import cn.norvavio.moffice.plugin.app.WPSLiteInstallApplication;
import cn.norvavio.moffice.plugin.app.activity.animation.ActivityTransition;
import cn.norvavio.moffice.plugin.app.helper.StartAppIntent;
import cn.norvavio.moffice.plugin.single.view.WPSViewHelper;

/**
 * Where SdkLauncher.launch lands, in the app's main process: it installs the SDK caller's stat
 * handler named in the extras, then starts the document screen that StartAppIntent picks for
 * FILEPATH, which gets all of these extras (the plugin options among them), and finishes.
 */
public class PreStartActivity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WPSLiteInstallApplication.getInstance().onCreate(getApplication());
        WPSViewHelper.deployStatProxy(this, getIntent().getExtras());
        String filePath = getIntent().getStringExtra(Define.FILEPATH);
        if (!TextUtils.isEmpty(filePath)) {
            StartAppIntent startAppIntent = new StartAppIntent(this);
            startActivity(startAppIntent.getIntent(filePath));
            startAppIntent.dispose();
            ActivityTransition.subgroupStartTransition(this);
        }
        finish();
    }
}
