/*
 * Lets the user choose which bridge lamps belong to the application's shared preset, shown as a
 * grid of checkable bulb cells plus a select-all toggle. Lamps load once the controller is ready,
 * either at once in onResume or later through the ready listener set in onCreate. That listener
 * moves the work to the UI thread. Checking a cell adds its lamp to the preset and flashes it
 * once. The confirm button stays disabled while the preset is empty and moves the configurator to
 * its next page.
 */
package com.zentanix.huewidget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvaren.huewidget.R;
import com.zentanix.huewidget.data.Lamp;
import com.zentanix.view.CheckableTextView;
import com.zentanix.view.gl.GLBackgroundView;

import java.util.ArrayList;

public class LampSelectionFragment extends Fragment {
	/**
	 * The host must be a TabbedConfigurator; the cast in onCreate throws for any other activity.
	 */
	private TabbedConfigurator mActivity;
	private GLBackgroundView mBackground;
	private HueController mHueController;
	private HueWidgetApplication mApp;
	private GridView mGridView;
	private LampGridAdapter mGridAdapter;
	/**
	 * Starts empty so the adapter counts zero cells until addLamps swaps in the controller's
	 * cached list.
	 */
	private ArrayList<Lamp> mLamps = new ArrayList<Lamp>();
	private View mConfirmButton;
	private HueController.OnControllerReadyListener mReadyListener;

	private class LampGridAdapter extends BaseAdapter {

		public int getCount() {
			return mLamps.size();
		}

		public View getItem(int id) {

			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// Build or reuse the checkable view for the lamp at this position
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckableTextView ctv;
			if (position < mLamps.size()) {
				// A new cell is built when nothing is recycled or when the recycled view is an
				// ImageButton; otherwise the recycled cell is reused.
				if (convertView == null || convertView instanceof ImageButton) {
					ctv = new CheckableTextView(getActivity()
							.getApplicationContext());
					ctv.setOnCheckChangeListener(mCheckedChangeListener);
					ctv.setCheckedImage(R.drawable.lightbulb_on);
					ctv.setUncheckedImage(R.drawable.lightbulb_off);
					convertView = ctv;
				} else {
					ctv = (CheckableTextView) convertView;
				}
				Lamp lamp = mLamps.get(position);
				// The tag carries the lamp so that mCheckedChangeListener knows which lamp a cell
				// stands for.
				ctv.setTag(mLamps.get(position));
				// The check state is read from the preset on each bind, so cells match select-all
				// changes after notifyDataSetChanged.
				ctv.setChecked(mApp.getPreset().contains(lamp));
				TextView lampText = (TextView) convertView
						.findViewById(R.id.lamp_name);
				lampText.setText(mLamps.get(position).getName());
			}
			return convertView;
		}

	}

	private CheckableTextView.OnCheckedChangeListener mAllCheckedChangeListener = new CheckableTextView.OnCheckedChangeListener() {

		public void onCheckedChanged(View buttonView, boolean isChecked) {
			// Every loaded lamp is added or removed, then the grid is redrawn so each cell
			// reflects the preset.
			for (Lamp lamp : mLamps) {
				if (isChecked) {
					mApp.getPreset().addLamp(lamp);
				} else {
					mApp.getPreset().removeLamp(lamp);
				}
			}
			if (mGridAdapter != null) {
				mGridAdapter.notifyDataSetChanged();
			}
		}
	};
	private CheckableTextView.OnCheckedChangeListener mCheckedChangeListener = new CheckableTextView.OnCheckedChangeListener() {

		public void onCheckedChanged(View buttonView, boolean isChecked) {
			// Checking a lamp makes it flash once so the user can see which one it is. A cell that
			// is only redrawn with a lamp already in the preset does not flash it again.
			Lamp lamp = (Lamp) buttonView.getTag();
			if (isChecked) {
				boolean added = !mApp.getPreset().contains(lamp);
				mApp.getPreset().addLamp(lamp);
				if (added) {
					mHueController.singleLampIdentify(lamp);
				}
			} else {
				mApp.getPreset().removeLamp(lamp);
			}
			// The confirm button is null until onViewCreated has run.
			if (mConfirmButton != null) {
				mConfirmButton.setEnabled(mApp.getPreset().size() != 0);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (TabbedConfigurator) getActivity();
		mHueController = HueController.getInstance(mActivity);
		// The controller has one listener slot, so this replaces any listener another screen
		// registered.
		mHueController
				.setmListener(mReadyListener = new HueController.OnControllerReadyListener() {

					public void isReady() {
						// addLamps touches views, so it is posted to the UI thread.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								addLamps();
							}
						});

					}
				});
		mApp = (HueWidgetApplication)getActivity().getApplication();
	}

	/**
	 * Takes this fragment's ready listener off the long-lived controller, so a bridge that connects
	 * later neither calls a detached fragment nor keeps it alive.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is cleared only if it is still this fragment's, so a listener set later by
		// another screen survives.
		if (mHueController.getmListener() == mReadyListener) {
			mHueController.setmListener(null);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If the bridge is already connected, onBridgeConnected won't fire again, so lamps load
		// here.
		if(mHueController.isReady()) {
			addLamps();
		}
		// mBackground is set in onCreateView, which runs before onResume.
		mBackground.reset();	
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before onCreateView, while mBackground is still null.
		if(mBackground != null) { 
			mBackground.setVisible(isVisibleToUser);
		}
	}

	/**
	 * Uses the cached lamp list, finds the grid in the activity's view tree and attaches a new
	 * adapter on every call; tapping a cell toggles it, which runs mCheckedChangeListener.
	 */
	public void addLamps() {
		mLamps = mHueController.getLamps(false);
		mGridView = (GridView) getActivity()
				.findViewById(R.id.lamp_grid_view);
		
		mGridAdapter = new LampGridAdapter();
		mGridView.setAdapter(mGridAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View clickedView,
					int position, long id) {
				CheckableTextView v = (CheckableTextView)clickedView;
				
				v.setChecked(!v.isChecked());
			}
		});

	}
	
	       
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lamp_selection,
		        container, false);
		mBackground = (GLBackgroundView) v
				.findViewById(R.id.ls_background_view);
		mBackground.setVisible(true);
		CheckableTextView allLampsCheckBox = (CheckableTextView) v.findViewById(R.id.all_lamps_view);
    	allLampsCheckBox.setOnCheckChangeListener(mAllCheckedChangeListener);
    	allLampsCheckBox.setText(getString(R.string.select_all));
    	allLampsCheckBox.setCheckedImage(R.drawable.all_lamps_on);
    	allLampsCheckBox.setUncheckedImage(R.drawable.all_lamps_off);
    	// Select-all starts unchecked each time the view is created, whatever the preset holds.
    	allLampsCheckBox.setChecked(false);
		// The click only toggles the check; mAllCheckedChangeListener then updates the preset.
		allLampsCheckBox.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				CheckableTextView ctv = (CheckableTextView)v;
				ctv.setChecked(!ctv.isChecked());				
			}
		});		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mConfirmButton = getView().findViewById(R.id.confirm_lamp_choice);
		mConfirmButton .setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.selectNextPage();
			}
		});
		// The button's first state follows the preset: for example, an empty preset of size 0
		// keeps it disabled.
		mConfirmButton.setEnabled(mApp.getPreset().size() != 0);

	}
		
}
