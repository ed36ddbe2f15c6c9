/*
 * Builds path strings from files and keeps one shared, ordered list of class loader factories.
 * getEnabledFactories fills that list on its first call. After that it returns only the members
 * whose isEnabled is true, in list order, as a new list each time. The helper holds the factory
 * objects in static fields, so wrapping factories share the same inner instances.
 */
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
	private static DelegateLastClassLoaderFactory delegateLastFactory;
	private static InMemoryClassLoaderFactory inMemoryFactory;
	private static ParentLastClassLoaderFactory parentLastFactory;
	private static PathClassLoaderFactory pathFactory;
	private static ParallelClassLoaderFactory parallelDelegateLastFactory;
	private static ParallelClassLoaderFactory parallelParentLastFactory;
	private static ParallelClassLoaderFactory parallelPathFactory;
	private static ProxyBaseDexClassLoaderFactory proxyInMemoryFactory;
	private static RaceClassLoaderFactory raceProxyFactory;
	private static RaceClassLoaderFactory raceInMemoryFactory;
	private static final List<ClassLoaderFactory> factories = new ArrayList<ClassLoaderFactory>();

	/**
	 * Throws so no instance can be made, even through reflection.
	 */
	private PluginHelper() throws IllegalAccessException
	{
		throw new IllegalAccessException();
	}

	public static String joinParentPaths(Collection<File> files)
	{
		StringBuilder stringBuilder = new StringBuilder();
		// The set drops repeated parents, so /a/x.dex, /a/y.dex and /b/z.apk give /a and /b once
		// each, each followed by a separator, in the set's unspecified order; files without a
		// parent are skipped and an empty collection gives an empty string.
		Set<String> parentPaths = new HashSet<String>();
		for (File file : files)
		{
			File parentFile = file.getParentFile();
			if (parentFile != null)
			{
				parentPaths.add(parentFile.getAbsolutePath());
			}
		}
		for (String parentPath : parentPaths)
		{
			stringBuilder.append(parentPath).append(File.pathSeparator);
		}
		return stringBuilder.toString();
	}

	/**
	 * Synchronized so concurrent first calls build the list once.
	 */
	public static synchronized List<ClassLoaderFactory> getEnabledFactories()
	{
		if (factories.isEmpty())
		{
			if (delegateLastFactory == null)
			{
				delegateLastFactory = new DelegateLastClassLoaderFactory();
			}
			if (inMemoryFactory == null)
			{
				inMemoryFactory = new InMemoryClassLoaderFactory();
			}
			if (proxyInMemoryFactory == null)
			{
				proxyInMemoryFactory = new ProxyBaseDexClassLoaderFactory(inMemoryFactory);
			}
			if (raceProxyFactory == null)
			{
				raceProxyFactory = new RaceClassLoaderFactory(1500L, delegateLastFactory, proxyInMemoryFactory);
			}
			if (raceInMemoryFactory == null)
			{
				raceInMemoryFactory = new RaceClassLoaderFactory(1500L, delegateLastFactory, inMemoryFactory);
			}
			if (parallelDelegateLastFactory == null)
			{
				parallelDelegateLastFactory = new ParallelClassLoaderFactory(delegateLastFactory);
			}

			if (parentLastFactory == null)
			{
				parentLastFactory = new ParentLastClassLoaderFactory();
			}
			if (parallelParentLastFactory == null)
			{
				parallelParentLastFactory = new ParallelClassLoaderFactory(parentLastFactory);
			}
			if (pathFactory == null)
			{
				pathFactory = new PathClassLoaderFactory();
			}
			if (parallelPathFactory == null)
			{
				parallelPathFactory = new ParallelClassLoaderFactory(pathFactory);
			}
			// Above Android Q delegateLastFactory goes first, ahead of the race entry, and so
			// appears twice in the list.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
			{
				factories.add(delegateLastFactory);
			}
			factories.add(raceProxyFactory);
			factories.add(proxyInMemoryFactory);
			factories.add(parallelDelegateLastFactory);
			factories.add(delegateLastFactory);
			factories.add(parallelParentLastFactory);
			factories.add(parallelPathFactory);
			factories.add(pathFactory);
		}
		// A fresh list per call, so callers can change it without touching the shared one.
		List<ClassLoaderFactory> enabledFactories = new ArrayList<ClassLoaderFactory>();
		for (ClassLoaderFactory factory : factories)
		{
			if (factory.isEnabled())
			{
				enabledFactories.add(factory);
			}
		}
		return enabledFactories;
	}

	/**
	 * Keeps input order and duplicates and ends with a trailing separator; an empty collection
	 * gives an empty string.
	 */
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
