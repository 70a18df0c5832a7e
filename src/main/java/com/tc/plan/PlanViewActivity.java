/*
 * Shows one plan's days as a draggable list and switches between a normal mode and an edit mode.
 * The plan is looked up in CG_DATA's plan list by the index in the intent, and again in onResume
 * so that changes made on other screens show up. In normal mode the left button goes back, the
 * right button opens a three-entry menu, and tapping a day opens PlanDayActivity. In edit mode the
 * left button appends a day, rows show delete buttons and grabbers, drags reorder days, and the
 * right button saves through CGUtil.modifyCGPlan before returning to normal mode. The adapter
 * reads plan.cgPlanDayList directly, so each change to that list is followed by
 * notifyDataSetChanged.
 */
package com.tc.plan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.cg.CGBaseActivity;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay.CGPlanSection.CGPlanItem;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

public class PlanViewActivity extends CGBaseActivity {
	/**
	 * Intent extra key holding the plan's position in CG_PLAN_LIST; a missing extra falls back to
	 * 0, the first plan.
	 */
	public static final String PLAN_INDEX = "PLAN_INDEX";
	private CGPlan plan;
	private PlanViewAdapter planViewAdapter;
	private DragListView planview_list;
	private TextView planview_left_btn;
	private TextView planview_right_btn;

