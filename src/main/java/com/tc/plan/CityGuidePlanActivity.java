/*
 * Shows the user's saved plans from the shared CG_DATA plan list. It switches between an
 * empty-state layout and a list layout depending on whether any plans exist. onResume rebuilds the
 * list adapter from CG_DATA each time the screen comes back. The edit button sets a static flag
 * that makes each row show a delete icon instead of an arrow. A delete tap records the row in
 * deletePosition and opens a confirm dialog whose handler removes the plan through CGUtil and
 * refreshes the list, while a row tap marks the plan opened and, outside edit mode, opens it in
 * PlanViewActivity.
 */
package com.tc.plan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.cg.CGBaseActivity;
import com.tc.cg.CGData.CGPlanData;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import java.util.List;

public class CityGuidePlanActivity extends CGBaseActivity implements
		OnClickListener,OnItemClickListener {
	
	private Button startPlanButton;
	
	private ImageView createPlanButton;
	
	private ImageView editPlanButton;
	
	private ImageView edit_complete_button;
	
	private RelativeLayout contentLayout;
	
	private RelativeLayout contentListLayout;
	
	private ListView planListView;
	
	private CGPlanData cgPlanData;
	
	/**
	 * Refers to the list object held in CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST; it is reassigned from
	 * there in onResume and on each edit toggle.
	 */
	private List<CGPlan> cgPlanList;
	
	/**
	 * Row index captured when a row's delete icon is tapped and read by the dialog's confirm
	 * handler.
	 */
	private int deletePosition;
	
	/**
	 * Static, so edit mode outlives this activity instance; onResume reapplies it to the toolbar
	 * buttons and getView reads it to pick delete icon or arrow.
	 */
	private static  boolean editFlag = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cg_plan);
		
		startPlanButton = (Button)findViewById(R.id.creat_plan_button);
		startPlanButton.setOnClickListener(this);
		
		createPlanButton = (ImageView)findViewById(R.id.creat_plan_image);
		createPlanButton.setOnClickListener(this);
		
		editPlanButton = (ImageView)findViewById(R.id.edit_plan_button);
		editPlanButton.setOnClickListener(this);
		
		edit_complete_button = (ImageView)findViewById(R.id.edit_complete_button);
		edit_complete_button.setOnClickListener(this);
		
		contentLayout = (RelativeLayout)findViewById(R.id.content_layout);
		contentListLayout = (RelativeLayout)findViewById(R.id.content_list_layout);
		
		planListView = (ListView)findViewById(R.id.plans_listview);
		planListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Both the text button and the image button lead to the same plan creation screen.
			case R.id.creat_plan_button:
				startActivity(this, CityGuideCreatePlanActivity.class);
				break;
			case R.id.creat_plan_image:
				startActivity(this, CityGuideCreatePlanActivity.class);
				break;
			case R.id.edit_plan_button:
				editFlag=true;				
				edit_complete_button.setVisibility(View.VISIBLE);
				editPlanButton.setVisibility(View.GONE);
				createPlanButton.setVisibility(View.GONE);
				// Setting a new adapter makes every visible row run getView again with editFlag
				// now true, so the delete icons appear.
				cgPlanList = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST;
				myPlansAdapter=new MyPlansAdapter(cgPlanList, CityGuidePlanActivity.this);
				planListView.setAdapter(myPlansAdapter);
				break;
			case R.id.edit_complete_button:
				editFlag=false;				
				edit_complete_button.setVisibility(View.GONE);
				editPlanButton.setVisibility(View.VISIBLE);
				createPlanButton.setVisibility(View.VISIBLE);
				cgPlanList = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST;
				myPlansAdapter=new MyPlansAdapter(cgPlanList, CityGuidePlanActivity.this);
				planListView.setAdapter(myPlansAdapter);
				// If edit mode ends with no plans left, fall back to the empty-state layout and
				// hide both toolbar buttons.
				if(cgPlanList==null||cgPlanList.size()==0){
					contentLayout.setVisibility(View.VISIBLE);
					contentListLayout.setVisibility(View.GONE);
					createPlanButton.setVisibility(View.GONE);
					editPlanButton.setVisibility(View.GONE);	
				}
				break;
		}
	}
	
	@Override
	protected void onResume() {
		// Reread on every resume so plans added or changed on other screens show up here.
		cgPlanData = CG_DATA.CG_PLAN_DATA;
		if(cgPlanData!=null){
			cgPlanList = cgPlanData.CG_PLAN_LIST;
		}
		// Null plan data and an empty list both lead to the empty-state layout.
		if(cgPlanList!=null&&cgPlanList.size()>0){
			contentLayout.setVisibility(View.GONE);
			contentListLayout.setVisibility(View.VISIBLE);
			createPlanButton.setVisibility(View.VISIBLE);
			editPlanButton.setVisibility(View.VISIBLE);
			myPlansAdapter=new MyPlansAdapter(cgPlanList, CityGuidePlanActivity.this);
			planListView.setAdapter(myPlansAdapter);
		}else{
			contentLayout.setVisibility(View.VISIBLE);
			contentListLayout.setVisibility(View.GONE);
			createPlanButton.setVisibility(View.GONE);
			editPlanButton.setVisibility(View.GONE);
		}
		// Runs after the branch above so edit mode overrides the button visibility it just set,
		// for example when returning to this screen mid-edit.
		if(editFlag){		
			edit_complete_button.setVisibility(View.VISIBLE);
			editPlanButton.setVisibility(View.GONE);
			createPlanButton.setVisibility(View.GONE);
		}
		super.onResume();
	}

	private MyPlansAdapter myPlansAdapter;
	
	/**
	 * Does not call super; leaving the screen is left to the exit dialog CGUtil shows.
	 */
	public void onBackPressed() {
		CGUtil.showExitDialog(this);
	}

	private class MyPlansAdapter extends ArrayAdapter<CGPlan> {

		private List<CGPlan> cgPlanList;
		private Context context;


		public MyPlansAdapter(List<CGPlan> cgPlanList,
				 Context context) {
			super(context, R.layout.cg_plan_list, cgPlanList);
			this.cgPlanList = cgPlanList;
			this.context = context;
		}

		@Override
		public int getCount() {
			// Size and items come from the list passed in, so after a deletion
			// notifyDataSetChanged makes the adapter show the shorter list.
			return cgPlanList.size();
		}

		@Override
		public CGPlan getItem(int position) {
			return cgPlanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just row deletePosition, so they shift when a plan is deleted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.cg_plan_list, null);
			
			ImageView newTitleImage = (ImageView)v.findViewById(R.id.new_title_image);
			ImageView deleteImage=(ImageView)v.findViewById(R.id.delete_plan_imageview);
			ImageView arrowImage=(ImageView)v.findViewById(R.id.arrow_imageview);
			
			// In edit mode the delete icon replaces the arrow; otherwise both keep the visibility
			// set in the row layout.
			if(editFlag){
				deleteImage.setVisibility(View.VISIBLE);
				arrowImage.setVisibility(View.GONE);
			}
			
			deleteImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// position is final, so each listener keeps the index of the row it was built
					// for.
					deletePosition = position;
					showDialog(DIALOG_ID);					
				}
			});
			
			TextView nameView = (TextView) v.findViewById(R.id.plan_name);
			TextView dateView = (TextView) v.findViewById(R.id.plan_date);				

			nameView.setText(cgPlanList.get(position).name);
			// The date range shows only when both dates are non-empty, with underscores turned
			// into slashes: "a_b" and "c_d" become "a/b-c/d".
			if(!cgPlanList.get(position).begindate.equals("")&&!cgPlanList.get(position).enddate.equals("")){
				dateView.setText(cgPlanList.get(position).begindate.replace("_","/")+"-"+cgPlanList.get(position).enddate.replace("_","/")); 
			}else{
				// A fractional count prints as a double and a whole one without decimals: 2.5
				// shows "2.5" plus the day string, 3.0 shows "3".
				if(cgPlanList.get(position).days>(int)cgPlanList.get(position).days){
					dateView.setText(String.valueOf(cgPlanList.get(position).days)+CityGuidePlanActivity.this.getString(R.string.day)); 						
				}else{
					dateView.setText(String.valueOf((int)cgPlanList.get(position).days)+CityGuidePlanActivity.this.getString(R.string.day));						
				}
			}
			
			// Plans not yet opened show the new badge; onItemClick clears it by setting opened.
			if(!cgPlanList.get(position).opened){
				newTitleImage.setVisibility(View.VISIBLE);
			}
			
			return v;
		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Marking and saving happen even in edit mode, so tapping a row while editing still clears
		// its new badge.
		if(!cgPlanList.get(position).opened){
			cgPlanList.get(position).opened=true;
			// The row position is passed as the plan's index, matching its place in CG_PLAN_LIST.
			CGUtil.modifyCGPlan(this, CG_DATA, position);
		}
		//Don't open the plan while in edit mode
		if(!editFlag){
		Bundle bundle=new Bundle();
		// PlanViewActivity receives the plan's list position under the PLAN_INDEX key.
		bundle.putInt("PLAN_INDEX", position);
		startActivity(this, PlanViewActivity.class,bundle);
		}
	}
	
	/**
	 * Passed to showDialog by the delete icon and matched in onCreateDialog.
	 */
	private static final int DIALOG_ID = 1000;
	
	@Override
	protected Dialog onCreateDialog(int id) {

		if (id == DIALOG_ID) {

			// Cancel has no listener, so it only dismisses the dialog.
			return new AlertDialog.Builder(this).setMessage(
					R.string.makesure1).setNegativeButton(
					R.string.dialog_cancel, null).setPositiveButton(
							R.string.dialog_comfirm,new DialogInterface.OnClickListener() {
								
								// The deletion uses whatever row was tapped last, since the cached
								// dialog reads deletePosition only at confirm time.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//remove plan
									CGUtil.deleteCGPlan(CG_DATA, deletePosition);
									
									//refresh listview
									myPlansAdapter.notifyDataSetChanged();
									
									//set visible or gone
									if(cgPlanList==null||cgPlanList.size()==0){
										// Once the last plan is gone, the empty-state layout
										// returns, every toolbar button is hidden and edit mode is
										// turned off.
										contentLayout.setVisibility(View.VISIBLE);
										contentListLayout.setVisibility(View.GONE);
										createPlanButton.setVisibility(View.GONE);
										editPlanButton.setVisibility(View.GONE);
										edit_complete_button.setVisibility(View.GONE);
										editFlag=false;
									}									
								}
							}).create();
		}

		// Any other dialog id goes to the default handling.
		return super.onCreateDialog(id);
	}

}
