/*
 * Counts steps in the background from the accelerometer. Each axis is smoothed by a WaveFilter and
 * fed to a WaveDetecter, but only the y detector's result counts steps. Control arrives as
 * STEPCOUNT_CTRL broadcasts carrying a CONTROL code, which processControl uses to start or stop
 * sensor listening, clear the count, report status or mode, or switch between the run and walk
 * period thresholds. status moves from DEINIT to INITED in onCreate, then between START and STOP.
 * Results go out as SENSOR_CHANGEED broadcasts, and replies to queries go out as SERVICE_INFO.
 */
package com.galnelor.pedometer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

public class PedometerService extends Service implements SensorEventListener{
	private SensorManager sensormng = null;
	private Sensor sensor = null;
	/**
	 * Holds one of the SERVICE_*_STATUS values; sensor events arrive only while it is
	 * SERVICE_START_STATUS.
	 */
	public int status = SERVICE_DEINIT_STATUS;
	/**
	 * These command codes share the CONTROL extra and are distinct from the status and mode values
	 * below, which reuse some of the same numbers.
	 */
	public static final int SERVICESTART = 1;
	public static final int SERVICESTOP = 2;
	public static final int SERVICECLEAR = 3;
	public static final int SERVICEGETSTATUS = 4;
	public static final int SERVICERECODMOD = 5;
	public static final int SERVICERUNMOD = 6;
	public static final int SERVICEWALKMOD = 7;
	public static final int SERVICE_DEINIT_STATUS = 0;
	public static final int SERVICE_INITED_STATUS = 1;
	public static final int SERVICE_STOP_STATUS = 2;
	public static final int SERVICE_START_STATUS = 3;
	/**
	 * Defaults the activity uses when a SERVICE_INFO extra is absent.
	 */
	public static final int SERVICE_UNKNOW_STATUS = 100;
	public static final int SERVICE_UNKNOW_MOD = 0;
	public static final int SERVICE_RUN_MOD = 1;
	public static final int SERVICE_WALK_MOD = 2;
	/**
	 * last_step_status is the y detector's previous result, and changed_count counts sensor events
	 * since the last periodic broadcast; together they throttle onSensorChanged.
	 */
	private int last_step_status = 0;
	private int changed_count = 0;
	private int step_count = 0;
	private int recordmod = SERVICE_RUN_MOD;
	/**
	 * Passed to each WaveDetecter and later copied into period_threshold: 100 in run mode and 300
	 * in walk mode.
	 */
	private int period_step = 300;
	private WaveDetecter step_detection_x;
	private WaveDetecter step_detection_y;
	private WaveDetecter step_detection_z;
	private WaveFilter filter_x;
	private WaveFilter filter_y;
	private WaveFilter filter_z;
	private PedometerServiceReceiver psr;
	
