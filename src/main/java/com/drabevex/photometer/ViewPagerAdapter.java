package com.drabevex.photometer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pages through test kits or test types: page N shows image N above name N.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private final Context context;
	private final String[] names;
	private final int[] images;

	public ViewPagerAdapter(Context context, String[] names, int[] images) {
		this.context = context;
		this.names = names;
		this.images = images;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		ImageView image = new ImageView(context);
		image.setImageResource(images[position]);
		TextView name = new TextView(context);
		name.setText(names[position]);
		name.setGravity(Gravity.CENTER);
		page.addView(image);
		page.addView(name);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
