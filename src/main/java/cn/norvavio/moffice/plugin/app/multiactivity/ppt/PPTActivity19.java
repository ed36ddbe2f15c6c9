package cn.norvavio.moffice.plugin.app.multiactivity.ppt;

import cn.norvavio.moffice.plugin.app.entrance.PPTEntranceActivity;

/**
 * Document slot 19, in its own process (see LabelConstant).
 */
public class PPTActivity19 extends PPTEntranceActivity {
}