	class PedometerServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	// A broadcast without a CONTROL extra yields 0, which matches no case in
        	// processControl and is ignored.
        	int control = intent.getIntExtra("CONTROL", 0);
        	processControl(control);
        	
        }
    }
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	@Override
	public void onCreate()
	{
		// Setup runs only from the DEINIT state; it creates the filters and detectors and
		// registers the control receiver.
		if(status == SERVICE_DEINIT_STATUS)
		{
			sensormng = (SensorManager)getSystemService(SENSOR_SERVICE);
			sensor = sensormng.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			step_detection_x = new WaveDetecter(0.1f,period_step);
			filter_x = new WaveFilter();
			step_detection_y = new WaveDetecter(0.1f,period_step);
			filter_y = new WaveFilter();
			step_detection_z = new WaveDetecter(0.1f,period_step);
			filter_z = new WaveFilter();
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("com.galnelor.pedometer.STEPCOUNT_CTRL");
			psr = new PedometerServiceReceiver();
			registerReceiver(psr,intentfilter); 
			status = SERVICE_INITED_STATUS;
		}
		super.onCreate();
	}
	@Override
	public void onDestroy()
	{
		// onDestroy undoes onCreate's registration and stops sensor delivery, then returns status
		// to DEINIT.
		unregisterReceiver(psr);
		sensormng.unregisterListener(this);
		status = SERVICE_DEINIT_STATUS;
		super.onDestroy();
	}
	@Override
	public void onStart(Intent intent,int startid)
	{
		super.onStart(intent, startid);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	public void serviceClear()
	{
		step_count = 0;
	}
	public void sendServiceStatus()
	{
		Intent intent = new Intent();
		intent.setAction("com.galnelor.pedometer.SERVICE_INFO");
		intent.putExtra("SERVICESTATUS", this.status);
		sendBroadcast(intent);
	}
	public void sendServiceRecordMode()
	{
		Intent intent = new Intent();
		intent.setAction("com.galnelor.pedometer.SERVICE_INFO");
		intent.putExtra("SERVICERECORDMOD", this.recordmod);
		sendBroadcast(intent);
	}
	/**
	 * SERVICESTART registers at game rate only when not already started, and SERVICESTOP acts only
	 * from the started state. So stopping a service that is merely INITED leaves its status
	 * unchanged.
	 */
	public void processControl(int ctrl)
	{
		switch(ctrl)
		{
		case SERVICESTART:
			if(status!=SERVICE_START_STATUS)
			{
				sensormng.registerListener(this,sensor, SensorManager.SENSOR_DELAY_GAME);
				status = SERVICE_START_STATUS;
			}
			break;
		case SERVICESTOP:
			if(status == SERVICE_START_STATUS)
			{
				sensormng.unregisterListener(this);
				status = SERVICE_STOP_STATUS;
			}
			break;
		case SERVICECLEAR:
			serviceClear();
			break;
		case SERVICEGETSTATUS:
			System.out.println("SERVICESTATUS请求!");
			this.sendServiceStatus();
			break;
		case SERVICERECODMOD:
			System.out.println("SERVICERECODMOD请求!");
			this.sendServiceRecordMode();
			break;
		case SERVICERUNMOD:
			System.out.println("设置为跑步模式");
			// Run mode pushes the shorter threshold into all three detectors immediately, without
			// recreating them.
			this.period_step = 100;
			step_detection_x.period_threshold = this.period_step ;
			step_detection_y.period_threshold = this.period_step ;
			step_detection_z.period_threshold = this.period_step ;
			this.recordmod = SERVICE_RUN_MOD;
			break;
		case SERVICEWALKMOD:
			System.out.println("设置为行走模式");
			this.period_step = 300;
			step_detection_x.period_threshold = this.period_step ;
			step_detection_y.period_threshold = this.period_step ;
			step_detection_z.period_threshold = this.period_step ;
			this.recordmod = SERVICE_WALK_MOD;
			break;
		}
	}
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		Intent intent = new Intent();
		int isstep_y;
		float filtervalue_x,filtervalue_y,filtervalue_z;
		float [] filtervalues = new float[3];
		// Each axis goes through its own filter, so their histories stay separate.
		filtervalue_x = filter_x.computeValue(event.values[0]);
		filtervalue_y = filter_y.computeValue(event.values[1]);
		filtervalue_z = filter_z.computeValue(event.values[2]);
		filtervalues[0] = filtervalue_x;
		filtervalues[1] = filtervalue_y;
		filtervalues[2] = filtervalue_z;
		// Rounds toward zero to two decimals before detection: 1.237 gives 123, then 1.23, and
		// -1.237 gives -1.23. Only the y result is kept.
		step_detection_x.isDetect((int)(filtervalue_x*100)/100.f );
		isstep_y = step_detection_y.isDetect((int)(filtervalue_y*100)/100.f );
		step_detection_z.isDetect((int)(filtervalue_z*100)/100.f );
        intent.setAction("com.galnelor.pedometer.SENSOR_CHANGEED");
        if(isstep_y==WaveDetecter.WAVE_BOTTOM)
        {
        	this.step_count++;
        	System.out.println("step count:"+this.step_count);
        }
		// A broadcast goes out when the y state changes, or when changed_count exceeds 5. After a
		// periodic send resets it to 0, the increment below makes it 1, so the sixth following
		// event sends again.
		if(isstep_y!=last_step_status || changed_count>5)
		{
			if(isstep_y!=last_step_status)
			{
				// Step status and count are included only on a state change; the periodic branch
				// sends the wave values alone.
				intent.putExtra("step_status", isstep_y);
				intent.putExtra("step_count", this.step_count);
				intent.putExtra("sensor_value", filtervalues);
			}
			if(changed_count>5)
			{
				intent.putExtra("sensor_value", filtervalues);
				changed_count = 0;
			}
			this.sendBroadcast(intent);
		}
		this.changed_count++;
		this.last_step_status = isstep_y;
	}

}
