package cn.norvavio.moffice.plugin.app.multiactivity.ppt;

import cn.norvavio.moffice.plugin.app.entrance.PPTEntranceActivity;

/**
 * Document slot 5, in its own process (see LabelConstant).
 */
public class PPTActivity5 extends PPTEntranceActivity {
}
