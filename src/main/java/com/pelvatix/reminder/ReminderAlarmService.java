package com.pelvatix.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

//
// This class provides interface to other classes in the application
// This class provides service to set and cancel a reminder notification
// This class use AlarmManager to schedule or cancel a reminder notification
// The reminders are cached in the cache file of the application
//
public class ReminderAlarmService {

	private static final String CLASSTAG = ReminderAlarmService.class.getSimpleName();

	private static final int EXPIRE_TIME = 1800000; //30 minutes
	// NOTIFICATION_ID_MAX and NOTIFICATION_ID_MIN are defined for generating unique notification ID
	private static final int NOTIFICATION_ID_MAX = 999999; 
	private static final int NOTIFICATION_ID_MIN = 1; 

	private static final String CACHE_DIR = ".cache";
	private static final String CACHE_FILENAME = "reminder.cache";
	// mReminderList is to cache reminders
	private static HashMap<String, Reminder> mReminderList;
	// mCachePath is the full name of cache file
	private static String mCachePath = null;
	// mCurrentID is used to generate unique notification ID.
	private static int mCurrentID = 0;
	// mContext must be set to set/cancel a reminder notification
	private static Context mContext;
	private static ReminderAlarmService theInstance = null;
	
	//
	// The class is SINGLETON class.
	// It is OK to use a global variable 'theInstance' to store the instance of the class.
	// The application should call this API to get the instance of the class ReminderAlarmService
	// 
	public static ReminderAlarmService getInstance(Context context) {
		mContext = context;
		if (theInstance == null) {
			theInstance = new ReminderAlarmService();
			if (theInstance == null)
				Log.w(CLASSTAG, "Failed to create the object of ReminderAlarmService");
		}
		return theInstance;
	}

	//
	// This function re-schedules the cached reminders,
	// e.g. when the phone boots up
	//
	public void resumeAllReminders() {
		if (mReminderList == null || mReminderList.isEmpty()) {
			getAll();
		}
		for (Reminder reminder : mReminderList.values()) {
			scheduleReminder(reminder);
		}
	}

	//
	// This function init the static variables, create the cache dir and load old reminders.
	//
    public ReminderAlarmService() {
    	String cachedir ;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	cachedir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + CACHE_DIR;
        } else {
        	cachedir = mContext.getFilesDir().getAbsolutePath() + File.separator + CACHE_DIR;
        }

        File dirF = new File(cachedir);
        if(!dirF.exists()) {
        	if (dirF.mkdir()) {
                Log.v(CLASSTAG, "Cache dir created: " + cachedir);
        	} else {
                Log.v(CLASSTAG, "Failed to create Cache dir: " + cachedir);
        	}
        } else {
            Log.v(CLASSTAG, "Cache dir existing: " + cachedir);
        }

        //Get the cache file path
        mCachePath = cachedir + File.separator + CACHE_FILENAME;

