/*
 * Drives the ad entry icon views and the launch of the funny ad. showFunnyAd chooses between the
 * full-screen funny ad activity and an app wall, based on orientation and ad readiness.
 * showEntryIcon fills a FunnyAdEntryImageView with a circular icon from HomeAdLoader, or with a
 * built-in drawable chosen by pickEntry. It registers a listener kept in the view's tag so that
 * hideEntryIcon can unregister it and free the bitmap. startAnimation and stopAnimation record in
 * another view tag whether animation is wanted, so an icon that arrives later can restart it.
 */
package com.torsavia.cast.xcast.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.torsavia.cast.xcast.R;

import unnamed.AppUtils;
import unnamed.Analytics;
import cc.promote.mobvista.MobVistaInitializer;

public class FunnyAdEntryHelper {
    /**
     * Built-in fallback images; pickEntry indexes this array, so a stored index is used only when
     * it is below its length.
     */
    private static final EntryBean[] entries = new EntryBean[] {
            new EntryBean(R.drawable.ad_entry1, false),
            new EntryBean(R.drawable.ad_entry2, false),
    };

    public static void showFunnyAd(Activity activity, boolean blackStyle, String source) {
        // In portrait, the funny ad opens only when ads are enabled and HomeAdLoader has a ready
        // ad; otherwise the app wall is shown. Landscape starts FunnyAdActivity with no readiness
        // check, and that activity finishes itself when no funny ad is available.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (AdController.getInstance().isAdEnabled() && HomeAdLoader.getInstance().isAdReady()) {
                Intent intent = new Intent(activity, FunnyAdActivityPortrait.class);
                if (blackStyle) {
                    intent.putExtra("blackStyle", true);
                }
                activity.startActivity(intent);
                Analytics.logEvent(source, "FunnyAd/Funny/outIcon");
            } else {
                MobVistaInitializer.showAppWall(activity);
                Analytics.logEvent(source, "FunnyAd/AppWall");
            }
        } else {
            Intent intent = new Intent(activity, FunnyAdActivity.class);
            if (blackStyle) {
                intent.putExtra("blackStyle", true);
            }
            activity.startActivity(intent);
            Analytics.logEvent(source, "FunnyAd/Funny/normal");
        }
    }

    public static void showEntryIcon(FunnyAdEntryImageView imageView) {
        if (imageView != null) {
            // Disabled ads or a view that forbids the icon get a built-in image, because
            // setEntryImage falls back when the bitmap is null; no listener is registered in that
            // case.
            if (!AdController.getInstance().isAdEnabled() || imageView.isForbiddenOutShowIcon()) {
                setEntryImage(imageView, null);
            } else {
                setEntryImage(imageView, HomeAdLoader.getInstance().getIconBitmap());
                // The listener is stored on the view so that hideEntryIcon can find and remove the
                // same object later.
                EntryIconListener listener = new EntryIconListener(imageView);
                imageView.setTag(R.id.tagID_ad_icon_listener, listener);
                HomeAdLoader.getInstance().addIconListener(listener);
            }
        }
    }

    public static void hideEntryIcon(FunnyAdEntryImageView imageView) {
        if (imageView != null) {
            // The image is cleared first, so the entry's bitmap is recycled only after the view
            // has stopped drawing it.
            clearEntryImage(imageView);
            EntryIconListener listener = (EntryIconListener) imageView.getTag(R.id.tagID_ad_icon_listener);
            if (listener != null) {
                HomeAdLoader.getInstance().removeIconListener(listener);
            }
        }
    }

    private static void setEntryImage(FunnyAdEntryImageView imageView, Bitmap bitmap) {
        // makeCircleIcon returns null for a null or recycled bitmap or on out of memory, and each
        // of these falls back to a built-in drawable chosen by pickEntry.
        Bitmap roundBm = FunnyAdEntryImageView.makeCircleIcon(bitmap);
        if (roundBm == null || roundBm.isRecycled()) {
            EntryBean entryBean = pickEntry(imageView.getContext());
            imageView.setEntryBean(entryBean, false);
            imageView.setImageResource(entryBean.drawableRes);
        } else {
            imageView.setEntryBean(new EntryBean(roundBm), true);
            imageView.setImageBitmap(roundBm);
        }
    }

    private static void clearEntryImage(FunnyAdEntryImageView imageView) {
        imageView.setImageBitmap(null);
        EntryBean entryBean = imageView.getEntryBean();
        // The only bitmaps stored in an EntryBean in this class come from makeCircleIcon, so this
        // frees the circular copy and not the source icon.
        if (entryBean != null && entryBean.bitmap != null && !entryBean.bitmap.isRecycled()) {
            entryBean.bitmap.recycle();
        }
    }

    public static void resetEntry(Context context) {
        // Storing -1 makes the next pickEntry choose at random from all entries.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lksJlfjlJddj", -1).apply();
    }

    // Keeps the stored entry while the pick time still passes the check, otherwise picks a different one.
    private static EntryBean pickEntry(Context context) {
        int last = PreferenceManager.getDefaultSharedPreferences(context).getInt("lksJlfjlJddj", -1);
        long lastPickTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("otwiefnmadvj", 0);
        long currentTime = System.currentTimeMillis();
        // A new pick is made when the stored index is missing or out of range, or when
        // AppUtils.isSameDay says the last pick was on another day. A pick time of zero never
        // forces a change on its own.
        if (last < 0 || last >= entries.length || (lastPickTime != 0 && !AppUtils.isSameDay(lastPickTime, currentTime))) {
            int next;
            if (last >= 0) {
                // Drawing from length - 1 slots and shifting indices at or above last skips the
                // previous entry. For example, with two entries and last = 0, next starts at 0 and
                // becomes 1.
                next = (int) (Math.random()*(entries.length - 1));
                if (next >= last) {
                    next++;
                }
            } else {
                next = (int) (Math.random()*entries.length);
            }
            // The index and the time are saved together, so later calls on the same day return the
            // same entry.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lksJlfjlJddj", next).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("otwiefnmadvj", currentTime).apply();
            return entries[next];
        }
        return entries[last];
    }

    public static void startAnimation(final FunnyAdEntryImageView view) {
        if (view == null) {
            return;
        }
        // The wanted state is recorded even while the view is hidden, so EntryIconListener can
        // restart the animation once a new icon arrives.
        view.setTag(R.id.tagID_ad_anim_on, true);
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        EntryBean entryBean = view.getEntryBean();
        // For an animated entry, the drawable's own frames are started instead of the flip.
        if (entryBean != null && entryBean.animated) {
            AnimationDrawable animationDrawable = (AnimationDrawable)view.getDrawable();
            if (animationDrawable != null) {
                animationDrawable.start();
                return;
            }
        }
        // Scaling x from 1 to -1 about the centre mirrors the icon over one second; backward
        // undoes this, and fillAfter holds each end state between the two halves.
        final Animation forward = new ScaleAnimation(1f, -1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        forward.setDuration(1000);
        forward.setFillAfter(true);
        final Animation backward = new ScaleAnimation(-1f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        backward.setDuration(1000);
        backward.setFillAfter(true);
        forward.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each end handler chains the other half only while the view is visible and still
                // running this animation, so clearAnimation or a newer startAnimation ends the
                // loop.
                if (view.getVisibility() == View.VISIBLE && view.getAnimation() == animation) {
                    backward.reset();
                    view.startAnimation(backward);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        backward.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view.getVisibility() == View.VISIBLE && view.getAnimation() == animation) {
                    forward.reset();
                    // From the second cycle on, the 1000 ms offset holds the icon unflipped for a
                    // second before each flip; the first flip starts at once.
                    forward.setStartOffset(1000);
                    view.startAnimation(forward);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(forward);
    }

    public static void stopAnimation(FunnyAdEntryImageView view) {
        if (view == null) {
            return;
        }
        // Clearing the flag stops EntryIconListener from restarting the animation when a new icon
        // loads.
        view.setTag(R.id.tagID_ad_anim_on, false);
        EntryBean entryBean = view.getEntryBean();
        if (entryBean != null && entryBean.animated) {
            AnimationDrawable animationDrawable = (AnimationDrawable)view.getDrawable();
            if (animationDrawable != null) {
                animationDrawable.stop();
                return;
            }
        }
        // Once the animation is cleared, any end callback fails the getAnimation check and chains
        // nothing.
        view.clearAnimation();
    }

    /**
     * Holds either a built-in drawable resource or a circular bitmap owned by the view showing it;
     * animated selects the AnimationDrawable handling.
     */
    static class EntryBean {
        private int drawableRes;
        private Bitmap bitmap;
        private boolean animated;

        private EntryBean(int drawableRes, boolean animated) {
            this.drawableRes = drawableRes;
            this.animated = animated;
        }

        private EntryBean(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.animated = false;
        }
    }

    private static final class EntryIconListener implements HomeAdLoader.IconListener {
        private FunnyAdEntryImageView view;
        private EntryIconListener(FunnyAdEntryImageView imageView) {
            this.view = imageView;
        }

        @Override
        public void onIconLoaded(Bitmap bitmap) {
            // The old bitmap is recycled before it is replaced, and the flip resumes only if
            // startAnimation was the last call made, with no stopAnimation after it.
            if (view != null) {
                clearEntryImage(view);
                setEntryImage(view, bitmap);
                if (Boolean.TRUE.equals(view.getTag(R.id.tagID_ad_anim_on))) {
                    startAnimation(view);
                }
            }
        }
    }
}
