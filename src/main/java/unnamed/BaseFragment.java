package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class BaseFragment extends Fragment {
    /**
     * True while the fragment is attached to an activity that is not finishing, so its views and
     * host may be used.
     */
    public boolean isAlive() {
        FragmentActivity activity = getActivity();
        return isAdded() && !isDetached() && activity != null && !activity.isFinishing();
    }
}
