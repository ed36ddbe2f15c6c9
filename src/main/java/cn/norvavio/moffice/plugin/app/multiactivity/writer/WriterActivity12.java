package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 12, in its own process (see LabelConstant).
 */
public class WriterActivity12 extends WriterEntranceActivity {
}
