/*
 * Lets the user set each lamp's color and brightness by dragging a small labeled view for each
 * lamp over a color-gamut image and by moving a brightness slider. The shared Preset reports added
 * and removed lamps, and the fragment keeps a map from each Lamp to its draggable view, whose tag
 * holds the Lamp in turn. The view in mDraggedView decides which lamp the slider and drags change,
 * and those changes are sent through HueController.setLampToItsState. initElements, run from
 * onResume, finds the gamut, slider and container that the listeners below depend on.
 */
package com.zentanix.huewidget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvaren.huewidget.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zentanix.huewidget.data.Lamp;
import com.zentanix.huewidget.data.Preset;
import com.zentanix.view.gl.GLBackgroundView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ColorSelectionFragment extends Fragment {

	// Reused buffer for on-screen view locations
	private final int[] mViewLocation = new int[2];

	// Background view
	private GLBackgroundView mBackground;

	// Container for the draggable views
	private RelativeLayout mBoundingBox;

	// The application
	private HueWidgetApplication mApp;

	// View hosting the color gamut
	private ImageView mColorGamutView;

	// Slider for adjusting the brightness
	private SeekBar mBrightnessBar;

	// Random generator for initial placement of draggable lamp views
	private final Random mRand = new Random();

	// The views for the draggable lamps
	private HashMap<Lamp, View> mLampViews = new HashMap<Lamp, View>();

	// The view representing the selected lamp
	private View mDraggedView;

	// Inflater for creating views for draggable lamps
	private LayoutInflater mInflater;

    // Static test devices
    public static final String AD_GALAXY_S2 = "D0BFE143C5065A7EADAAD2386D19504D";
    public static final String AD_NEXUS_7 = "C0126535E4EEC684BE9514CD1A97725E";

	// Offset between the SeekBar's progress and the lamp's brightness
	public static int BRIGHTNESSBAROFFSET = 30;

	// HUE controller
	private HueController mHueController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHueController = HueController.getInstance(getActivity());
		mInflater = LayoutInflater.from(getActivity());
		mApp = (HueWidgetApplication) getActivity().getApplication();
		// lampAdded relies on the gamut view, slider and container that initElements only finds in
		// onResume.
		mApp.getPreset().addOnLampChangeListener(mOnLampChangeListener);
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if (mBackground != null) {
			mBackground.setVisible(visible);
		}
		// Leaving the page drops the selection, so no lamp stays chosen when the user returns.
		if (!visible && mDraggedView != null) {
			mDraggedView.setSelected(false);
			mDraggedView = null;
		}
		// On becoming visible, each lamp in the preset is sent its stored state, and with exactly
		// one lamp view that lamp is selected so the slider works at once.
		if (visible) {
			ArrayList<Lamp> lamps = mApp.getPreset().getAllLamps();
			for (Lamp lamp : lamps) {
				mHueController.setLampToItsState(lamp);
			}
			if (mLampViews.size() == 1) {
				mDraggedView = mLampViews.get(lamps.get(0));
				mDraggedView.setSelected(true);
				mBrightnessBar.setEnabled(true);
			}

		}

	}

	@Override
	public void onResume() {
		// initElements runs before super.onResume and reads getView(), so the view from
		// onCreateView must already exist.
		initElements();
		super.onResume();
		mBackground.reset();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initElements() {

		Activity activity = getActivity();

		// Background view
		mBackground = (GLBackgroundView) getView().findViewById(R.id.cs_background_view);

		// Scroll-bar for setting light brightness of selected lamp
		SeekBar brightnessBar = (SeekBar) activity.findViewById(R.id.brightness_seekbar);
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Called when the user stops touching the bar
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mDraggedView != null) {
					Lamp lamp = (Lamp) mDraggedView.getTag();
					lamp.setBrightness(seekBar.getProgress() - BRIGHTNESSBAROFFSET);
					mHueController.setLampToItsState(lamp);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Listener for tracking the progression of the bar
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is ignored, so progress set in code, as in lampAdded or on touch down,
				// also rewrites the selected lamp's brightness and sends it.
				if (mDraggedView != null) {
					Lamp lamp = (Lamp) mDraggedView.getTag();
					lamp.setBrightness(progress - BRIGHTNESSBAROFFSET);
					mHueController.setLampToItsState(lamp);
				}
			}

		});

		if (mApp.isWidgetMode()) {
			// "Create Widget"-button
			ImageButton createWidgetButton = (ImageButton) getView().findViewById(R.id.create_widget_button);
			createWidgetButton.setVisibility(View.VISIBLE);
			// The listener is attached through the activity's lookup of the same id; the preset is
			// saved before the name dialog opens, and the cast throws unless the activity is a
			// TabbedConfigurator.
			getActivity().findViewById(R.id.create_widget_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Preset preset = ((HueWidgetApplication) getActivity().getApplication()).getPreset();
					preset.savePreset(getActivity());
					TabbedConfigurator activity = (TabbedConfigurator) getActivity();
					activity.showEditPresetNameDialog(preset);
				}
			});
		} else {
			// Just show the "disabled" version of the button
			Button createWidgetButton = (Button) getView().findViewById(R.id.create_widget_disabled_button);
			createWidgetButton.setVisibility(View.VISIBLE);
		}

		mBrightnessBar = (SeekBar) getActivity().findViewById(R.id.brightness_seekbar);
		// The slider is enabled only while a lamp is selected.
		mBrightnessBar.setEnabled(mDraggedView != null);
		mColorGamutView = (ImageView) getActivity().findViewById(R.id.color_gamut);
		mBoundingBox = (RelativeLayout) getActivity().findViewById(R.id.lamp_bounding_box);

	}

	// Access to remove views, when they are removed by the Preset
	private Preset.OnPresetChangeListener mOnLampChangeListener = new Preset.OnPresetChangeListener() {
		@Override
		public void lampRemoved(Lamp lamp) {
			View lampView = mLampViews.remove(lamp);
			if (mDraggedView == lampView) {
				mDraggedView = null;
				mBrightnessBar.setEnabled(false);
			}
			mBoundingBox.removeView(lampView);
		}

		@Override
		public void lampAdded(Lamp lamp) {
			View lampView = mInflater.inflate(R.layout.lamp_draggable_view, null);

			int padding = getResources().getDimensionPixelSize(R.dimen.color_selection_draggable_box_padding);
			// Position is random within the gamut size minus twice the padding; nextInt throws if
			// that bound is not positive, for example while the gamut still has size 0.
			int x = mRand.nextInt(mColorGamutView.getWidth() - (padding * 2));
			int y = mRand.nextInt(mColorGamutView.getHeight() - (padding * 2));
			lampView.setX(x);
			lampView.setY(y);
			lampView.setTag(lamp);
			lampView.setOnTouchListener(mLampTouchListener);
			((TextView) lampView.findViewById(R.id.draggable_lamp_text)).setText(lamp.getName());

			mLampViews.put(lamp, lampView);

			// The starting color comes from the gamut pixel under the random spot; the lamp is not
			// sent to the controller here.
			lamp.setColor(getColorFromPosition(x, y));
			mBrightnessBar.setProgress(lamp.getBrightness() + BRIGHTNESSBAROFFSET);

			mBoundingBox.addView(lampView);
		}
	};

	// Core logic of what happens when you drag a lamp's view
	private View.OnTouchListener mLampTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			Lamp lamp = null;
			// lamp starts as the previously selected lamp and is replaced on ACTION_DOWN.
			if (mDraggedView != null)
				lamp = (Lamp) mDraggedView.getTag();

			// Dragged view coordinates
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();

			// Coordinates of container for draggable views
			int[] coordinates = new int[2];
			// The container's position in window coordinates turns raw screen touches into offsets
			// inside the container.
			final View parent = (View) mColorGamutView.getParent();
			parent.getLocationInWindow(coordinates);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mDraggedView != null) {
					mDraggedView.setSelected(false);
				}
				lamp = (Lamp) v.getTag();
				// mDraggedView is set before setProgress, so the onProgressChanged call that
				// setProgress triggers applies the bar value to this lamp rather than the old one.
				mDraggedView = v;
				mDraggedView.setSelected(true);
				mBrightnessBar.setEnabled(mDraggedView != null);

				// A brightness of 0 puts the bar at 0 rather than at the offset value.
				if (lamp.getBrightness() == 0)
					mBrightnessBar.setProgress(0);
				else
					mBrightnessBar.setProgress(lamp.getBrightness() + BRIGHTNESSBAROFFSET);

				mHueController.setLampToItsState(lamp);

				break;
			case MotionEvent.ACTION_UP:
				// isInArea compares screen coordinates, matching getRawX and getRawY.
				if (isInArea(mColorGamutView, x, y)) {
					mColorGamutView.dispatchTouchEvent(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The view moves only while the touch stays at least half the view's width from
				// both screen edges and lies between half the view's height below the container
				// top and the gamut's height below it.
				if (x >= (mDraggedView.getWidth() / 2) && x <= mApp.getScreenWidth() - (mDraggedView.getWidth() / 2)
						&& y >= coordinates[1] + (mDraggedView.getHeight() / 2)
						&& y <= coordinates[1] + ((mColorGamutView.getHeight()))) {

					// The view is centered under the finger: raw x 400, view width 80 and
					// container x 0 give setX 360.
					mDraggedView.setX(x - mDraggedView.getWidth() / 2 - coordinates[0]);
					mDraggedView.setY(y - mDraggedView.getHeight() / 2 - coordinates[1]);
					int color = getColorFromPosition((int) mDraggedView.getX(), (int) mDraggedView.getY());
					lamp.setColor(color);
					lamp.setBrightness(mBrightnessBar.getProgress() - BRIGHTNESSBAROFFSET);
					mHueController.setLampToItsState(lamp);
				}
				break;
			}
			// Returning true consumes every event, so the view keeps receiving MOVE and UP.
			return true;
		}
	};

	// Returns the color of the gamut at the given position; when the pixel
	// there is not an opaque non-white color, the selected lamp keeps its color
	private int getColorFromPosition(int x, int y) {
		int color = 0;


		Bitmap bmp = ((BitmapDrawable) mColorGamutView.getDrawable()).getBitmap();

		// This is the scale between the displayed gamut and its bitmap: a width of 600 over a
		// bitmap of 300 gives 2, so x 150 reads pixel column 75; y is divided by the same width
		// ratio.
		float sizeDiff = ((float) mColorGamutView.getWidth()) / bmp.getWidth();

		int xpos = (int) (x / sizeDiff);
		int ypos = (int) (y / sizeDiff);

		// Points outside the bitmap leave color at 0.
		if (xpos >= 0 && xpos < bmp.getWidth() && ypos >= 0 && ypos < bmp.getHeight())
			color = bmp.getPixel(xpos, ypos);
		// Colors are signed ARGB ints: opaque non-white colors are below -1, white is -1 and
		// transparent pixels are 0 or more.
		if (color >= -1 && mDraggedView != null)
			color = ((Lamp) mDraggedView.getTag()).getColor();
		return color;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.color_selection, container, false);

        AdView ad = (AdView)view.findViewById(R.id.color_selection_ad_view);
        // The request registers two test devices before the banner loads.
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AD_NEXUS_7)
            .addTestDevice(AD_GALAXY_S2)
            .build();
        ad.loadAd(adRequest);

        return view;
	}

	// Used to see whether a point is in the area of the given view
	private boolean isInArea(View containerView, int x, int y) {
		if (containerView == null)
			return false;
		// Fills the shared buffer with the view's top-left screen position; the bounds check is
		// inclusive on every side.
		containerView.getLocationOnScreen(mViewLocation);
		return x >= mViewLocation[0] && x <= mViewLocation[0] + containerView.getWidth() && y >= mViewLocation[1]
				&& y <= mViewLocation[1] + containerView.getHeight();
	}

}
