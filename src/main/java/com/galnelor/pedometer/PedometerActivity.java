/*
 * Shows a live step counter in a tabbed screen, with three animated counters (steps, calories,
 * distance) and a scrolling accelerometer wave drawn on a SurfaceView. The activity never calls
 * PedometerService directly: every command goes out as a STEPCOUNT_CTRL broadcast with an int
 * CONTROL extra. Results come back as SENSOR_CHANGEED and SERVICE_INFO broadcasts, handled by a
 * receiver that exists only between onResume and onPause. onCreate makes sure the service is
 * running and then asks it for its status and mode. The replies set the start/pause label and the
 * run/walk radio, and the button and radio listeners send commands back the same way.
 */
package com.galnelor.pedometer;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.List;

/**
 * Implementing ViewFactory lets makeView build the TextViews that all three counters switch
 * between.
 */
public class PedometerActivity extends TabActivity implements ViewSwitcher.ViewFactory {
	private SurfaceView waveview;
	private SurfaceHolder waveviewholder;
	/**
	 * Wave cursor: waveview_x is the next x in pixels, and waveview_lastx/waveview_lasty are where
	 * the previous segment ended. A waveview_lasty of 0 means no segment has been drawn yet.
	 */
	private int waveview_x = 0;
	/**
	 * Only clearStep writes this field; showStep uses its own parameter of the same name.
	 */
	private int stepcount=0;
	private float waveview_lastx;
	private float waveview_lasty;
	private TextSwitcher texts_stepcount;
	private TextSwitcher texts_calorie;
	private TextSwitcher texts_distace;
	private Button buttonpausestart;
	private Button buttonclear;
	private Button buttonsave;
    private RadioButton runRadio;
    private RadioButton walkRadio;	
	private Paint wavepaint, coordinatepaint,steppointpaint;
	/**
	 * Non-null only while the activity is resumed; onPause unregisters it and sets it back to
	 * null.
	 */
	private PedometerBroadcastReceiver broadcastR;
	private RadioGroup modradiogroup;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        wavepaint = new Paint();
        wavepaint.setColor(Color.GREEN);
        coordinatepaint = new Paint();
        coordinatepaint.setColor(Color.GREEN);
        steppointpaint = new Paint();
        steppointpaint.setColor(Color.RED);
        waveview = (SurfaceView) findViewById(R.id.gravitywave);
        waveviewholder = waveview.getHolder();
        
        TabHost tabhost = getTabHost();
        TabHost.TabSpec tabspec;
        tabspec = tabhost.newTabSpec("tabspec1");
        // A null label gives a tab with only an icon.
        tabspec.setIndicator(null,getResources().getDrawable(R.drawable.icon));
        tabspec.setContent(R.id.tab1);
        tabhost.addTab(tabspec);
        
        tabspec = tabhost.newTabSpec("tabspec4");
        tabspec.setIndicator(null,getResources().getDrawable(R.drawable.sport));
         tabspec.setContent(R.id.tab4);
        tabhost.addTab(tabspec);       
        
        tabhost.setCurrentTab(0);
   
        
        texts_stepcount = (TextSwitcher) findViewById( R.id.stepcount );
        texts_calorie = (TextSwitcher) findViewById( R.id.caloriecount );
        texts_distace = (TextSwitcher) findViewById( R.id.distacecount );
        
        // One pair of fade animations is shared by all three switchers.
        Animation ain = AnimationUtils.loadAnimation( this, android.R.anim.fade_in );
        Animation aout = AnimationUtils.loadAnimation( this, android.R.anim.fade_out );
        
        texts_stepcount.setFactory( this );
        texts_stepcount.setInAnimation( ain );
        texts_stepcount.setOutAnimation( aout );
        // The zero placeholders stay until the first step broadcast or a clear.
        texts_stepcount.setText( "0000" );
        
        texts_calorie.setFactory( this );
        texts_calorie.setInAnimation( ain );
        texts_calorie.setOutAnimation( aout );
        texts_calorie.setText( "0000" );
        
        texts_distace.setFactory( this );
        texts_distace.setInAnimation( ain );
        texts_distace.setOutAnimation( aout );
        texts_distace.setText( "0000" );
        
