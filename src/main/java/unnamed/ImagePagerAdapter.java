/*
 * Pager adapter that shows PlaylistManager's images using a fixed pool of three ImageViews, picked
 * by position. instantiateItem detaches the pooled view from any old parent, sizes it, starts an
 * image load and adds it to the pager. destroyItem removes it again. getCount reads the live
 * playlist size and notifies the pager when that size changes.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
	/**
	 * Filled with three views in the constructor; positions three apart share one view.
	 */
	private ArrayList<ImageView> imageViews=new ArrayList<ImageView>();
	
	/**
	 * Last playlist size getCount reported, used to spot size changes.
	 */
	private int cachedCount;
	public ImagePagerAdapter(Context context){
		for(int i=0;i<3;i++)
		{
			ImageView imageView = new ImageView(context);
			imageViews.add(imageView);
		}
	}
	
	public ImageView getImageView(int position) {
		
        // Clamps the position to 0 through count-1 before taking the modulo. With an empty
        // playlist, the position first becomes -1 and then 0.
        if (position>= getCount()) {
            position = getCount() -1;
        }
        if (position < 0) {
            position = 0;
        }
        // For example, position 4 maps to index 1, the same view as position 1.
        int index = position % imageViews.size();
        return imageViews.get(index);
    }
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0==arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView=getImageView(position);
		Log.i("imagetcontents", imageView==null?"null":imageView.toString());
		// A view can have only one parent, so a pooled view still attached for another page is
		// removed before addView.
		if (null!=imageView && null!=imageView.getParent()) {
			ViewGroup viewGroup=(ViewGroup)imageView.getParent();
			viewGroup.removeView(imageView);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The page is 240x360 dp, while the load is overridden to 80x120 dp: the same 2:3 shape at
		// a third of the size.
		imageView.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.dpToPx(container.getContext(), 240.0F), DisplayUtils.dpToPx(container.getContext(), 360.0F)));
		ImageLoader.with(container.getContext()).load(PlaylistManager.getInstance().getItem(position).getFilePath()).override(DisplayUtils.dpToPx(container.getContext(), 80.0F), DisplayUtils.dpToPx(container.getContext(), 120.0F)).crossFade().fitCenter() 
		.into(imageView);
		container.addView(imageView);
		return imageView;
	}
	
	@Override  
	public void destroyItem(ViewGroup container, int position, Object object) {  
	    container.removeView((View)object);  
	} 
	
	@Override
	public int getCount() {
		int newCount=PlaylistManager.getInstance().size();
		if(newCount!=cachedCount)
		{
			// The new count is stored before notifyDataSetChanged, so any getCount call made
			// during that refresh finds the counts equal and does not notify again.
			cachedCount=newCount;
			notifyDataSetChanged();
		}
		return newCount;
	}
}
