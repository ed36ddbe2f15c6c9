package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 14, in its own process (see LabelConstant).
 */
public class WriterActivity14 extends WriterEntranceActivity {
}
