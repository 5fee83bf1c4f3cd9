package com.valletro.dataManager;

/**
 * One bundle of the MDF settings file (mdf.bundles): its package and name, the classes of its
 * client factory (container), cache factory (engine) and message mapper (resolver), and its hosts.
 * A class given without a package is taken from the bundle's package.
 */
class BundleConfig {

    private final String packageName;
    private final String bundleName;
    private final String engineClass;
    private final String containerClass;
    private final String resolverClass;
    private final CharSequence[] hosts;

    BundleConfig(String packageName, String bundleName, String cacheFactory, String clientFactory,
                 String mapper, CharSequence[] hosts) {
        this.packageName = packageName;
        this.bundleName = bundleName;
        this.engineClass = qualify(cacheFactory);
        this.containerClass = qualify(clientFactory);
        this.resolverClass = qualify(mapper);
        this.hosts = hosts;
    }

    private String qualify(String className) {
        if (className == null || className.isEmpty() || className.indexOf('.') >= 0) {
            return className;
        }
        return packageName + "." + className;
    }

    String getPackageName() {
        return packageName;
    }

    String getBundleName() {
        return bundleName;
    }

    CharSequence getEngineClass() {
        return engineClass;
    }

    CharSequence getContainerClass() {
        return containerClass;
    }

    CharSequence getResolverClass() {
        return resolverClass;
    }

    CharSequence[] getHosts() {
        return hosts;
    }
}
