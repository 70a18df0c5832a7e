/*
 * Creates a new plan or edits the plan at PLAN_INDEX in the shared CG_DATA plan list. onCreate
 * reads the intent, fills in default or stored dates through initTime, and lays out up to four
 * interest-type tiles and the date rows; in edit mode onStart then re-clicks the tile of the
 * current type. Dates come either from two date-plus-half-day dialogs or from a fixed day-count
 * list. Both routes write the shared fields beginDate, endDate, arrive, leave, days and
 * isChoiceDays, which every button checks later. Creating passes these values to CGUtil.addCGPlan;
 * editing copies them into the stored CGPlan with initData, then resets it or adds or removes
 * trailing days before handing it to CGUtil.
 */
package com.tc.plan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.cg.CGBaseActivity;
import com.tc.cg.CGData.CGPlanData.CGPlan;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlanDay;
import com.tc.cg.CGData.CGPlanData.CGPlan.CGPlayType;
import com.tc.cg.CGUtil;
import com.touchchina.cityguide.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 * 创建计划
 */
public class CityGuideCreatePlanActivity extends CGBaseActivity implements View.OnClickListener{
	
	/**
	 * Zero-padded parts of the start day, such as month "05". initTime and the start dialog set
	 * them; they seed that dialog's DatePicker and build beginDate as year_month_day.
	 */
	private String startyear;
	private String startmonth;
	private String startday;
	/**
	 * The same for the end day: they seed the end DatePicker and build endDate.
	 */
	private String endyear;
	private String endmonth;
	private String endday;
	private ImageView backImageView;
	/**
	 * Tiles for interest types 0 to 3, filled in onCreate; a tile stays null when planTypes has
	 * fewer entries than its index.
	 */
	private RelativeLayout jingdianLayout;
	private RelativeLayout qinziLayout;
	private RelativeLayout qinglvLayout;
	private RelativeLayout ziranLayout;
	/**
	 * Each tile icon switches between the selectedIcons and unselectedIcons entries of the same
	 * index when a tile is clicked.
	 */
	private ImageView jingdianImageView;
	private ImageView qinziImageView;
	private ImageView qinglvImageView;
	private ImageView ziranImageView;
	private TextView jingdianTextView;
	private TextView qinziTextView;
	private TextView qinglvTextView;
	private TextView ziranTextView;
	private TextView plan_date;
	private TextView pianhao;
	private TextView startPlansDate;
	private TextView endPlansDate;
	/**
	 * countsTextView shows the day count. datesLongTextView shows the chosen list length, or the
	 * cg_plan_notsure string once a date has been picked.
	 */
	private TextView countsTextView;
	private TextView datesLongTextView;
	/**
	 * Save button for edits; onCreate hides it for a new plan.
	 */
	private ImageView complete_button;
	private RelativeLayout dateLongRelativeLayout;
	private RelativeLayout startDateRelativeLayout;
	private RelativeLayout endDateRelativeLayout;
	/**
	 * Entries of R.array.select_dialog_items; after the list dialog confirms, the chosen entry is
	 * shown as is in both length rows.
	 */
	private String[] dateCounts;
	/**
	 * Tiles in planTypes order, one per laid-out type; onStart relies on index i here naming
	 * planTypes.get(i).
	 */
	private ArrayList<RelativeLayout> typeLayoutList;
	/**
	 * Index last tapped in the length list. It starts at 0 to match the pre-checked item and keeps
	 * its last value if the user confirms without tapping.
	 */
	private int dateIndex;
	private Calendar calendar;
	/**
	 * Plan length in days, possibly fractional such as 2.5. After a date pick, 0 marks an
	 * incomplete or reversed range. The default 4 goes with the pre-filled new-plan span.
	 */
	private float days = 4;
	/**
	 * Drawable ids per type index; an entry is 0 where getIdentifier finds no drawable.
	 */
	private int[] selectedIcons, unselectedIcons;
	private EditText planNameEditText;
	/**
	 * In edit mode onCreate hides createPlanButton and shows creat_plan_again_button.
	 */
	private Button createPlanButton;
	private Button creat_plan_again_button;
	private boolean startFlag;
	private boolean endFlag;
	/**
	 * isChoiceDays is true while the length comes from the list and both dates are empty, and
	 * false after any date pick; the missing-date checks are skipped while it is true.
	 * isChoiceDaysFlag records that the stored plan had no dates when it was loaded.
	 */
	private boolean isChoiceDays;
	private boolean isChoiceDaysFlag;
	/**
	 * Keep repeated taps from stacking a second start or end dialog. OK, the Cancel button or
	 * cancelling the dialog clears them.
	 */
	private boolean startLayoutDialogShow;
	private boolean endLayoutDialogShow;
	/**
	 * Set just before addCGPlan, so a second tap on createPlanButton does nothing while the screen
	 * closes.
	 */
	private boolean isCreateAgain;
	/**
	 * The plan list held by CG_DATA itself, so initData and the day add/remove code change its
	 * entries in place.
	 */
	private List<CGPlan> cgPlanList;
	
	/**
	 * "" means no date. The list dialog clears both dates; a date dialog fills one in yyyy_MM_dd
	 * form.
	 */
	private String beginDate = "";
	private String endDate = "";
	/**
	 * planType holds the selected type's id, not its index. planTypeFlag keeps the id loaded from
	 * the stored plan so that a change can be detected.
	 */
	private int planType;
	private int planTypeFlag;
	/**
	 * Half-day of the end (leave) and of the start (arrive): 0 pairs with the am radio button and
	 * 1 with pm. A new plan starts at 0 and ends at 1.
	 */
	private int leave = 1;
	private int arrive = 0;
	private List<CGPlayType> planTypes;
	/**
	 * Id passed to showDialog. onCreateDialog ignores the id and always builds the length list.
	 */
	private static final int DIALOG_SINGLE_CHOICE = 5;
	/**
	 * Day count as loaded from the stored plan; complete_button compares it with days to decide
	 * whether trailing plan days are removed.
	 */
	private float daysFlag = 4;
	
