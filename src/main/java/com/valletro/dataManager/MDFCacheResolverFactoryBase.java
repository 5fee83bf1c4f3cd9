/*
 * Base for cache chain factories that read server settings: getCachePath builds a path under
 * "./data" from the host that getServerHost returns.
 */
package com.valletro.dataManager;

import app.core.App;
import app.core.AppHolder;
import app.model3.AbstractModel;
import app.settings.Criteria;
import java.util.Map;

abstract class MDFCacheResolverFactoryBase<T extends AbstractModel, S extends Criteria> extends ConfigReader
                implements CacheChainFactory<T, S> {

    protected String getCachePath(Map<Object, Object> env) {
        return MdfUtils.buildPath(getServerHost(env), "./data", true);
    }

    // The configured host is only honoured when running as a server.
    protected String getServerHost(Map<Object, Object> env) {
        // A null env or a missing CCSHost entry also yields null.
        if (env != null && AppHolder.currentApp().getNature() == App.Nature.SERVER) {
            Object hst = env.get("CCSHost");
            return hst != null ? hst.toString() : null;
        }
        return null;
    }
}
