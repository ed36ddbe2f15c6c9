/*
 * Reports a document view's lifecycle to the statistics agent and saves its current ViewState
 * under viewKey. createdAt marks construction, and each report sends the time elapsed since then.
 * onViewState() stores the latest state. Focus changes re-save that state, and onDocumentClosed()
 * reports it before clearing it.
 */
package com.plugin;

import android.content.Context;

import cn.norvavio.moffice.common.statistics.KStatAgentUtil;
import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.WPSView;
import cn.norvavio.moffice.open.sdk.interf.ILifeHookHandler;
import cn.norvavio.moffice.plugin.app.helper.LabelRecord;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

import java.io.File;

public final class OpenSdkLifeHook implements ILifeHookHandler
{
	private final Context context;
	private final String filePath;
	private final String pageName;
	private final Assembly activityType;
	private final String viewKey;
	private final long createdAt = System.currentTimeMillis();
	/**
	 * volatile, so the state written by onViewState() is visible to callbacks that run on other
	 * threads.
	 */
	private volatile WPSView.ViewState viewState;

	public OpenSdkLifeHook(Context context, String filePath, String pageName, Assembly activityType, String viewKey)
	{
		this.filePath = filePath;
		this.pageName = pageName;
		this.activityType = activityType;
		this.viewKey = viewKey;
		this.context = context;
		// Runs after every field is set, because it reads context, viewKey and createdAt. It
		// records the initial state at close to zero elapsed time.
		onViewState(WPSView.ViewState.STATE_OPEN_SDK);
	}

	public final void onResume()
	{
		KStatAgentUtil.onResume(filePath, pageName);
	}

	public final void onPause()
	{
		KStatAgentUtil.onPause(filePath, pageName);
	}

	public final void onViewState(WPSView.ViewState viewState)
	{
		this.viewState = viewState;
		WPSView.ViewState.saveViewState(context, viewKey, this.viewState, System.currentTimeMillis() - this.createdAt);
		// Open time is reported only once the document is shown, measured from construction.
		if (this.viewState == WPSView.ViewState.STATE_DOCUMENT_SHOWN)
		{
			long openDocumentTime = System.currentTimeMillis() - this.createdAt;
			String activityName = "";
			// Maps the SDK's Assembly to a label type name; any other value leaves activityName
			// empty.
			switch (this.activityType)
			{
				case PDF:
					activityName = LabelRecord.ActivityType.PDF.name();
					break;
				case PPT:
					activityName = LabelRecord.ActivityType.PPT.name();
					break;
				case Writer:
					activityName = LabelRecord.ActivityType.WRITER.name();
					break;
				case Excel:
					activityName = LabelRecord.ActivityType.ET.name();
					break;
			}

			// File.length() returns 0 for a missing file, so the size string is then "0".
			KStatAgentUtil.eventOpenTime(activityName, String.valueOf(new File(this.filePath).length()), openDocumentTime);
		}
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Re-saves the last state with a fresh elapsed time, without changing the state.
		WPSView.ViewState.saveViewState(context, viewKey, viewState, System.currentTimeMillis() - createdAt);
	}

	public final void onTargetError(Context context, Assembly targetType)
	{
	}

	public final void onOpenResult(Assembly targetType, Throwable e, long costTime)
	{
		// Reports only successful opens, and only when the new plugin loader is in use, so e is
		// always null in the call.
		if ((e == null) && (CustomAppConfig.usingNewPluginLoader()))
		{
			KStatAgentUtil.eventOpenResult(this.filePath, String.valueOf(targetType), e, costTime);
		}
	}

	public final void onDocumentClosed()
	{
		// Clears the saved state first, then reports the last state seen and the view's total
		// lifetime.
		WPSView.ViewState.clearViewState(context, viewKey);
		KStatAgentUtil.eventExit(this.filePath, String.valueOf(viewState), System.currentTimeMillis() - createdAt);
	}

	public void onCreate()
	{
	}

	public void onStart()
	{
	}

	public void onRestart()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onAttachedToWindow()
	{
	}

	public void onDetachedFromWindow()
	{
	}
}
