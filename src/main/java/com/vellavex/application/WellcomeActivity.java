/*
 * Shows a full-screen message passed in the "welcome_message" extra, scales its text to the
 * screen, and closes on a tap. After the first layout pass onGlobalLayout reads the measured size
 * of the main view, resizes the welcome layout by the ResourceScaler factors and unregisters
 * itself, so the resize happens once.
 */
package com.vellavex.application;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavex.application.NobelGamingConst.ResourceScaler;
import com.vellavex.lobby.R;

public class WellcomeActivity extends Activity implements  ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener
{
	private int mViewX, mViewY;
	private Context mContext;
	private TextView mMessageView;
	private String mMessageText;
	private ViewTreeObserver viewTreeObserver;
	private LinearLayout mLayout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcome_message);
        // Keeps the display awake while the message is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        
        mContext = this;
		View gView = findViewById(R.id.MainMessageLayout);
		viewTreeObserver = gView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(this);        
        mMessageView = (TextView)findViewById(R.id.WellcomeMessgeText);
        mLayout = (LinearLayout)findViewById(R.id.WellcomeLayout);    
        mLayout.setOnClickListener(this);
        mMessageView.setOnClickListener(this);
        // Null when the extra is absent, in which case the view shows no text.
        mMessageText = getIntent ().getStringExtra("welcome_message");
        mMessageView.setText(mMessageText);
        // Stretches glyphs horizontally by the X factor and multiplies their size by the Y factor;
        // on a 1280x800 landscape screen that is 1.25 and about 1.33.
        mMessageView.setTextScaleX(ResourceScaler.ScaleFactorX(mContext));
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMessageView.getTextSize() * ResourceScaler.ScaleFactorY(mContext));
		// Runs after setText so the final text gets clickable web links.
		Linkify.addLinks(mMessageView, Linkify.WEB_URLS); 
    }	
	
	
	/**
	 * Records the measured size of the main view, then resizes the welcome layout.
	 */
	private void setRealDimenssion(int width, int height)
	{
		mViewX = width;
		mViewY = height;
		setRealDimenssionLayouts(R.id.WellcomeLayout);
	}
	
	protected void removeTreeObserver()
	{
		if (viewTreeObserver != null)
		{
			View gView = findViewById(R.id.MainMessageLayout);
			viewTreeObserver = gView.getViewTreeObserver();
			viewTreeObserver.removeGlobalOnLayoutListener(this);
			// Fires one more global layout pass to the remaining listeners; this one is already
			// removed, so it is not called again.
			viewTreeObserver.dispatchOnGlobalLayout();
			// Null marks the listener as removed, so a second call does nothing.
			viewTreeObserver = null;
		}
	}
	
	public void onGlobalLayout()
	{
		View tempView = findViewById(R.id.MainMessageLayout);
		setRealDimenssion(tempView.getWidth(), tempView.getHeight());
		removeTreeObserver();
	}
	
	public void setRealDimenssionLayouts(int layout_id)
	{
		LinearLayout layout = (LinearLayout)findViewById(layout_id);
		
		float fw;
		// Each side is scaled unless it already equals the REAL size; under the default sizes a
		// 1024-wide layout stays as it is, while an 800-wide one on a 1280-wide landscape screen
		// becomes 800 * 1.25 = 1000.
		if (layout.getWidth() != ResourceScaler.REAL_XSIZE)
		{
			fw = layout.getWidth() * ResourceScaler.ScaleFactorX(mContext);
		}
		else
		{
			fw = layout.getWidth();
		}
		
		float fh;
		if (layout.getHeight() != ResourceScaler.REAL_YSIZE)
		{
			fh = layout.getHeight() * ResourceScaler.ScaleFactorY(mContext);
		}
		else
		{
			fh = layout.getHeight();
		}
				
		// The float sizes are truncated to whole pixels.
		layout.setLayoutParams(new LinearLayout.LayoutParams((int)fw, (int)fh));
		
		layout.invalidate();
	}	
	
	public void setMessage(String message)
	{
		mMessageView.setText(message);
	}

	/**
	 * Both the layout and the message view use this listener, so a tap on either closes the
	 * activity.
	 */
	public void onClick(View v)
	{
		Log.d("WELCOME_ACTIVITY", "onClick()");
		finish();		
	}
}
