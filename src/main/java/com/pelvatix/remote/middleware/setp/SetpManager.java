/*
 * Wraps one Setp session to a single set-top box behind a process-wide singleton and reports
 * progress to a caller-supplied Handler. Each message has what set to SETP_MANAGER_MESSAGE and
 * arg1 set to a status or error code. connectToSelectedStbDevice starts discovery on Setp, then
 * blocks until onDeviceDetected clears searchInProgress and stores the found device. The command
 * methods send through that device while holding its lock. The disconnect methods stop heartbeats,
 * close the device and drop the handler. setp_status is shared between the waiting caller and the
 * discovery callback.
 */
package com.pelvatix.remote.middleware.setp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvatix.remote.middleware.setp.command.SetpRemoteControlCommands;
import com.pelvatix.remote.middleware.setp.data.SetpDeviceInfoData;

import java.util.ArrayList;

public class SetpManager {

	public static final int SETP_STATUS_INIT = 100;
	public static final int SETP_STATUS_NOT_READY = 101;
	public static final int SETP_STATUS_SERVER_STARTED = 102;
	public static final int SETP_STATUS_SERVER_NOT_STARTED = 103;
	public static final int SETP_STATUS_SERVER_IN_AUTHENECTION = 104;
	public static final int STEP_STATUS_SERVER_AUTHENECTION_FAILED = 105;
	
	public static final int SETP_STATUS_READY = 999;
	
	public static final int SETP_STATUS_CONNECTION_FAILED = 900;
	public static final int SETP_STATUS_CONNECTION_SUCCESS = 901;
	
	
	
	
	public static final int SETP_COMMAND_ERROR_INVALID_CHANNEL_NUMBER = 1001;
	
	
	public static final int SETP_MANAGER_MESSAGE = 9999;
	
	static String CLASSTAG = SetpManager.class.getSimpleName() + " : ";
	
	private  Setp setpInstance ;
	
	/**
	 * Set by onDeviceDetected; null means no box is connected, and every command method checks
	 * this before sending.
	 */
	private SetpDevice setpDeviceWorker;
	
	private  int setp_status = SETP_STATUS_INIT;
	
	/**
	 * Set only when connect gets valid input and cleared on disconnect; while it is null, status
	 * messages are built but never sent.
	 */
	private  Handler msgHandler;
	private static SetpManager sManager;	
	private Message msgMessage;
 

	public static SetpManager getSetpManager() {
		return sManager;
	}
	
	/**
	 * The port is used only by the call that creates the instance; later calls return the existing
	 * manager whatever port they pass. The no-argument overload returns null until this has run
	 * once.
	 */
	synchronized public static SetpManager getSetpManager(int usersetpport) {
		if (sManager == null) {
			sManager = new SetpManager(usersetpport);
		}
		return sManager;
	}
	/**
	 * Passing this to Setp lets discovery and connection callbacks such as onDeviceDetected and
	 * onConnectionLost reach the manager.
	 */
	private SetpManager(int selectedSetpPort) {
		setp_status = SETP_STATUS_INIT;
		
		msgMessage = Message.obtain();
		msgMessage.what = SETP_MANAGER_MESSAGE;
		msgMessage.arg1 = SETP_STATUS_INIT;
		
		setpInstance = Setp.getSetpObject(selectedSetpPort, null, null, this);
		
	}
	

	public void setSETPStatus(int status) {
		setp_status = status;		
	}

	public int getSETPStatus() {
		return setp_status; 
	}

	/**
	 * A fresh Message is obtained on each call because a sent Message belongs to the queue and
	 * can't be reused. Exceptions from sending are swallowed, so status reporting never throws.
	 */
	private void sendStatusMessags(final int status) {

		msgMessage = Message.obtain();
		msgMessage.what = SETP_MANAGER_MESSAGE;
		msgMessage.arg1 = status;
		if (msgHandler != null) {
			try {
				msgHandler.sendMessage(msgMessage);
			} catch (Exception ex) {

			}
		}
	}

