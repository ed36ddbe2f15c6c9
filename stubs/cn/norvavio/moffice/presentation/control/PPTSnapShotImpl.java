// Stand-in for the presentation plugin's snapshot service, loaded by name in SnapShotTool: see
// FirstPageSnapShot.
package cn.norvavio.moffice.presentation.control;

import cn.norvavio.io.file.render.FirstPageSnapShot;

public class PPTSnapShotImpl extends FirstPageSnapShot {
}