        // Create the HashMap to store the reminders
        mReminderList = new HashMap<String, Reminder>();
        if(mReminderList == null) {
            Log.e(CLASSTAG, "Faild to create HashMap<String, Reminder> object");
        } else {
            getAll();
        }
    }

	//
	// This function set a reminder by following the input paramaters
	// 
    public int setReminder(Context context, String key, String notifMsg1, String notifMsg2, long startTime, int minsAdvance, String Uri) {
    	int ret = 0; //success	

    	//
    	// Convert the startTime to Date+time
    	//
		Calendar stbCal = Calendar.getInstance();
		stbCal.setTimeInMillis(startTime);
		Date date = stbCal.getTime();

		//
		// Convert startTime (date+time) to Calendar, and subtract minsAdvance to compute reminderTime
		//
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if(Constants.LOG_D)	Log.v(CLASSTAG, "setReminder()-startTime:" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
		cal.add(Calendar.MINUTE, -minsAdvance);
		long reminderTime = cal.getTimeInMillis(); //expected reminder time
		if(Constants.LOG_D)	Log.v(CLASSTAG, "setReminder()-reminderTime:" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));


		//
		// Compare the currentTime with reminderTime. If the reminderTime is expired,
		// return -1 without scheduling a reminder
		//
		long currTime = System.currentTimeMillis(); //current time
		if(currTime > reminderTime) { //reminder time epxired.
			if(Constants.LOG_D)	Log.v(CLASSTAG, "setReminder()-reminder time expires. send reminder in 1 min");
			reminderTime = currTime + 1000*60;
			ret = -1;
			return ret;
		}

		//
		// Check whether there is the input reminderKey is already existing.
		// If it is existing, update the cache list and aassociate previous id to the new reminder
		// else, create a new reminder instance and new ID to the reminder
		//
		Reminder reminder;
		if(Constants.LOG_D) Log.v(CLASSTAG, "setReminder()-reminder list count: " + mReminderList.size());
		if(Constants.LOG_D) Log.v(CLASSTAG, "setReminder()-key: " + key);
		mContext = context;
		if(mReminderList.containsKey(key)) {
			reminder = mReminderList.get(key);
			reminder.notifMsg1 = notifMsg1;
			reminder.notifMsg2 = notifMsg2;
			reminder.reminderTime = reminderTime;
			reminder.reminderTimeInMins = minsAdvance;
			reminder.contentUri = Uri;
				
			if(Constants.LOG_D)	Log.v(CLASSTAG, "setReminder()-key already existing. NotifyID="+reminder.notifyID);
			
			mReminderList.put(reminder.key, reminder);
			saveAll(); //update the cache list
		} else {
			reminder = new Reminder(key, notifMsg1, notifMsg2, reminderTime, minsAdvance, getANotificationID(), Uri);

			if(Constants.LOG_D) Log.v(CLASSTAG, "setReminder()-key NOT existing. NotifyID="+reminder.notifyID);
			
			if(reminder != null) {
				mReminderList.put(reminder.key, reminder);
				append(reminder);
			}
		} 
		
		//start reminder alarm
		scheduleReminder(reminder);

		return ret;
	}

	//
	// This function calls AlarmManager.set() to schedule the reminder notification
	//
    private void scheduleReminder(Reminder reminder) {
		Intent intent = new Intent(mContext, ReminderAlarmReceiver.class);
		intent.putExtra("Key", reminder.key);
		intent.putExtra("ReminderTime", reminder.reminderTime);
		intent.putExtra("ReminderTimeInMins", reminder.reminderTimeInMins);
		intent.putExtra("NotificationID", reminder.notifyID);
		intent.putExtra("NotificationMsg1", reminder.notifMsg1);
		intent.putExtra("NotificationMsg2", reminder.notifMsg2);
		intent.putExtra("ContentUri", reminder.contentUri);

		PendingIntent sender = PendingIntent.getBroadcast(mContext, reminder.key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	am.set(AlarmManager.RTC_WAKEUP, reminder.reminderTime, sender);
	}

	//
	// This function remove a reminder notification
	// 
    public void removeReminder(String key) {
    	if(key != null) {
    		Reminder reminder = mReminderList.get(key);
    		deleteReminder(key);
    		//cancel the reminder
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (reminder != null) {
                mNotificationManager.cancel(reminder.notifyID);
            }
    	}
    }
    
    public void deleteReminder(String key) {
        Reminder reminder = mReminderList.get(key);
		mReminderList.remove(key);
		saveAll(); //update the cache list, so a reboot does not bring the reminder back

        if (reminder != null) {
            Intent intent = new Intent(mContext, ReminderAlarmReceiver.class);
            intent.putExtra("Key", reminder.key);
            intent.putExtra("ReminderTime", reminder.reminderTime);
            intent.putExtra("ReminderTimeInMins", reminder.reminderTimeInMins);
            intent.putExtra("NotificationID", reminder.notifyID);
            intent.putExtra("NotificationMsg1", reminder.notifMsg1);
            intent.putExtra("NotificationMsg2", reminder.notifMsg2);
            intent.putExtra("ContentUri", reminder.contentUri);

            PendingIntent sender = PendingIntent.getBroadcast(mContext, reminder.key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
		
    }
    
	//
	// This function check if a reminder is set or not
	// 
    public boolean isReminderSet(String key) {
    	return mReminderList.containsKey(key);
    }

    //
	// This function returns the minutes in advance of a reminder, or -1 if it is not set
	// 
    public long getReminderTime(String key) {
    	long reminderTimeMins = -1;
    	if(mReminderList.containsKey(key)) {
    		Reminder reminder = mReminderList.get(key);
    		reminderTimeMins = reminder.reminderTimeInMins;
    	}
    	return reminderTimeMins;
    }

	//
	// It is an internal function to get all reminders from the cache file into a cache list
	// This function only load reminders scheduled after current time - EXPIRE_TIME 
	//
    private void getAll() {

		long currTime = System.currentTimeMillis() - EXPIRE_TIME;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		
		mReminderList.clear();
		
		try {			
			Log.v(CLASSTAG, "ReminderAlarmService.getAll(): Cache path = " + mCachePath);
			File file = new File(mCachePath);
			if (!file.exists()) {
				Log.v(CLASSTAG, "ReminderAlarmService.getAll(): reminder cache file '"
									+ mCachePath + "' does not exist");
				return;
			} else {
				fis = new FileInputStream(mCachePath);
				ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!Reminder.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in reminder cache");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in reminder cache");
					}
				};
				Log.v(CLASSTAG, "ReminderAlarmService.getAll(): open reminder cache file for reading."); 
				
				Reminder reminder = null;
				Reminder nextReminder = null;
				while((nextReminder = (Reminder) ois.readObject()) != null) {
					Log.v(CLASSTAG, "ReminderAlarmService.getAll(): read one reminder ");
					reminder = nextReminder;
					if(currTime < reminder.reminderTime) { 
						//only load the reminder NOT passed EXPIRE_TIME
						mReminderList.put(reminder.key, reminder);
						if(mCurrentID < reminder.notifyID) mCurrentID = reminder.notifyID;
					}
				}
				ois.close();
				if(reminder != null) {
					mCurrentID = reminder.notifyID;//get current ID
				}
			}
			
		} catch (Exception e) {
			Log.e(CLASSTAG, "Problem serializing: " + e);
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			else if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	
	}

	//
	// This function saves all reminders into the cache file.
	// This function does not save reminders passed EXPIRE_TIME
	//
	private void saveAll() {
			
		long currTime = System.currentTimeMillis() - EXPIRE_TIME;
		ObjectOutputStream oos = null;

		try {			
			Log.v(CLASSTAG, "ReminderAlarmService.saveAll(): Cache path = " + mCachePath);
			File file = new File(mCachePath);
			FileOutputStream fos = new FileOutputStream(file, false);
			oos = new ObjectOutputStream(fos);
			
			for(Reminder reminder : mReminderList.values()) {
				if(currTime < reminder.reminderTime) { 
					//only save the reminder NOT passed EXPIRE_TIME
					oos.writeObject(reminder);
					oos.flush();
					Log.v(CLASSTAG, "ReminderAlarmService.saveAll(): save a reminder ");
				}
			}
			oos.close();
		} catch (Exception e) {
			Log.e(CLASSTAG, "Problem serializing: " + e);
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	//
	// This function is to append a reminder to the file.
	// 
    private void append(Reminder reminder) {
		
		ObjectOutputStream oos = null;

		try {			
			Log.v(CLASSTAG, "ReminderAlarmService.append(): Cache path = " + mCachePath);
			File file = new File(mCachePath);
			boolean bAppend = true;
			if (!file.exists()) {
				bAppend = false;
			} 
			
			FileOutputStream fos = new FileOutputStream(mCachePath, bAppend);
			
			if (bAppend) {
				// the file already has a stream header, so getAll() can read it as one stream
				oos = new ObjectOutputStream(fos) {
					@Override
					protected void writeStreamHeader() throws IOException {
						reset();
					}
				};
			} else {
				oos = new ObjectOutputStream(fos);
			}
			oos.writeObject(reminder);
			oos.flush();
			oos.close();

		} catch (Exception e) {
			Log.e(CLASSTAG, "Problem serializing: " + e);
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	//
	// This function is to generate unique NotificationID
	// 
	private static int getANotificationID() {
		mCurrentID++;
		if(mCurrentID > NOTIFICATION_ID_MAX) 
			mCurrentID = NOTIFICATION_ID_MIN;
		return mCurrentID;
	}
}
