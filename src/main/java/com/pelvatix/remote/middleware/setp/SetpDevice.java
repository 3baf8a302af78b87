/*
 * Represents one connected set-top box over a TCP socket. It builds SETP packets and sends them,
 * passes received packets on to a SetpDeviceEvents listener, and runs a heartbeat thread that
 * disconnects after repeated missed replies. Every command sender follows the same pattern: clear
 * the shared Setp heartbeat-send flag, create a packet, copy the cached from/to addresses and
 * Setp.digest into its header, set the command fields and send, then set the flag again. Clearing
 * the flag makes the heartbeat thread idle during the send, so heartbeats do not interleave with
 * commands. The address arrays are built once in the constructor, so a device created without a
 * socket or ip cannot send commands that fill the header.
 */
package com.pelvatix.remote.middleware.setp;

import com.pelvatix.remote.middleware.gedp.Gedp;
import com.pelvatix.remote.middleware.setp.command.SetpCallEventCommands;
import com.pelvatix.remote.middleware.setp.command.SetpCommands;
import com.pelvatix.remote.middleware.setp.command.SetpErrorCommands;
import com.pelvatix.remote.middleware.setp.command.SetpKeypadEventCommands;
import com.pelvatix.remote.middleware.setp.command.SetpRemoteControlCommands;
import com.pelvatix.remote.middleware.setp.data.SetpAuthenticateRequestData;
import com.pelvatix.remote.middleware.setp.data.SetpDeviceInfoData;
import com.pelvatix.remote.middleware.setp.data.SetpFiosTvInfoData;
import com.pelvatix.remote.middleware.setp.packet.SetpPacket;

import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

/*
 * This class represents the Setp remote device object. 
 */

public class SetpDevice implements SetpCommands, SetpRemoteControlCommands, SetpCallEventCommands, SetpGlobal, SetpErrorCommands, SetpKeypadEventCommands
{
	//Setps Device Object Members
	String deviceMac;
	String TAG = "SetpDevice: ";
	
	/**
	 * uid and pwd are copied from the constructor only when both are given; otherwise both stay
	 * null.
	 */
	public String ip, uid, pwd, authInfo;
	public String mac;
	public String deviceName;
	public int port;
	public Socket socket;
	
	public SetpDeviceInfoData deviceInfo;
	
	//Global flags etc
	SetpDeviceEvents events = new DummySetpDeviceEvents(); // default events object for the device. 
	/**
	 * One permit with fairness, so callers waiting in acquireLock get the device in arrival order.
	 */
	private Semaphore deviceLocks = null;
	int timeStampInAuthRequest = 0;
	/**
	 * Set by closeConnection. The heartbeat loop reads it only at the top of each pass, so the
	 * thread ends after any sleep already in progress.
	 */
	public volatile boolean isStopHeartBeat = false;
	/**
	 * Cleared by sendHeartBeatCommand. The heartbeat thread reads it 10 seconds after each send
	 * and counts a miss if it is still false.
	 */
	boolean heartBeatResponse = false;
	private int statsFlag = 0;
	/**
	 * Number of consecutive missed heartbeats. It is reset to zero on a reply or when the
	 * disconnect fires.
	 */
	public int retryHeartBeatCount=0;
	
	/**
	 * Six-byte forms of the local socket address and the remote ip. They are built once and copied
	 * into every header that fillSetpHeader fills.
	 */
	byte[] fromInfo=null;
	byte[] toInfo=null;

	private long SETPDEVICE_TIMEOUT=180000;
	/**
	 * Either sock or ip may be null, but then the matching address array stays null, and every
	 * sender that calls fillSetpHeader needs both arrays.
	 */
	public SetpDevice(String uid, String pwd, Socket sock, String ip, int port, String mac, String dev_name)
	{
		if (ip != null)
			this.ip = new String(ip);

		this.port = port;

		if (uid != null && pwd != null){
			this.uid = new String(uid);
			this.pwd = new String(pwd);
		}

		this.socket = sock;
		this.mac = mac;
		this.deviceName = dev_name;
		
		if(socket !=null){
			// The local end of the socket becomes the from field of outgoing headers.
			fromInfo = getIpInBytes(sock.getLocalAddress().getHostAddress());
		}
		if(ip !=null){
			toInfo = getIpInBytes(ip);
			}
		deviceLocks = new Semaphore( 1, true );
		if((deviceLocks == null) && (Setp.DEBUG)){
			System.out.println(TAG + "new Semaphore failed in SetpDevice Constructor \n");
			}
		deviceInfo=null;
	}
	
