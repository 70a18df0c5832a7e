/*
 * List adapter that shows collection Items with an icon, a name and a description, and caches icon
 * bitmaps by URL so recycled rows do not reload them. setItems must be called before the list asks
 * for a count. clearBitmaps recycles every cached bitmap and empties the cache, so rows bound
 * afterwards load their icons again.
 */
package com.tc.sg;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.sg.SGData.SiteData.CollectionData.Item;
import com.touchchina.cityguide.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class GuideAdapter extends BaseAdapter {
	private Context context;
	private List<Item> items;
	/**
	 * Icon cache keyed by URL; it is filled by getBitmap and emptied only by clearBitmaps.
	 */
	Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public GuideAdapter(Context context) {
		this.context = context;
	}

	private Bitmap getBitmap(Context context, String url) {
		Bitmap bitmap = null;
		if (bitmaps.containsKey(url)) {
			bitmap = bitmaps.get(url);
		}
		// A missing entry and a stored null are treated alike: the bitmap is fetched again and the
		// cache is overwritten.
		if (bitmap == null) {
			bitmap = TCUtil.getBitmap(context, url);
			bitmaps.put(url, bitmap);
		}
		return bitmap;
	}

	public void clearBitmaps() {
		for (Entry<String, Bitmap> entry : bitmaps.entrySet()) {
			TCUtil.recycleBitmap(entry.getValue());
		}
		bitmaps.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = TCUtil.getLayoutInflater(context).inflate(R.layout.sg_guide_item, null);
		}
		Item item = items.get(position);
		((ImageView) view.findViewById(R.id.guideItemIcon)).setImageBitmap(getBitmap(context, item.icon));
		((TextView) view.findViewById(R.id.guideItemName)).setText(item.name);
		((TextView) view.findViewById(R.id.guideItemDescription)).setText(item.description);
		return view;
	}
	
	/**
	 * Stores the list reference only; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setItems(List<Item> items) {
		this.items = items;
	}
}
