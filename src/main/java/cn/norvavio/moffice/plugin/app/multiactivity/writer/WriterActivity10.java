package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 10, in its own process (see LabelConstant).
 */
public class WriterActivity10 extends WriterEntranceActivity {
}
