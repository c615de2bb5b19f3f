package unnamed;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;
import com.torsavia.cast.xcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListDialogTest {
    @Test
    public void pickerListsTheTvsDiscoveryFinds() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DeviceListDialog dialog = new DeviceListDialog(activity);
        dialog.show();
        DiscoveryManager.getInstance().registerDefaultDeviceTypes();
        DiscoveryManager.getInstance().start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Stand-in TV", dialog.getDevice(0).getFriendlyName());
        ViewGroup list = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView_container)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        assertEquals(1, list.getChildCount());
        assertEquals("Stand-in TV", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
