package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 4, in its own process (see LabelConstant).
 */
public class WriterActivity4 extends WriterEntranceActivity {
}
