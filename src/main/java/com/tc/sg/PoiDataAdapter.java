/*
 * List adapter that shows one title row per point of interest and reuses recycled rows.
 * setPoiPoints must be called before the list queries the adapter. The list is kept by reference,
 * so later changes to it show once the adapter is refreshed.
 */
package com.tc.sg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.sg.SGData.PoiData.PoiPoint;
import com.touchchina.cityguide.R;

import java.util.List;

public class PoiDataAdapter extends BaseAdapter {
    private Context context;
    private List<PoiPoint> poiPoints;

    public PoiDataAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.poiPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return this.poiPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiPoint point = this.poiPoints.get(position);
        View result = null;

        // Inflates only when no recycled row is offered; otherwise the old row just gets a new
        // title.
        if (convertView == null) {
            LayoutInflater inflater = TCUtil.getLayoutInflater(context);
            result = inflater.inflate(R.layout.sg_poi_item, null);
        } else {
            result = convertView;
        }

        TextView title = (TextView) result.findViewById(R.id.poiTitle);
        title.setText(point.title);

        return result;
    }

    public void setPoiPoints(List<PoiPoint> poiPoints) {
        this.poiPoints = poiPoints;
    }
}
