/*
 * Builds the data manager's components from a properties file listing bundles, each with a
 * package, factory classes, a mapper and hosts. configure must run first: it loads the properties
 * and fills the bundle list. getClientFactory and getCacheFactory later turn that list into
 * instances by reflection. An optional background thread walks the same list to resolve hosts
 * ahead of use. createSession merges the loaded properties with the caller's, and the caller's
 * values win.
 */
package com.valletro.dataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import com.valletro.util.Logger2;
import com.valletro.util.ParseUtils;

import app.io.ResourceCloser;
import app.settings.HandlerRegistry;

public class DataManagerFactory implements MDFComponentFactory {

	private Properties properties = new Properties();
	@SuppressWarnings("unchecked")
	private Logger2 logger = Logger2.create("DDMFactory");
	/**
	 * One entry per name in mdf.bundles, in listed order; read by the factory methods and by the
	 * resolver thread.
	 */
	private List<BundleConfig> bundles = new ArrayList<BundleConfig>();

	private void loadProperties(String url) {
		// A blank URL falls back to config/mdf.properties.
		if (ParseUtils.isEmptyString(url)) {
			url = "config/mdf.properties"; 
		}
		
		final File file = new File(url);
		try {
			// A path that exists on disk is read as a file; otherwise it is looked up as a
			// classpath resource relative to this class.
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					properties.load(fis);
				} finally {
					ResourceCloser.closeQuietly(fis);
				}
				logger.debugFormat("LOAD", "MDF Properties: %s", url);
			} else {
				URL r = getClass().getResource(url);
				final InputStream rs = getClass().getResourceAsStream(url);
				try {
					properties.load(rs);
				} finally {
					ResourceCloser.closeQuietly(rs);
				}
				logger.debugFormat("LOAD", "MDF Properties: %s", r);
			}
		} catch (Exception e) {
			// A load failure is printed, and parsing continues with whatever properties were read.
			e.printStackTrace();
		}

		final String packagesPropValues = properties.getProperty("mdf.bundles");
		// mdf.bundles is a comma list: "a, b" gives bundles a and b, whose keys are read under the
		// prefixes mdf.a and mdf.b.
		final String[] packages = packagesPropValues.split(",");
		for (String packageEntry : packages) {
			packageEntry = packageEntry.trim();
			final String keyPrefix = "mdf." + packageEntry;
			final String bundleValsStr = properties.getProperty(keyPrefix + ".package");
			// The .package value is semicolon separated, with the package name first and the
			// bundle name second.
			final String[] bundleVals = bundleValsStr.split(";");
			final int valsCount = bundleVals.length;

			//Load Package Info
			final String packageName = bundleVals[0], bundleName = bundleVals[1];
			//Load Factory Info
			final String cacheFactory = properties.getProperty(keyPrefix + ".cacheFactory", "");
			final String clientFactory = properties.getProperty(keyPrefix + ".clientFactory", "");
			final String mapper = properties.getProperty(keyPrefix + ".mapper", ""); 
			
			//Load Host Info
			final String hostsStr = properties.getProperty(keyPrefix + ".hosts","");
			// Hosts are semicolon separated; an absent key yields one empty entry, which the
			// resolver skips.
			final String[] hosts = hostsStr.split(";");

			bundles.add(new BundleConfig(packageName, bundleName, 
					cacheFactory, clientFactory, mapper, hosts));
		}

		final String resolveFlag = properties.getProperty("mdf.resolveHostInBackground");
		if (ParseUtils.isTrue(resolveFlag)) {
			final HostResolver r = new HostResolver();
			// Resolution runs on its own thread, so configure returns without waiting for it.
			final Thread thread = new Thread(r);
			thread.start();
		}
	}
	
	
	private class HostResolver implements Runnable {

		private InetAddress[] addresses;
		
		private void resolveIp(String host) {
			try {
				addresses = InetAddress.getAllByName(host);
				logger.debugFormat("RESOLVE", "Domain: %s Done", host);
			} catch (UnknownHostException e) {
				// unresolvable hosts are skipped
			}
		}

		private void resolveHttp(String url) {
			InputStream in = null;
			try {
				final URL url2 = new URL(url);
				in = url2.openConnection().getInputStream();
				logger.debugFormat("RESOLVE", "HTTP Domain: %s Done", url);
			} catch (IOException ioe) {
				// unreachable hosts are skipped
			} finally {
				ResourceCloser.closeQuietly(in);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			// mdf.CCSHost is resolved first, then each bundle's hosts in order; entries starting
			// with http are opened as URLs and the rest are looked up as names.
			final String ccs = properties.getProperty("mdf.CCSHost");
			if (!ParseUtils.isEmptyString(ccs)) {
				resolveIp(ccs);
			}
			
			final Iterator<BundleConfig> it = bundles.iterator();
			while (it.hasNext()) {
				final BundleConfig b = it.next();
				
				for (CharSequence host : b.getHosts()) {
					if (ParseUtils.isEmpty(host)) {
						continue;
					}
					final String h = host.toString();
					if (h.startsWith("http")) {
						resolveHttp(h);	
					} else {
						resolveIp(h);
					}
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HandlerRegistry getHandlerResolver() {
		return new DefaultHandlerResolver();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CacheCreator getClientFactory(byte batch) {
		// Batch 0 gives the offline container, batch 1 instantiates each bundle's container class,
		// and any other value returns null.
		switch (batch) {
		case 0: {
			return new DefaultOfflineClientContainerAndFactory();
		}
		case 1: {
			long start = System.currentTimeMillis() ;
			List<CacheProvider> crPs = new ArrayList<CacheProvider>(10);
			for (BundleConfig bundle : bundles) {
				final CharSequence className = bundle.getContainerClass();
				// Bundles without a container class are skipped, and a class that fails to load or
				// instantiate is printed and left out.
				if (ParseUtils.isEmpty(className)) {
					continue;
				}
				try {
					final Class<?> c = Class.forName(className.toString());
					final CacheProvider crP = CacheProvider.class.cast(c.newInstance());
					
					crPs.add(crP);

					logger.debugFormat("BUNDLE", "Client container Bundle loaded successfully: %s", c.getSimpleName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			final MDFClientBuilder factory = new MDFClientBuilder(crPs);
			long end = System.currentTimeMillis() ;
			// Elapsed time is logged in seconds, so 1500 ms prints as 1.500000.
			logger.debugFormat("REINIT","CR-Factories Done, Elapsed: %4f (s)", (end - start) / 1000.);
			return factory;
		}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MDFSession createSession(Properties starterprop) {
		if (properties != null) {
			// Starter values are added after the loaded ones, so a key in both takes the starter
			// value; the caller's own object is not modified.
			final Properties newInfo = new Properties();
			newInfo.putAll(properties);
			newInfo.putAll(starterprop);
			starterprop = newInfo;
		}
		return new DataManager(starterprop, this);
	}

	@Override
	public CacheEngineFactory2 getCacheFactory() {
		List<CacheChainFactory> factories = new ArrayList<CacheChainFactory>(10);
		List<CacheKeyResolver> resolvers = new ArrayList<CacheKeyResolver>(10);
		
		for (BundleConfig bundle : bundles) {
			final CharSequence className2, className;
			try {
				// If the engine class fails, the resolver class of the same bundle is not
				// attempted and the failure is printed.
				className = bundle.getEngineClass();
				if (!ParseUtils.isEmpty(className)) {
					final Class<?> c1 = Class.forName(className.toString());
					factories.add((CacheChainFactory) c1.newInstance());
				}
				
				className2 = bundle.getResolverClass();
				if (!ParseUtils.isEmpty(className2)) {
					resolvers.add((CacheKeyResolver) Class.forName(className2.toString()).newInstance());
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			logger.debugFormat("BUNDLE", "Cache Engine Bundle loaded successfully: %s - %s", 
					bundle.getPackageName(), bundle.getBundleName());
		}
		
		// The mapper receives every resolver loaded above, in bundle order.
		final DefaultMsgIDAndMsgToCacheTypeMapper2 mapper = new DefaultMsgIDAndMsgToCacheTypeMapper2(resolvers);
		
		return new CacheEngineFactory((List) factories, mapper);
	}

	public void configure(Properties values) {
		// The config location comes from mdf.config.url; a missing entry selects the default file.
		loadProperties(values.getProperty("mdf.config.url"));
	}

}
