package com.plugin;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PluginHelper
{
	private static DelegateLastClassLoaderFactory legacyRule;
	private static InMemoryClassLoaderFactory storageRule;
	private static ParentLastClassLoaderFactory sdkRule;
	private static PathClassLoaderFactory fallbackRule;
	private static ParallelClassLoaderFactory pathRule;
	private static ParallelClassLoaderFactory pathRuleAlt;
	private static ParallelClassLoaderFactory pathRuleExtra;
	private static ProxyBaseDexClassLoaderFactory channelRule;
	private static RaceClassLoaderFactory timedRule;
	private static RaceClassLoaderFactory timedRuleAlt;
	private static final List<ClassLoaderFactory> handlers = new ArrayList<ClassLoaderFactory>();

	private PluginHelper() throws IllegalAccessException
	{
		throw new IllegalAccessException();
	}

	public static String joinParentPaths(Collection<File> files)
	{
		StringBuilder stringBuilder = new StringBuilder();
		Set<String> tempSet = new HashSet<String>();
		for (File file : files)
		{
			File parentFile = file.getParentFile();
			if (parentFile != null)
			{
				tempSet.add(parentFile.getAbsolutePath());
			}
		}
		for (String temp : tempSet)
		{
			stringBuilder.append(temp).append(File.pathSeparator);
		}
		return stringBuilder.toString();
	}

	public static synchronized List<ClassLoaderFactory> getEnabledHandlers()
	{
		if (handlers.isEmpty())
		{
			if (legacyRule == null)
			{
				legacyRule = new DelegateLastClassLoaderFactory();
			}
			if (storageRule == null)
			{
				storageRule = new InMemoryClassLoaderFactory();
			}
			if (channelRule == null)
			{
				channelRule = new ProxyBaseDexClassLoaderFactory(storageRule);
			}
			if (timedRule == null)
			{
				timedRule = new RaceClassLoaderFactory(1500L, legacyRule, channelRule);
			}
			if (timedRuleAlt == null)
			{
				timedRuleAlt = new RaceClassLoaderFactory(1500L, legacyRule, storageRule);
			}
			if (pathRule == null)
			{
				pathRule = new ParallelClassLoaderFactory(legacyRule);
			}

			if (sdkRule == null)
			{
				sdkRule = new ParentLastClassLoaderFactory();
			}
			if (pathRuleAlt == null)
			{
				pathRuleAlt = new ParallelClassLoaderFactory(sdkRule);
			}
			if (fallbackRule == null)
			{
				fallbackRule = new PathClassLoaderFactory();
			}
			if (pathRuleExtra == null)
			{
				pathRuleExtra = new ParallelClassLoaderFactory(fallbackRule);
			}
			if (Build.VERSION.SDK_INT > 29)
			{
				handlers.add(legacyRule);
			}
			handlers.add(timedRule);
			handlers.add(channelRule);
			handlers.add(pathRule);
			handlers.add(legacyRule);
			handlers.add(pathRuleAlt);
			handlers.add(pathRuleExtra);
			handlers.add(fallbackRule);
		}
		List<ClassLoaderFactory> enabledHandlers = new ArrayList<ClassLoaderFactory>();
		for (ClassLoaderFactory rule : handlers)
		{
			if (rule.isEnabled())
			{
				enabledHandlers.add(rule);
			}
		}
		return enabledHandlers;
	}

	public static String joinPaths(Collection<File> files)
	{
		StringBuilder stringBuilder = new StringBuilder();
		for (File file : files)
		{
			stringBuilder.append(file.getAbsolutePath()).append(File.pathSeparator);
		}
		return stringBuilder.toString();
	}
}