	@Override
	public void onBackPressed() {
		// Back does nothing while the list is editing; only the right button leaves edit mode.
		if (!planview_list.isEditing()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.planview_layout);
		plan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(getIntent().getIntExtra(
				PLAN_INDEX, 0));

		// These click listeners use planview_list and planViewAdapter, which are assigned further
		// down in onCreate; they can only fire after onCreate has returned.
		planview_left_btn = (TextView) findViewById(R.id.planview_left_btn);
		planview_left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (planview_list.isEditing()) {
					// The new day's number is the count plus one, so with 3 days it gets 4; it is
					// filled with default sections and then appended at the end.
					CGPlanDay cgPlanDay = new CGPlanDay(
							plan.cgPlanDayList.size() + 1);
					cgPlanDay.setDefaultCGPlanSectionList();
					plan.cgPlanDayList.add(cgPlanDay);
					planViewAdapter.notifyDataSetChanged();
				} else {
					PlanViewActivity.this.onBackPressed();
				}
			}
		});
		planview_right_btn = (TextView) findViewById(R.id.planview_right_btn);
		planview_right_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (planview_list.isEditing()) {
					// Saving comes before the button texts and list mode are reset, so the plan
					// written out is the edited one.
					CGUtil.modifyCGPlan(PlanViewActivity.this, CG_DATA, plan);
					planview_right_btn.setText(R.string.bianji);
					planview_left_btn.setText(R.string.fanhui);
					planview_list.setNormal();
					planViewAdapter.notifyDataSetChanged();
				} else {
					new AlertDialog.Builder(PlanViewActivity.this)
							.setItems(R.array.plan_view_activity_dialog_arrays,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int index) {
											// Menu entry 0 enters edit mode, entry 1 opens
											// CityGuideCreatePlanActivity for the same plan index,
											// and entry 2 only closes the dialog.
											switch (index) {
											case 0:
												planview_right_btn
														.setText(R.string.wancheng);
												planview_left_btn
														.setText(R.string.tianjia);
												planview_list.setEdit();
												planViewAdapter
														.notifyDataSetChanged();
												break;
											case 1:
												Bundle bundle = new Bundle();
												bundle.putInt(
														PLAN_INDEX,
														getIntent()
																.getIntExtra(
																		PLAN_INDEX,
																		0));
												startActivity(
														PlanViewActivity.this,
														CityGuideCreatePlanActivity.class,
														bundle);
												break;
											case 2:
												dialog.dismiss();
												break;
											}
										}
									}).show();
				}
			}
		});
		planViewAdapter = new PlanViewAdapter();
		planview_list = (DragListView) findViewById(R.id.planview_list);
		planview_list.setAdapter(planViewAdapter);
		planview_list.setOnDropListener(new DragListView.onDropListener() {

			@Override
			public void onDrop(int start, int end) {
				// Moves a day from start to end by removing the object and reinserting it; with
				// days [A,B,C], start 0 and end 2 give [B,C] and then [B,C,A]. noDay is not
				// changed, so the moved row keeps its number and date.
				CGPlanDay cgPlanDay = plan.cgPlanDayList.get(start);
				plan.cgPlanDayList.remove(cgPlanDay);
				plan.cgPlanDayList.add(end, cgPlanDay);
				planViewAdapter.notifyDataSetChanged();
			}
		});
		planview_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				if (!planview_list.isEditing()) {
					Bundle bundle = new Bundle();
					// Both values passed to PlanDayActivity are one-based: plan index 0 and row 0
					// are sent as 1 and 1.
					bundle.putInt("no_plan", getIntent()
							.getIntExtra(PLAN_INDEX, 0) + 1);
					bundle.putInt("no_day", index + 1);
					startActivity(PlanViewActivity.this, PlanDayActivity.class,
							bundle);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		plan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(getIntent().getIntExtra(
				PLAN_INDEX, 0));
		// The plan's day list is checked against CG_DATA before the title and rows are refreshed.
		plan.checkCGPlanDayList(CG_DATA, this);
		((TextView) findViewById(R.id.planview_title)).setText(plan.name);
		planViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds each CGPlanDay to a row showing up to three item icons, the joined item names, an
	 * error or warning count, and a day/date line.
	 */
	private class PlanViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return plan.cgPlanDayList.size();
		}

		@Override
		public Object getItem(int position) {
			return plan.cgPlanDayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				view = TCUtil.getLayoutInflater(PlanViewActivity.this).inflate(
						R.layout.planview_item_layout, null);
			}
			// Delete and grabber appear only when editing with more than one day, so the last
			// remaining day cannot be deleted.
			if (planview_list.isEditing() && plan.cgPlanDayList.size() > 1) {
				view.findViewById(R.id.planview_item_delete).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.planview_item_delete)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new AlertDialog.Builder(PlanViewActivity.this)
										.setMessage(R.string.makeSure)
										.setNegativeButton(
												R.string.dialog_cancel, null)
										.setPositiveButton(
												R.string.dialog_comfirm,
												new OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Removes by the position captured when the row was
														// bound; notifyDataSetChanged rebinds every row with
														// its new position.
														plan.cgPlanDayList
																.remove(position);
														planViewAdapter
																.notifyDataSetChanged();
													}
												}).show();
							}
						});
				((ImageView) view.findViewById(R.id.draglistview_indicator))
						.setImageResource(R.drawable.grabber);
			} else {
				view.findViewById(R.id.planview_item_delete).setVisibility(
						View.GONE);
				((ImageView) view.findViewById(R.id.draglistview_indicator))
						.setImageResource(R.drawable.guide_item_arrow);
			}

			// All three icon slots are first reset to the placeholder, because a recycled row
			// still holds the previous day's images.
			for (int i = 0; i < 3; i++) {
				((ImageView) view
						.findViewById(getResources().getIdentifier(
								"planview_item_album_" + (3 - i - 1), "id",
								getPackageName())))
						.setImageResource(R.drawable.nopic);
			}
			int i = 0;
			StringBuffer names = new StringBuffer();
			int error = 0;
			int warning = 0;
			for (CGPlanSection cgPlanSection : plan.cgPlanDayList.get(position).cgPlanSectionList) {
				for (CGPlanItem cgPlanItem : cgPlanSection.cgPlanItemList) {
					// The first three items fill the slots in reverse: item 0 goes to album_2,
					// item 1 to album_1, and item 2 to album_0.
					if (i < 3) {
						((ImageView) view.findViewById(getResources()
								.getIdentifier(
										"planview_item_album_" + (3 - i - 1),
										"id", getPackageName())))
								.setImageBitmap(TCUtil.getBitmap(
										PlanViewActivity.this,
										cgPlanItem.sgItem.icon));
						++i;
					}
					// Every item's name is followed by the separator; the trailing separator is
					// cut off below, so "A、B、" becomes "A、B".
					names.append(cgPlanItem.sgItem.name
							+ getString(R.string.dunHao));
					// Only descriptions ending in "1" count as errors and those ending in "2"
					// count as warnings; any other text is ignored.
					if (cgPlanItem.errorDescription != null) {
						if (cgPlanItem.errorDescription.endsWith("1")) {
							++error;
						} else if (cgPlanItem.errorDescription.endsWith("2")) {
							++warning;
						}
					}
				}
			}
			if (names.lastIndexOf(getString(R.string.dunHao)) != -1) {
				names.delete(
						names.lastIndexOf(getString(R.string.dunHao)),
						names.length());
			}
			if ((warning + error) == 0) {
				view.findViewById(R.id.planview_item_content_problem)
						.setVisibility(View.GONE);
			} else {
				TextView problem = (TextView) view.findViewById(R.id.planview_item_content_problem);
				problem.setVisibility(View.VISIBLE);
				// Errors take precedence: when any exist, only their count is shown in the error
				// color, and warnings are shown only when there are no errors.
				if (error > 0) {
					problem.setTextColor(getResources().getColor(R.color.plan_error));
					problem.setText(getString(R.string.plan_error_1) + error
							+ getString(R.string.plan_error_2));
				} else if (warning > 0) {
					problem.setTextColor(getResources().getColor(R.color.plan_warning));
					problem.setText(getString(R.string.plan_error_1) + warning
							+ getString(R.string.plan_error_2));
				}
			}
			TextView date = (TextView) view.findViewById(R.id.planview_item_content_date);
			// Built from PlanUtil.num2Chinese of the day's noDay, four spaces, and
			// PlanUtil.getDate of the plan's begindate and that same noDay.
			date.setText(PlanUtil.num2Chinese(PlanViewActivity.this, plan.cgPlanDayList.get(position).noDay)
					+ "    "
					+ PlanUtil.getDate(plan.begindate, plan.cgPlanDayList.get(
							position).noDay));
			date.getPaint().setFakeBoldText(true);
			((TextView) view.findViewById(R.id.planview_item_content_names))
					.setText(names);

			return view;
		}
	}
}