	public void connectToSelectedStbDevice(final Handler stbHandler, final String userSTBid)  {
		Log.d(CLASSTAG, "connectToSelectedStbDevice: Start ");
		// An empty id or a null handler sets NOT_READY, which reaches a listener only if a handler
		// from an earlier connect is still set.
		if (  userSTBid == null || userSTBid.length() < 1
				|| stbHandler == null) {
			setp_status = SETP_STATUS_NOT_READY;
			sendStatusMessags(setp_status);
		} else {
			msgHandler = stbHandler;
			ArrayList<String> lastconnectdeviceIdList = null;
			

			
			ArrayList<String> setupUsergivenLastConnectedID = new ArrayList<String>();	
			setupUsergivenLastConnectedID.add(userSTBid);
			
			lastconnectdeviceIdList = setupUsergivenLastConnectedID;
			
			// The flag must be raised before discovery starts; otherwise a quick onDeviceDetected
			// could clear it first and the loop below would never end.
			setSearchInProgress(true);
			
			setpInstance.startDeviceDiscovery(false, null, lastconnectdeviceIdList);
			
			// Polls once a second until onDeviceDetected clears the flag; if discovery never calls
			// back, this loop returns only when the waiting thread is interrupted.
			while(isSearchInProgress()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}			
			}	
				
			
			// When no device was found, the Handler gets arg1 900 (SETP_STATUS_CONNECTION_FAILED),
			// while the stored status becomes NOT_READY.
			if(setpDeviceWorker == null){
				setp_status = SETP_STATUS_NOT_READY;
				sendStatusMessags(SETP_STATUS_CONNECTION_FAILED);
			}
			else {
				setpInstance.connect(setpDeviceWorker);
				setp_status = SETP_STATUS_READY;			
				sendStatusMessags(setp_status);
			}
		}
	}
	
	public boolean isConnectedWithOneSTB(){
		
		return (setpDeviceWorker != null && setp_status == SETP_STATUS_READY);
	}
	
	public SetpDeviceInfoData getGetConnectedSTBInfo(){
		if(setpDeviceWorker != null && setp_status == SETP_STATUS_READY){
			return setpDeviceWorker.deviceInfo;
		}
	    return null;
	}

	/**
	 * Stops the device heartbeat before closing the connection, then flags Setp to pause and stop
	 * its own heartbeat and TCP reading. NOT_READY is sent before the handler is dropped, so the
	 * listener still hears about the disconnect.
	 */
	public void disconnectStbDevice() {
		if(setpDeviceWorker!=null){
			setpDeviceWorker.isStopHeartBeat = true;
			setpDeviceWorker.closeConnection();
			setpDeviceWorker = null;
		}
		setpInstance.isPauseHeartBeat = true;
		setpInstance.isStopHeartBeat = true;
		setpInstance.isSendHeartBeat = false;
		setpInstance.turnoffreadTCP();
		setp_status = SETP_STATUS_NOT_READY;
		sendStatusMessags(setp_status);
		msgHandler = null;
	}
	
	/**
	 * Same teardown as disconnectStbDevice, except the listener gets no status message.
	 */
	public void disconnectStbDeviceWithoutMessage() {
		if(setpDeviceWorker!=null){
			setpDeviceWorker.isStopHeartBeat = true;
			setpDeviceWorker.closeConnection();
			setpDeviceWorker = null;
		}
		setpInstance.isPauseHeartBeat = true;
		setpInstance.isStopHeartBeat = true;
		setpInstance.isSendHeartBeat = false;
		setpInstance.turnoffreadTCP();
		setp_status = SETP_STATUS_NOT_READY;
		msgHandler = null;
	}

	public void sendRemoteControlCommand(int cmdEvent) {
		Log.d(CLASSTAG, "sendRemoteControlCommand: ");
		final SetpDevice device = setpDeviceWorker;
		if (device == null) {
			setp_status = SETP_STATUS_NOT_READY;
			sendStatusMessags(setp_status);
		}
		else {
			
			// Holding the device lock keeps this send from interleaving with the other command
			// methods.
			device.acquireLock();
			
			device.sendTvRemoteCmd(cmdEvent);
			
			device.releaseLock();
		}
	}
	
	public void sendTuneChannelCommand(final int channelNumber){
		Log.d(CLASSTAG, "sendRemoteControlCommand: ");
		if(setpDeviceWorker == null){
			setp_status = SETP_STATUS_NOT_READY;
			sendStatusMessags(setp_status);
		}
		else {
			// Accepts 1 to 9999; any other value sends SETP_COMMAND_ERROR_INVALID_CHANNEL_NUMBER
			// and leaves the status unchanged. Each digit goes out as its own command in order, so
			// channel 105 sends 34, 43 and 38, then the closing command 13.
			if(channelNumber > 0 && channelNumber <= 9999){
				String channelNumberSting = channelNumber + "";
				
				char [] ch_Array = channelNumberSting.toCharArray();
				for(char ch : ch_Array){
					int val = Character.getNumericValue(ch);//0 to 9
					if (val == 0){
						sendRemoteControlCommand(SetpRemoteControlCommands.RC_KEY_0);						
					} else {
						// digits 1-9 map to consecutive remote key codes
						sendRemoteControlCommand((byte)val + 33);						
					}
				}				
				sendRemoteControlCommand(SetpRemoteControlCommands.RC_CONTROL_OK);
			} else {
				sendStatusMessags(SETP_COMMAND_ERROR_INVALID_CHANNEL_NUMBER);
			}
		}

	}
	
	public void sendKeypadCommand(final int keyValue) {
		Log.d(CLASSTAG, "sendsendKeypadCommand: ");
		if (setpDeviceWorker == null) {
			setp_status = SETP_STATUS_NOT_READY;
			sendStatusMessags(setp_status);
		}
		else {			
			setpDeviceWorker.acquireLock();
			
			setpDeviceWorker.sendKeypadCmd(keyValue);
			
			setpDeviceWorker.releaseLock();
			
		}
	}
	
	public void sendKeypadStateCmd(final int keyValue){
		Log.d(CLASSTAG, "sendKeypadStateCmd: ");
		if (setpDeviceWorker == null) {
			setp_status = SETP_STATUS_NOT_READY;
			sendStatusMessags(setp_status);
		}
		else {			
			setpDeviceWorker.acquireLock();
			
			setpDeviceWorker.sendKeypadStateCmd(keyValue);
			
			setpDeviceWorker.releaseLock();
			
		}
	}
	
	public void sendFiosTvInfoCmd(){
		Log.d(CLASSTAG, "sendFiosTvInfoCmd: ");
		if (setpDeviceWorker == null) {
			setp_status = SETP_STATUS_NOT_READY;
			sendStatusMessags(setp_status);
		}
		else {			
			setpDeviceWorker.acquireLock();
			
			setpDeviceWorker.sendFiosTvInfoCmd();
			
			setpDeviceWorker.releaseLock();
			
		}
	}

	
	/**
	 * A null or empty array records CONNECTION_FAILED and clears the device. Otherwise the loop
	 * leaves the last element as the device. Both branches clear the flag that releases the wait
	 * in connectToSelectedStbDevice.
	 */
	public void onDeviceDetected(final SetpDevice setpDeviceObject[]){
		if(setpDeviceObject == null || setpDeviceObject.length < 1){
			setp_status = SETP_STATUS_CONNECTION_FAILED;
			setpDeviceWorker = null;
			setSearchInProgress(false);
		}
		else{
			setp_status = SETP_STATUS_CONNECTION_SUCCESS;
			for(int i = 0; i < setpDeviceObject.length; i++){
				setpDeviceWorker = setpDeviceObject[i];
			}
			setSearchInProgress(false);		
		}		
		
	}
	/**
	 * A lost link gets the full teardown, so the listener receives NOT_READY; the address is not
	 * used.
	 */
	protected void onConnectionLost(String address) {
		
		disconnectStbDevice();
		
	}
	
	/**
	 * Synchronised together with the setter, so the polling thread sees the value the discovery
	 * callback writes.
	 */
	private synchronized boolean isSearchInProgress() {
		return this.searchInProgress;
	}

	private synchronized void setSearchInProgress(boolean stateValue) {
		this.searchInProgress = stateValue;
	}

	private boolean searchInProgress = false;
}