	public void setTimeout(long timeout)
	{
		// Zero or negative values are ignored, which keeps the previous timeout (180000 ms by
		// default).
		if(timeout > 0)
		{
			this.SETPDEVICE_TIMEOUT=timeout;
		}
	}
	public final long getTimeout()
	{
		return SETPDEVICE_TIMEOUT;
	}
	/**
	 * Blocks until the single permit is free. It returns false only when interrupted; in that case
	 * no permit was taken, so the caller must not call releaseLock.
	 */
	public boolean acquireLock()
	{
		boolean ret = true;
		try{
			deviceLocks.acquire();
		}catch(InterruptedException e){e.printStackTrace(); ret = false; }
		return ret;
	}
	/**
	 * Always returns true. Each call must follow a successful acquireLock, because an extra
	 * release adds a second permit and lets two holders in at once.
	 */
	public boolean releaseLock()
	{
		try{
			deviceLocks.release();
		}catch(Exception e){e.printStackTrace(); }
		return true;
	}

	// Function to register events interface of the device
	public void registerEvents(SetpDeviceEvents events)
	{
		this.events = events;
	}

	/**
	 * Copies element by element into the packet's own header arrays instead of sharing them, so
	 * later edits to a packet cannot change the cached addresses or Setp.digest. Each packet array
	 * must be at least as long as its source.
	 */
	private void fillSetpHeader(SetpPacket pkt)
	{
		// copy from, to and auth info into the packet header
		byte[] from = fromInfo;
		byte[] to = toInfo;
		int i =0;

		for(i =0; i< from.length; i++)
			pkt.fromInfo[i] = from[i];
		for(i = 0; i < to.length; i++)
			pkt.toInfo[i] = to[i];
		for(i = 0; i < Setp.digest.length; i++)
			pkt.authInfo[i] = Setp.digest[i];
	}


	private byte[] getIpInBytes(String ipAddress) 
	{
		byte[] ipAsBytes = new byte[6];
		int index = 0;
		int fromIndex=0;
		while (true) {
			int indexOfDot = ipAddress.indexOf('.', fromIndex);
			if (indexOfDot == -1) {
				String substring = ipAddress.substring(fromIndex);
				ipAsBytes[index] =(byte) Integer.parseInt(substring);
				break;
			} else {
				String substring = ipAddress.substring(fromIndex, indexOfDot);
				ipAsBytes[index] = (byte) Integer.parseInt(substring);
				fromIndex = indexOfDot + 1;
				index++;
			}
		}
		return ipAsBytes;
	}


	/**
	 * Sends the key as a one-byte sub-command with no payload, so keys outside the byte range keep
	 * only their low eight bits. The result is whatever Setp.sendSetpPacket reports.
	 */
	public boolean sendTvRemoteCmd(int key){
		Setp.getSetpObject().setSendHeartBeatFlag(false);
		SetpPacket pkt = Setp.createSetpPacket(); 
		boolean toRet=false;
		fillSetpHeader(pkt); 
		pkt.timeStamp = pkt.getTimeStamp();
		pkt.cmd=SETP_COMMAND_REMOTECONTROLREQUEST;
		pkt.subCommand=(byte)key;
		pkt.payloadLen=0; // no payload required
		toRet=Setp.sendSetpPacket(socket,pkt);
		Setp.getSetpObject().setSendHeartBeatFlag(true);
		return toRet;
	}
	
	/**
	 * Sends the request with sub-command 1 and ignores the send result. onSetpPacketReceived
	 * handles a packet with the same command and sub-command 2 by parsing it and calling
	 * onFiosTvInfoReceived.
	 */
	public void sendFiosTvInfoCmd(){
		Setp.getSetpObject().setSendHeartBeatFlag(false);
		SetpPacket pkt = Setp.createSetpPacket(); 
		fillSetpHeader(pkt); 
		pkt.timeStamp = pkt.getTimeStamp();
		pkt.cmd=-52;
		pkt.subCommand=1;
		pkt.payloadLen=0; // no payload required
		Setp.sendSetpPacket(socket,pkt);
		Setp.getSetpObject().setSendHeartBeatFlag(true);
	}
	