        buttonpausestart = (Button)findViewById(R.id.button_start_pause);
		buttonclear = (Button)findViewById(R.id.button_clear);
		// Each button gets its own listener instance, but both dispatch on the clicked view's id.
		buttonpausestart.setOnClickListener(new ButtonListener());
		buttonclear.setOnClickListener(new ButtonListener());
		
        modradiogroup = (RadioGroup)findViewById(R.id.modradioGroup);
	    runRadio = (RadioButton)findViewById(R.id.radioButton1);
	    walkRadio = (RadioButton)findViewById(R.id.radioButton2);
		modradiogroup.setOnCheckedChangeListener(new ModRadioListener());

        // The service is started only when isServiceRunning does not list it. Counting does not
        // begin here; it waits for a SERVICESTART command from the start button.
        if (!isServiceRunning())
		{
			Intent gravity_service_intent = new Intent(PedometerActivity.this, PedometerService.class);
		   	startService(gravity_service_intent);
		}
		//获得服务状态
		this.getServiceStatus();
		// The service answers each of these two requests with its own SERVICE_INFO broadcast,
		// handled in PedometerBroadcastReceiver.
		this.getServiceRecordMod();
		
    }
   protected void onResume() 
    {
    	super.onResume();
        //注册广播接收器接收PedometerService发回的结果
		System.out.println("创建广播接收器");
		broadcastR = new PedometerBroadcastReceiver();
        IntentFilter actionfilter = new IntentFilter();
        actionfilter.addAction("com.galnelor.pedometer.SENSOR_CHANGEED");
        actionfilter.addAction("com.galnelor.pedometer.SERVICE_INFO");
        registerReceiver(broadcastR, actionfilter);
    }

	protected void onPause()
	{
		System.out.println("取消广播");
		this.unregisterReceiver(broadcastR);
		broadcastR = null;
		super.onPause();
	}
    /**
     * The start, stop and clear helpers differ only in the CONTROL code; the service's receiver
     * passes that code to processControl.
     */
    public void startPedometerService()
    {
    	Intent ctrlintent = new Intent();
    	ctrlintent.setAction("com.galnelor.pedometer.STEPCOUNT_CTRL");
    	ctrlintent.putExtra("CONTROL",PedometerService.SERVICESTART);
		sendBroadcast(ctrlintent);
    }
    public void stopPedometerService()
    {
    	Intent ctrlintent = new Intent();
    	ctrlintent.setAction("com.galnelor.pedometer.STEPCOUNT_CTRL");
    	ctrlintent.putExtra("CONTROL",PedometerService.SERVICESTOP);
		sendBroadcast(ctrlintent);
    }
    public void clearPedometerService()
    {
      	Intent ctrlintent = new Intent();
    	ctrlintent.setAction("com.galnelor.pedometer.STEPCOUNT_CTRL");
    	ctrlintent.putExtra("CONTROL",PedometerService.SERVICECLEAR);
		sendBroadcast(ctrlintent);
    }
    /**
     * Matches the service by its fully qualified class name among at most 50 running services
     * reported by ActivityManager.
     */
    public boolean isServiceRunning() 
	{
		ActivityManager mactivityMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = mactivityMgr.getRunningServices(50);
		for (ActivityManager.RunningServiceInfo info : services)
		{
			if (info.service.getClassName().equals("com.galnelor.pedometer.PedometerService"))
			{
				System.out.println("服务已经启动!");
				return true;
			}
		}
		return false;
	}  
    public void getServiceStatus()
    {
    	Intent ctrlintent = new Intent();
    	ctrlintent.setAction("com.galnelor.pedometer.STEPCOUNT_CTRL");
    	ctrlintent.putExtra("CONTROL", PedometerService.SERVICEGETSTATUS);
    	this.sendBroadcast(ctrlintent);
    }
    /**
     * mod is sent as the CONTROL code, so it must be a command (SERVICERUNMOD or SERVICEWALKMOD),
     * not a SERVICE_*_MOD value. For example, SERVICE_RUN_MOD is 1, which the service would read
     * as SERVICESTART.
     */
    public void setServiceRecordMod(int mod)
    {
    	Intent ctrlintent = new Intent();
    	ctrlintent.setAction("com.galnelor.pedometer.STEPCOUNT_CTRL");
    	ctrlintent.putExtra("CONTROL", mod);
    	this.sendBroadcast(ctrlintent);
    }
    public void getServiceRecordMod()
    {
		Intent ctrlintent = new Intent();
    	ctrlintent.setAction("com.galnelor.pedometer.STEPCOUNT_CTRL");
    	ctrlintent.putExtra("CONTROL", PedometerService.SERVICERECODMOD);
    	this.sendBroadcast(ctrlintent);
    }
    /**
     * Only the stopped and started statuses change the label. DEINIT, INITED and UNKNOW leave the
     * layout's label as it is; a newly created service, for instance, reports INITED (1).
     */
    public void processServiceStatus(int status)
    {
    	switch(status)
    	{
    	case PedometerService.SERVICE_STOP_STATUS:
    		System.out.println("服务还未开始的");
    		this.buttonpausestart.setText(R.string.BUTTON_START);
    		break;
    	case PedometerService.SERVICE_START_STATUS:
    		System.out.println("服务已经是开始的");
    		this.buttonpausestart.setText(R.string.BUTTON_PAUSE);
    		break;
    	}
    }
    /**
     * Checking a radio here fires ModRadioListener whenever the selection actually changes, which
     * sends the same mode back to the service.
     */
    public void processServiceMod(int mod)
    {
    	switch(mod)
    	{
    	case PedometerService.SERVICE_RUN_MOD:
    		System.out.println("跑步模式");
    		this.runRadio.setChecked(true);
    		break;
    	case PedometerService.SERVICE_WALK_MOD:
    		System.out.println("行走模式");
    		this.walkRadio.setChecked(true);
    		break;
    	}
    }
	/**
	 * Derived values use 3 calories and 0.8 distance units per step, with distance truncated; 25
	 * steps would show 75 and 20. The display is reset first, and only then is the service told to
	 * zero its own count.
	 */
	private void clearStep()
	{
		stepcount = 0;
		this.texts_stepcount.setText( Integer.toString(stepcount) );
		this.texts_calorie.setText( Integer.toString(stepcount*3) );
		this.texts_distace.setText( Integer.toString((int)(stepcount*0.8)) );
		clearPedometerService();
	}
	private void showStep(int stepcount)
	{
		this.texts_stepcount.setText( Integer.toString(stepcount) );
		this.texts_calorie.setText( Integer.toString(stepcount*3) );
		this.texts_distace.setText( Integer.toString((int)(stepcount*0.8)) );
	}
    /**
     * Draws one segment of the filtered y-axis wave from the previous point to (waveview_x, y),
     * then advances the cursor. Bottom points are drawn in red.
     */
    public void drawWave(float value,int status)
    {
    	Canvas cvs = waveviewholder.lockCanvas(); 
    	// While the surface is not ready, lockCanvas returns null; the whole sample is then
    	// dropped and the cursor does not move.
    	if(cvs!=null)
		{
			// This first canvas is posted unchanged; it only confirms that the surface can be
			// locked.
			waveviewholder.unlockCanvasAndPost(cvs);
	    	Paint paint;
	    	float y;
	    	// A waveview_lasty of 0 is read as "no previous point", so the first segment starts
	    	// from the midline.
	    	if(waveview_lasty==0)
	    	{
	    		waveview_lasty = waveview.getHeight()/2;
	    	}
    		// Once the cursor reaches the right edge, it wraps to x 0 at the midline. Two
    		// successive canvases are each cleared and redrawn with just the axis.
    		if(waveview_x >= waveview.getWidth())
    		{
    			waveview_x = 0;
    			waveview_lasty = waveview.getHeight()/2;
    			waveview_lastx = 0;
    			cvs = waveviewholder.lockCanvas();
    			cvs.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
    			cvs.drawLine(0, waveview.getHeight()/2, waveview.getWidth(),waveview.getHeight()/2, coordinatepaint);
    			waveviewholder.unlockCanvasAndPost(cvs);
    	        cvs = waveviewholder.lockCanvas();
    			cvs.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
    			cvs.drawLine(0, waveview.getHeight()/2, waveview.getWidth(),waveview.getHeight()/2, coordinatepaint);
    			waveviewholder.unlockCanvasAndPost(cvs);
    		}
    		// The midline is zero, and each unit of value moves 20 pixels downward. With a height
    		// of 400 and a value of 0.5, y is 200 + 10 = 210.
    		y = waveview.getHeight()/2+20*value;
    		if(status==WaveDetecter.WAVE_BOTTOM)
    			paint = this.steppointpaint;
    		else
    			paint = this.wavepaint;
            // The axis and segment are drawn on two successive canvases in turn, matching the
            // paired clear in the wrap branch.
            cvs = waveviewholder.lockCanvas();
			cvs.drawLine(0, waveview.getHeight()/2, waveview.getWidth(),waveview.getHeight()/2, coordinatepaint);
			cvs.drawLine(waveview_lastx, waveview_lasty, waveview_x, y, paint);
			waveviewholder.unlockCanvasAndPost(cvs);
			
	        cvs = waveviewholder.lockCanvas();
			cvs.drawLine(0, waveview.getHeight()/2, waveview.getWidth(),waveview.getHeight()/2, coordinatepaint);
			cvs.drawLine(waveview_lastx, waveview_lasty, waveview_x, y, paint);
		    waveviewholder.unlockCanvasAndPost(cvs);
			
			waveview_lastx = waveview_x;
			waveview_lasty = y;
			// Each sample moves 4 pixels to the right, so a 480-pixel-wide view holds 120 segments
			// before it wraps.
			waveview_x = waveview_x + 4;
		} 
    }
	/**
	 * TextSwitcher calls this factory for each of the two views it alternates between, so each
	 * counter gets two identical large, centred TextViews.
	 */
	@Override
	public View makeView()
	{
		TextView textview = new TextView(this);
        textview.setTextSize(30);
        textview.setGravity(Gravity.CENTER_HORIZONTAL);
        textview.setBackgroundResource(R.drawable.textview_frame);
        textview.setPadding(0, 10, 0, 0);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        textview.setLayoutParams(layoutParam);
        return textview;		
	}
	class ButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.button_start_pause :
					String button_text = (String) buttonpausestart.getText();
					// The current label decides the action. A label equal (by hash) to
					// BUTTON_START starts counting and switches to the pause label; any other
					// label stops counting and restores the start label.
					if(button_text.hashCode()==getString(R.string.BUTTON_START).hashCode())
					{
						startPedometerService();
						buttonpausestart.setText(getString(R.string.BUTTON_PAUSE));
					}
					else
					{
						stopPedometerService();
						buttonpausestart.setText(getString(R.string.BUTTON_START));
					}
					break;
				case R.id.button_clear :
					clearStep();
					break;
				default:
					break;
			}
		}	
	}
	class ModRadioListener implements RadioGroup.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			System.out.println("模式选择....checkedId:"+checkedId);
			// radioButton1 selects run mode and radioButton2 selects walk mode; the service turns
			// these into different step period thresholds.
			if(checkedId == R.id.radioButton1)
			{
				setServiceRecordMod(PedometerService.SERVICERUNMOD);
			}
			else if(checkedId == R.id.radioButton2)
			{
				setServiceRecordMod(PedometerService.SERVICEWALKMOD);
			}
		}
	}
	class PedometerBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("com.galnelor.pedometer.SENSOR_CHANGEED"))
			{
				float [] value = intent.getFloatArrayExtra("sensor_value");
				// The service puts step_status only when the y detector's state changes, so the
				// periodic wave-only broadcasts read as WAVE_UNKNOW.
				int status = intent.getIntExtra("step_status", WaveDetecter.WAVE_UNKNOW);
				int stepcount = intent.getIntExtra("step_count", 0);
				if(status!=WaveDetecter.WAVE_UNKNOW)
				{	
					// The counters update only on a WAVE_BOTTOM broadcast, which is also when the
					// service increments its step count.
					if(status == WaveDetecter.WAVE_BOTTOM) 
					{
						showStep(stepcount);
					}
				}
				if(value!=null)
				{
					drawWave(value[1]*2,status);
				}
			}
			else if(intent.getAction().equals("com.galnelor.pedometer.SERVICE_INFO"))
			{
				System.out.println("服务信息接收!");
				// Status and mode arrive in separate broadcasts, so one of these two extras is
				// always missing and takes its UNKNOW default. That default matches no case in its
				// handler, so only the extra that is present has any effect.
				int servicestatus = intent.getIntExtra("SERVICESTATUS", PedometerService.SERVICE_UNKNOW_STATUS);
				int servicemod = intent.getIntExtra("SERVICERECORDMOD", PedometerService.SERVICE_UNKNOW_MOD);
				processServiceStatus(servicestatus);
				processServiceMod(servicemod);
			}
		}   	
    }
}
