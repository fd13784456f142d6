/*
 * Draws one vertical textured beam per lamp of the application's preset over a black background,
 * each beam tinted with its lamp's current color. Preset listeners keep the static
 * lamp-to-position map in step and attach a per-lamp listener whose hue changes ask for a redraw.
 * A redraw request posts a task that switches the surface to continuous rendering; the GL thread
 * draws a frame and returns to render-when-dirty. Requests are dropped while the view is not
 * marked visible.
 */
package com.zentanix.view.gl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;

import com.fenvaren.huewidget.R;
import com.zentanix.huewidget.HueWidgetApplication;
import com.zentanix.huewidget.data.Lamp;
import com.zentanix.huewidget.data.Preset;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLBackgroundView extends GLSurfaceView implements Renderer {
	

	
	private HueWidgetApplication mApp;
	
	private Rectangle mBeamRectangle;
	
	private Context mContext;
	
	/**
	 * Static, so the beam position of each lamp is shared by every instance and survives
	 * recreation of the view. Both values of the pair are drawn from the screen width. Concurrent,
	 * because the GL thread draws from it while the UI thread adds and removes lamps.
	 */
	private static ConcurrentHashMap<Lamp, Pair<Integer, Integer>> mPaths = new ConcurrentHashMap<Lamp, Pair<Integer, Integer>>();
	
	private Random mRand = new Random();
	
	private Handler mHandler = new Handler();
	
	private boolean mVisible;

	public GLBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mVisible = false;
		mContext = context;
		// The context must be an Activity, since the application is reached through it.
		mApp = (HueWidgetApplication) ((Activity) context).getApplication();
		setRenderer(this);
		
		mApp.getPreset().addOnLampChangeListener(new Preset.OnPresetChangeListener() {

			@Override
			public void lampRemoved(Lamp lamp) {
				mPaths.remove(lamp);
				lamp.removeListener(mLampListener);
				draw();
			}

			@Override
			public void lampAdded(Lamp lamp) {
				if (!mPaths.containsKey(lamp)) {
					// Both coordinates lie in [0, screenWidth); for a 1080-pixel-wide screen each
					// is in 0..1079.
					Pair<Integer, Integer> pair = new Pair<Integer, Integer>(mRand.nextInt(mApp.getScreenWidth()), mRand.nextInt(mApp.getScreenWidth()));
					mPaths.put(lamp, pair);
					draw();
				}
				lamp.addListener(mLampListener);
			}
		});
		
		// mVisible is still false here, so this posts nothing; drawing starts once
		// setVisible(true) is called.
		draw();
	}
	
	public GLBackgroundView(Context context) {
		this(context, null);
	}
	
	/**
	 * Drops the paths of lamps no longer in the preset, through the iterator's remove.
	 */
	public void reset() {
		Set<Lamp> lamps = mPaths.keySet();
		Iterator<Lamp> iter = lamps.iterator();
		while (iter.hasNext()) {
			Lamp lamp = iter.next();
			if (!mApp.getPreset().contains(lamp)) {
				iter.remove();
			}
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		set2dCamera(gl);
		// Blending by source alpha lets the transparent parts of the beam texture show the black
		// clear color behind them.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		mBeamRectangle.bind(gl);
		// Each entry carries its path, so a lamp removed meanwhile is drawn once more, not lost.
		for (Map.Entry<Lamp, Pair<Integer, Integer>> path : mPaths.entrySet()) {
			int color = path.getKey().getColor();
			
			// Channels go from 0..255 to 0..1; for example 0xFFFF8000 gives red 1.0, green about
			// 0.502 and blue 0.
			mBeamRectangle.setColor((float) Color.red(color)/255, (float) Color.green(color)/255, (float) Color.blue(color)/255);
			mBeamRectangle.draw(gl, path.getValue().first, path.getValue().second);
		}
		mBeamRectangle.unbind(gl);
		// Dropping back to render-when-dirty after a frame stops drawing until the next draw()
		// request switches to continuous mode again.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLInit(gl);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Built on the GL thread once a context exists, because the texture upload needs one; the
		// beam is a sixth of the screen width wide and the full screen height tall.
		mBeamRectangle = new Rectangle(0, 0, 0, mApp.getScreenWidth()/6, mApp.getScreenHeight(), 1, 1);
		
		GLInit(gl);
		
		mBeamRectangle.setTexture(loadTexture(gl, R.drawable.laser));
	}
	
	private void GLInit(GL10 gl) {
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
	}
	
	private void set2dCamera(GL10 gl) {
		gl.glViewport(0, 0, mApp.getScreenWidth(), mApp.getScreenHeight());
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Origin at the bottom-left with one unit per pixel, so rectangle coordinates are screen
		// pixels; z 0 lies inside the near 1 and far -1 range.
		gl.glOrthof(0, mApp.getScreenWidth(), 0, mApp.getScreenHeight(), 1, -1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();	
	}
	
	private Texture loadTexture(GL10 gl, int resource) {
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resource);
		Texture texture = new Texture(gl, bitmap);
		// The pixels are already uploaded by the Texture constructor, so the bitmap can be
		// released right away.
		bitmap.recycle();

		return texture;
	}
	
private Runnable doDrawRunnable = new Runnable() {
		
		@Override
		public void run() {
			setRenderMode(RENDERMODE_CONTINUOUSLY);
		}
	};
	
	public void draw() {
		if (mVisible){
			// Removing before posting keeps at most one pending switch, so several requests in a
			// row collapse into one.
			mHandler.removeCallbacks(doDrawRunnable);
			mHandler.post(doDrawRunnable);
		}
	}


	public void setVisible(boolean visible) {
		mVisible = visible;
		draw();
	}

	/**
	 * The lamps outlive this view in HueController's list, so its listener is taken off them here.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (Lamp lamp : mPaths.keySet()) {
			lamp.removeListener(mLampListener);
		}
	}
	
	/**
	 * Only hue changes request a redraw; saturation and brightness changes are ignored.
	 */
	private Lamp.OnLampChangeListener mLampListener = new Lamp.OnLampChangeListener() {
		
		@Override
		public void onSaturationChanged(int value) {
		}
		
		@Override
		public void onHueChanged(int value) {
			draw();
		}
		
		@Override
		public void onBrightnessChanged(int value) {
		}
	};
}
