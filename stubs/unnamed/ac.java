/*
 * Stand-in for the image library itself (obfuscated name kept from MyGlideModule): the memory
 * cache and bitmap pool that ImageLoader uses, built once from the modules that the manifest
 * names (meta-data whose value is "GlideModule").
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class ac {

    private static ac instance;

    final ch memoryCache;
    final bx bitmapPool;

    ac(ch memoryCache, bx bitmapPool) {
        this.memoryCache = memoryCache;
        this.bitmapPool = bitmapPool;
    }

    static synchronized ac get(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            List<fn> modules = modules(app);
            ad builder = new ad();
            for (fn module : modules) {
                module.a(app, builder);
            }
            instance = builder.build(app);
            for (fn module : modules) {
                module.a(app, instance);
            }
        }
        return instance;
    }

    private static List<fn> modules(Context context) {
        List<fn> modules = new ArrayList<>();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                for (String key : info.metaData.keySet()) {
                    if ("GlideModule".equals(info.metaData.get(key))) {
                        modules.add((fn) Class.forName(key).newInstance());
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("image module in the manifest can't be loaded", e);
        }
        return modules;
    }
}
