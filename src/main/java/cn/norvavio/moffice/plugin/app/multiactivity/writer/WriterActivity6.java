package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 6, in its own process (see LabelConstant).
 */
public class WriterActivity6 extends WriterEntranceActivity {
}
