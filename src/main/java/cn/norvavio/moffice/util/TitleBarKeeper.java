package cn.norvavio.moffice.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Utility for maintaining Title Bar pos / status.
 * <ul>
 * <li>Make Views correct offset when TitleBar lifts up to be at a higher position. </li>
 * <li>Restore views to correct offset when TitleBar goes down to be at a lower position.</li>
 * </ul>
 * <br>
 * <br>
 * TitleBarKeeper supports 3 types of keepers to manage the status:
 * <br>
 * <ol><ul><b>TitleBar attacher</b> - this is used to allow TitleBarKeeper to update status when
 * TitleBar's height may have changed.
 * <li>attach(activity) to bind Activity to the TitleBarKeeper.</li>
 * </ul><ul>
 * <b>TitleBar status updater</b> - for updating the overall status of TitleBar according to parameter hasTitleBar and other parameters.
 * <li>update(activity, view, parameter) to update the status of TitleBar.</li>
 * </ul><ul>
 * <b>Status adjuster</b> - for adjusting related views.
 * <li>keep(View [, flag]) to keep other views' status in accord to TitleBar.</li>
 * </ul></ol>
 * <p>
 */
public class TitleBarKeeper {
    public static final int FLAG_WITHIN_FULLSCREEN = 0x00000001;
    enum State {
        None, Normal, Higher,
    }
    /**
     * The protocol of maintaining views' offset.
     * <ul>
     * <li>To make a view's offset be correct, the view must be kept.
     * Typically a view is held by your Activity,
     * you can keep the view by keep() method.</li>
     *
     * <li>Before the view is kept, you must register the associated Activity to
     * TitleBarKeeper by attach() method.</li>
     *
     * <li>A View may be kept only once.</li>
     *
     * <li>Don't forget to deregister the Activity when it is going to be destroyed.
     * To deregister the Activity is by detach() method.</li>
     *
     * <li>You must call update() to make the TitleBar status correctly be updated.</li>
     * </ul>
     */

    public static void adjustView(Context context, View view, boolean higher) {
        // Only views already kept are adjusted. The context must be the attached Activity itself,
        // because it is not unwrapped here.
        State newState = higher ? State.Higher : State.Normal;
        Attachment attachment = findAttachment(context);
        if(attachment == null) {
            return;
        }
        ViewInfo viewInfo = findViewInfo(attachment, view);
        if(viewInfo != null) {
            adjustView(view, viewInfo.state, newState);
            viewInfo.state = newState;
        }
    }

    /**
     * Top padding grows by the status bar height on entering Higher and shrinks on leaving it.
     * None to Normal moves nothing. When MiuiUtil.isPSupport() holds, the call is repeated even if
     * the state is unchanged, and ViewTool then nets the new offset against the one it last
     * recorded.
     */
    private static void adjustView(View view, State oldState, State newState) {
        if (oldState != newState || MiuiUtil.isPSupport()) {
            if(newState == State.Higher) {
                ViewTool.addPaddingTop(view, MiuiUtil.getStatusBarHeight(view.getContext()));
            } else if(oldState == State.Higher) {
                ViewTool.addPaddingTop(view, -MiuiUtil.getStatusBarHeight(view.getContext()));
            }
        }
    }

