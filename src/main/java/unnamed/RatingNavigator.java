package unnamed;

import android.app.Activity;

public class RatingNavigator {
    /**
     * The simple rate dialog's "rate": the same store page as the full dialog.
     */
    public static void openRating(Activity activity) {
        MarketOpener.openMarket(activity);
    }
}
