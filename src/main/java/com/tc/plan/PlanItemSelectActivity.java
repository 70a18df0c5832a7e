/*
 * Lists the items of one category so the user can mark them for a plan, and search, filter and
 * sort them on the way. The activity reads the plan, day and section from its intent extras, keeps
 * the full list in srcCGSGData, and rebuilds the shown list in cgSGData on each search edit,
 * filter or sort tap and location fix. The rebuilt list goes either to a flat ListView
 * (SiteAdapter) or, when sorted by region, to an ExpandableListView grouped by region
 * (RegionAdapter); both draw rows through the shared getView. One Gallery serves as both filter
 * bar and sort bar, with its mode kept in the gallery's tag ("filter", "sort" or ""). Marked items
 * go into the static PlanTypeSelectActivity.sgItemList, unless some day of the plan already holds
 * them.
 */
package com.tc.plan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.cg.CGBaseActivity;
import com.tc.cg.CGData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection;
import com.tc.cg.CGData.CGSGData;
import com.tc.cg.CGData.CGSGData.SGItem;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlanItemSelectActivity extends CGBaseActivity implements
		OnClickListener {
	/**
	 * Feeds the filter gallery from siteTypes, drawing a checked or unchecked icon beside each
	 * entry's cnName.
	 */
	private class FilterAdapter extends BaseAdapter {
		private Context context;

		public FilterAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return siteTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return siteTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a new one is inflated, and both get their icon
			// and text reset below.
			if (convertView == null)
				convertView = TCUtil.getLayoutInflater(context).inflate(
						R.layout.cg_filter_item, null);
			SiteType siteType = (SiteType) getItem(position);
			ImageView checkIcon = (ImageView) convertView
					.findViewById(R.id.checkIcon);
			TextView checkText = (TextView) convertView
					.findViewById(R.id.checkText);
			String text = siteType.cnName;
			int res = R.drawable.cg_filter_unchecked;
			if (siteType.checked)
				res = R.drawable.cg_filter_checked;
			checkIcon.setImageResource(res);
			checkText.setText(text);
			return convertView;
		}

	}

	/**
	 * Shows the filtered items as region groups, with each group holding the items that followed
	 * one another with the same region; setCGSGData must run before the view asks for groups.
	 */
	private class RegionAdapter extends BaseExpandableListAdapter {
		private class Child {
			public List<SGItem> items = new ArrayList<CGSGData.SGItem>();
			public String region;
		}

		private List<Child> children;
		/**
		 * The group being filled while setCGSGData walks the items; it is only valid during that
		 * walk.
		 */
		private Child child;
		private Context context;

		public RegionAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Passes the real group index, so the activity's getView reads children of groups 1
			// and up from this adapter. Group 0 is read from the flat list instead, which gives
			// the same item because the first group holds the leading items in the same order.
			return getView(context, groupPosition, childPosition, convertView,
					parent);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return children.get(groupPosition).region;
		}

		@Override
		public int getGroupCount() {
			return children.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A reused group header is already a styled TextView, so only its text is reset.
			TextView view = (TextView) convertView;
			if (view == null) {
				LayoutParams params = new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				view = new TextView(context);
				view.setBackgroundResource(R.drawable.day_group_bar);
				view.setLayoutParams(params);
				view.setTextColor(getResources().getColor(
						R.color.plan_select_text));
				view.setTextSize(19);
				view.setShadowLayer(1, 0, 1, Color.BLACK);
				view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				// Left padding is wider when TCData.USE_2X is set.
				if (TCData.USE_2X)
					view.setPadding(28, 0, 0, 0);
				else
					view.setPadding(20, 0, 0, 0);
			}
			String text = getGroup(groupPosition).toString();
			view.setText(text);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		// Groups consecutive items by region; the list is expected to be sorted by region
		public void setCGSGData(CGSGData cgSGData) {
			children = new ArrayList<Child>();
			// Because current starts as null, the first item always opens a group. For regions A,
			// A, B, A the walk makes three groups, A(2), B(1), A(1). An empty list gives no
			// groups.
			String current = null;
			for (SGItem sgItem : cgSGData.sgItems) {
				if (!sgItem.region.equals(current)) {
					current = sgItem.region;
					child = new Child();
					child.region = sgItem.region;
					children.add(child);
				}
				// Adds the item to the group opened last, whether it opened on this item or on an
				// earlier one.
				child.items.add(sgItem);
			}
		}
	}

	/**
	 * Flat list over the filtered items in cgSGData, which searchFilterSort replaces on each pass.
	 */
	private class SiteAdapter extends BaseAdapter {
		private Context context;

		public SiteAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Loads the item's icon and rounds its corners. The activity's getView calls this for rows
		 * of both lists.
		 */
		private Bitmap getBitmap(Context context, SGItem sgItem) {
			Bitmap bp = TCUtil.getBitmap(context, sgItem.icon);
			return TCUtil.getRoundedCornerBitmap(bp);
		}

		@Override
		public int getCount() {
			return cgSGData.sgItems.size();
		}

		@Override
		public Object getItem(int position) {
			return cgSGData.sgItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Group 0 makes the shared getView look the item up by its flat position.
			return PlanItemSelectActivity.this.getView(context, 0, position,
					convertView, parent);
		}
	}

	/**
	 * One entry of the filter gallery. Entry 0 is the "check all" entry, and the filter logic
	 * relies on that position.
	 */
	private class SiteType {
		boolean checked;
		String cnName;
		String siteType;

		public SiteType(String site, boolean checked) {
			this.checked = checked;
			// Splits a "name:code" pair. "X:Y" gives cnName X and siteType Y, and any further
			// parts are dropped. Text with no colon becomes cnName whole and leaves siteType null.
			String[] siteTypes = site.split(":");
			if (siteTypes.length > 1) {
				cnName = siteTypes[0];
				this.siteType = siteTypes[1];
			} else {
				cnName = site;
			}
		}
	}

	/**
	 * Feeds the sort gallery from cgSGData.sortTypes, and draws the entry at sortType in white on
	 * blue.
	 */
	private class SortAdapter extends BaseAdapter {
		private Context context;

		public SortAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return cgSGData.sortTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return cgSGData.sortTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = TCUtil.getLayoutInflater(context).inflate(
						R.layout.cg_sort_item, null);
			TextView sortButton = (TextView) convertView
					.findViewById(R.id.sortButton);
			String txt = cgSGData.sortTypes.get(position);
			sortButton.setText(txt);
			if (position == sortType) {
				sortButton.setTextColor(Color.WHITE);
				sortButton.setBackgroundResource(R.drawable.shape_rounded_blue_rectangle);
			} else {
				sortButton.setTextColor(Color.BLACK);
				sortButton
						.setBackgroundResource(R.drawable.shape_rounded_white_rectangle);
			}
			return convertView;
		}
	}

	/**
	 * Intent extra keys. The plan and day numbers count from 1 and the section index counts from
	 * 0, as onCreate reads them.
	 */
	public final static String KEY_NO_PLAN = "no_plan";
	public final static String KEY_NO_DAY = "no_day";
	public final static String KEY_INDEX_SECTION = "index_section";

	public static String KEY_SG_ID = "sg_id";
	public static String KEY_CG_TYPE = "cg_type";

	private static final String TAG = PlanItemSelectActivity.class
			.getSimpleName();

	/**
	 * The unfiltered item list. updateLocation writes distances into these items in place.
	 */
	private CGSGData srcCGSGData;

	/**
	 * A copy made in onCreate. Its sgItems list is replaced by each searchFilterSort, and the list
	 * adapters read from it.
	 */
	private CGSGData cgSGData;
	private List<SiteType> siteTypes = new ArrayList<SiteType>();

	/**
	 * Starts at 1, which sorts by current descending for favorites and by commentGrade descending
	 * otherwise.
	 */
	private int sortType = 1;

	private boolean isFavorite;

	private Gallery filterOrSortGallery;

	private ExpandableListView siteExpandableList;
	private ListView siteList;

	private ImageView sortButton, filterButton;

	/**
	 * sortType is the position tapped in the sort gallery, so each case has to match the order of
	 * cgSGData.sortTypes. Region is case 4 for favorites and case 3 otherwise, and
	 * searchFilterSort switches to the grouped view on the same numbers. An index with no case
	 * returns 0, and since Collections.sort is stable the filtered order stays as it is.
	 */
	private Comparator<SGItem> sgItemComparator = new Comparator<SGItem>() {
		@SuppressLint("UseValueOf")
		@Override
		public int compare(SGItem obj1, SGItem obj2) {
			int ret = 0;
			if (isFavorite) {
				switch (sortType) {
				case 0:
					ret = CGUtil.compare(obj1.name, obj2.name);
					break;
				case 1:
					// Negated to put the highest current first.
					ret = -1 * CGUtil.compare(
							new Integer(obj1.current),
							new Integer(obj2.current));
					break;
				case 2:
					ret = CGUtil.compare(new Integer(obj1.current),
							new Integer(obj2.current));
					break;
				case 3:
					ret = CGUtil.compare(obj1.distance,
							obj2.distance);
					break;
				case 4:
					ret = CGUtil.compare(obj1.region, obj2.region);
					break;
				}
			} else {
				switch (sortType) {
				case 0:
					ret = CGUtil.compare(obj1.name, obj2.name);
					break;
				case 1:
					ret = -1 * CGUtil.compare(obj1.commentGrade,
							obj2.commentGrade);
					break;
				case 2:
					ret = CGUtil.compare(obj1.distance, obj2.distance);
					break;
				case 3:
					ret = CGUtil.compare(obj1.region, obj2.region);
					break;
				case 4:
					ret = CGUtil.compare(new Float(obj1.price),
							new Float(obj2.price));
					break;
				case 5:
					ret = -1
							* CGUtil.compare(new Float(obj1.price),
									new Float(obj2.price));
					break;
				}
			}
			return ret;
		}
	};

	private SiteAdapter siteAdapter;
	private RegionAdapter regionAdapter;
	private SortAdapter sortAdapter;
	private FilterAdapter filterAdapter;

	private EditText searchEdit;

	/**
	 * In sort mode, scrolling the gallery to an entry re-sorts at once. In filter mode a selection
	 * does nothing, and only a tap changes the filter.
	 */
	private OnItemSelectedListener itemSelectListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (parent.getId() == R.id.filterOrSortGallery) {
				Object tag = parent.getTag();
				if (tag.equals("sort")) {
					sortType = pos;
					filterOrSortGallery.setUnselectedAlpha(0.2f);
					sortAdapter.notifyDataSetChanged();
					searchFilterSort();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	private String type;
	private int noDay;
	private CGPlan plan;
	private LocationManager locationManager;
	private int filterPosition = 0;

	/**
	 * Handles taps on the flat list and on the gallery, then always re-runs search, filter and
	 * sort.
	 */
	private OnItemClickListener itemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent.getId() == R.id.siteList) {
				SGItem sgItem = (SGItem) siteAdapter.getItem(position);
				boolean isAdded = false;
				// An item already placed in any day of the plan can't be toggled, and its row
				// shows that day instead.
				for (CGPlanDay planDay : plan.cgPlanDayList)
					if (planDay.sgItemList.contains(sgItem)) {
						isAdded = true;
						break;
					}
				if (!isAdded) {
					// Toggles the item in the shared static selection list, so the same item is
					// marked in both list views.
					if (PlanTypeSelectActivity.sgItemList.contains(sgItem))
						PlanTypeSelectActivity.sgItemList.remove(sgItem);
					else
						PlanTypeSelectActivity.sgItemList.add(sgItem);
				}

				siteAdapter.notifyDataSetChanged();
			} else if (parent.getId() == R.id.filterOrSortGallery) {
				Object tag = parent.getTag();
				if (tag.equals("sort")) {
					sortType = position;
					filterOrSortGallery.setUnselectedAlpha(0.2f);
					sortAdapter.notifyDataSetChanged();
				} else if (tag.equals("filter")) {
					// Tapping entry 0 checks "all" alone. Any other tap unchecks "all" and flips
					// that entry, and if nothing is left checked "all" comes back. Starting from
					// "all", tapping entry 2 leaves only 2 checked, and tapping 2 again restores
					// "all".
					filterPosition = position;
					SiteType siteType = siteTypes.get(position);
					if (position == 0) {
						for (SiteType _siteType : siteTypes)
							_siteType.checked = false;
						siteTypes.get(0).checked = true;
					} else {
						siteTypes.get(0).checked = false;
						siteType.checked = !siteType.checked;
						boolean anyChecked = false;
						for (SiteType _siteType : siteTypes)
							if (_siteType.checked)
								anyChecked = true;
						if (!anyChecked)
							siteTypes.get(0).checked = true;
					}
					filterAdapter.notifyDataSetChanged();
				}
			}
			searchFilterSort();
		}
	};

	private String searchText = "";
	/**
	 * Only location fixes are used. Provider changes are ignored.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateLocation(location);

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Keeps the latest text for the name search and re-applies it on each edit.
			searchText = s.toString();
			searchFilterSort();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};
	private CGPlanDay planDay;
	private CGPlanSection planSection;
	/**
	 * Same toggle rule as the flat list, for the grouped view. Returning true consumes the click.
	 */
	private OnChildClickListener childListener = new OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View view,
				int groupPosition, int childPosition, long id) {
			SGItem sgItem = (SGItem) regionAdapter.getChild(groupPosition,
					childPosition);
			boolean isAdded = false;
			for (CGPlanDay _planDay : plan.cgPlanDayList)
				if (_planDay.sgItemList.contains(sgItem)) {
					isAdded = true;
					break;
				}
			if (!isAdded) {
				if (PlanTypeSelectActivity.sgItemList.contains(sgItem))
					PlanTypeSelectActivity.sgItemList.remove(sgItem);
				else
					PlanTypeSelectActivity.sgItemList.add(sgItem);
				// Redraws only when the selection changed.
				regionAdapter.notifyDataSetChanged();
			}
			return true;
		}
	};

	/**
	 * Switches the gallery between filter mode and hidden. Coming from sort mode also resets the
	 * sort icon. galleryTouch then applies the new tag.
	 */
	private void filterButtonTouch() {
		String tag = (String) filterOrSortGallery.getTag();
		if ("filter".equals(tag)) {
			filterOrSortGallery.setTag("");
			filterButton.setImageResource(R.drawable.head_button_icon_filter);
		} else {
			filterOrSortGallery.setTag("filter");
			sortButton.setImageResource(R.drawable.head_button_icon_sort);
			filterButton.setImageResource(R.drawable.head_button_icon_filter_on);
		}
		galleryTouch();
	}

	/**
	 * Sets the gallery's adapter, visibility and selection from the tag, and restores the last
	 * filter or sort position. Filter mode shows every entry at full alpha, since the check icons
	 * show the state, while sort mode dims the unselected entries.
	 */
	private void galleryTouch() {
		String tag = (String) filterOrSortGallery.getTag();
		if ("filter".equals(tag)) {
			filterOrSortGallery.setAdapter(filterAdapter);
			filterOrSortGallery.setVisibility(View.VISIBLE);
			filterOrSortGallery.setSelection(filterPosition);
			filterOrSortGallery.setUnselectedAlpha(1.0f);
		} else if ("sort".equals(tag)) {
			filterOrSortGallery.setAdapter(sortAdapter);
			filterOrSortGallery.setVisibility(View.VISIBLE);
			filterOrSortGallery.setSelection(sortType);
			filterOrSortGallery.setUnselectedAlpha(0.2f);
		} else if (tag.length() == 0)
			filterOrSortGallery.setVisibility(View.GONE);
	}

	private void removeLoactionLinistener() {
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
	}

	/**
	 * Asks for updates every 1000 ms with no minimum distance.
	 */
	private void requestLoactionLinistener() {
		if (locationManager != null) {
			String provider = TCUtil.getBestProvider(locationManager); // 获取最佳的位置信息提供者
			locationManager.requestLocationUpdates(provider, 1000, 0,
					locationListener);
		}
	}

	/**
	 * Rebuilds cgSGData.sgItems from the source list. When the source is empty nothing changes,
	 * and the last shown list stays.
	 */
	private void searchFilterSort() {
		int size = srcCGSGData.sgItems.size();
		if (size > 0) {
			List<SGItem> sgItems = srcCGSGData.sgItems;
			cgSGData.sgItems = new ArrayList<CGSGData.SGItem>();
			if (isFavorite)
				for (SGItem sgItem : sgItems) {
					// Favorites with current of zero or less are left out.
					if (sgItem.current <= 0)
						continue;
					// Case-insensitive substring match on the name. An empty search text keeps
					// every item.
					if (!sgItem.name.toLowerCase().contains(searchText.toLowerCase()))
						continue;
					// An item is kept once "all" is checked or any checked entry matches it.
					// Favorites match the entry's code exactly, while other items match when their
					// siteType contains the entry's cnName, ignoring case: siteType "A/B" matches
					// a checked "b".
					for (int i = 0; i < siteTypes.size(); i++) {
						SiteType siteType = siteTypes.get(i);
						boolean exists = false;
						if (isFavorite)
							exists = sgItem.type.equals(siteType.siteType);
						else
							exists = sgItem.siteType.contains(siteType.cnName);
						if (siteTypes.get(0).checked
								|| (siteType.checked && exists)) {
							cgSGData.sgItems.add(sgItem);
							break;
						}
					}
				}
			else
				for (SGItem sgItem : sgItems) {
					if (!sgItem.name.toLowerCase().contains(searchText.toLowerCase()))
						continue;
					for (int i = 0; i < siteTypes.size(); i++) {
						SiteType siteType = siteTypes.get(i);
						boolean exists = false;
						if (isFavorite)
							exists = sgItem.type.equals(siteType.siteType);
						else
							exists = sgItem.siteType.toLowerCase().contains(
									siteType.cnName.toLowerCase());
						if (siteTypes.get(0).checked
								|| (siteType.checked && exists)) {
							cgSGData.sgItems.add(sgItem);
							break;
						}
					}
				}
			// Sorting comes before grouping, because RegionAdapter only merges items that follow
			// one another with the same region.
			Collections.sort(cgSGData.sgItems, sgItemComparator);
			// The region sort shows the grouped list with every group expanded, and any other sort
			// shows the flat list. RegionAdapter is rebuilt only in region mode.
			if (isFavorite) {
				if (sortType == 4) {
					siteList.setVisibility(View.GONE);
					regionAdapter.setCGSGData(cgSGData);
					for (int i = 0; i < regionAdapter.getGroupCount(); i++)
						siteExpandableList.expandGroup(i);
					regionAdapter.notifyDataSetChanged();
					siteExpandableList.setVisibility(View.VISIBLE);
				} else {
					siteExpandableList.setVisibility(View.GONE);
					siteAdapter.notifyDataSetChanged();
					siteList.setVisibility(View.VISIBLE);
				}
			} else {
				if (sortType == 3) {
					siteList.setVisibility(View.GONE);
					regionAdapter.setCGSGData(cgSGData);
					for (int i = 0; i < regionAdapter.getGroupCount(); i++)
						siteExpandableList.expandGroup(i);
					regionAdapter.notifyDataSetChanged();
					siteExpandableList.setVisibility(View.VISIBLE);
				} else {
					siteExpandableList.setVisibility(View.GONE);
					siteAdapter.notifyDataSetChanged();
					siteList.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Mirror of filterButtonTouch for sort mode.
	 */
	private void sortButtonTouch() {
		String tag = (String) filterOrSortGallery.getTag();
		if ("sort".equals(tag)) {
			filterOrSortGallery.setTag("");
			sortButton.setImageResource(R.drawable.head_button_icon_sort);
		} else {
			filterOrSortGallery.setTag("sort");
			filterButton.setImageResource(R.drawable.head_button_icon_filter);
			sortButton.setImageResource(R.drawable.head_button_icon_sort_on);
		}
		galleryTouch();
	}

	/**
	 * Binds one item row for both lists. Group 0 reads the flat list by position, and any other
	 * group reads that region's child.
	 */
	public View getView(Context context, int groupPosition, int position,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = TCUtil.getLayoutInflater(context).inflate(
					R.layout.cg_plan_guide_list_item, null);
		}
		SGItem sgItem = null;
		if (groupPosition == 0)
			sgItem = (SGItem) siteAdapter.getItem(position);
		else
			sgItem = (SGItem) regionAdapter.getChild(groupPosition, position);
		ImageView iconImage = (ImageView) convertView
				.findViewById(R.id.previewIcon);
		iconImage.setImageBitmap(siteAdapter.getBitmap(context, sgItem));
		TextView text = (TextView) convertView.findViewById(R.id.titleText);
		String txt = sgItem.name;
		// Long text is cut, so a 12-character name shows its first 8 characters followed by "...",
		// and siteType is cut after 10.
		if (txt.length() > 8)
			txt = txt.substring(0, 8) + "...";
		text.setText(txt);
		text = (TextView) convertView.findViewById(R.id.typeText);
		txt = sgItem.siteType;
		if (txt.length() > 10)
			txt = txt.substring(0, 10) + "...";
		text.setText(txt);
		TextView planIndexText = (TextView) convertView
				.findViewById(R.id.planIndexText);
		ImageView selectedIcon = (ImageView) convertView
				.findViewById(R.id.selectedIcon);
		boolean isAdded = false;
		// An item already in a plan day shows the plan name and that day's noDay and hides the
		// selection mark. The first matching day wins.
		for (CGPlanDay _planDay : plan.cgPlanDayList) {
			if (_planDay.sgItemList.contains(sgItem)) {
				isAdded = true;
				planIndexText.setVisibility(View.VISIBLE);
				planIndexText.setText(getString(R.string.plan_add) + "\""
						+ plan.name + "\"," + getString(R.string.di)
						+ _planDay.noDay + getString(R.string.tian));
				selectedIcon.setVisibility(View.INVISIBLE);
				break;
			}
		}
		if (!isAdded) {
			planIndexText.setText("");
			planIndexText.setVisibility(View.INVISIBLE);
			// An item not yet placed shows the mark only while it is in the shared selection list.
			if (PlanTypeSelectActivity.sgItemList.contains(sgItem))
				selectedIcon.setVisibility(View.VISIBLE);
			else
				selectedIcon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finishButton:
			// Hides the soft keyboard before leaving the screen.
			TCUtil.hideSoftKeyBroad(this, searchEdit);
			onBackPressed();
			break;
		case R.id.sortButton:
			sortButtonTouch();
			break;
		case R.id.filterButton:
			filterButtonTouch();
			break;
		}
	}

	/**
	 * Requires the intent extras. A plan or day number out of range throws when looked up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_plan_site);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Bundle extras = getIntent().getExtras();
		type = extras.getString(KEY_CG_TYPE);
		plan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(extras
				.getInt(KEY_NO_PLAN) - 1);
		noDay = extras.getInt(KEY_NO_DAY);
		planDay = plan.cgPlanDayList.get(noDay - 1);
		planSection = planDay.cgPlanSectionList.get(extras
				.getInt(KEY_INDEX_SECTION));
		// A type of "Favorite" switches filtering, sorting and the region sort index to their
		// favorite variants.
		isFavorite = "Favorite".equals(type);
		srcCGSGData = CGData.getCGSGData(CG_DATA, type);
		cgSGData = new CGSGData(srcCGSGData);

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(cgSGData.chName);

		findViewById(R.id.finishButton).setOnClickListener(this);

		filterButton = (ImageView) findViewById(R.id.filterButton);
		filterButton.setImageResource(R.drawable.head_button_icon_filter);
		filterButton.setTag("");
		filterButton.setOnClickListener(this);

		sortButton = (ImageView) findViewById(R.id.sortButton);
		sortButton.setOnClickListener(this);

		siteList = (ListView) findViewById(R.id.siteList);
		siteAdapter = new SiteAdapter(this);
		siteList.setAdapter(siteAdapter);
		siteList.setOnItemClickListener(itemListener);
		String searchHint = "";
		// The search hint is taken from the first item's name, cut at its first "(" and then at
		// its first space. "Foo Bar(x)" gives "Foo".
		if (cgSGData.sgItems.size() > 0) {
			String txt = cgSGData.sgItems.get(0).name;
			if (txt.contains("(")) {
				txt = txt.substring(0, txt.indexOf("("));
			}
			if (txt.contains(" ")) {
				txt = txt.substring(0, txt.indexOf(" "));
			}
			searchHint = getString(R.string.search_hint_try) + "\"" + txt
					+ "\"";
		}

		siteExpandableList = (ExpandableListView) findViewById(R.id.siteExpandableList);
		siteExpandableList.setGroupIndicator(null);
		// Tapping a group header only expands it, and since true consumes the click, groups can't
		// be collapsed.
		siteExpandableList
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View view, int groupPosition, long id) {
						boolean isExpanded = parent
								.isGroupExpanded(groupPosition);
						if (!isExpanded)
							parent.expandGroup(groupPosition);
						return true;
					}
				});
		siteExpandableList.setVisibility(View.GONE);
		regionAdapter = new RegionAdapter(this);
		regionAdapter.setCGSGData(cgSGData);
		siteExpandableList.setAdapter(regionAdapter);
		siteExpandableList.setOnChildClickListener(childListener);
		filterOrSortGallery = (Gallery) findViewById(R.id.filterOrSortGallery);

		sortAdapter = new SortAdapter(this);

		// The "check all" entry goes in first and checked, ahead of the category's own types.
		siteTypes.add(new SiteType(getString(R.string.check_all_text), true));
		for (int i = 0; i < cgSGData.siteTypes.size(); i++) {
			siteTypes.add(new SiteType(cgSGData.siteTypes.get(i), false));
		}

		filterAdapter = new FilterAdapter(this);

		filterOrSortGallery.setOnItemClickListener(itemListener);
		filterOrSortGallery.setOnItemSelectedListener(itemSelectListener);
		// The gallery stays hidden until the filter or sort button sets its tag.
		filterOrSortGallery.setVisibility(View.GONE);

		searchEdit = (EditText) findViewById(R.id.searchEdit);
		searchEdit.setHint(searchHint);
		searchEdit.addTextChangedListener(textWatcher);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stops location updates while the screen is not in front.
	 */
	protected void onPause() {
		removeLoactionLinistener();
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		// Location updates restart here, and the following searchFilterSort gives the first
		// filtered and sorted list after onCreate.
		requestLoactionLinistener();

		searchFilterSort();
	}

	/**
	 * The filtered list holds the same item objects as the source, so the new distances reach the
	 * shown rows. The re-run lets a distance sort reorder them. A null fix or an empty list is
	 * ignored.
	 */
	protected void updateLocation(Location location) {
		if (location != null && srcCGSGData.sgItems.size() > 0) {
			for (SGItem sgItem : srcCGSGData.sgItems) {
				sgItem.distance = TCUtil.getDistance(location.getLatitude(),
						location.getLongitude(), sgItem.lat, sgItem.lon);
			}
			searchFilterSort();
		}
	}
}
