/*
 * Runs downloads in a foreground service that is started by intents carrying url, name, type and
 * path extras. Each start command either stops the service, when its stop extra is true, or
 * launches a star_download task. That task hands a DownloadTask to DownloadTaskManager with a
 * DownloadNotificationListener attached. While running, the service keeps an ongoing,
 * minimum-priority notification, and it cannot be bound.
 */
package com.mivavik.udm.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mivavik.udm.DownloadTestActivity;
import com.mivavik.udm.R;
import com.mivavik.udm.listener.DownloadNotificationListener;
import com.mivavik.udm.listener.DownloadTaskManager;
import com.mivavik.udm.log.mConstant;
import com.mivavik.udm.model.DownloadTask;

public class DownloadService extends Service{
	Context mContext;	
	String mName = null, mUrl = null, mType = null, mPath = mConstant.SDCARD;
	boolean stop = false;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mContext = this;
		// Every command overwrites these fields, and star_download copies them when it is
		// constructed inside this call, so each task sees only the values of its own command.
		mUrl = intent.getStringExtra(Url);
		mName = intent.getStringExtra(Name);
		mType = intent.getStringExtra(Type);
		mPath = intent.getStringExtra(Path);
		// A true stop extra ends the service before any field check or foreground call, and
		// START_NOT_STICKY means this command is not redelivered.
		stop = intent.getBooleanExtra("stop", false);
		if(stop){
			stopSelf();
			return START_NOT_STICKY;
		}
		// Type is checked here, while the task itself checks only url and name; a missing extra
		// skips the download but still puts the service in the foreground.
		if(!(mUrl == null || mName == null || mType==null))
			new star_download().execute();
		startForeground(111, createNotification());
		// If the system kills the service, the last intent is delivered again, so onStartCommand
		// runs once more with the same extras.
		return START_REDELIVER_INTENT;
	}
	
	public static final String Url = "url";
	public static final String Name = "name";
	public static final String Type = "type";
	public static final String Path = "path";
	
	public class star_download extends AsyncTask<Void, Void, Void>{
		// Copies taken when the command arrives, so a later command can't change this download.
		String mName = DownloadService.this.mName, mUrl = DownloadService.this.mUrl,
				mType = DownloadService.this.mType, mPath = DownloadService.this.mPath;

		@Override
		protected Void doInBackground(Void... arg0) {
			try{
				if(!(mUrl==null || mName==null)){
					// The saved file name joins name and type with a dot, so name "a" and type
					// "zip" give "a.zip"; the bare name is also passed as the fourth argument.
					DownloadTask mdownloadTask = new DownloadTask(mUrl, mPath, mName + "."+mType, 
														mName, null);	
					// The listener is registered before startDownload is called, so it is in place
					// from the start of the download.
					DownloadTaskManager.getInstance(mContext).registerListener(mdownloadTask, 
							new DownloadNotificationListener(mContext, mdownloadTask));
					DownloadTaskManager.getInstance(mContext).startDownload(mdownloadTask);
				}
			}
			catch (Exception e) {
				
			}
			 
			return null;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	private Notification createNotification(){
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
	    notificationBuilder.setWhen(System.currentTimeMillis())
	    				   .setSmallIcon(R.drawable.appicon_128)
	    				   .setContentTitle("UDM is active")
	    				   .setOngoing(true)
	    				   .setPriority(Notification.PRIORITY_MIN)
	    				   .setCategory("service");
	    
        Intent notifyIntent = new Intent(this, DownloadTestActivity.class);
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                this, 
                0,
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
	    notificationBuilder.setContentIntent(notifyPendingIntent);
	    return notificationBuilder.build();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
