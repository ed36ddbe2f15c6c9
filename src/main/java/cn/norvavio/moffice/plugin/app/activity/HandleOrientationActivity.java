package cn.norvavio.moffice.plugin.app.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.norvavio.moffice.plugin.flavor.CustomModelConfig;

/**
 * Base of the app's screens: where the model config asks for it, the screen turns with the
 * device's sensor.
 */
public class HandleOrientationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CustomModelConfig.isSupportOrientationWithSensor()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
