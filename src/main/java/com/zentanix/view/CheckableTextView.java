/*
 * A LinearLayout that inflates a name label and a check image and keeps its own checked flag.
 * setChecked swaps the image between two resource ids given through setters and reports each call
 * to a single listener.
 */
package com.zentanix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvaren.huewidget.R;

public class CheckableTextView extends LinearLayout{
	private TextView mText;
	private ImageView mImage;
	private OnCheckedChangeListener mListener;
	private boolean mChecked = false;
	private int mUncheckedImage;
	private int mCheckedImage;
	public interface OnCheckedChangeListener {
		public void onCheckedChanged(View view, boolean checked);
	}
	
	public CheckableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the layout's views as children, so the lookups
		// below search the inflated tree.
		View completeView = inflater.inflate(R.layout.lamp_view, this);
		mImage = (ImageView) completeView.findViewById(R.id.lamp_checkbox);
		mText = (TextView) completeView
				.findViewById(R.id.lamp_name);
	}
	
	public CheckableTextView(Context context) {
		this(context, null);
	}
	
	/**
	 * Notifies the listener on every call, even when the state does not change. Both image ids
	 * start at 0 and are read only here, so set them before the first call; changing them later
	 * does not refresh the shown image.
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
		if (mChecked) {
			mImage.setImageResource(mCheckedImage);
		} else {
			mImage.setImageResource(mUncheckedImage);
		}
		
		if (mListener != null)
			mListener.onCheckedChanged(this, mChecked);
	}

	public boolean isChecked() {
		return mChecked;
	}
	
	public void setText(CharSequence text){
		mText.setText(text);
	}

	public void setOnCheckChangeListener(OnCheckedChangeListener l) {
		mListener = l;
	}
	
	public int getUncheckedImage(){
		return mUncheckedImage;
	}
	
	public void setUncheckedImage(int resourceId){
		mUncheckedImage =resourceId;
	}
	
	public int getCheckedImage(){
		return mCheckedImage;
	}
	
	public void setCheckedImage(int resourceId){
		mCheckedImage =resourceId;
	}
}