	public boolean sendKeypadStateCmd(int keyState){
		// Sub-command 1 shows the keypad and 2 hides it
		boolean toRet=false;
		Setp.getSetpObject().setSendHeartBeatFlag(false);
		SetpPacket pkt = Setp.createSetpPacket();
		 fillSetpHeader(pkt);
		 pkt.timeStamp = pkt.getTimeStamp();
		 pkt.cmd=SETP_COMMAND_KEYPADEVENT;
		// The heartbeat flag is restored on this early return too. Otherwise the heartbeat thread
		// would stay idle in 200 ms polls.
		if((keyState != 1) && (keyState != 2)) {
			Setp.getSetpObject().setSendHeartBeatFlag(true);
			return toRet;
		}
		 if(keyState == 1 )
			pkt.subCommand=1;
		else 
			pkt.subCommand=2;
		 pkt.payloadLen=0; // no payload required for keypad state 
		 pkt.payload=null;
		 toRet=Setp.sendSetpPacket(socket,pkt);
		 Setp.getSetpObject().setSendHeartBeatFlag(true);
		 return toRet;
		}
	
	/**
	 * Same pattern as sendTvRemoteCmd but with its own command code; keyCmd is also cut to its low
	 * eight bits.
	 */
	public boolean sendKeypadCmd(int keyCmd)
	{
		Setp.getSetpObject().setSendHeartBeatFlag(false);
		SetpPacket pkt = Setp.createSetpPacket(); 
		fillSetpHeader(pkt);
		pkt.cmd = SETP_COMMAND_KEYPADCONTROLREQUEST;
		pkt.subCommand = (byte)keyCmd; 
		pkt.timeStamp = pkt.getTimeStamp();
		pkt.payload=null;
		pkt.payloadLen=0;
		boolean toRet = Setp.sendSetpPacket(socket, pkt);
		Setp.getSetpObject().setSendHeartBeatFlag(true);
		return toRet;
	}
	
	/**
	 * The Gedp payload is built with the same timestamp as the packet header, so header and
	 * payload carry one time value. The payload length is taken from the generated array.
	 */
	public boolean sendKeyboardEventCommand(byte keyEvent, byte keycode){
		 Setp.getSetpObject().setSendHeartBeatFlag(false);
		 SetpPacket pkt = Setp.createSetpPacket(); 
		 fillSetpHeader(pkt); 
		 pkt.timeStamp = pkt.getTimeStamp();
		 pkt.cmd=-49;
		 Gedp gedp = new Gedp();
		 // data format 4 is used directly for keyboard events
		 pkt.payload=gedp.getGEDPPacket((byte) 4, keyEvent, keycode, pkt.timeStamp);
		 pkt.payloadLen=pkt.payload.length;
		 boolean toRet=Setp.sendSetpPacket(socket,pkt);
		 Setp.getSetpObject().setSendHeartBeatFlag(true);
		 return toRet;
		}

	/**
	 * The digest computed in onSetpPacketReceived travels in the payload, while the header's
	 * authInfo is still filled from Setp.digest. The send result is ignored.
	 */
	void sendAuthenticateResponseCmd(byte[] digest)
	{
		Setp.getSetpObject().setSendHeartBeatFlag(false);
		SetpPacket pkt = Setp.createSetpPacket(); //Allocate new Packet Object
		fillSetpHeader(pkt); //fill from + to + authinfo of this packet's header
		pkt.timeStamp = pkt.getTimeStamp();
		pkt.cmd = SETP_COMMAND_AUTHENTICATERESPONSE;
		SetpAuthenticateRequestData authenticateData = new SetpAuthenticateRequestData(digest, false);
		pkt.payload = authenticateData.getDataAsByteArray();
		pkt.payloadLen = pkt.payload.length;
		Setp.sendSetpPacket(socket,pkt);
		Setp.getSetpObject().setSendHeartBeatFlag(true);
	}

	//Processes a received packet on the device object and generates events