    /**
     * Each call adds a new entry at the front and immediately updates the decor view with
     * hasTitleBar true. Attaching the same activity twice leaves two entries. Lookups find the
     * newer one, and each detach removes only one.
     */
    public static void attach(Activity activity) {
        if(!isNeeded()) {
            return;
        }

        if(activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        if(sAttachments == null) {
            sAttachments = new LinkedList<Attachment>();
        }
        Attachment attachment = new Attachment(activity);
        sAttachments.addFirst(attachment);

        // update its parent view ASAP
        View root = activity.getWindow().getDecorView();
        update(activity, root, true);
    }

    /**
     * Removes the newest entry for this activity, dropping collected entries met on the way.
     */
    public static void detach(Activity activity) {
        if(!isNeeded()) {
            return;
        }

        if(activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        removeAttachment(activity);
    }

    /**
     * In multi-window mode (when DeviceUtil.isAndroidN() also holds), Higher requires that winInfo
     * says a status bar is present. In addition, the window must lay out in screen without inset
     * decor, or be fullscreen, or MiuiUtil.isImmersiveStatusBarSupported() must hold. Otherwise a
     * view is Higher only if it was kept without FLAG_WITHIN_FULLSCREEN and that support holds.
     */
    private static State evalViewState(Activity activity, WinInfo winInfo, ViewInfo viewInfo) {
        if(DeviceUtil.isAndroidN() && DisplayUtil.isInMultiWindow(activity)) {
            boolean bLayoutInScreen = (winInfo.windowFlags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) == WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN &&
                    (winInfo.windowFlags & WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR) != WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            boolean bFullScreen = (winInfo.windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

            if (winInfo.hasStatusBar) {
                if(bLayoutInScreen || bFullScreen || MiuiUtil.isImmersiveStatusBarSupported()) {
                    return State.Higher;
                }
            }
        }
        else {
            // Non-FullScreen view should be shift down
            if((viewInfo.flags & FLAG_WITHIN_FULLSCREEN) == 0 && MiuiUtil.isImmersiveStatusBarSupported()) {
                return State.Higher;
            }
        }

        return State.Normal;
    }

    /**
     * Matches by identity and does no ContextWrapper unwrapping. Entries whose activity was
     * collected are removed while scanning.
     */
    private static Attachment findAttachment(Context context) {
        if(sAttachments == null) {
            return null;
        }
        Attachment attachment = null;
        Iterator<Attachment> iterator = sAttachments.iterator();
        while(iterator.hasNext()) {
            Attachment theAttachment = iterator.next();
            Context theActivity = theAttachment.ref_activity.get();
            if(theActivity == null) {
                iterator.remove();
                continue;
            }
            if(theActivity == context) {
                attachment = theAttachment;
                break;
            }
        }
        return attachment;
    }

    /**
     * Unlike the other lookups, this one does not prune cleared references.
     */
    private static ViewInfo findViewInfo(Attachment attachment, View view) {
        if(attachment.viewInfos != null) {
            for(ViewInfo viewInfo : attachment.viewInfos) {
                if(viewInfo.ref_view == null) {
                    continue;
                }
                if(viewInfo.ref_view.get() == view) {
                    return viewInfo;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null root. Removes entries whose root was collected.
     */
    private static WinInfo findWinInfo(Attachment attachment, View root) {
        if(attachment.winInfos == null || root == null) {
            return null;
        }
        WinInfo winInfo = null;
        Iterator<WinInfo> iterator = attachment.winInfos.iterator();
        while(iterator.hasNext()) {
            WinInfo theWinInfo = iterator.next();
            View theRoot = theWinInfo.ref_root.get();
            if(theRoot == null) {
                iterator.remove();
                continue;
            }
            if(theRoot == root) {
                winInfo = theWinInfo;
                break;
            }
        }
        return winInfo;
    }

    /**
     * Returns null when the root's params are not window params, for example when the view is not
     * in a window. The caller then falls back to the activity window's flags.
     */
    private static Integer getWindowFlags(View view) {
        View rootView = view.getRootView();
        if(rootView == null) {
            return null;
        }
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        if(!(params instanceof WindowManager.LayoutParams)) {
            return null;
        }
        return ((WindowManager.LayoutParams)params).flags;
    }
    /**
     * @see #keep(View)
     */
    public static boolean isAttached(Context context) {
        if(!isNeeded()) {
            return false;
        }

        context = tryGetActivityContext(context);
        if(context == null) {
            Log.e(TAG, "isAttached(): can't get Activity context");
            return false;
        }
        if(sAttachments == null) {
            return false;
        }
        Attachment attachment = findAttachment(context);
        return attachment != null;
    }

    /**
     * When this is false, every public method returns early. The result is computed once and
     * cached for the process.
     */
    private static boolean isNeeded() {
        if(sNeeded == null) {
            sNeeded = DeviceUtil.isAndroidN() || MiuiUtil.isImmersiveStatusBarSupported();
        }
        return sNeeded;
    }
    /**
     * Make a view be kept. It will be updated when TitleBar status changed.
     * In order to make it work properly, you must call {@link #attach} to attach the Activity firstly.
     *
     * @see #attach
     * @see #isAttached
     * @see #keep(View, int)
     */
    public static void keep(View view) {
        keep(view, 0);
    }

    /**
     * Requires attach() for the view's activity first; otherwise it logs and returns. The state is
     * evaluated and the padding applied before the entry is recorded. Nothing rejects keeping the
     * same view twice. Each entry then shifts the padding independently, hence the keep-once rule.
     */
    public static void keep(View view, int flags) {
        if(!isNeeded()) {
            return;
        }

        if(view == null) {
            return;
        }
        Context context = view.getContext();
        context = tryGetActivityContext(context);
        if(context == null) {
            Log.e(TAG, "the view should be associated with an Activity");
            return;
        }
        Attachment attachment = findAttachment(context);
        if(attachment == null) {
            Log.e(TAG, "TitleBarKeeper must attach to this Activity first");
            return;
        }

        // find WinInfo
        WinInfo winInfo = findWinInfo(attachment, view.getRootView());
        if(winInfo == null) {
            // When the view's own root has no WinInfo yet (for example, the view is not yet in a
            // window), the decor view's WinInfo is used. It can still be null if the decor view
            // was never updated.
            winInfo = findWinInfo(attachment, ((Activity)context).getWindow().getDecorView());
        }

        ViewInfo viewInfo = new ViewInfo(view, flags);
        update((Activity)context, winInfo, viewInfo);
        attachment.addViewInfo(viewInfo);
    }

    public static void keepForFullScreen(View view) {
        keep(view, FLAG_WITHIN_FULLSCREEN);
    }

    private static void removeAttachment(Context context) {
        if(sAttachments == null) {
            return;
        }
        Iterator<Attachment> iterator = sAttachments.iterator();
        while(iterator.hasNext()) {
            Attachment theAttachment = iterator.next();
            Context theActivity = theAttachment.ref_activity.get();
            if(theActivity == null) {
                iterator.remove();
                continue;
            }
            if(theActivity == context) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity. Returns null if the chain ends without
     * one.
     */
    private static Context tryGetActivityContext(Context context) {
        while (context != null) {
            if (context instanceof Activity)
                return context;
            if (!(context instanceof ContextWrapper))
                break;
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
    /**
     * Update the view of the specified height status.
     *
     * @param activity  the activity of which the view is attached to.
     * @param view  the view you want to update.(e.g. view.getParent())
     * @param hasTitleBar true if the app contains title bar within View self. Be careful, when it is false, make sure keep() is not be used.
     */
    public static void update(Activity activity, View view, boolean hasTitleBar) {
        // The null check comes after isNeeded(), so a null activity passes silently when the
        // keeper is not needed.
        if(!isNeeded()) {
            return;
        }

        if(activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        Attachment attachment = findAttachment(activity);
        if(attachment == null) {
            return;
        }
        update(view, attachment, hasTitleBar);
    }

    private static void update(Activity activity, WinInfo winInfo, ViewInfo viewInfo) {
        State oldState = viewInfo.state;
        viewInfo.state = evalViewState(activity, winInfo, viewInfo);
        View targetView = viewInfo.ref_view.get();
        adjustView(targetView, oldState, viewInfo.state);
    }

    public static void update(Context context, View view, boolean hasTitleBar) {
        context = tryGetActivityContext(context);
        if(context == null) {
            Log.e(TAG, "update(): can't get Activity context");
            return;
        }
        update((Activity)context, view, hasTitleBar);
    }

    /**
     * Only kept views whose current root is exactly this view are re-evaluated, so pass a window
     * root such as the decor view. Views under any other root are left as they are. Entries whose
     * view was collected are pruned during the scan. The activity is read from the weak reference
     * that findAttachment has just matched.
     */
    private static void update(View view, Attachment attachment, boolean hasTitleBar) {
        Activity activity = (Activity) attachment.ref_activity.get();

        Integer windowFlags = getWindowFlags(view);
        if(windowFlags == null) {
            windowFlags = activity.getWindow().getAttributes().flags;
        }
        WinInfo winInfo = updateWinInfo(attachment, view, windowFlags, hasTitleBar);
        if(attachment.viewInfos == null) {
            return;
        }
        Iterator<ViewInfo> iterator = attachment.viewInfos.iterator();
        while(iterator.hasNext()) {
            ViewInfo viewInfo = iterator.next();
            View targetView = viewInfo.ref_view.get();
            if(targetView == null) {
                iterator.remove();
                continue;
            }
            if(targetView.getRootView() == view) {
                update(activity, winInfo, viewInfo);
            }
        }
    }

    /**
     * Created on first sight of a root. The flags and status bar presence are overwritten on every
     * update.
     */
    private static WinInfo updateWinInfo(Attachment attachment, View rootView, int windowFlags, boolean hasTitleBar) {
        WinInfo winInfo = findWinInfo(attachment, rootView);
        if(winInfo == null) {
            winInfo = new WinInfo(rootView);
            attachment.addWinInfo(winInfo);
        }
        winInfo.windowFlags = windowFlags;
        winInfo.hasStatusBar = hasTitleBar;
        return winInfo;
    }

    static class ViewInfo {
        WeakReference<View> ref_view;
        /**
         * None until first evaluated.
         */
        State               state;      // is view shift down, restored at init state
        int                 flags;

        public ViewInfo(View view, int flags) {
            ref_view = new WeakReference<>(view);
            state = State.None;
            this.flags = flags;
        }
    }

    static class WinInfo {
        WeakReference<View> ref_root;
        int                 windowFlags;
        boolean hasStatusBar;

        public WinInfo(View root) {
            ref_root = new WeakReference<>(root);
        }
    }

    static class Attachment {
        public WeakReference<Context>  ref_activity;
        public LinkedList<ViewInfo>    viewInfos;
        public LinkedList<WinInfo>     winInfos;

        public Attachment(Context activity) {
            ref_activity = new WeakReference<>(activity);
            viewInfos = new LinkedList<ViewInfo>();
            winInfos = new LinkedList<WinInfo>();
        }

        public void addViewInfo(ViewInfo viewInfo) {
            if(viewInfos == null) {
                viewInfos = new LinkedList<ViewInfo>();
            }
            viewInfos.addFirst(viewInfo);
        }

        public void addWinInfo(WinInfo winInfo) {
            if(winInfos == null) {
                winInfos = new LinkedList<WinInfo>();
            }
            winInfos.addFirst(winInfo);
        }
    }

    private final static String TAG = "TitleBarKeeper";
    /**
     * The newest attachment comes first. Entries hold weak references and are pruned only while
     * lists are searched.
     */
    private static LinkedList<Attachment>   sAttachments;
    private static Boolean                  sNeeded;
}
