/*
 * Runs the site map screen: an ImageMapView of the site, a bubble over the selected point of
 * interest, an audio panel that slides in at the top, a menu that slides up at the bottom, a
 * search dialog, GPS tracking, and camera and Weibo sharing. Map callbacks arrive through
 * poiTapListener and reach showPopView, which places the bubble and stores the chosen PoiPoint as
 * popView's tag. onClick, the audio listener and the search list all read or set that tag. The
 * search dialog and searchAdapter share the poiPoints list. locationState decides whether onResume
 * asks for GPS updates again. Every view field is assigned in onCreate, so the other methods
 * depend on it having run first.
 */
package com.tc.sg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCData;
import com.tc.TCUtil;
import com.tc.sg.AudioController.PoiAudioListener;
import com.tc.sg.ImageMapView.PoiListener;
import com.tc.sg.SGData.MapData.GpsPoint;
import com.tc.sg.SGData.MapData.MapPoint;
import com.tc.sg.SGData.MapData.ScreenPoint;
import com.tc.sg.SGData.PoiData.PoiPoint;
import com.tc.sg.SGData.SiteType;
import com.tc.weibo.WeiboActivity;
import com.touchchina.cityguide.R;

import java.util.ArrayList;
import java.util.List;

public class SGMapActivity extends SGBaseActivity implements OnClickListener, OnTouchListener
{
	/**
	 * Holds popView as its only child and places it with absolute x and y; it is GONE whenever no
	 * bubble is on screen.
	 */
	private AbsoluteLayout	popViewLayout;
	private ImageMapView	imageMapView;

	/**
	 * Inflated once in onCreate; its tag holds the selected PoiPoint and stays set after the
	 * bubble is hidden.
	 */
	private View	 popView;
	private ImageView	playButton;
	private ImageView	detailButton;
	private TextView	nameText;
	/**
	 * Holds the slide-up menu; showMenu animates this whole layout, not the menu alone.
	 */
	private RelativeLayout bottomLayout;
	/**
	 * Slides down to make room for the audio controller in showAudioControler.
	 */
	private RelativeLayout topLayout;
	/**
	 * Its visibility is the menu's open or closed state, which showMenu, onBackPressed and the
	 * search list click all check.
	 */
	private LinearLayout menuLinearLayout;

	private ImageView menuButton; // for touch
	private ImageView settingButton; // for touch
	private ImageView searchButton; // for touch
	private ImageView locationButton; // for location.
	private ImageView cameraButton; //for camera
	private ImageView audioButton; // for audio
	private ImageView zoominButton; // for zoomin
	private ImageView zoomoutButton; // for zoomout
	private ImageView guideButton; // for guide activity
	private ImageView weiboButton; // for sina weibo
	private ImageView moreButton;
	/**
	 * Assigned only in onCreate when the site has audio; otherwise it stays null.
	 */
	private AudioController audioController;
	
	/**
	 * Also serves as the dialog id in onCreateDialog, which ties the camera result to the Weibo
	 * dialog.
	 */
	private static final int TAKE_CAMERA_REQUEST_CODE = 1000;
	
	private static final String TAG = SGMapActivity.class.getSimpleName();

	/**
	 * Holds the most recently started slide animation; each toggle replaces it.
	 */
	private Animation animation;


	/**
	 * Search results shared by the search dialog's filter and searchAdapter; null until the search
	 * dialog first opens.
	 */
	private List<PoiPoint> poiPoints;

	/**
	 * True while the user has tracking switched on; onPause leaves it set so that onResume can
	 * request updates again.
	 */
	private boolean locationState;

