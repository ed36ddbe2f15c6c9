// Stand-in for the PDF plugin's snapshot service, loaded by name in SnapShotTool: see
// FirstPageSnapShot.
package cn.norvavio.moffice.pdf.shell.thumbnails.phone;

import cn.norvavio.io.file.render.FirstPageSnapShot;

public class PDFNewSnapShotImpl extends FirstPageSnapShot {
}
