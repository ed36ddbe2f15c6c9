package cn.norvavio.moffice.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class UIUtil  {
	/**
	 * Created at class load and bound to the main looper, so anything posted to it runs on the UI
	 * thread, whatever thread posts it.
	 */
	static private Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Adds 0.5 before truncating, which rounds positive values to nearest: 10dp at density 2.75
     * gives 27.5 + 0.5 = 28 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

	/**
	 * Null parent or view is a no-op. The view is first detached from any current parent, because
	 * adding a view that still has a parent throws.
	 */
	public static void addView(ViewGroup parent, View view, LayoutParams params) {
		if (parent == null || view == null) {
			return;
		}
		
		// 先remove
		if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
		}

		// Without params, the parent's own default layout params are used.
		if (params == null) {
			parent.addView(view);
		} else {
			parent.addView(view, params);
		}
	}

    public static void addMMView(ViewGroup parent, View view) {
        addView(parent, view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void addWWView(ViewGroup parent, View view) {
        addView(parent, view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public static Uri fromFile(File file, Context context) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return getUriForFile(context, file.getAbsolutePath());
        }
    }

    /**
     * Any exception, not just a missing package, yields "".
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

	public static Handler getHandler() {
		return sHandler;
	}

    /**
     * 获取完整的方法，对于继承的非public方法，getMethod()和getDeclaredMethod都无法获取，
     * 需要向父类追溯
     */
    public static Method getMethod(Class clz, String func, Class[] parameterTypes) throws Exception {
        // Search order: a method declared on clz with any visibility, then a public one, including
        // inherited ones, then the same two steps on each superclass in turn.
        Method methodRet;
        try {
            methodRet =  clz.getDeclaredMethod(func, parameterTypes);
        }
        catch (NoSuchMethodException ex) {
            try {
                methodRet = clz.getMethod(func, parameterTypes);
            } catch (NoSuchMethodException e) {
                // Reaching a class with no superclass (Object or an interface) ends the search
                // with null instead of throwing.
                if (clz.getSuperclass() == null) return null;
                else {
                    methodRet = getMethod(clz.getSuperclass(), func, parameterTypes);
                }
            }
        }
        return methodRet;
    }

    public static String getRealAppVersionName(Context context) {
        String realVersion = getAppVersionName(context);
        if (TextUtils.isEmpty(realVersion)) {
            return realVersion;
        }
        String[] versionArray = realVersion.split("\\.");
        int length = versionArray.length < 3 ? versionArray.length : 3;
        String result = "";
        for (int i = 0; i < length; i++) {
            result += i == length - 1 ? versionArray[i] : versionArray[i] + ".";
        }
        return result;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context. The path is also
     * put under the "FILEPATH" extra, and the MIME type comes from MIMETypeInflate.
     */
    public static Intent getSendFileIntent(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		Uri uri;
		// A build whose CODENAME is "N" takes the content-Uri branch even if SDK_INT is below 24.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                !"N".equals(Build.VERSION.CODENAME)) {
			uri = fromFile(new File(path), context);
		} else {
		    uri = getUriForFile(context, path);
		    // Besides the intent flags, read and write access is granted explicitly to every
		    // package whose activity resolves this intent.
		    grantUriPermission(context, uri, intent);
		}
		String mimeType = MIMETypeInflate.getMimeType(path);
		intent.setDataAndType(uri, mimeType);

		intent.putExtra("FILEPATH", path);
		return intent;
	}

	public static Thread getUIThread() {
		return Looper.getMainLooper().getThread();
	}

    public static Uri getUriForFile(Context context, String path) {
        return MofficeFileProvider.getUriForFile(context, path);
    }

    private static void grantUriPermission(Context context, Uri uri, Intent intent) {
	    PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    for (ResolveInfo info : infoList) {
            String packageName = info.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

	/**
	 * Compares against the main looper's thread, so this holds only on the main thread.
	 */
	public static boolean isOnUIThread() {
		return Thread.currentThread() == getUIThread();
	}

	/**
	 * On the UI thread the runnable runs synchronously before this returns; from any other thread
	 * it is queued and runs later.
	 */
	public static void runOnUIThread(Runnable run) {
		if (!isOnUIThread()) {
			getHandler().post(run);
		} else {
			run.run();
		}
	}
	
	/**
	 * Always posts, even from the UI thread, so the runnable runs no sooner than delayms
	 * milliseconds later.
	 */
	public static void runOnUIThreadDelay(Runnable run, long delayms) {
		getHandler().postDelayed(run, delayms);
	}

    //兼容16前后的版本
    public static void setBackground(View view, Drawable drawable) {
        if (view == null || drawable == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground added in API level 16
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
