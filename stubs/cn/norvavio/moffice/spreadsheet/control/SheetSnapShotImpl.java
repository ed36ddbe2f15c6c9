// Stand-in for the sheet plugin's snapshot service, loaded by name in SnapShotTool: see
// FirstPageSnapShot.
package cn.norvavio.moffice.spreadsheet.control;

import cn.norvavio.io.file.render.FirstPageSnapShot;

public class SheetSnapShotImpl extends FirstPageSnapShot {
}
