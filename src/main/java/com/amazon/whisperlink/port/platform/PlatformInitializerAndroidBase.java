/*
 * Finds plugin configuration classes by scanning the class lists of an optional SDK package and of
 * the app's own package, then instantiates them and merges the factories they return into a store
 * held in a static field. The other protected helpers read factories from that store to fill the
 * feature map and the caller-supplied channel maps, so they find only what has already been added
 * to it, for example by activatePlugIns. bootstrapLocalSettings parses an optional asset settings
 * file through PluginSettingsParser and presets the parsed values in the remote settings monitor
 * for each recognised namespace. Feature queries consult only the feature map filled from plugin
 * factories.
 */
package com.amazon.whisperlink.port.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.amazon.whisperlink.platform.PlatformFeature;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.PlugInStore;
import com.amazon.whisperlink.platform.PluginFeatureFactory;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor.Namespace;
import com.amazon.whisperlink.platform.plugin.PlugInConfiguration;
import com.amazon.whisperlink.transport.ComChannelFactoryFactory;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PlatformInitializerAndroidBase {
    private static final String TAG = "PlatformInitializerAndroidBase";
    private static final String PLUGIN_SETTINGS_FILE = "whisperplay/settings.xml";
    private static final String PLUGIN_PACKAGE = "com.amazon.whisperlink.plugin.config.";
    /**
     * Static, so plugins loaded through any instance are visible to every instance, and loading
     * twice adds their factories to the store again.
     */
    protected static PlugInStore mPlugIns = new PlugInStore();

    /**
     * Keyed by feature class and filled only by the plugin factories in loadPluginFeatures;
     * getFeature and supportsFeature read nothing else.
     */
    protected Map<Class<? extends PlatformFeature>, PlatformFeature> mDynamicFeatures = new HashMap<Class<? extends PlatformFeature>, PlatformFeature>();

    public PlugInStore getPlugInStore() {
        return mPlugIns;
    }

    public <F extends PlatformFeature> boolean supportsFeature(Class<F> serviceClass) {
        return isDynamicFeatureSupported(serviceClass);
    }

    /**
     * Unchecked cast that returns null when no plugin factory registered this class.
     */
    public <F extends PlatformFeature> F getFeature(Class<F> serviceClass) {
        F feature = (F) mDynamicFeatures.get(serviceClass);
        return feature;
    }

    /**
     * When the asset is missing, the stream stays null, loadSettings then returns null, and
     * nothing is preset.
     */
    public void bootstrapLocalSettings(Context context) {
        InputStream is = null;
        try {
            Resources res = context.getResources();
            AssetManager assetManager = res.getAssets();
            is = assetManager.open(PLUGIN_SETTINGS_FILE);
        } catch (IOException e) {
            // ignore; the settings file is optional
        }

        Map<String, Map<String, String>> localSettings = PluginSettingsParser.loadSettings(context,
                is);
        if (localSettings != null) {
            RemoteSettingsMonitor settingsMonitor = PlatformManager.getPlatformManager()
                    .getRemoteSettingsMonitor();
            // The parser lowercases namespace keys, for example "applocal", so matching against
            // the enum names must ignore case; keys matching none of the three namespaces are
            // dropped without a log.
            for (String namespace : localSettings.keySet()) {
                if (Namespace.AppLocal.name().equalsIgnoreCase(namespace)) {
                    settingsMonitor.presetLocalValues(Namespace.AppLocal,
                            localSettings.get(namespace));
                } else if (Namespace.DeviceGlobal.name().equalsIgnoreCase(namespace)) {
                    settingsMonitor.presetLocalValues(Namespace.DeviceGlobal,
                            localSettings.get(namespace));
                } else if (Namespace.Default.name().equalsIgnoreCase(namespace)) {
                    settingsMonitor.presetLocalValues(Namespace.Default,
                            localSettings.get(namespace));
                }
            }
        }
    }

    private <F extends PlatformFeature> boolean isDynamicFeatureSupported(Class<F> serviceClass) {
        return mDynamicFeatures.containsKey(serviceClass);
    }

    /**
     * Each factory receives the shared map itself and adds its features to it directly, so
     * factories run in the order the store returns them.
     */
    protected void loadPluginFeatures() {
        List<PluginFeatureFactory> factories = mPlugIns.getFactories(PluginFeatureFactory.class);
        if (factories != null) {
            for (PluginFeatureFactory pluginFactory : factories) {
                pluginFactory.createFeatures(mDynamicFeatures);
            }
        }
    }

    /**
     * The channel id is the key, so a later channel with the same id replaces an earlier one.
     */
    protected void addInternalChannel(Map<String, TInternalCommunicationChannelFactory> channels,
            TInternalCommunicationChannelFactory channel) {
        channels.put(channel.getCommunicationChannelId(), channel);
    }

    /**
     * Any exception from reading the id or inserting is logged and only this channel is skipped;
     * addInternalChannel has no such guard and lets exceptions propagate.
     */
    protected void addExternalChannel(Map<String, TExternalCommunicationChannelFactory> channels,
            TExternalCommunicationChannelFactory channel) {
        try {
            channels.put(channel.getCommunicationChannelId(), channel);
        } catch (Exception e) {
            Log.warning(TAG, "Failed to load external transport: " + channel
                    + "message=" + e.getMessage());
        }
    }

    /**
     * Each call asks every ComChannelFactoryFactory for a fresh array and keeps only internal
     * channels; createExternalPluginChannels calls createFactories again, so channel factories are
     * created once per call.
     */
    protected void createInternalPluginChannels(
            Map<String, TInternalCommunicationChannelFactory> channels) {
        List<ComChannelFactoryFactory> factories = mPlugIns
                .getFactories(ComChannelFactoryFactory.class);
        if (factories != null) {
            for (ComChannelFactoryFactory factory : factories) {

                TCommunicationChannelFactory[] comChannels = factory.createFactories();
                if (comChannels != null) {
                    for (TCommunicationChannelFactory comChannel : comChannels) {
                        if (comChannel instanceof TInternalCommunicationChannelFactory) {
                            addInternalChannel(channels,
                                    (TInternalCommunicationChannelFactory) comChannel);
                        }
                    }
                }
            }
        }
    }

    protected void createExternalPluginChannels(
            Map<String, TExternalCommunicationChannelFactory> channels) {
        List<ComChannelFactoryFactory> factories = mPlugIns
                .getFactories(ComChannelFactoryFactory.class);
        if (factories != null) {
            for (ComChannelFactoryFactory factory : factories) {

                TCommunicationChannelFactory[] comChannels = factory.createFactories();
                if (comChannels != null) {
                    for (TCommunicationChannelFactory comChannel : comChannels) {
                        if (comChannel instanceof TExternalCommunicationChannelFactory) {
                            addExternalChannel(channels,
                                    (TExternalCommunicationChannelFactory) comChannel);
                        }
                    }
                }
            }
        }
    }

    /**
     * The SDK package is scanned first and the app package's classes are appended to the same
     * list, so SDK plugins are loaded before the app's own.
     */
    protected void activatePlugIns(Context context) {
        Log.debug(TAG, "ENTER Activate Plugins");

        List<String> plugins = getPluginsFromSDKPackage(context, null);
        plugins = findPluginsInPackage(context.getApplicationContext(), plugins);
        if (plugins != null && plugins.size() > 0) {
            Log.info(TAG, "Plugins Found:" + plugins.size());
            loadPlugins(context.getApplicationContext(), plugins);
        }
        Log.debug(TAG, "EXIT Activate Plugins");
    }

    /**
     * A failure in one plugin is logged and the loop moves on; the RuntimeException for a
     * non-plugin class is caught by the final catch, so it only logs.
     */
    private void loadPlugins(Context context, List<String> plugIns) {
        for (String plugIn : plugIns) {
            try {
                Log.debug(TAG, "Loading class:" + plugIn);
                Object plugInConfig = Class.forName(plugIn).newInstance();
                if (plugInConfig instanceof PlugInConfiguration) {
                    // The raw map from the plugin is merged into the static store, where the
                    // channel and feature helpers look up factories by factory interface.
                    Map factoryMap = ((PlugInConfiguration) plugInConfig).initPlugin(context);
                    mPlugIns.addFactories(factoryMap);
                    Log.debug(TAG, plugIn + " Loaded and configured");
                } else {
                    Log.error(TAG, "Not a Plug In:" + plugIn);
                    throw new RuntimeException("Not a Plugin:" + plugIn);
                }
            } catch (ClassNotFoundException e) {
                Log.error(TAG, "Exception loading plugin.", e);
            } catch (InstantiationException e) {
                Log.error(TAG, "Cannot create plugin.", e);
            } catch (IllegalAccessException e) {
                Log.error(TAG, "Exception loading plugin.", e);
            } catch (Exception e) {
                Log.error(TAG, "Exception configuring plugin.", e);
            }
        }
    }

    /**
     * When the SDK package is not installed or cannot be read, the incoming list comes back
     * unchanged, null here, and findPluginsInPackage then creates a new list.
     */
    private List<String> getPluginsFromSDKPackage(Context context, List<String> plugins) {
        Context sdkContext;
        try {
            sdkContext = context.createPackageContext(
                    "com.amazon.whisperplay.contracts", 0);

            plugins = findPluginsInPackage(sdkContext, plugins);
        } catch (PackageManager.NameNotFoundException e) {
            Log.warning(TAG, "No Whisperplay SDK package");
        } catch (Exception e) {
            Log.error(TAG, "Cannot access sdk assets");
        }

        return plugins;
    }

    /**
     * Appends to the given list, or to a new one when it is null. For example, the class Foo
     * directly under PLUGIN_PACKAGE is kept, while Foo$1 or sub.Bar under it are rejected. An
     * IOException keeps whatever was collected before it.
     */
    private List<String> findPluginsInPackage(Context context, List<String> plugins) {
        if (plugins == null) {
            plugins = new LinkedList<String>();
        }

        DexFile df = null;
        try {
            // DexFile lists the class names in the package's code file without loading the
            // classes.
            df = new DexFile(context.getPackageCodePath());

            for (Enumeration<String> iter = df.entries(); iter.hasMoreElements();) {
                String className = iter.nextElement();
                if (className.startsWith(PLUGIN_PACKAGE)) {
                    String demangled = className.substring(PLUGIN_PACKAGE.length());

                    // ignore inner classes and names with a '.' in them
                    if (demangled.indexOf('$') == -1 && demangled.indexOf('.') == -1) {
                        plugins.add(className);
                    }
                }
            }
        } catch (IOException e) {
            Log.debug(TAG, "Error gettings plugins:", e);
        } finally {
            if (df != null) {
                try {
                    // Closed in finally so the dex file is released even when the scan fails.
                    df.close();
                } catch (IOException e) {
                    Log.warning(TAG, "Exception closing DEX file");
                }
            }
        }

        return plugins;
    }
}
