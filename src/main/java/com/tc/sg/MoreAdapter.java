/*
 * List adapter that shows each more-menu item as an icon and a title, reusing recycled rows. It
 * caches icons by path so that rows sharing an icon load it once. setMoreItems must be called
 * before the list asks for counts or views. clearBitmaps recycles every cached icon.
 */
package com.tc.sg;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.touchchina.cityguide.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreAdapter extends BaseAdapter {
    private Context context;
    private List<SGData.MoreData.Item> items;
    /**
     * Shared by all rows; any row showing an icon from here draws a recycled bitmap after
     * clearBitmaps until getView binds it again.
     */
    Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public MoreAdapter(Context context) {
        this.context = context;
    }

    private Bitmap getBitmap(Context context, String path) {
        Bitmap result = null;
        if (bitmaps.containsKey(path)) {
            result = bitmaps.get(path);
        }
        // A cached null counts as missing, so a failed load is retried on the next row that needs
        // it.
        if (result == null) {
            result = TCUtil.getBitmap(context, path);
            bitmaps.put(path, result);
        }
        return result;
    }

    public void clearBitmaps() {
        for (Map.Entry<String, Bitmap> entry : bitmaps.entrySet()) {
            TCUtil.recycleBitmap(entry.getValue());
        }
        bitmaps.clear();
    }

    @Override
    public int getCount() {
        // items is null until setMoreItems is called.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // Inflates only when no recycled row is offered; passing a null parent means the layout's
        // root layout parameters are not applied.
        if (convertView == null) {

            LayoutInflater inflater = TCUtil.getLayoutInflater(context);
            result = inflater.inflate(R.layout.sg_more_item, null);
        } else {
            result = convertView;
        }
        SGData.MoreData.Item data = items.get(position);
        ImageView icon = (ImageView) result.findViewById(R.id.moreItemIcon);
        icon.setImageBitmap(getBitmap(context, data.icon));
        TextView name = (TextView) result.findViewById(R.id.moreItemName);
        name.setText(data.title);
        return result;
    }

    public void setMoreItems(List<SGData.MoreData.Item> items) {
        this.items = items;
    }
}
