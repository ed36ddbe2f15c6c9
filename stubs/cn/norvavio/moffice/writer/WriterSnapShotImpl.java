// Stand-in for the writer plugin's snapshot service, loaded by name in SnapShotTool: see
// FirstPageSnapShot.
package cn.norvavio.moffice.writer;

import cn.norvavio.io.file.render.FirstPageSnapShot;

public class WriterSnapShotImpl extends FirstPageSnapShot {
}
