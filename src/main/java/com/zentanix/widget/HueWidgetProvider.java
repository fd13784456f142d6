/*
 * Shows a stored lighting preset on a home-screen widget as a coloured tile with its name, and
 * applies that preset to the lamps when the tile is tapped. Each widget's preset id lives in
 * default shared preferences under "widgetpreset:<widgetId>". On boot or update broadcasts,
 * onReceive reads those ids and calls setPresetToWidget, which wires the tap broadcast and draws
 * the tile through getBackground. A tap comes back to onReceive as ACTION_APPLY_PRESET, which
 * loads the preset, connects the controller and pushes the preset's state. onDeleted removes the
 * widget's key and the "preset:<id>" entry it points to.
 */
package com.zentanix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.fenvaren.huewidget.R;
import com.zentanix.huewidget.HueController;
import com.zentanix.huewidget.data.Lamp;
import com.zentanix.huewidget.data.Preset;

public class HueWidgetProvider extends AppWidgetProvider {


	/**
	 * The tap PendingIntent and the check in onReceive both use this value, so the two must stay
	 * equal.
	 */
	public static String ACTION_APPLY_PRESET = "YourAwesomeAction";
	public static String EXTRA_PRESET_ID = "YourAwesomeId";


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The layout set here has no click intent, image or name; those are added only by
		// setPresetToWidget.
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

			// Tell the AppWidgetManager to perform an update on the current
			// app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// When the user deletes the widget, delete the preference associated with it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		for (int i=0;i<appWidgetIds.length;i++)
		{
			String pref_key = "widgetpreset:"+ appWidgetIds[i];
			// A widget with no stored key reads as preset id 0, so "preset:0" is removed for it.
			int preset_id = prefs.getInt(pref_key, 0);

			editor.remove("preset:" + preset_id);
			editor.remove(pref_key);
			// Committing inside the loop writes each widget's removals synchronously before the
			// next widget is handled.
			editor.commit();
		}


		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class routes standard widget broadcasts to onUpdate and onDeleted first, so on
		// ACTION_APPWIDGET_UPDATE the bare layout is applied and then replaced below by
		// setPresetToWidget.
		super.onReceive(context, intent);

		// Taps arrive here as broadcasts built in setPresetToWidget, carrying the preset id under
		// EXTRA_PRESET_ID.
		if (intent.getAction().equals(ACTION_APPLY_PRESET)) {
			Preset preset = Preset.LoadPreset(intent.getExtras().getInt(EXTRA_PRESET_ID), context);
			HueController controller = HueController.getInstance(context);

			controller.simpleConnect();
			controller.setPresetToItsState(preset);

		}
		else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			// When this happens, we need to recreate the widgets after a reboot.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] widgets = appWidgetManager.getAppWidgetIds(new ComponentName(context, HueWidgetProvider.class));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			for (int i=0;i<widgets.length;i++)
			{
				int appWidgetId = widgets[i];

				String pref_key = "widgetpreset:"+ appWidgetId;

				// As in onDeleted, a missing key falls back to preset id 0.
				int preset_id = prefs.getInt(pref_key, 0);

				setPresetToWidget(context, appWidgetManager, appWidgetId, preset_id);
			}

		}
	}

	public static Bitmap getBackground(Context context, Preset preset) {
		Bitmap bitmapRectangle = null;
		try {
			int[] colors;
			GradientDrawable.Orientation orientation = null;
			// Only the first lamp's colour-loop flag is checked; when it is set, a fixed diagonal
			// rainbow replaces every lamp colour.
			if (preset.getAllLamps().get(0).getColorloop()) {
				orientation = GradientDrawable.Orientation.TL_BR;
				colors = new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};

			} else {
				orientation = GradientDrawable.Orientation.TOP_BOTTOM;
				// Each lamp adds one stop in list order, gray when brightness is 0; red, off and
				// blue lamps give red, gray, blue from top to bottom.
				if (preset.getAllLamps().size() > 1) {
					int t = 0;
					colors = new int[preset.getAllLamps().size()];
					for (Lamp l : preset.getAllLamps()) {

						if (l.getBrightness() == 0)
							colors[t++] = Color.GRAY;
						else
							colors[t++] = l.getColor();
					}
				} else {
					// A lone lamp's colour fills both stops because a gradient needs at least two,
					// which yields a flat tile.
					colors = new int[2];
					if (preset.getAllLamps().get(0).getBrightness() == 0) {

						colors[0] = Color.GRAY;
						colors[1] = Color.GRAY;
					} else {

						colors[0] = preset.getAllLamps().get(0).getColor();
						colors[1] = preset.getAllLamps().get(0).getColor();
					}
				}
			}

			GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
			gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

			// Eight values are x/y radius pairs for the four corners, all 24 pixels.
			gradientDrawable.setCornerRadii(new float[]{24, 24, 24, 24, 24, 24, 24, 24});

			float scale = context.getResources().getDisplayMetrics().density;

			int newwidth = 100;
			int newheight = 100;

			// The 100 dp square is converted to pixels; at density 2.0 the bitmap is 200 by 200.
			bitmapRectangle = Bitmap.createBitmap(Math.round(newwidth * scale), Math.round(newheight * scale), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapRectangle);

			gradientDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			gradientDrawable.draw(canvas);
		} catch (Exception e) {
			// Any exception, such as get(0) on an empty lamp list, makes the method return null.
			bitmapRectangle = null;
		}
		return bitmapRectangle;
	}

	public static void setPresetToWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int presetId){
		// Here we setup the a pending intent that will be activated
		// when a user touches the widget.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		Intent intent = new Intent(context, HueWidgetProvider.class);
		intent.setAction(ACTION_APPLY_PRESET);
		intent.putExtra(EXTRA_PRESET_ID, presetId);

		// Using presetId as the request code keeps PendingIntents for different presets apart;
		// FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
		PendingIntent pending = PendingIntent.getBroadcast(context, presetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_parent, pending);

		Preset preset = Preset.LoadPreset(presetId, context);
		// Get all lamps and update the widget
		if (preset.getAllLamps().size() > 0) {
			remoteViews.setImageViewBitmap(R.id.widget_color, getBackground(context, preset));
			remoteViews.setTextViewText(R.id.widget_presetname, preset.getName());
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}

	}

}
