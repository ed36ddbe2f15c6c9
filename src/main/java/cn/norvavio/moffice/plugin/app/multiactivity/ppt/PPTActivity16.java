package cn.norvavio.moffice.plugin.app.multiactivity.ppt;

import cn.norvavio.moffice.plugin.app.entrance.PPTEntranceActivity;

/**
 * Document slot 16, in its own process (see LabelConstant).
 */
public class PPTActivity16 extends PPTEntranceActivity {
}