	/**
	 * Index into cgPlanList of the plan being edited, or -1 for a new plan; every edit-only path
	 * indexes the list with it.
	 */
	private int planIndex = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.cg_create_plans);
        
        typeLayoutList = new ArrayList<RelativeLayout>();
        
        //上一个界面传递过来的计划索引
        planIndex = getIntent().getIntExtra("PLAN_INDEX",-1);

        // calendar, planIndex and cgPlanList must be set before initTime runs, because it reads
        // all three.
        calendar = Calendar.getInstance();
        
        cgPlanList = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST;
        
        initTime();
        planTypes = CG_DATA.CG_PLAN_DATA.INTEREST_TYPE_ARRAY;
        // The icon arrays are sized to planTypes, so index i in either array, in typeLayoutList
        // and in planTypes names the same type.
        selectedIcons = new int[planTypes.size()];
        unselectedIcons = new int[planTypes.size()];
        for (int i = 0; i < planTypes.size(); i++) {
			// Each type's icons are looked up by resourceName plus "1" (selected) or "2" (unselected).
			// A missing drawable yields id 0.
			selectedIcons[i] = getResources().getIdentifier(planTypes.get(i).resourceName+"1", "drawable", getPackageName());
			unselectedIcons[i] = getResources().getIdentifier(planTypes.get(i).resourceName+"2", "drawable", getPackageName());
		}
        
        // The parsed day count in onCreateDialog re-reads this same array; here it is kept only
        // for display.
        dateCounts = getResources().getStringArray(R.array.select_dialog_items);
        
        backImageView = (ImageView)findViewById(R.id.backButton);
        backImageView.setOnClickListener(this);
        
        // Only the first four types get a layout. typeLayoutList keeps planTypes order, and
        // onStart relies on that to match indices. Type 0 is drawn selected and the rest
        // unselected.
        for (int i = 0; i < planTypes.size(); i++) {
        	if (i == 0) {
        		jingdianLayout = (RelativeLayout)findViewById(R.id.jingdian);
        		jingdianLayout.setVisibility(View.VISIBLE);
                jingdianLayout.setOnClickListener(this);
                
                typeLayoutList.add(jingdianLayout);
                
                jingdianImageView = (ImageView)findViewById(R.id.jingdian_imageview);
                jingdianImageView.setImageResource(selectedIcons[0]);
                jingdianTextView = (TextView)findViewById(R.id.jingdian_textview);
                jingdianTextView.setText(planTypes.get(0).name);
        	}
        	
        	if (i == 1) {
        		qinziLayout = (RelativeLayout)findViewById(R.id.qinzi);
        		qinziLayout.setVisibility(View.VISIBLE);
                qinziLayout.setOnClickListener(this);
                
                typeLayoutList.add(qinziLayout);
                
                qinziImageView = (ImageView)findViewById(R.id.qinzi_imageview);
                qinziImageView.setImageResource(unselectedIcons[1]);
                qinziTextView = (TextView)findViewById(R.id.qinzi_textview);
                qinziTextView.setText(planTypes.get(1).name);
        	}
        	
        	if (i == 2) {
        		qinglvLayout = (RelativeLayout)findViewById(R.id.qinglv);
        		qinglvLayout.setVisibility(View.VISIBLE);
                qinglvLayout.setOnClickListener(this);
                
                typeLayoutList.add(qinglvLayout);
                
                qinglvImageView = (ImageView)findViewById(R.id.qinglv_imageview);
                qinglvImageView.setImageResource(unselectedIcons[2]);
                qinglvTextView = (TextView)findViewById(R.id.qinglv_textview);
                qinglvTextView.setText(planTypes.get(2).name);
        	}
        	
        	if (i == 3) {
        		ziranLayout = (RelativeLayout)findViewById(R.id.ziran);
        		ziranLayout.setVisibility(View.VISIBLE);
                ziranLayout.setOnClickListener(this);
                
                typeLayoutList.add(ziranLayout);
                
                ziranImageView = (ImageView)findViewById(R.id.ziran_imageview);
                ziranImageView.setImageResource(unselectedIcons[3]);
                ziranTextView = (TextView)findViewById(R.id.ziran_textview);
                ziranTextView.setText(planTypes.get(3).name);
        	}
		}
        
        complete_button = (ImageView)findViewById(R.id.complete_button);
        complete_button.setOnClickListener(this);
        
        startPlansDate = (TextView)findViewById(R.id.start_plans_date);
        endPlansDate = (TextView)findViewById(R.id.end_plans_date);
        plan_date = (TextView)findViewById(R.id.plan_date);
        plan_date.getPaint().setFakeBoldText(true);
        pianhao = (TextView)findViewById(R.id.pianhao);
        pianhao.getPaint().setFakeBoldText(true);
        countsTextView = (TextView)findViewById(R.id.plan_day_counts);
        
        planNameEditText = (EditText)findViewById(R.id.cg_plan_name);
        
        datesLongTextView = (TextView)findViewById(R.id.dates_long_textview);
        dateLongRelativeLayout = (RelativeLayout)findViewById(R.id.datelong);
        dateLongRelativeLayout.setOnClickListener(this);
        
        startDateRelativeLayout = (RelativeLayout)findViewById(R.id.startlayout);
        startDateRelativeLayout.setOnClickListener(this);
        
        endDateRelativeLayout = (RelativeLayout)findViewById(R.id.endlayout);
        endDateRelativeLayout.setOnClickListener(this);
        
        createPlanButton = (Button)findViewById(R.id.creat_plan_button);
        createPlanButton.setOnClickListener(this);
        
        creat_plan_again_button = (Button)findViewById(R.id.creat_plan_again_button);
        creat_plan_again_button.setOnClickListener(this);
        
        
        // Edit mode loads the stored plan's dates, half-days, name, type and length into the
        // screen state.
        if (planIndex != -1) {
        	createPlanButton.setVisibility(View.GONE);
        	creat_plan_again_button.setVisibility(View.VISIBLE);
        	
        	beginDate = cgPlanList.get(planIndex).begindate;
        	endDate = cgPlanList.get(planIndex).enddate;
        	arrive = cgPlanList.get(planIndex).arrive;
        	leave = cgPlanList.get(planIndex).leave;
        	
        	planNameEditText.setText(cgPlanList.get(planIndex).name);
        	// A stored plan with both dates empty was built from the length list, so the date rows
        	// show only their labels and the length row shows the stored days.
        	if (cgPlanList.get(planIndex).begindate.equals("") && cgPlanList.get(planIndex).enddate.equals("")) {
        		isChoiceDays = true;
        		isChoiceDaysFlag = true;
        		startPlansDate.setText(getString(R.string.cg_plan_start));
        		endPlansDate.setText(getString(R.string.cg_plan_end));
        		
        		// Whole numbers print without a decimal: 3.0 fails this test and prints via
        		// (int)(3.0 + 0.5) = 3, while 2.5 passes and prints as 2.5.
        		if ((cgPlanList.get(planIndex).days) > ((int)(cgPlanList.get(planIndex).days))) {
        			
        			datesLongTextView.setText(cgPlanList.get(planIndex).days + getString(R.string.day));
				} else {
					datesLongTextView.setText((int)(cgPlanList.get(planIndex).days + 0.5F) + getString(R.string.day));
				}
        		
        		
			} else {
				// Stored dates use underscores; replacing them gives the hyphenated form the date
				// dialogs also show. It is followed by the label that goes with the am button when
				// arrive is 0, and the pm label otherwise.
				if (arrive == 0) {
					startPlansDate.setText(getString(R.string.cg_plan_start)+cgPlanList.get(planIndex).begindate.replace("_", "-")
							+ " " + getString(R.string.shangwu));
				} else {
					startPlansDate.setText(getString(R.string.cg_plan_start)+cgPlanList.get(planIndex).begindate.replace("_", "-")
							+ " " + getString(R.string.xiawu));
				}
				
				if (leave == 0) {
					endPlansDate.setText(getString(R.string.cg_plan_end)+cgPlanList.get(planIndex).enddate.replace("_", "-")
							+ " " + getString(R.string.shangwu));
				} else {
					endPlansDate.setText(getString(R.string.cg_plan_end)+cgPlanList.get(planIndex).enddate.replace("_", "-")
							+ " " + getString(R.string.xiawu));
				}
			}
        	
        	
        	// The day-count row uses the same whole-or-fractional rule.
        	if ((cgPlanList.get(planIndex).days) > ((int)(cgPlanList.get(planIndex).days))) {
        		countsTextView.setText(cgPlanList.get(planIndex).days + getString(R.string.day));
        		
        	} else {
        		countsTextView.setText((int)(cgPlanList.get(planIndex).days + 0.5F) + getString(R.string.day));
        	}
        	
        	
        	
        	// Snapshots for complete_button: planTypeFlag and daysFlag keep the loaded values
        	// while planType and days follow the user.
        	planType = cgPlanList.get(planIndex).interest;
        	planTypeFlag = planType;
        	days = cgPlanList.get(planIndex).days;
        	daysFlag = cgPlanList.get(planIndex).days;
        } else {
        	
        	// New plan: pre-fill today with the am label and today plus three days with the pm
        	// label, matching arrive 0, leave 1 and days 4 from the field initialisers.
        	startPlansDate.setText(getString(R.string.cg_plan_start)+new SimpleDateFormat("yyyy-MM-dd")
        			.format(new Date())+ " " + getString(R.string.shangwu));
        	endPlansDate.setText(getString(R.string.cg_plan_end)+new SimpleDateFormat("yyyy-MM-dd")
        			.format(TCUtil.getDateAfter(new Date(), 3)) + " " + getString(R.string.xiawu));
        	
        	planType = planTypes.get(0).id;
        	
        	// beginDate reuses the zero-padded parts from initTime and endDate uses the same
        	// yyyy_MM_dd pattern, so equal days compare as equal strings.
        	beginDate = startyear+"_"+startmonth+"_"+startday;
        	endDate = new SimpleDateFormat("yyyy_MM_dd")
        			.format(TCUtil.getDateAfter(new Date(), 3));
        	complete_button.setVisibility(View.GONE);
        }
        
    }
    
    @Override
    protected void onStart() {
    	// In edit mode, redraw the current planType by clicking its tile, which runs the matching
    	// onClick case and sets icons, backgrounds and planType. A type outside the laid-out tiles
    	// matches nothing and no tile is highlighted. Because planType is read at each start, the
    	// user's latest choice is redrawn when the screen comes back.
    	super.onStart();
    	
    	if (planIndex != -1) {
    		
    		//遍历所有计划类型
    		for (int i = 0; i < typeLayoutList.size(); i++) {
    			//选择的计划类型
				if(planType == planTypes.get(i).id){
					//模拟点击事件,指定的计划类型被选中
					typeLayoutList.get(i).performClick();
				}
			}
		}
    }
    
    /*初始化时间*/
    public void initTime(){
        // New plan: the start is today and the end is today plus three days, the end split from a
        // yyyy_MM_dd string.
        if (planIndex == -1) {
            startyear = String.valueOf(calendar.get(Calendar.YEAR)); // 获取当前年份
            // Calendar.MONTH is zero-based, so index 4 becomes 5 and is padded to "05". Days below
            // 10 are padded the same way.
            if (calendar.get(Calendar.MONTH)+1 < 10) {
            	startmonth = "0" + String.valueOf(calendar.get(Calendar.MONTH)+1);// 获取当前月份
			} else {
				startmonth = String.valueOf(calendar.get(Calendar.MONTH)+1);// 获取当前月份
			}
            if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            	startday = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
			} else {
				startday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
			}
            
            // The end parts come from splitting the formatted date; index 0 is the year, 1 the
            // month and 2 the day.
            endyear = new SimpleDateFormat("yyyy_MM_dd").format(TCUtil.getDateAfter(new Date(), 3)).split("_")[0];
            endmonth = new SimpleDateFormat("yyyy_MM_dd").format(TCUtil.getDateAfter(new Date(), 3)).split("_")[1];
            endday = new SimpleDateFormat("yyyy_MM_dd").format(TCUtil.getDateAfter(new Date(), 3)).split("_")[2];
		} else {
			// Edit mode falls back to today and today plus three when either stored date is empty,
			// so the pickers always have numbers to parse.
			if (cgPlanList.get(planIndex).begindate.equals("") || cgPlanList.get(planIndex).enddate.equals("")) {
				startyear = String.valueOf(calendar.get(Calendar.YEAR)); // 获取当前年份
				if (calendar.get(Calendar.MONTH)+1 < 10) {
					startmonth = "0" + String.valueOf(calendar.get(Calendar.MONTH)+1);// 获取当前月份
				} else {
					startmonth = String.valueOf(calendar.get(Calendar.MONTH)+1);// 获取当前月份
				}
				if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
					startday = "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
				} else {
					startday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
				}
				
				endyear = new SimpleDateFormat("yyyy_MM_dd").format(TCUtil.getDateAfter(new Date(), 3)).split("_")[0];
				endmonth = new SimpleDateFormat("yyyy_MM_dd").format(TCUtil.getDateAfter(new Date(), 3)).split("_")[1];
				endday = new SimpleDateFormat("yyyy_MM_dd").format(TCUtil.getDateAfter(new Date(), 3)).split("_")[2];
			} else {
				// Otherwise the stored yyyy_MM_dd strings are split back into parts; a stored date
				// with fewer than two underscores throws ArrayIndexOutOfBoundsException here.
				startyear = cgPlanList.get(planIndex).begindate.split("_")[0];
				startmonth = cgPlanList.get(planIndex).begindate.split("_")[1];
				startday = cgPlanList.get(planIndex).begindate.split("_")[2];
				
				endyear = cgPlanList.get(planIndex).enddate.split("_")[0];
				endmonth = cgPlanList.get(planIndex).enddate.split("_")[1];
				endday = cgPlanList.get(planIndex).enddate.split("_")[2];
			}
		}
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
        // Builds the length-list dialog for any id. The Activity keeps a managed dialog after the
        // first showDialog, so dateIndex and the checked item carry over between openings.
        return new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_single_choice).
                setSingleChoiceItems(R.array.select_dialog_items,
                        0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only records the tap; the positive button applies the value.
                                dateIndex = which;
                            }
                }).
                setPositiveButton(R.string.dialog_comfirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// Picking a length discards the dates: both date rows revert to
                            	// their labels, beginDate and endDate become empty, and
                            	// isChoiceDays turns true, which later skips the missing-date
                            	// checks.
                            	startPlansDate.setText(getString(R.string.cg_plan_start));
                            	endPlansDate.setText(getString(R.string.cg_plan_end));
                            	// The chosen entry minus its last character is parsed as the day
                            	// count. Every list entry must therefore be a number followed by
                            	// exactly one trailing character, or parseFloat throws
                            	// NumberFormatException.
                            	days = Float.parseFloat(getResources().getStringArray(R.array.select_dialog_items)[dateIndex].substring(0, getResources().getStringArray(R.array.select_dialog_items)[dateIndex].length()-1));
                                datesLongTextView.setText(dateCounts[dateIndex]);
                                countsTextView.setText(dateCounts[dateIndex]);
                            	beginDate = "";
                            	endDate = "";
                            	isChoiceDays = true;
                                
                                dialog.dismiss();
                            }
                }).
                setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                        
                                dialog.dismiss();
                            }
                }).
                create();
    }


	/**
	 * Single handler for every clickable view on the screen and its tiles, dispatched by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			onBackPressed();
			break;
			
		case R.id.creat_plan_button:

			// Once a plan has been created, further taps are ignored.
			if (isCreateAgain) {
				break;
			}

			// Runs only when both dates are set, so only a picked date range can stop creation
			// here.
			if (!"".equals(beginDate) && !"".equals(endDate) && days <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.errordate));
				builder.setMessage(getString(R.string.error_date));
	            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }

	            });

	            AlertDialog alertDialog = builder.create();
	            alertDialog.show();
	            alertDialog.setCancelable(true);
	            break;
			}

			// A non-blank name is validated. A blank one takes the else branch, which skips the
			// name checks and passes the text as typed.
			if (planNameEditText.getText().toString().trim().length() != 0) {
				String planNameString = planNameEditText.getText().toString().trim();
				if (!"".equals(planNameString)) {
					// Spaces are removed before matching, so inner spaces are allowed. Every other
					// character must be an ASCII letter, digit, underscore or a character from
					// U+4E00 to U+9FA5.
					if (!planNameString.replace(" ", "").matches("^[a-zA-Z0-9_\u4e00-\u9fa5]+$")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
			            builder.setTitle(getString(R.string.plan_name_error));
			            builder.setMessage(getString(R.string.plan_name_correct));
			            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }

			            });

			            AlertDialog alertDialog = builder.create();
			            alertDialog.show();
			            alertDialog.setCancelable(true);
			            break;
					}

					// Date checks run only when the length did not come from the list: an empty
					// begin or end date shows its alert and ends the click.
					if ("".equals(beginDate) && (!isChoiceDays)) {
						checkBeginDate();
						break;
					}

					if ("".equals(endDate) && (!isChoiceDays)) {
						checkEndDate();
						break;
					}

					// A same-day plan is rejected when it starts on pm (arrive 1) and ends on am
					// (leave 0).
					if (!"".equals(beginDate) && !"".equals(endDate) && beginDate.equals(endDate)) {
						if (arrive == 1 && leave == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
				            builder.setTitle(getString(R.string.errordate));
				            builder.setMessage(getString(R.string.error_begin_end_date));
				            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    dialog.dismiss();
				                }

				            });

				            AlertDialog alertDialog = builder.create();
				            alertDialog.show();
				            alertDialog.setCancelable(true);
				            break;
						}
					}
					// Set before the call so that a repeated click is dropped. addCGPlan receives
					// the end date before the begin date, and the name text untrimmed.
					isCreateAgain = true;
					//创建计划
	            	CGUtil.addCGPlan(this, CG_DATA, 0, days, leave, arrive, planType, endDate, beginDate,planNameEditText.getText().toString());
	            	onBackPressed();
				}
			} else {
				// The blank-name path repeats the same date checks before creating.
				if ("".equals(beginDate) && (!isChoiceDays)) {
					checkBeginDate();
					break;
				}

				if ("".equals(endDate) && (!isChoiceDays)) {
					checkEndDate();
					break;
				}

				if (!"".equals(beginDate) && !"".equals(endDate) && beginDate.equals(endDate)) {
					if (arrive == 1 && leave == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
			            builder.setTitle(getString(R.string.errordate));
			            builder.setMessage(getString(R.string.error_begin_end_date));
			            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }

			            });

			            AlertDialog alertDialog = builder.create();
			            alertDialog.show();
			            alertDialog.setCancelable(true);
			            break;
					}
				}
				isCreateAgain = true;
				//创建计划
            	CGUtil.addCGPlan(this, CG_DATA, 0, days, leave, arrive, planType, endDate, beginDate,planNameEditText.getText().toString());
            	onBackPressed();
			}
			break;
			
		// Regenerates the existing plan after checks and a confirmation. The confirm step writes
		// the screen state into the plan with initData, then calls CGUtil.resetCGPlan.
		case R.id.creat_plan_again_button:{
			// Rejects an empty or reversed range before any name check.
			if (days <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.errordate));
				builder.setMessage(getString(R.string.error_date));
	            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }

	            });

	            AlertDialog alertDialog = builder.create();
	            alertDialog.show();
	            alertDialog.setCancelable(true);
	            break;
			}
			
			// planNameVerify gets planIndex and the raw name; a false result leads to the
			// duplicate-name alert in the outer else.
			if (CGUtil.planNameVerify(this, CG_DATA, planIndex, planNameEditText.getText().toString())) {
					// An empty name shows the name_date toast. A name of only spaces passes this
					// length test but fails the pattern below once its spaces are removed.
					if (planNameEditText.getText().toString().length() > 0) {
						
						if (planNameEditText.getText().toString().trim().replace(" ", "").matches("^[a-zA-Z0-9_\u4e00-\u9fa5]+$")) {
							
							if ("".equals(beginDate) && (!isChoiceDays)) {
								checkBeginDate();
								break;
							}

							if ("".equals(endDate) && (!isChoiceDays)) {
								checkEndDate();
								break;
							}

							// && binds tighter than ||, so this reads as (same day, pm start, am
							// end) or days <= 0 on its own.
							if (!"".equals(beginDate) && !"".equals(endDate) && beginDate.equals(endDate) && arrive == 1 && leave == 0
									|| days <= 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(getString(R.string.errordate));
								builder.setMessage(getString(R.string.error_begin_end_date));
								builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								});

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
								alertDialog.setCancelable(true);
								break;
							}
							
						// All checks have passed. Nothing changes unless the positive button of
						// this dialog is pressed.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
			            builder.setTitle(getString(R.string.cg_create_plan_dialog));
			            builder.setMessage(getString(R.string.chongxinshengcheng));
			            builder.setPositiveButton(getString(R.string.create_jixu), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {

			                	dialog.dismiss();
			                	
			                	// initData must run first so that resetCGPlan sees the new name,
			                	// dates, length and type.
			                	initData();
			                	
			                	CGUtil.resetCGPlan(CityGuideCreatePlanActivity.this, CG_DATA, planIndex);
			                	onBackPressed();
			                }

			            });
			            
			            builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }

			            });

			            AlertDialog alertDialog = builder.create();
			            alertDialog.show();
			            alertDialog.setCancelable(true);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
				            builder.setTitle(getString(R.string.plan_name_error));
				            builder.setMessage(getString(R.string.plan_name_correct));
				            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    dialog.dismiss();
				                }

				            });

				            AlertDialog alertDialog = builder.create();
				            alertDialog.show();
				            alertDialog.setCancelable(true);
						}
					}  else {
						Toast.makeText(this, getString(R.string.name_date) , Toast.LENGTH_LONG).show();
					}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(getString(R.string.cg_plan_name_repeate));
	            // The message wraps the entered name in double quotes between two string
	            // resources.
	            builder.setMessage(getString(R.string.cg_plan_name_reset)+"\""+planNameEditText.getText().toString()+"\""+getString(R.string.cg_plan_name_reset_again));
	            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }

	            });
	            AlertDialog alertDialog = builder.create();
	            alertDialog.show();
	            alertDialog.setCancelable(true);
			}
			
			break;}
			
			
		// Saves edits to the existing plan. The checks run in a fixed order, and the first one
		// that fails shows an alert and ends the click. The first update branch that applies then
		// changes the stored plan and closes the screen.
		case R.id.complete_button:
			if (days <= 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.errordate));
				builder.setMessage(getString(R.string.error_date));
	            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }

	            });

	            AlertDialog alertDialog = builder.create();
	            alertDialog.show();
	            alertDialog.setCancelable(true);
	            break;
			} 
			
			// An empty name shows the name_date toast.
			if (planNameEditText.getText().toString().length() > 0) {
				
				if (!planNameEditText.getText().toString().trim().replace(" ", "").matches("^[a-zA-Z0-9_\u4e00-\u9fa5]+$")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle(getString(R.string.plan_name_error));
		            builder.setMessage(getString(R.string.plan_name_correct));
		            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }

		            });

		            AlertDialog alertDialog = builder.create();
		            alertDialog.show();
		            alertDialog.setCancelable(true);
		            break;
				}
				
				// Uniqueness is checked on the trimmed name; the regenerate path passes the name
				// untrimmed.
				if (!CGUtil.planNameVerify(this, CG_DATA, planIndex, planNameEditText.getText().toString().trim())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle(getString(R.string.cg_plan_name_repeate));
		            builder.setMessage(getString(R.string.cg_plan_name_reset)+"\""+planNameEditText.getText().toString()+"\""+getString(R.string.cg_plan_name_reset_again));
		            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }

		            });
		            AlertDialog alertDialog = builder.create();
		            alertDialog.show();
		            alertDialog.setCancelable(true);
		            break;
				}
				
				//计划类型已改变
				if (planType != planTypeFlag) {
					// A changed type is not saved here, because this non-cancelable alert ends the
					// click. A new type reaches the plan only through creat_plan_again_button.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle(getString(R.string.cg_create_plan_dialog));
		            builder.setMessage(getString(R.string.jihualeixinggaibian));
		            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }

		            });
		            AlertDialog alertDialog = builder.create();
		            alertDialog.show();
		            alertDialog.setCancelable(false);
		            break;
				}
				
				if (!"".equals(beginDate) && !"".equals(endDate) && beginDate.equals(endDate) && arrive == 1 && leave == 0
						|| days <= 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.errordate));
					builder.setMessage(getString(R.string.error_begin_end_date));
					builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					alertDialog.setCancelable(true);
					break;
				}
				
				if ("".equals(beginDate) && (!isChoiceDays)) {
					checkBeginDate();
					break;
				}

				if ("".equals(endDate) && (!isChoiceDays)) {
					checkEndDate();
					break;
				}
				
				//天数减少,确认后删除多出的天
				if ((int)(daysFlag + 0.5F) > (int)(days + 0.5F) && planType == planTypeFlag) {
					// Shrinking compares rounded counts. daysFlag 5 and days 3 give 5 - 3 = 2 days
					// to drop, named in the message; a change from 4.5 to 4 gives (int)5.0 -
					// (int)4.5 = 5 - 4 = 1.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setTitle(getString(R.string.cg_create_plan_dialog));
		            builder.setMessage(getString(R.string.suoduanshijian) + ((int)(daysFlag + 0.5F) - (int)(days + 0.5F))
		            		+ getString(R.string.day) + getString(R.string.dejihua));
		            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	// On confirm, the trailing entries of cgPlanDayList are removed from
		                	// the end. The list must hold at least that many days, or remove(-1)
		                	// throws.
		                	CGPlan cgPlan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex);
		                	
		                	for (int i = (int)(daysFlag + 0.5F) - (int)(days + 0.5F); i > 0; i--) {
		                		cgPlan.cgPlanDayList.remove(cgPlan.cgPlanDayList.size()-1);
		                	}
		                	
		                	// initData writes the new length and the other fields before the plan
		                	// goes to CGUtil.createCGPlanXml.
		                	initData();
		                	
		                	CGUtil.createCGPlanXml(CityGuideCreatePlanActivity.this, CG_DATA, cgPlan);
		                	onBackPressed();
		                }

		            });
		            
		            builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }

		            });

		            AlertDialog alertDialog = builder.create();
		            alertDialog.show();
		            // Back cannot dismiss this dialog; the user must press confirm or cancel.
		            alertDialog.setCancelable(false);
		            break;
				}
				
				//天数增加,补上新的天
				if ((int)(days + 0.5F) > (int)(cgPlanList.get(planIndex).days + 0.5F) && planType == planTypeFlag) {
					// Growing compares against the stored plan's days. That value still equals
					// daysFlag, because no initData has run on this path.
					CGPlan cgPlan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex);
					
					// New days are appended with default sections, each built with the list size
					// plus one, so a 3-day list gets days built with 4 and then 5. Stored 3 and
					// days 4.5 add (int)5.0 - 3 = 2 days.
					for (int i = (int)(days + 0.5F) - (int)(cgPlan.days + 0.5F); i > 0; i--) {
						CGPlanDay cgPlanDay = new CGPlanDay(cgPlan.cgPlanDayList.size()+1);
						cgPlanDay.setDefaultCGPlanSectionList();
						cgPlan.cgPlanDayList.add(cgPlanDay);
					}
					
					initData();
					
					CGUtil.createCGPlanXml(CityGuideCreatePlanActivity.this, CG_DATA, CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex));
					onBackPressed();
					break;
				}
				
				// Rename only: a different trimmed name that passes planNameVerify is saved
				// together with the other fields.
				if (!planNameEditText.getText().toString().trim().equals(cgPlanList.get(planIndex).name)
						&& CGUtil.planNameVerify(this, CG_DATA, planIndex, planNameEditText.getText().toString().trim())) {
					initData();
					
					CGUtil.createCGPlanXml(CityGuideCreatePlanActivity.this, CG_DATA, CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex));
					onBackPressed();
					break;
				}
				
				// A plan loaded without dates that now has picked dates is saved. The loop appends
				// days only if the rounded new count exceeds the stored one.
				if (isChoiceDaysFlag && !isChoiceDays) {
					CGPlan cgPlan = CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex);
					
					for (int i = (int)(days + 0.5F) - (int)(cgPlan.days + 0.5F); i > 0; i--) {
						CGPlanDay cgPlanDay = new CGPlanDay(cgPlan.cgPlanDayList.size()+1);
						cgPlanDay.setDefaultCGPlanSectionList();
						cgPlan.cgPlanDayList.add(cgPlanDay);
					}
					
					initData();
					
					CGUtil.createCGPlanXml(CityGuideCreatePlanActivity.this, CG_DATA, CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex));
					onBackPressed();
					break;
				}
				
				// This is reached only when type, day count and name are unchanged. The plan is
				// written only if the dates or the start or end half-day differ; otherwise the
				// screen just closes.
				if ((CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex).arrive != arrive) || 
						(CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex).leave != leave) ||
						!beginDate.equals(CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex).begindate) ||
						!endDate.equals(CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex).enddate)) {
					initData();
					
					CGUtil.createCGPlanXml(CityGuideCreatePlanActivity.this, CG_DATA, CG_DATA.CG_PLAN_DATA.CG_PLAN_LIST.get(planIndex));
				}
				onBackPressed();
			}  else {
				Toast.makeText(this, getString(R.string.name_date) , Toast.LENGTH_LONG).show();
			}
			
            break;
			

		case R.id.datelong:
			// Opens the length list built in onCreateDialog.
			showDialog(DIALOG_SINGLE_CHOICE);
			break;
			
		case R.id.startlayout:
			// Prevents a second start dialog from opening before this one is closed.
			if (!startLayoutDialogShow) {
				startLayoutDialogShow = true;
				
				final Dialog dialog = new Dialog(CityGuideCreatePlanActivity.this);
				dialog.setTitle(R.string.choice_start_date);
				// Cancelling the dialog, for example with back, clears the guard; OK and the
				// Cancel button clear it themselves.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						startLayoutDialogShow = false;
					}
				});
				
				View view = LayoutInflater.from(CityGuideCreatePlanActivity.this).inflate(R.layout.cg_plan_dialog, null);
				
				final DatePicker datePicker = (DatePicker)view.findViewById(R.id.datePicker);
				final RadioButton amRadioButton = (RadioButton)view.findViewById(R.id.amRadioButton);
				final RadioButton pmRadioButton = (RadioButton)view.findViewById(R.id.pmRadioButton);
				
				// The radio buttons start from the current arrive: 0 checks am, anything else
				// checks pm.
				if (arrive == 0) {
					amRadioButton.setChecked(true);
				} else {
					pmRadioButton.setChecked(true);
				}
				
				Button okButton = (Button)view.findViewById(R.id.okButton);
				okButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						startLayoutDialogShow = false;
						
						startFlag = true;
						// DatePicker months are zero-based, so getMonth() 0 is written as "01";
						// both parts are padded to two digits as in initTime.
						startyear = String.valueOf(datePicker.getYear());
						if (datePicker.getMonth()+1 < 10) {
							startmonth = "0" + String.valueOf(datePicker.getMonth()+1);
						} else {
							startmonth = String.valueOf(datePicker.getMonth()+1);
						}
						if (datePicker.getDayOfMonth() < 10) {
							startday = "0" + String.valueOf(datePicker.getDayOfMonth());
						} else {
							startday = String.valueOf(datePicker.getDayOfMonth());
						}
						
						// beginDate is rebuilt in yyyy_MM_dd form so it compares as a string with
						// endDate and with the stored dates.
						beginDate = startyear+"_"+startmonth+"_"+startday;
						
						if (amRadioButton.isChecked()) {
							arrive = 0;
						} else{
							arrive = 1;
						}
						
						
						if (startFlag) {
							
							datesLongTextView.setText(getString(R.string.cg_plan_notsure));
							if (arrive == 1) {
								startPlansDate.setText(getString(R.string.cg_plan_start)+startyear+"-"
										+startmonth+"-"+startday + " " + getString(R.string.xiawu));
							} else {
								startPlansDate.setText(getString(R.string.cg_plan_start)+startyear+"-"
										+startmonth+"-"+startday + " " + getString(R.string.shangwu));
							}
							
						} else {
							beginDate = startyear+"_"+startmonth+"_"+startday;
							
							datesLongTextView.setText(getString(R.string.cg_plan_notsure));
							if (arrive == 1) {
								startPlansDate.setText(getString(R.string.cg_plan_start)+startyear+"-"
										+startmonth+"-"+startday + " " + getString(R.string.xiawu));
							} else {
								startPlansDate.setText(getString(R.string.cg_plan_start)+startyear+"-"
										+startmonth+"-"+startday + " " + getString(R.string.shangwu));
							}
						}
						startFlag = false;
						
						// A picked date switches the plan to date mode, which re-enables the
						// missing-date checks on the buttons.
						isChoiceDays = false;
						
						// The length comes from the two dates through PlanUtil.getDays, clamped to
						// 0. With no end date yet it is 0, so the count row shows 0 until both
						// dates are set.
						if (!("".equals(endDate))) {
							days = PlanUtil.getDays(beginDate, endDate);
							if (days < 0) {
								days = 0;
							}
						} else {
							days = 0;
						}
						
						if (amRadioButton.isChecked()) {
							arrive = 0;
						} else{
							arrive = 1;
						}
						
						// Shown rounded half up, so 2.5 shows as 3.
						countsTextView.setText((int)(days + 0.5F) + getString(R.string.day));
						
						// The picker closes first. An invalid range then shows an alert, but the
						// picked values stay in place.
						dialog.dismiss();
						
						// Alerts for a same-day pm start with an am end, or for any set range
						// whose days is <= 0.
						if (!("".equals(beginDate))&&!("".equals(endDate))&&beginDate.equals(endDate)&&arrive == 1&&leave == 0
								|| !("".equals(beginDate))&&!("".equals(endDate))&&days <= 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(CityGuideCreatePlanActivity.this);
				            builder.setTitle(getString(R.string.errordate));
				            builder.setMessage(getString(R.string.error_begin_end_date));
				            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    dialog.dismiss();
				                }

				            });

				            AlertDialog alertDialog = builder.create();
				            alertDialog.show();
				            alertDialog.setCancelable(true);
						}
					}
				});
				
				Button cancleButton = (Button)view.findViewById(R.id.cancleButton);
				cancleButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						startLayoutDialogShow = false;
						
						// Cancel restores the date-part strings through initTime, so the next
						// dialog opens on the default or stored dates; beginDate, endDate and
						// arrive keep their values.
						initTime();
						
						dialog.dismiss();
					}
				});
				
				// Seeds the picker from the padded strings; Integer.parseInt accepts "05", and the
				// month is shifted back to zero-based. The listener does nothing, so only OK reads
				// the picker.
				datePicker.init(Integer.parseInt(startyear), Integer.parseInt(startmonth)-1, Integer.parseInt(startday), new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {

					}
				}  );
				
				// The width is TCData.SCREEN_WIDTH minus 70 pixels.
				dialog.setContentView(view, new LinearLayout.LayoutParams
						(TCData.SCREEN_WIDTH-70, LinearLayout.LayoutParams.WRAP_CONTENT));// 定义对话框宽度
				dialog.show();
			}
			break;
			
		case R.id.endlayout:
			// The end dialog works like the start one, using leave, the end parts and endDate.
			if (!endLayoutDialogShow) {
				endLayoutDialogShow = true;
				
				final Dialog dialogend = new Dialog(CityGuideCreatePlanActivity.this);
				dialogend.setTitle(R.string.choice_end_date);
				dialogend.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						endLayoutDialogShow = false;
					}
				});
				
				View view = LayoutInflater.from(CityGuideCreatePlanActivity.this).inflate(R.layout.cg_plan_dialog, null);
				
				final DatePicker datePickerend = (DatePicker)view.findViewById(R.id.datePicker);
				final RadioButton amRadioButtonend = (RadioButton)view.findViewById(R.id.amRadioButton);
				final RadioButton pmRadioButtonend = (RadioButton)view.findViewById(R.id.pmRadioButton);
				
				if (leave == 0) {
					amRadioButtonend.setChecked(true);
				} else {
					pmRadioButtonend.setChecked(true);
				}
				
				Button okButtonend = (Button)view.findViewById(R.id.okButton);
				okButtonend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						endLayoutDialogShow = false;
						
						endFlag = true;
						endyear = String.valueOf(datePickerend.getYear());
						if (datePickerend.getMonth()+1 < 10) {
							endmonth = "0" +  String.valueOf(datePickerend.getMonth()+1);
						} else {
							endmonth = String.valueOf(datePickerend.getMonth()+1);
						}
						
						if (datePickerend.getDayOfMonth() < 10) {
							endday = "0" +  String.valueOf(datePickerend.getDayOfMonth());
						} else {
							endday = String.valueOf(datePickerend.getDayOfMonth());
						}
						endDate = endyear+"_"+endmonth+"_"+endday;
						
						
						
						if (amRadioButtonend.isChecked()) {
							leave = 0;
						} else{
							leave = 1;
						}
						
						datesLongTextView.setText(getString(R.string.cg_plan_notsure));
						
						if (endFlag) {
							if (leave == 1) {
								endPlansDate.setText(getString(R.string.cg_plan_end)+endyear+"-"
										+endmonth+"-"+endday + " " + getString(R.string.xiawu));
							} else {
								endPlansDate.setText(getString(R.string.cg_plan_end)+endyear+"-"
										+endmonth+"-"+endday + " " + getString(R.string.shangwu));
							}
						} else {
							datesLongTextView.setText(getString(R.string.cg_plan_notsure));
							
							endDate = endyear+"_"+endmonth+"_"+endday;
							
							if (leave == 1) {
								endPlansDate.setText(getString(R.string.cg_plan_end)+endyear+"-"
										+endmonth+"-"+endday + " " + getString(R.string.xiawu));
							} else {
								endPlansDate.setText(getString(R.string.cg_plan_end)+endyear+"-"
										+endmonth+"-"+endday + " " + getString(R.string.shangwu));
							}
						}
						endFlag = false;
						
						isChoiceDays = false;
						
						// Here the length is computed only when a begin date exists; otherwise
						// days is 0.
						if (!("".equals(beginDate))) {
							days = PlanUtil.getDays(beginDate, endDate);
							if (days < 0) {
								days = 0;
							}
						} else {
							days = 0;
						}
						
						if (amRadioButtonend.isChecked()) {
							leave = 0;
						} else{
							leave = 1;
						}
						
						countsTextView.setText((int)(days + 0.5F) + getString(R.string.day));
						
						dialogend.dismiss();
						
						if (!("".equals(beginDate))&&!("".equals(endDate))&&beginDate.equals(endDate)&&arrive == 1&&leave == 0
								|| !("".equals(beginDate))&&!("".equals(endDate))&&days <= 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(CityGuideCreatePlanActivity.this);
				            builder.setTitle(getString(R.string.errordate));
				            builder.setMessage(getString(R.string.error_begin_end_date));
				            builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    dialog.dismiss();
				                }

				            });

				            AlertDialog alertDialog = builder.create();
				            alertDialog.show();
				            alertDialog.setCancelable(true);
						}
					}
				});
				
				Button cancleButton = (Button)view.findViewById(R.id.cancleButton);
				cancleButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						endLayoutDialogShow = false;
						
						// As with the start dialog, Cancel calls initTime, which resets the start
						// parts as well as the end parts.
						initTime();
						
						dialogend.dismiss();
					}
				});
				
				
				
				datePickerend.init(Integer.parseInt(endyear), Integer.parseInt(endmonth)-1, Integer.parseInt(endday), new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {

					}
				}  );
				
				dialogend.setContentView(view, new LinearLayout.LayoutParams
						(TCData.SCREEN_WIDTH-70, LinearLayout.LayoutParams.WRAP_CONTENT));// 定义对话框宽度
				dialogend.show();
			}
			break;
			
		case R.id.jingdian:
			
			// Each tile case gives its own tile plan_background and its selected icon, gives the
			// others plan_type_background and unselected icons, and sets planType to that type's
			// id. qinzi and qinglv views are used without null checks, so these cases need at
			// least three laid-out types; ziran views are null-checked because a fourth type may
			// be absent.
			jingdianLayout.setBackgroundResource(R.color.plan_background);
			qinziLayout.setBackgroundResource(R.color.plan_type_background);
			qinglvLayout.setBackgroundResource(R.color.plan_type_background);
			jingdianImageView.setImageResource(selectedIcons[0]);
			qinziImageView.setImageResource(unselectedIcons[1]);
			qinglvImageView.setImageResource(unselectedIcons[2]);
			if (ziranLayout != null) {
				ziranLayout.setBackgroundResource(R.color.plan_type_background);
			}
			if (ziranImageView != null) {
				ziranImageView.setImageResource(unselectedIcons[3]);
			}
			
			planType = planTypes.get(0).id;
			break;
			
		case R.id.qinzi:
			
			qinziLayout.setBackgroundResource(R.color.plan_background);
			jingdianLayout.setBackgroundResource(R.color.plan_type_background);
			qinglvLayout.setBackgroundResource(R.color.plan_type_background);
			jingdianImageView.setImageResource(unselectedIcons[0]);
			qinziImageView.setImageResource(selectedIcons[1]);
			qinglvImageView.setImageResource(unselectedIcons[2]);
			if (ziranLayout != null) {
				ziranLayout.setBackgroundResource(R.color.plan_type_background);
			}
			if (ziranImageView != null) {
				ziranImageView.setImageResource(unselectedIcons[3]);
			}
			
			planType = planTypes.get(1).id;
			break;
			
		case R.id.qinglv:
			qinziLayout.setBackgroundResource(R.color.plan_type_background);
			jingdianLayout.setBackgroundResource(R.color.plan_type_background);
			qinglvLayout.setBackgroundResource(R.color.plan_background);
			jingdianImageView.setImageResource(unselectedIcons[0]);
			qinziImageView.setImageResource(unselectedIcons[1]);
			qinglvImageView.setImageResource(selectedIcons[2]);
			if (ziranLayout != null) {
				ziranLayout.setBackgroundResource(R.color.plan_type_background);
			}
			if (ziranImageView != null) {
				ziranImageView.setImageResource(unselectedIcons[3]);
			}
			
			planType = planTypes.get(2).id;
			
			break;
			
		case R.id.ziran:
			// Reached only when a fourth tile exists, since only then does ziranLayout get this
			// listener.
			qinziLayout.setBackgroundResource(R.color.plan_type_background);
			jingdianLayout.setBackgroundResource(R.color.plan_type_background);
			qinglvLayout.setBackgroundResource(R.color.plan_type_background);
			ziranLayout.setBackgroundResource(R.color.plan_background);
			jingdianImageView.setImageResource(unselectedIcons[0]);
			qinziImageView.setImageResource(unselectedIcons[1]);
			qinglvImageView.setImageResource(unselectedIcons[2]);
			ziranImageView.setImageResource(selectedIcons[3]);
			
			planType = planTypes.get(3).id;
			
			
			break;

		}
		
	}
	
	/**
	 * Shows the missing-begin-date alert and returns; each caller breaks out of onClick after it.
	 */
	public void checkBeginDate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.errordate));
        builder.setMessage(getString(R.string.errorbegindate));
        builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCancelable(true);
	}
	
	/**
	 * Shows the missing-end-date alert; callers break out of onClick after it.
	 */
	public void checkEndDate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.errordate));
        builder.setMessage(getString(R.string.errorenddate));
        builder.setPositiveButton(getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCancelable(true);
	}
	
	@Override
	public void onBackPressed() {
		// Hides the soft keyboard after the default back handling; every save path closes the
		// screen through here.
		super.onBackPressed();
		
		TCUtil.hideSoftKeyBroads(this);
	}
	
	/**
	 * Copies the screen state into the stored CGPlan in place, with the name trimmed. planIndex
	 * must not be -1, since get(-1) throws IndexOutOfBoundsException.
	 */
	public void initData() {
		CGPlan cgPlan = cgPlanList.get(planIndex);
    	cgPlan.name = planNameEditText.getText().toString().trim();
    	cgPlan.begindate = beginDate;
    	cgPlan.enddate = endDate;
    	cgPlan.days = days;
    	cgPlan.arrive = arrive;
    	cgPlan.leave = leave;
    	cgPlan.interest = planType;
	}

	/**
	 * Fills an empty beginDate or endDate: for a new plan from today's parts and today plus three
	 * days, for an edit from the stored dates, which may themselves be empty.
	 */
	public void initDate() {
		if (planIndex == -1) {
			if (beginDate == null || beginDate.length() == 0) {
				beginDate = startyear+"_"+startmonth+"_"+startday;
			}
			if (endDate == null || endDate.length() == 0) {
				endDate = new SimpleDateFormat("yyyy_MM_dd").format(TCUtil.getDateAfter(new Date(), 3));
			}
		} else {
			if (beginDate == null || beginDate.length() == 0) {
				beginDate = cgPlanList.get(planIndex).begindate;
			}
			if (endDate == null || endDate.length() == 0) {
				endDate = cgPlanList.get(planIndex).enddate;
			}
		}
	}

}