	void onSetpPacketReceived(SetpPacket pkt)
	{
		String input2Digest;
		byte[] digest;
		
		// Packets that arrive after closeConnection are dropped here, so a closed device raises no
		// events.
		if (socket.isClosed()){
			if(Setp.DEBUG)
				System.out.println("SetpDevice: onSetpPacketReceived: socket is closed"); 
			return;
			}
		// The code acts on only four commands: authenticate requests, TV-info replies, device-info
		// replies and physical remote events. Other recognised commands are only logged, and
		// commands 20 and 22 are ignored.
		if(pkt.cmd==SETP_COMMAND_AUTHENTICATERESPONSE){
			if(Setp.DEBUG)
				System.out.println("SetpDevice: onSetpReceived: Authenticate response is received");
		}else if(pkt.cmd==SETP_COMMAND_GENERALRESPONSE){
			if(Setp.DEBUG)
				System.out.println("SetpDevice: onSetpPacketReceived: General response is received");
		}else if(pkt.cmd==SETP_COMMAND_AUTHENTICATEREQUEST){
			if(Setp.DEBUG)
			System.out.println("SetpDevice: onSetpPacketReceived: Authenticate Request is received");
		 if(Setp.DEBUG)
				System.out.println("SetpDevice: onSetpPacketReceived: connected STB: "+Setp.uid);
		 //digest input is uid, pwd and timeStamp concatenated
		    input2Digest = Setp.uid+Setp.pwd+pkt.timeStamp;
			 // The digest is computed from the Setp-wide uid and pwd, not this device's fields,
			 // joined as text with the request's timestamp. Each request timestamp therefore
			 // produces a different response.
			 digest = Setp.getValidDigestValue(input2Digest);
			 sendAuthenticateResponseCmd(digest);
		}else if(pkt.cmd==-52){
			if(Setp.DEBUG)
				System.out.println("SetpDevice: onSetpPacketReceived: FiosTvInfo response is received");
			// Only sub-command 2 carries the info payload; other sub-commands of this command
			// produce no event.
			if(pkt.subCommand == 2){
				 SetpFiosTvInfoData fiosInfo = new SetpFiosTvInfoData(pkt.payload);
				 events.onFiosTvInfoReceived(fiosInfo.widgetInfo, fiosInfo.vodInfo, fiosInfo.dvrInfo, fiosInfo.channelInfo,fiosInfo.tunerCount);
			}
		}else if((pkt.cmd==SETP_COMMAND_FILEDISPLAYRESPONSE)||(pkt.cmd==SETP_COMMAND_GTPRESPONSE)){
			// no action for these commands
		}else if(pkt.cmd==SETP_COMMAND_DEVICEINFORESPONSE){
			if(Setp.DEBUG)
				System.out.println("SetpDevice: onSetpPacketReceived: DeviceInfo response is received");
			 // The parsed info is kept in deviceInfo for later reads. The reported address is
			 // decoded from the packet's from field, not taken from this.ip.
			 deviceInfo = new SetpDeviceInfoData(pkt.payload);
			 events.onDeviceInfoReceived(getIpFromBytes(pkt.fromInfo),deviceInfo.getDeviceName(),deviceInfo.getMacAddress(),deviceInfo.getSoftwareVersion(),deviceInfo.getDeviceModel(),deviceInfo.getInternalStorage(),deviceInfo.getExternalStorage(),deviceInfo.getDeviceType());
		}else if(pkt.cmd==SETP_COMMAND_PHYSICALREMOTEACTIVITYREQUEST){
			if(Setp.DEBUG)
				System.out.println("SetpDevice: onSetpPacketReceived: Physical Remote Event Received");
			// The sub-command byte is widened with its sign, so values above 127 reach the
			// listener as negative numbers.
			events.onPhysicalRemoteEvent(pkt.subCommand, deviceName);
		}else{
			if(Setp.DEBUG)
				System.out.println("Invalid cmd in response");
		}
		}

	
	private String getIpFromBytes(byte[] ipInBytes) {
		// two trailing zero bytes mean a 4-byte address
		int ipLen=6;
			
		if(ipInBytes[4]==0 && ipInBytes[5]==0)
				ipLen = 4;
		StringBuffer ip = new StringBuffer();
		ip.append(unsignedByteToInt(ipInBytes[0]));
		for (int i = 0; i < ipLen-1; i++) {
			ip.append("." + unsignedByteToInt(ipInBytes[i + 1]));
		}

		return ip.toString();
		}
	
	
	/* Method to convert an unsigned byte to int. */
	private int unsignedByteToInt(byte b) {
		// Masking keeps the low eight bits, so -64 becomes 192 instead of staying negative.
		return b & 0xFF;
	}
	
	//Function to start the heart beat thread for this device.

