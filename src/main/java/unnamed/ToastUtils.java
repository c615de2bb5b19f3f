/*
 * Shows a short toast for a string resource id, using the app-wide context from MyApplication.
 */
package unnamed;

import android.widget.Toast;

import com.torsavia.cast.xcast.MyApplication;

public class ToastUtils {
    public static void show(int resId) {
        Toast.makeText(MyApplication.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
