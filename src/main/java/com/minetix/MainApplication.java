/*
 * Owns the React Native host for the whole process. The host serves the bundled "index" module
 * with developer support off and registers the core package plus MinetixPackage. It loads native
 * libraries just before the instance manager is built. A listener on that manager raises a flag
 * once a React context is initialized, and isReactInitialized exposes that flag. On process start
 * it also sets up the static state of UnzipPaths.
 */
package com.minetix;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.minetix.neo.okhttpWorker.UnzipPaths;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Written only by the instance-event listener below and read through isReactInitialized;
     * nothing shown sets it back to false.
     */
    private boolean reactInitialized = false;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new MinetixPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected ReactInstanceManager createReactInstanceManager() {
            // Runs before super.createReactInstanceManager, so native libraries can be loaded when
            // the manager is built.
            SoLoader.init(getApplication(), false);
            ReactInstanceManager manager = super.createReactInstanceManager();
            manager.addReactInstanceEventListener(context -> reactInitialized = true);
            return manager;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * @return true once React Native reports its context initialized
     */
    public boolean isReactInitialized() {
        return reactInitialized;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or React module, so UnzipPaths is ready
        // for them.
        UnzipPaths.INSTANCE.initStatic(this);
    }
}
