package cn.norvavio.moffice.plugin.app.multiactivity.ppt;

import cn.norvavio.moffice.plugin.app.entrance.PPTEntranceActivity;

/**
 * Document slot 1, in its own process (see LabelConstant).
 */
public class PPTActivity1 extends PPTEntranceActivity {
}