	void startHeartBeatThread()
	{
		// After a 3-second start delay, the thread polls every 200 ms while the send flag is off
		// or the pause flag is on. Otherwise it sends a heartbeat, sleeps 10 seconds, and then
		// checks heartBeatResponse.
		Thread heartBeatThread = new Thread() 
		{
			public void run()
			{
				Calendar.getInstance();
				try 
				{
					Thread.sleep(3000); //Delay 3 seconds initially
					while(!isStopHeartBeat)
					{
						if((Setp.getSetpObject().getSendHeartBeatFlag()==false)||(Setp.getSetpObject().getPauseHeartBeatFlag()==true)){
							if(Setp.DEBUG)
								System.out.println(TAG+"startHeartBeatThread: toSendHeartBeat is false, sleeping for 200ms");
							Thread.sleep(200);
							}else{
							//time to send a heartbeat message
								sendHeartBeatCommand(); // send a heart beat command to device
								if(Setp.DEBUG)
									System.out.println(TAG+"startHeartBeatThread: Heart beat cmd is sent##################");
								Thread.sleep(10000); // sleep for 10s
								if(heartBeatResponse == false){
									// The count is raised only after this test, so the disconnect
									// comes on the sixth consecutive miss: misses one to five
									// raise it from 0 to 5, and the next miss finds 5.
									if(retryHeartBeatCount >= 5){
										retryHeartBeatCount =0;
										if(Setp.DEBUG)
											System.out.println(TAG + "startHeartBeatThread: Heart Beat response is false");
										Setp.eventsObj.onHeartBeatNotReceived();
										// The Setp-wide listener is notified first, then the
										// device is disconnected and the thread ends, so no
										// further heartbeats are sent.
										SetpManager.getSetpManager().disconnectStbDevice();
										return;
									}
									if(Setp.DEBUG)
										System.out.println(TAG + "startHeartBeatThread: heartbeat failed, count " + retryHeartBeatCount);
									retryHeartBeatCount++;
								}else
									retryHeartBeatCount=0;
							}//end of else of toSendHeartBeat
					} // end of while 
					if(Setp.DEBUG)
						System.out.println(TAG+"startHeartBeatThread: Stop Heart Beat Thread Flag is true");
					return;
				}catch(Exception e){
					if(Setp.DEBUG)
						e.printStackTrace();
				}
			} // end of run()
		};

		heartBeatThread.start();
	}




	/**
	 * Stops the heartbeat loop before closing the socket. onSetpPacketReceived then drops any
	 * packet that still arrives.
	 */
	public void closeConnection()
	{
		isStopHeartBeat = true;
		if(Setp.DEBUG)
			System.out.println(TAG+"closeConnection: Stop Heart beat is Called");
		try { socket.close(); }
		catch(Exception e){if(Setp.DEBUG)e.printStackTrace();}
	}


	/**
	 * Unlike the other senders, it skips fillSetpHeader and leaves the heartbeat-send flag alone.
	 * It clears heartBeatResponse after sending, so the thread's next check counts a miss unless
	 * the field is set true again first.
	 */
	public void sendHeartBeatCommand() 
	{
		SetpPacket pkt = Setp.createSetpPacket(); 
		pkt.timeStamp = pkt.getTimeStamp();
		pkt.cmd = SETP_COMMAND_HEARTBEATREQUEST ;
		pkt.payloadLen = 0 ;
		Setp.sendSetpPacket(socket, pkt);
		heartBeatResponse = false;
		if(Setp.DEBUG)
			System.out.println("Heart beat command is sent");
	}

	/**
	 * Default listener with empty methods, so onSetpPacketReceived can call events without a null
	 * check until registerEvents replaces it.
	 */
	private class DummySetpDeviceEvents implements SetpDeviceEvents
	{
		public void onGTPError() {}
		public void onTimeOut() {}
		public void onPhysicalRemoteEvent(int event, String deviceName){
		}

		@Override
		public void onWidgetResponseReceived(int[] WidgetId, int[] WidgetLogo,
				String[] widgetName, String[] widgetDes,
				int[] isPassWordProtected) {
			
		}

		@Override
		public void onCategoryResponseReceived(byte[] deviceCategoryId,
				String[] deviceCategoryName) {
			
		}

		@Override
		public void onChannelResponseReceived(short[] noOfChannelInCategory,
				short[] channelNumber, String[] channelName, int[] channelLogo) {
		}


		@Override
		public void onDeviceInfoReceived(String Ip, String deviceName,
				String macAddress, String softwareVersion,
				String devicemodel, String internalStorage,
				String externalStorage, int deviceType) {
			
		}

		@Override
		public void onFiosTvLaunchVODResponseReceived(short reponseLaunchVOD) {
			
		}

		@Override
		public void onFiosTvInfoReceived(String widgetInfo, String vodInfo,
				String dvrInfo, String channelInfo, int tunerCount) {
			
		}

		@Override
		public void onCancelTransferReceived(int fileId) {
			
		}

		@Override
		public void onFiosTvLaunchDVRResponseReceived(short reponseLaunchDVR) {
			
		}

		@Override
		public void onWidgetCategoryResponseReceived(byte[] NoOfwidgetInCategory,
				String[] widgetCategoryName) {
			
		}

		@Override
		public void onGeneralResponseReceived() {
			
		}
		
	}
}
