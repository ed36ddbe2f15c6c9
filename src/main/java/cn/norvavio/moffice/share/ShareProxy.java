/*
 * Works out MIME types for files from their extensions and builds ACTION_SEND intents that share a
 * file. getMimeType first maps office extensions to common ones, then runs a chain of lookups. The
 * text fallback in that chain uses isPlainOtherFileType, which checks both extension lists.
 * getShareIntent sets the resulting type, attaches a URI for the file and, when one exists, the
 * document's original URI. pathExtension is the single source for every extension check.
 */
package cn.norvavio.moffice.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;
import cn.norvavio.moffice.util.DeviceUtil;
import cn.norvavio.moffice.util.MIMETypeInflate;
import cn.norvavio.moffice.util.MimeType;
import cn.norvavio.moffice.util.UIUtil;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;

/**
 * 
 * 分享功能类
 *
 */
public class ShareProxy {
	
	/**可能需要编译处理的文件*/
	public static final String COMP[] = { 
		"xml", 
		"htm", "html",
		"mht", "mhtm", "mhtml" 
	};
	
	/**以文本方式打开的文件*/
	public static final String OTHER_NOCOMP[] = { 
		"log", "lrc", "c", "cpp", "h", "asm", 
		"s", "java", "asp", "bat", "bas",
		"prg", "cmd" 
	};
	
	
	/**
	 * This is a category-only check, case-insensitive on the extension. "pdf" is matched exactly,
	 * and audio, video and image extensions give a wildcard type. An archive extension x gives
	 * "application/x". Anything else gives null. f must not be null.
	 */
	public static String getMIMEType(File f) { 
		String type=""; 
		String fName = f.getName(); 
		String end=pathExtension(fName).toLowerCase(); 
		
		if(end.equals("pdf")) {
			type = "application/pdf"; 
		}else if(MimeType.Audio.contains(end)) { 
			type = "audio/*"; 
		}else if(MimeType.Video.contains(end)) { 
			type = "video/*"; 
		}else if(MimeType.Image.contains(end)) { 
			type = "image/*"; 
		}else if(MimeType.Archive.contains(end)) {
			type = "application/" + end;
		} else {
			type = null; 
		} 
		return type; 
	} 
	
	/**
	 * 获取文件MIMETEYP
	 */
	public static String getMimeType(String filename) {
		// A null filename returns null before any lookup.
		if (filename == null) {
			return null;
		} else {
			String extension = pathExtension(filename);
			extension = extension.toLowerCase();
			// Office extensions are replaced so the later lookups see a common one. For example,
			// "report.wps" is looked up as "Share.doc".
			if ("dps".equals(extension) || "dpt".equals(extension)) {
				extension = "ppt";
			} else if ("wps".equals(extension) || "wpt".equals(extension)) {
				extension = "doc";
			} else if ("et".equals(extension) || "ett".equals(extension)) {
				extension = "xls";
			}

			// The lookup order is the JDK name map, then MIMETypeInflate, then the text fallback, then
			// the category check. The category check runs only for a file that exists on disk.
			String shareName = "Share" + "." + extension;
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			String mimetype = fileNameMap.getContentTypeFor(shareName);
			if (mimetype == null) {
				mimetype = MIMETypeInflate.getFileMimeType(extension);
			}

			// This check uses the original filename, not the remapped extension. A file such as
			// "build.log" gets the type the map gives for "Share.txt".
			if (mimetype == null && isPlainOtherFileType(filename)) {
				mimetype = fileNameMap.getContentTypeFor("Share" + "." + "txt");
			}

			if (mimetype == null) {
				File file = new File(filename);
				if (file != null && file.exists()) {
					mimetype = getMIMEType(file);
				}
			}

			return mimetype;
		}
	}
	
	private static Intent getShareFileIntent(String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The type may be null when every lookup fails.
		intent.setType(getMimeType(filePath));
		return intent;
	}
	
	/**
	 * 获取分享的intent
	 */
	public static Intent getShareIntent(Context context, String filePath) {
		Intent intent = getShareFileIntent(filePath);
		Uri originUri = PluginApp.getInstance().getDocumentOriginalUri();
		Uri fileUri;
		if (DeviceUtil.isAndroidN()) {
			fileUri = MofficeFileProvider.getUriForFile(context, filePath);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			fileUri = UIUtil.fromFile(new File(filePath),
					context.getApplicationContext());
		}
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		// The "origin_uri" extra is added only when the app reports an original URI.
		if (originUri!=null){
			intent.putExtra("origin_uri", originUri);
		}
		return intent;
	}
	
	//是否文本文件
	public static boolean isPlainOtherFileType(String fullFileName) {
		String extension = pathExtension(fullFileName);
		extension = extension.toLowerCase();

		int len = OTHER_NOCOMP.length;
		for (int i = 0; i < len; ++i) {
			if (OTHER_NOCOMP[i].equals(extension)) {
				return true;
			}
		}

		len = COMP.length;
		for (int i = 0; i < len; ++i) {
			if (COMP[i].equals(extension)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Keeps the original case. A null path throws. Traces: "x.tar.gz" gives "gz". "notes." gives
	 * "" because the dot is the last character. "noext" gives "" because dot is -1. With "/" as
	 * separator, "/a.b/file" gives "" because the last dot (3) comes before the last separator
	 * (4).
	 */
	public static String pathExtension(String path) {
		int dot = path.lastIndexOf('.');

		int sep = path.lastIndexOf(File.separator);

		if (dot < sep) {
			return "";
		}

		int len = path.length();

		if (dot == -1 || dot == len - 1) {
			return "";
		}

		return path.substring(dot + 1, len);
	}
}
