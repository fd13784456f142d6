/*
 * Hosts the widget configuration screen. On phones it shows a ViewPager whose pages are mirrored
 * by action bar tabs in portrait; on large layouts it shows a single landscape screen over a GL
 * background. Launch extras switch the shared HueWidgetApplication into widget mode, empty its
 * current preset and capture the app widget id. The user names a preset through
 * showEditPresetNameDialog, and createWidget then binds that preset id to the widget, records the
 * pairing in default shared preferences and finishes with RESULT_OK. The HueController connection
 * is started again on every resume.
 */
package com.zentanix.huewidget;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.fenvaren.huewidget.R;
import com.zentanix.hueconnect.PHWizardAlertDialog;
import com.zentanix.huewidget.data.Preset;
import com.zentanix.view.gl.GLBackgroundView;
import com.zentanix.widget.HueWidgetProvider;

public class TabbedConfigurator extends FragmentActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "TabbedConfigurator";

    /**
     * Package name used to build the store link for the rate menu item.
     */
    private static final String APP_NAME = "com.philips.lighting.hue";


    private ConfiguratorPagerAdapter mConfiguratorPagerAdapter;

    /**
     * This and the adapter are assigned only in the phone layout and stay null in the large
     * layout, which is why onKeyDown checks this field before using it.
     */
    private ViewPager mViewPager;

    private HueWidgetApplication mApp;
    
    /**
     * Widget being configured, read from the launch extras. It defaults to INVALID_APPWIDGET_ID
     * when the key is absent and stays 0 when there are no extras at all. createWidget uses it
     * both in the preference key and in the result intent.
     */
    private int mAppWidgetId;

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.configurator_base);

        // The large_base view exists only in the large layout, so its absence selects the phone
        // path with pager and tabs.
        if (findViewById(R.id.large_base) == null) { // Check if small phone.

            mConfiguratorPagerAdapter = new ConfiguratorPagerAdapter(
                    getSupportFragmentManager(), this);

            // The pager gets its adapter before any tab is added, because adding the first tab
            // selects it, which calls mTabListener and moves the pager.
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mConfiguratorPagerAdapter);

            final ActionBar actionBar = getActionBar();
            // On API 10 and older, or on devices with a hardware menu key, the home icon and title
            // are hidden; all other devices keep them.
            if (Build.VERSION.SDK_INT <= 10
                    || (Build.VERSION.SDK_INT >= 14 && 
                            ViewConfiguration.get(this).
                                hasPermanentMenuKey())) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            }
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // For each of the sections in the app, add a tab to the action bar.
            for (int i = 0; i < mConfiguratorPagerAdapter.getCount(); i++) {
                // Create a tab with text corresponding to the page title defined
                // by the adapter, using mTabListener as the callback for when
                // this tab is selected.
                actionBar.addTab(actionBar.newTab()
                        .setText(mConfiguratorPagerAdapter.getPageTitle(i))
                        .setTabListener(mTabListener));
            }

            mViewPager
                    .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            // When swiping between different app sections, select
                            // the
                            // corresponding tab.
                            if (actionBar.getTabCount() > position) {
                                actionBar.setSelectedNavigationItem(position);
                            } else {
                                // If the pager lands on a position beyond the last tab, it is
                                // pulled back to the last tab, so the pager always rests on a page
                                // that has a tab.
                                mViewPager.setCurrentItem(actionBar.getTabCount() - 1);
                            }
                        }
                    });

            // The phone layout is locked to portrait, while the large branch below locks to
            // landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            // Only the large layout has the GL background view, and onResume resets it whenever it
            // exists.
            GLBackgroundView bg = (GLBackgroundView) findViewById(R.id.cs_background_view);
            bg.setVisible(true);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mApp = (HueWidgetApplication) getApplication();
        Bundle extras = getIntent().getExtras();
        // Any extras at all, not only the widget id, put the application in widget mode.
        mApp.setWidgetMode(extras != null);
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            // Empties the lamp list of the preset shared through the application, so configuration
            // starts with no lamps selected.
            mApp.getPreset().clear();
        }
        
        // Stores the default display's pixel size on the application object, choosing the accessor
        // by API level.
        Display display = getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= 13) {
            // with API13 there is the new getSize method.
            Point size = new Point();
            display.getSize(size);
            mApp.setScreenWidth(size.x);
            mApp.setScreenHeight(size.y);
        } else {
            // before use old deprecated interface;
            mApp.setScreenWidth(display.getWidth()); // deprecated
            mApp.setScreenHeight(display.getHeight()); // deprecated
        }

    }
    
    protected void onResume() {
        super.onResume();
        
        // Connects the shared HueController each time the activity returns to the foreground.
        HueController hueController = HueController.getInstance(this);
        hueController.connect();
        
        GLBackgroundView bg = (GLBackgroundView) findViewById(R.id.cs_background_view);
        if(bg != null) {
            bg.reset();
        }
    };


    /**
     * When authentication is canceled, show an error dialog
     * that lets the user rediscover access points.
     */
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        // Only request code 1 with RESULT_CANCELED is handled. The dialog's button starts a fresh
        // access point search.
        if (requestcode == 1 && resultcode == RESULT_CANCELED) {
            PHWizardAlertDialog.showAuthenticationErrorDialog(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    HueController.getInstance(TabbedConfigurator.this).findNewAccessPoints();
                }
            });
        }
    }
    
    public void selectNextPage() {
        // Advances one page with smooth scrolling while the current index is below the pager's
        // child view count. The large layout has no pager: both pages already show.
        if(mViewPager != null && mViewPager.getCurrentItem() < mViewPager.getChildCount()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
        }
    }

    /**
     * Prompts for a preset name, prefilled by generateName, which also stores that generated name
     * on the preset. Input is capped at MAX_PRESET_NAME_LENGTH characters. Pressing OK replaces
     * the name, saves the preset and hands its id to createWidget, which finishes the activity.
     */
    public void showEditPresetNameDialog(final Preset preset) {
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.set_preset_name_title);
        final EditText input = new EditText(this);
        input.setText(preset.generateName());
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Preset.MAX_PRESET_NAME_LENGTH)});
        // Places the cursor after the prefilled text.
        input.setSelection(input.getText().length());
        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                preset.setName(value);
                // Saving happens before createWidget, so the stored preset exists when its id is
                // bound to the widget.
                preset.savePreset(getApplicationContext());
                createWidget(preset.getId());
            }
        });
        alert.show();
    }
    
    /**
     * Drops the application's preset reference so it does not outlive this screen.
     */
    @Override
    protected void onDestroy() {
        ((HueWidgetApplication) getApplication()).setPreset(null);
        
        super.onDestroy();
    }
    
    /**
     * Binds presetId to mAppWidgetId through HueWidgetProvider and records it under
     * "widgetpreset:<widgetId>"; for widget 42 and preset 3, key "widgetpreset:42" holds 3. It
     * then returns RESULT_OK with the widget id, which the widget host requires before it keeps a
     * configured widget, and finishes.
     */
    public void createWidget(final int presetId) {
        ((HueWidgetApplication) getApplication()).setPreset(null);
        
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        HueWidgetProvider.setPresetToWidget(context, appWidgetManager, mAppWidgetId, presetId);
        
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit(); 
        editor.putInt("widgetpreset:"+mAppWidgetId, presetId);
        // commit writes synchronously, so the mapping is stored before finish runs.
        editor.commit();
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    
    /**
     * Hides the first item of the inflated menu; which item that is depends on the menu resource.
     */
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
        // Inflate the menu; this adds items to the action bar if it is present.  
        getMenuInflater().inflate(R.menu.menu, menu);  

        // hide the first menu item
        menu.getItem(0).setVisible(false);
        return true;  
    }  
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rate:
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                  Uri.parse("market://details?id="+APP_NAME));
                // The new-task flag is required because the activity is started from the
                // application context rather than from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                break;
            case R.id.where_widget:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.widget_question);
                alert.setMessage(R.string.where_widget_text);
                alert.setPositiveButton(android.R.string.ok, null);
                alert.show();
                break;
        
        }
        // Both handled cases fall through to here, so the superclass result is what the framework
        // receives.
        return super.onOptionsItemSelected(item);
    }

    /** Called by key events on the device. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on page 1 returns to page 0 and consumes the key. On page 0, in the large layout,
        // or for any other key, default handling runs.
        boolean result = true;
        // Return to the first page if the back button is
        // pressed while on the second page.
        if ((mViewPager != null) && (keyCode == KeyEvent.KEYCODE_BACK)
                && (mViewPager.getCurrentItem() == 1)) {
            mViewPager.setCurrentItem(0);

        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Switches the ViewPager page when an action bar tab
     * is selected.
     */
    private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
        // Field initializers run at construction, so this listener exists before onCreate adds
        // tabs; it reads mViewPager only when a tab is actually selected.
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // When the given tab is selected, switch to the
            // corresponding page in the ViewPager.
            mViewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    };


}
