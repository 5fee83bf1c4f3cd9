/*
 * Forwards view binding and lifecycle to an AppContainer delegate and holds one map of data
 * handlers and caches. initDelegate must run before startDelegate, bindView and destroyView,
 * because they use the delegate directly. registerDefaults puts four handlers under integer type
 * keys, installs a DefaultAccessController and makes this the current app in AppHolder, which is
 * where AppContainer's session callbacks post their work. Caches share the same map under string
 * keys built from a name and a market.
 */
package app.container;

import app.anim.ViewManager;
import app.core.AccessController2;
import app.core.AppHolder;
import app.core.ConfiguredApp;
import app.core.DefaultAccessController;
import app.view.View;
import app.view.ViewHost;
import cache.BaseFragment;
import cache.Cache;
import cache.EmptyListener;
import cache.EmptyTextProvider;
import cache.FloatArrayProvider;
import cache.NullListener;
import com.valletro.struc.Market;
import com.valletro.util.ParseUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CachedAppContainer extends ConfiguredApp
        implements ViewHost {

    private AppContainer delegate;
    private Map<Object, BaseFragment> handlers;
    private AccessController2 dataSink;

    public CachedAppContainer() {
        super();
    }

    public CachedAppContainer(Properties props) {
        super(props);
    }

    /**
     * Factory hook called by initDelegate; each call builds a new DefaultAppContainer.
     */
    protected AppContainer createDelegate() {
        return new DefaultAppContainer(true);
    }

    public final AppContainer getDelegate() {
        return delegate;
    }

    public void initDelegate() {
        delegate = createDelegate();
    }

    public void registerDefaults() {
        registerHandler(16, new FloatArrayProvider());
        registerHandler(18, new NullListener());
        registerHandler(17, new EmptyListener());
        registerHandler(13, new EmptyTextProvider());
        setDataSink(new DefaultAccessController());
        registerSelf();
    }

    public void registerSelf() {
        AppHolder.setCurrentApp(this);
    }

    public void startDelegate() {
        delegate.startup();
    }

    public void setDataSink(AccessController2 ac) {
        dataSink = ac;
    }

    /**
     * The map is created on first use. The int type is boxed into an Integer key, so it never
     * collides with setDataMaster's string keys, and a second handler for the same type replaces
     * the first.
     */
    public void registerHandler(int type, BaseFragment handler) {
        if (handlers == null) {
            handlers = new HashMap<>(10, 1.0f);
        }
        handlers.put(type, handler);
    }

    /**
     * Returns null when nothing is stored under the key or the stored entry is not a Cache. The
     * cast to Cache<M> is unchecked, so the element type rests on the caller.
     */
    @Override
    public <M> Cache<M> getDataMaster(CharSequence name, Market market) {
        // This must match the key built in setDataMaster, which is the name, an underscore, then
        // market.toString().
        Object key = name + "_" + market.toString();
        BaseFragment c = (handlers.get(key));

        if (!(c instanceof Cache<?>)) {
            return null;
        }

        return (Cache<M>) c;
    }

    /**
     * Null views are ignored. Each other view gets its own new controller from the delegate and a
     * null listener, which registerView replaces with the default listener, so no
     * default-controller conflict can arise.
     */
    @Override
    public void bindView(View v) {
        if (v == null) {
            return;
        }

        ViewManager viewCtrl = delegate.createViewController();
        delegate.bindView(v, viewCtrl, null);
    }

    @Override
    public <M> Cache<M> setDataMaster(CharSequence name, Market market, Cache<M> cache) {
        if (handlers == null) {
            handlers = new HashMap<>(10, 1.0f);
        }
        handlers.put(name + "_" + market.toString(), cache);
        return cache;
    }

    /**
     * Looks up the Integer key from registerHandler; market plays no part in the lookup.
     */
    @Override
    public BaseFragment getLegacyDataMaster(int dataFlag, Market market) {
        return handlers.get(dataFlag);
    }

    @Override
    public AccessController2 getAccessController() {
        return dataSink;
    }

    @Override
    public void destroyView(View v) {
        if (v == null) {
            return;
        }

        delegate.destroyView(v);
    }

    /**
     * Falls back to "defapp" when ParseUtils.isEmpty judges the configured name empty.
     */
    @Override
    public CharSequence getAppName() {
        CharSequence name = super.getAppName();
        if (ParseUtils.isEmpty(name)) {
            name = "defapp";
        }

        return name;
    }
}
