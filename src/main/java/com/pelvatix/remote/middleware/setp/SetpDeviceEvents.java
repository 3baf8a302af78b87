/*
 * Callback interface that SetpDevice reports to after it decodes incoming packets, for device
 * info, TV info and physical remote events. A listener is attached with SetpDevice.registerEvents.
 * Implementations must provide every method, even unused ones, as the device's default empty
 * listener does.
 */
package com.pelvatix.remote.middleware.setp;

public interface SetpDeviceEvents 
{
	//callbacks for device related events
	public void onGTPError();
	public void onTimeOut();
	/**
	 * event is the received sub-command byte sign-extended to int; deviceName is the name given to
	 * the device's constructor.
	 */
	public void onPhysicalRemoteEvent(int event, String deviceName);
	
	public void onWidgetResponseReceived(int[] widgetId, int[] widgetLogo,
			String[] widgetName, String[] widgetDes, int[] isPassWordProtected);
	
	public void	onChannelResponseReceived(short[] channelNumber, short[] channelId,
			String[] channelName,  int[] channelLogo);

	
	public void onDeviceInfoReceived(String Ip,
			String deviceName, String macAddress, String softwareVersion,
			String devicemodel, String internalStorage, String externalStorage,
			int deviceType);
	
	public void onFiosTvInfoReceived(String widgetInfo, String vodInfo,
			String dvrInfo, String channelInfo, int tunerCount);
	
	public void onFiosTvLaunchVODResponseReceived(short vodState);

	public void onCategoryResponseReceived(byte[] channelcategoryId,
			String[] channelcategoryName);

	public void onCancelTransferReceived(int fileId);
	
	public void onFiosTvLaunchDVRResponseReceived(short DVRResponse);
	
	public void onWidgetCategoryResponseReceived(byte[] widgetCategoryId,
			String[] widgetCategoryName);
	
	public void onGeneralResponseReceived();

   }
