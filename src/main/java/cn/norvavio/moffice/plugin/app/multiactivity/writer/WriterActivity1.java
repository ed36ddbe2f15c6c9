package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 1, in its own process (see LabelConstant).
 */
public class WriterActivity1 extends WriterEntranceActivity {
}