	private LocationManager locationManager;
	/**
	 * Passes each GPS fix to updateLocation; provider and status changes are ignored.
	 */
	private LocationListener listener = new LocationListener()
	{

		@Override
		public void onLocationChanged(Location location)
		{

			updateLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider)
		{

		}

		@Override
		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}
	};

	/**
	 * Callbacks from ImageMapView: poiHide hides the bubble, poiMove places it again for the POI,
	 * and poiShow re-centres on the POI before placing it.
	 */
	private PoiListener poiTapListener = new PoiListener()
	{

		@Override
		public void poiHide()
		{
			hidePopView();
		}

		@Override
		public void poiMove(PoiPoint poiPoint)
		{
			showPopView(poiPoint);
		}

		@Override
		public void poiShow(PoiPoint poiPoint)
		{
			MapPoint mapPoint=new MapPoint(poiPoint.mapPoint);
			// relocate the POI point.
			imageMapView.update(mapPoint);
			// Placed after update, so toScreenPoint reads the map state that update leaves behind.
			showPopView(poiPoint);
		}
	};

	/**
	 * Only the container is hidden; popView's tag still holds the last POI.
	 */
	private void hidePopView()
	{
		if (popViewLayout.isShown())
		{
			popViewLayout.setVisibility(View.GONE);
		}

	}
	/**
	 * The camera is launched with request code TAKE_CAMERA_REQUEST_CODE, so a
	 * successful photo opens the Weibo dialog through onCreateDialog. A cancelled capture shows
	 * nothing.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK&&requestCode==TAKE_CAMERA_REQUEST_CODE){
			this.showDialog(TAKE_CAMERA_REQUEST_CODE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * according to which poi is playing to change the poi bar button
	 * 
	 * @param poiPoint
	 */
	private void refreshPOIBar(PoiPoint poiPoint)
	{
		// if your poi have audios
		if (poiPoint.audios != null)
		{

			// current playing poi is this poi and in the state of media are in playing, 
			// then the poi bar button should change to pause button ,otherwise should at play state.
			if (audioController.getAudio().getAudioPOI().id == poiPoint.id
					&& audioController.getAudio().isPlaying())
			{
				// The check compares ids rather than objects. POIs without audio leave the button
				// unchanged, because showPopView hides it for them.
				playButton.setImageResource(R.drawable.pause);
			} else
			{
				playButton.setImageResource(R.drawable.play);
			}
		}

	}

	/**
	 * Reads the poiPoints field on every call, so assigning a new list and calling
	 * notifyDataSetChanged is enough to refresh the rows; the item id is the row position.
	 */
	private BaseAdapter				searchAdapter	= new BaseAdapter()
													{

														public int getCount()
														{
														
															return poiPoints.size();
														}

														public Object getItem(int position)
														{

															return poiPoints.get(position);
														}

														public long getItemId(int position)
														{

															return position;
														}

														public View getView(int position, View convertView, ViewGroup parent)
														{
															// A recycled row is reused; a new row is inflated
															// without a parent.
															if (convertView == null)
															{
																convertView = TCUtil.getLayoutInflater(SGMapActivity.this).inflate(
																		R.layout.cg_search_list_item, null);
															}

															PoiPoint poi = (PoiPoint) getItem(position);
															TextView infoName = (TextView) convertView.findViewById(R.id.infoName);
															// Icon and description are hidden on every bind, so
															// each row shows only the POI title.
															convertView.findViewById(R.id.infoIcon).setVisibility(View.GONE);
															infoName.setText(poi.title);
															convertView.findViewById(R.id.infoDescription).setVisibility(View.GONE);
															return convertView;
														}

													};

	/**
	 * Toggles the audio controller. When it is shown, topLayout slides up by the controller's
	 * height and the controller is set GONE when the slide ends. Otherwise the controller is made
	 * visible and topLayout slides down into place.
	 */
	private void showAudioControler()
	{
		if (audioController.isShown())
		{
			animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -audioController.getHeight());
			animation.setDuration(300);
			topLayout.startAnimation(animation);
			animation.setAnimationListener(new AnimationListener()
			{

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The animation is cleared before the controller is set GONE, so topLayout is
					// drawn at its laid-out position after the slide.
					topLayout.clearAnimation();
					audioController.setVisibility(View.GONE);

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationStart(Animation animation)
				{

				}
			});

		} else
		{
			audioController.setVisibility(View.VISIBLE);
			
			int height=0;
			// A view that was GONE has not been laid out yet, so getHeight can return 0; 150 px is
			// used instead, giving a slide from -150 to 0.
			if(audioController.getHeight()==0){
				height=150;
			}else{
				height=audioController.getHeight();
			}
			animation = new TranslateAnimation(0.0f, 0.0f, -height, 0.0f);
			
			animation.setDuration(300);
			topLayout.startAnimation(animation);
		}
	}

	/**
	 * The same toggle pattern as the audio panel, applied to bottomLayout, with offsets given as
	 * fractions of bottomLayout's own height.
	 */
	private void showMenu()
	{
		if (menuLinearLayout.isShown())
		{
			// The factor 1.0f forces float division; integer division would give 0 and no slide.
			// For example, a 100 px menu in a 400 px bottomLayout gives 0.25, which moves the
			// layout down 100 px.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f* menuLinearLayout.getHeight()/bottomLayout.getHeight());
			animation.setDuration(300);
			bottomLayout.startAnimation(animation);
			animation.setAnimationListener(new AnimationListener()
			{

				@Override
				public void onAnimationEnd(Animation animation)
				{
					bottomLayout.clearAnimation();
					menuLinearLayout.setVisibility(View.GONE);

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationStart(Animation animation)
				{

				}
			});

		} else
		{
			menuLinearLayout.setVisibility(View.VISIBLE);
			int height=0;
			if(menuLinearLayout.getHeight()==0){
				// The fallback is 100 px when the menu has not been laid out yet.
				height=100;
			}else{
				height=menuLinearLayout.getHeight();
			}
			
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF,1.0f* height/bottomLayout.getHeight(), Animation.RELATIVE_TO_SELF, 0);
			animation.setDuration(300);
			bottomLayout.startAnimation(animation);
		}
	}

	private void showPopView(PoiPoint poiPoint)
	{
		

		// Converts the POI's map coordinates into screen pixels for the marker's position.
		ScreenPoint point = imageMapView.toScreenPoint(poiPoint.mapPoint);
		
		//The POI point in the bitmap is not in the centre of bitmap, so make a little change for it.
		point.x = point.x + imageMapView.POI_TOUCH_WEIGH/2 - imageMapView.POI_POINT_X;
		point.y = point.y - imageMapView.POI_POINT_Y;
		
		if (poiPoint.audios != null)
		{
			playButton.setVisibility(View.VISIBLE);
		} else
		{
			playButton.setVisibility(View.GONE);
		}

		nameText.setText(poiPoint.title);

		popView.setTag(poiPoint);
		// measure(0, 0) passes UNSPECIFIED for both axes, so w and h are the bubble's natural wrap
		// size.
		popView.measure(0, 0);
		int w = popView.getMeasuredWidth();
		int h = popView.getMeasuredHeight();
		 // Centres the bubble over the point, with its bottom 12 px below it. For example,
		 // point.y=300 and h=80 give y=232.
		 int x = point.x - w / 2;
		 int y = point.y - h+12;

		// if the popview will out of the bound of screen, move it to left.
		
		if(point.x+w/2>TCData.SCREEN_WIDTH){
			// With the right-anchored background, the bubble's right edge sits 44 px (2x assets)
			// or 25 px right of the point. For example, point.x=300 and w=200 give x=125 and a
			// right edge at 325.
			if(TCData.USE_2X){
				x = point.x - w + 22*2;
			}else{
				x = point.x - w + 25;
			}
			popView.setBackgroundResource(R.drawable.pop_right_background);
		}else{
			popView.setBackgroundResource(R.drawable.pop_background);
		}			
		
		android.widget.AbsoluteLayout.LayoutParams ablp = new AbsoluteLayout.LayoutParams(w, h, x, y);
		
		 // On first show, popView is added as the sole child and the container is made visible.
		 // While it is shown, only its layout params change, so the same view moves rather than
		 // being added again.
		 if (!popViewLayout.isShown()) {
			 popViewLayout.removeAllViews();
			 popViewLayout.addView(popView,0, ablp);
		 popViewLayout.setVisibility(View.VISIBLE);
		 } else {
		 popViewLayout.updateViewLayout(popView, ablp);
		 }
		 Log.v("imageMapView.getLevel()", imageMapView.getLevel()+"");
		 Log.v("imageMapView.MAX_LEVEL_INDEX", imageMapView.MAX_LEVEL_INDEX+"");
		 
		// If the bubble's top would be above the screen, the map is at its top edge, and the map
		// can still zoom in, it zooms in one step and re-centres on the POI so the bubble fits.
		if (y < 0)
		{
			// checkLtMapY and getLevel come from ImageMapView; zoomIn(false) runs before the map
			// is re-centred on a new MapPoint.
			if (imageMapView.checkLtMapY() ==0 && imageMapView.getLevel()>0)
			{
				// zoom in and relocate the POI point.
				imageMapView.zoomIn(false);
				MapPoint mapPoint=new MapPoint(poiPoint.mapPoint);
				imageMapView.update(mapPoint);
			}
		}

		//update poi bar button.
		if (audioController != null)
		{
			// The bar is refreshed only when an audio controller exists and some POI has been
			// handed to the audio player.
			if(audioController.getAudio().getAudioPOI()!=null){
				refreshPOIBar(poiPoint);
			}
		}

	}

	/**
	 * Builds a new full-screen search dialog on each call; picking a result centres the map on it.
	 */
	private void showSearchDialog(final Activity activity)
	{

		final Dialog dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(R.layout.cg_search_dialog);
		LayoutParams layoutParams = dialog.getWindow().getAttributes();
		Rect r = new Rect();

		Window window = getWindow();

		window.getDecorView().getWindowVisibleDisplayFrame(r);
		// The top of the visible display frame is the status bar height. For example,
		// SCREEN_HEIGHT 800 with r.top 38 makes the dialog 762 px tall.
		int statusBarHeight = r.top;

		layoutParams.width = TCData.SCREEN_WIDTH;
		layoutParams.height = TCData.SCREEN_HEIGHT-statusBarHeight;
		dialog.getWindow().setAttributes(layoutParams);
		dialog.onWindowAttributesChanged(layoutParams);
		
		final EditText searchEdit = (EditText) dialog.findViewById(R.id.searchEdit);
		searchEdit.setHint(getString(R.string.sg_input_to_search));
		searchEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
				// Each edit rebuilds the results from all map POIs with a case-insensitive
				// substring match; empty text matches every POI.
				poiPoints = new ArrayList<PoiPoint>();
				for (PoiPoint poiPoint : SG_DATA.SITE_DATA.mapData.poiData.poiPoints)
				{
					if (poiPoint.title.toLowerCase().contains(s.toString().toLowerCase()))
					{
						poiPoints.add(poiPoint);
					}
				}
				searchAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
		dialog.setOnCancelListener(new OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{

			}
		});
		dialog.setOnDismissListener(new OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{

			}
		});

		ListView searchList = (ListView) dialog.findViewById(R.id.searchList);
		searchList.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			
				
				// The position indexes poiPoints directly, because the adapter shows that same
				// list.
				PoiPoint poi = poiPoints.get(position);

				// The selected POI becomes the bubble's tag, and the map is centred on it through
				// update; showPopView is not called here.
				popView.setTag(poi);
				imageMapView.update(poi.mapPoint);
				if (menuLinearLayout.isShown())
				{
					menuLinearLayout.setVisibility(View.GONE);
				}
				dialog.dismiss();
			}
		});

		// The first list, shown before any typing, uses the current route's POIs when the site has
		// routes, and all map POIs otherwise. The edit starts empty, so every POI matches; later
		// edits always search all map POIs.
		poiPoints = new ArrayList<PoiPoint>();
		if (SG_DATA.SITE_DATA.routeData.routes.size() > 0)
		{
			for (PoiPoint poiPoint : imageMapView.ROUTE.poiPoints)
			{

				if (poiPoint.title.toLowerCase().contains(searchEdit.getText().toString().toLowerCase()))
				{
					poiPoints.add(poiPoint);
				}
			}
		} else
		{
			for (PoiPoint poiPoint : SG_DATA.SITE_DATA.mapData.poiData.poiPoints)
			{

				if (poiPoint.title.toLowerCase().contains(searchEdit.getText().toString().toLowerCase()))
				{
					poiPoints.add(poiPoint);
				}
			}
		}
		searchList.setAdapter(searchAdapter);
		dialog.show();
	}

	/**
	 * A fix is used only when it is non-null and tracking is on. A fix outside the map shows a
	 * tip, stops updates and clears locationState.
	 */
	private void updateLocation(Location location)
	{
		if (location != null)
		{
			Log.i(TAG, location.toString());
			if (locationState)
			{
				// GpsPoint takes latitude first, then longitude.
				GpsPoint gpsPoint = new GpsPoint(location.getLatitude(), location.getLongitude());
				if (imageMapView.gpsPointInMap(gpsPoint))
				{

					imageMapView.locationUpdate(gpsPoint);
				} else
				{
					// if the gps point not in the current map,don't update it
					TCUtil.showTip(this, R.string.sg_location_bad);
					locationManager.removeUpdates(listener);
					locationState = false;

				}
			}
		} else
		{
			Log.i(TAG, "location == null");
		}
	}
	/**
	 * Confirming opens WeiboActivity with has_camera set to true and a status built from the site
	 * name.
	 */
	private Dialog createWeiboDialog() {
		return TCUtil.createPositiveDialog(this, getString(R.string.weibo_tip), new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle extras = new Bundle();
				extras.putBoolean("has_camera", true);
				extras.putString("status", getString(R.string.weibo_me_at)+SG_DATA.SG_NAME+". "+getString(R.string.weibo_content_tip));
				SGMapActivity.this.startActivity(SGMapActivity.this, WeiboActivity.class, extras);
			}
		});
	}

	/**
	 * Back first closes an open menu without animation. Otherwise it shows the exit dialog or
	 * finishes the activity, depending on FROM_OTHER_APPLICATION.
	 */
	@Override
	public void onBackPressed()
	{
		if (menuLinearLayout.isShown())
		{
			menuLinearLayout.setVisibility(View.GONE);
		} else
		{
			if (FROM_OTHER_APPLICATION)
			{
				SGUtil.showExitDialog(this);
			} else
			{
				TCUtil.finishActivity(this);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// extras is new for each click. poiPoint is null until a bubble has been shown; only
		// playButton and detailButton read it, and both sit inside the bubble.
		Bundle extras = new Bundle();
		PoiPoint poiPoint = (PoiPoint) popView.getTag();

		switch (v.getId())
		{

			case R.id.playButton: // syn play button
				if (SGService.isAudioSupport)
				{

					audioController.getAudio().setAudioPOI(poiPoint); //first: set POI data in Audio object
					// After a POI is handed to the player, the audio button is enabled at full
					// alpha, undoing the greyed state that onResume applies.
					audioButton.setClickable(true);
					audioButton.setEnabled(true);
					audioButton.setAlpha(255);
					audioButton.setOnClickListener(this);
					if (audioController.getAudio().isPlaying())
					{ // if the poi data is in the play state, so the button  should change to pause.
							audioController.getAudio().pause();
							playButton.setImageResource(R.drawable.play);
						
					
					} else
					{ // otherwise the poi data is in the pause state , so the play button  should change to pause.
						
						audioController.getAudio().start();
						
						playButton.setImageResource(R.drawable.pause);
					}
				
				} else
				{
					
					TCUtil.showTip(this, R.string.sg_audio_error);
				}
				break;

			case R.id.locationButton: // locate button
				// Switching off stops updates and resets the icon. Switching on asks the GPS
				// provider for fixes every 1000 ms with no minimum distance and leaves the icon
				// unchanged.
				if (locationState)
				{
					locationManager.removeUpdates(listener);
					locationState = false;
					locationButton.setImageResource(R.drawable.location);
				} else
				{
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
					locationState = true;
				}

				break;
			case R.id.searchButton:
				showSearchDialog(this);
				break;
			case R.id.cameraButton: //camera button
		        
		    	// The result comes back through onActivityResult with this request code.
		    	TCUtil.startCameraForResult(this, TAKE_CAMERA_REQUEST_CODE);

				break;
			case R.id.weiboButton: //Sina weibo button
				// Unlike the dialog reached after the camera, this path sends no has_camera flag
				// and no ". " between the name and the tip.
				extras.putString("status", getString(R.string.weibo_me_at)+SG_DATA.SG_NAME+getString(R.string.weibo_content_tip));
				
				startActivity(this, WeiboActivity.class, extras);

				break;
			case R.id.detailButton: // POI detail Button that is a arrow button in right of POI information bar
				extras.putInt("poi_point_id", poiPoint.id);
				// The flag is true only when the POI type equals "attract".
				extras.putBoolean("POI_IS_ATTRACT", poiPoint.type.equals("attract"));
				startActivity(this, SGPoiActivity.class, extras);
				break;
			case R.id.audioButton: // audio Button 
				v.setVisibility(View.VISIBLE);
				showAudioControler();
				break;
			case R.id.settingButton: // setting button
				startActivity(this, SGSettingActivity.class);
				break;
			case R.id.guideButton: // guide button
				startActivity(this, SGGuideActivity.class);
				break;
			case R.id.moreButton:
				// extras is still empty at this point.
				startActivity(this, SGMoreActivity.class,extras);
				break;
			case R.id.zoomoutButton: // zoomOut button 
				imageMapView.zoomOut(true);
				break;
			case R.id.zoominButton:
				imageMapView.zoomIn(true);
				break;
			case R.id.menuButton:
				showMenu();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sg_map);
		
		// Audio objects are built only for sites with audio. The player is stored in
		// SG_DATA.MY_AUDIO, which onDestroy releases.
		if(SG_DATA.SITE_DATA.audio){
	
			SG_DATA.MY_AUDIO = new PoiAudio(getApplicationContext(), SG_ID);
			audioController = (AudioController) findViewById(R.id.audioController);
			audioController.setPoiAudioListener(new PoiAudioListener()
			{
			
				@Override
				public void refreshUI()
				{
					// Redraws the bubble's play or pause icon for the POI currently set as
					// popView's tag.
					if(popView!=null&&popView.getTag()!=null){
						refreshPOIBar((PoiPoint)popView.getTag());
					}
				}
			
				@Override
				public void setPOIcenter()
				{
					// Makes the audio player's POI the selected one and centres the map on it.
					popView.setTag(audioController.getAudio().getAudioPOI());
					MapPoint mapPoint=new MapPoint(audioController.getAudio().getAudioPOI().mapPoint);
					imageMapView.update(mapPoint);
				}
				
				@Override
				public void needPoiAudio()
				{
					
					
				}
			});
			
			audioController.setAudio(SG_DATA.MY_AUDIO);
			
		}

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		topLayout=(RelativeLayout) findViewById(R.id.topLayout);
		bottomLayout=(RelativeLayout) findViewById(R.id.bottomLayout);
	
		imageMapView = (ImageMapView) findViewById(R.id.imageMap);
		imageMapView.setMapData(SG_DATA.SITE_DATA.mapData);
		// The saved route index chooses the route; onResume applies it again so a choice made in
		// settings takes effect.
		if (SG_DATA.SITE_DATA.routeData.routes.size() > 0)
		{
			int routeIndex = SGSettings.getRouteIndex(this, SG_ID);
			imageMapView.setRoute(SG_DATA.SITE_DATA.routeData.routes.get(routeIndex));
		}
		imageMapView.setPoiTapListener(poiTapListener);

		popViewLayout = (AbsoluteLayout) findViewById(R.id.popViewLayout);
		popViewLayout.setVisibility(View.GONE);

		// Inflated without a parent; showPopView adds it to popViewLayout, and ImageMapView also
		// receives it.
		popView = getLayoutInflater().inflate(R.layout.sg_pop_view, null);
		popView.setDrawingCacheEnabled(true);
		
		imageMapView.setPopView(popView);

		playButton = (ImageView) popView.findViewById(R.id.playButton);
		playButton.setOnClickListener(this);
		playButton.setOnTouchListener(this);
		detailButton = (ImageView) popView.findViewById(R.id.detailButton);
			detailButton.setVisibility(View.VISIBLE);
			detailButton.setOnClickListener(this);
			detailButton.setOnTouchListener(this);
		nameText = (TextView) popView.findViewById(R.id.nameText);
		locationButton = (ImageView) findViewById(R.id.locationButton);
		// INVISIBLE, unlike GONE, keeps the button's space in the layout when the site has no
		// location support.
		if(SG_DATA.SITE_DATA.location){
			locationButton.setOnClickListener(this);
			locationButton.setOnTouchListener(this);
		}else{
			locationButton.setVisibility(View.INVISIBLE);
		}
		
		audioButton = (ImageView) findViewById(R.id.audioButton);
		if(SG_DATA.SITE_DATA.audio){
			audioButton.setOnClickListener(this);
			audioButton.setOnTouchListener(this);
		}else{
			audioButton.setVisibility(View.INVISIBLE);
		}
		
			cameraButton = (ImageView) findViewById(R.id.cameraButton);
			cameraButton.setOnClickListener(this);
			cameraButton.setOnTouchListener(this);
		
		
		menuButton = (ImageView) findViewById(R.id.menuButton);
		menuButton.setOnClickListener(this);
		menuButton.setOnTouchListener(this);

		settingButton = (ImageView) findViewById(R.id.settingButton);
		settingButton.setOnClickListener(this);
		settingButton.setOnTouchListener(this);

		searchButton = (ImageView) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
		searchButton.setOnTouchListener(this);

		guideButton = (ImageView) findViewById(R.id.guideButton);
		guideButton.setOnClickListener(this);
		guideButton.setOnTouchListener(this);

		weiboButton = (ImageView) findViewById(R.id.weiboButton);
		weiboButton.setOnClickListener(this);
		weiboButton.setOnTouchListener(this);
		
		moreButton = (ImageView) findViewById(R.id.moreButton);
		moreButton.setOnClickListener(this);
		moreButton.setOnTouchListener(this);
		
		zoomoutButton = (ImageView) findViewById(R.id.zoomoutButton);
		zoomoutButton.setOnClickListener(this);
		zoomoutButton.setOnTouchListener(this);
		zoominButton = (ImageView) findViewById(R.id.zoominButton);
		zoominButton.setOnClickListener(this);
		zoominButton.setOnTouchListener(this);
		
		menuLinearLayout = (LinearLayout) findViewById(R.id.menu);

	}

	/**
	 * Only the camera request code produces a dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TAKE_CAMERA_REQUEST_CODE:
			dialog = createWeiboDialog();
			break;

		default:
			break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A single item is added so that the system calls onMenuOpened when the menu key is
		// pressed.
		menu.add("menu");

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onDestroy()
	{

		// Cleans up in order: the map buffer, the audio player, then SG_DATA is removed from
		// SGDataManager before the field is nulled.
		imageMapView.clearBuffer();
		if(SG_DATA.MY_AUDIO!=null){
			SG_DATA.MY_AUDIO.release();
		}
		SGDataManager.removeSGData(SG_DATA);
		SG_DATA=null;
		super.onDestroy();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		showMenu();
		// Returning false stops the system menu from opening, so only the custom sliding menu
		// appears.
		return false;
	}

	@Override
	protected void onPause()
	{

		if (locationState)
		{
			// locationState is left true, so onResume requests updates again.
			locationManager.removeUpdates(listener);
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (SG_DATA.SITE_DATA.routeData.routes.size() > 0)
		{
			int routeIndex = SGSettings.getRouteIndex(this, SG_ID);
			imageMapView.setRoute(SG_DATA.SITE_DATA.routeData.routes.get(routeIndex));
		}
		if (locationState)
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);

		}

		if (SG_DATA.SITE_DATA.audio)
		{
			// audioController was assigned in onCreate under this same flag. The button stays
			// disabled at alpha 128 until a POI has been handed to the player.
			if(audioController.getAudio().getAudioPOI()==null){
				audioButton.setClickable(false);
				audioButton.setEnabled(false);
				audioButton.setAlpha(128);
			}else{
				audioButton.setClickable(true);
				audioButton.setEnabled(true);
				audioButton.setAlpha(255);
			}
			
			
		}
		
		// Reloads each site type's visibility flag from settings, so changes made on another
		// screen apply on return.
		for(int i=0;i<SG_DATA.SITE_DATA.mapData.siteTypes.size();i++){
			SiteType siteType=SG_DATA.SITE_DATA.mapData.siteTypes.get(i);
			siteType.isCheck=SGSettings.getPoiShow(this, SG_ID, siteType.type);
		}
		
		// The zoom buttons follow the saved setting and are set GONE when it is off.
		if(SGSettings.getZoomButtonShow(this, SG_ID)){
			zoomoutButton.setVisibility(View.VISIBLE);
			zoominButton.setVisibility(View.VISIBLE);
		}else{
			zoomoutButton.setVisibility(View.GONE);
			zoominButton.setVisibility(View.GONE);
			
		}
	
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Gives press feedback by dimming a button to alpha 100 on down and restoring 255 on up or
		// cancel. It returns false, so the click still reaches onClick.
		switch (v.getId())
		{

			case R.id.playButton: // syn play button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
				((ImageView)v).setAlpha(100);
				}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					((ImageView)v).setAlpha(255);
				}
				break;
			case R.id.locationButton: // location button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.searchButton: // search button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.cameraButton: // camera button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.weiboButton: // Weibo button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.detailButton: // detail button that is a arrow button in right of POI information bar
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.audioButton: // audio button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.settingButton: // setting button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.guideButton: // guide button
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.moreButton:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}
			case R.id.zoomoutButton: // zoomOut button 
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}				break;
			case R.id.zoominButton:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}
			case R.id.menuButton:
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(100);
					}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
						((ImageView)v).setAlpha(255);
					}
			default:
				break;
		}
		return false;
	}

}
