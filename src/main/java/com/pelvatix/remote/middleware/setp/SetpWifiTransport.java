package com.pelvatix.remote.middleware.setp;

import android.util.Log;

import com.pelvatix.remote.middleware.setp.command.SetpCommands;
import com.pelvatix.remote.middleware.setp.data.SetpDeviceInfoData;
import com.pelvatix.remote.middleware.setp.data.SetpInitData;
import com.pelvatix.remote.middleware.setp.packet.SetpPacket;
import com.pelvatix.remote.middleware.setp.packet.SetpPacketHandler;
import com.pelvatix.remote.middleware.util.Utilities;
import com.pelvatix.thebe.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Transport layer class for SETP protocol < br />
 * This is included for implementation convenience <br />
 * This class will handle the following tasks - <br />
 * 1. Init command request and response in SETP <br />
 * 2. heart beat command request and response in SETP <br />
 * 3. Sending SETP Packets <br />
 * 4. Receiving SETP Packets <br />
 * 5. Notifying SETP to device connection broke event <br />
 */
public class SetpWifiTransport implements SetpCommands, SetpGlobal {

	String TAG = "SetpWifiTransport: ";
	/**
	 * Variable to hold the TCP port number.
	 */
	int port;
	/**
	 * Variable to hold the socket object.
	 */
	static volatile Socket mysocket = null;
	/**
	 * Socket List contains all the valid STBs.
	 */
	Socket[] socketList;
	/**
	 * Handler to process the Setp received from STB.
	 */
	SetpPacketHandler handler;
	static SetpWifiTransport transport;
	
	static boolean isDiscoveringSTB = false;
	static boolean isPreviousConnection = false;
	
	/**
	 * STB Id list for STBs that connected using SETP-WiFi.
	 */
	static ArrayList<String> inSetpWifiStbIdList= new ArrayList<String>();
	
	public static int iMatchedStbId = 0;
	
	private volatile boolean readTCPFlag;
	
	/**
	 * Constructor for WiFi Transport. 
	 * @param port TCP Port
	 */
	private SetpWifiTransport(int port) {
		this.port = port;
		this.handler = new DummyPacketHandler();
		
		readTCPFlag = false;
	}
	
	/**
	 * Method to set TCP reading flag.
	 * In Android, The TCP reading has done in another thread If it set.
	 * @param flag Value of the TCP flag
	 */
	public void setReadTCPFlag(boolean flag) {
		readTCPFlag = flag;
	}
	
	/**
	 * Method to create Wifi Transport Object.
	 * @param port TCP Port
	 * @return the SetpWifiTransport instance
	 */
	static SetpWifiTransport getWifiTransport(int port) {
		
		if(transport == null) {
			transport = new SetpWifiTransport(port);
		} 
		return transport;
	}
	
	/**
	 * This method will create TCP server socket and listen to the incoming connections.
	 */
	public void acceptSockets(ArrayList<String> stbIdList, boolean isPrevConnection)
	{
		try
		{
			// depend on stbID list, do for prevConnection and new connection
			if (stbIdList != null && stbIdList.size() > 0)
			{
				inSetpWifiStbIdList = stbIdList;
				isPreviousConnection = isPrevConnection;
			}
			
			// start to listen incoming connection
			new SetpServer().start();			
		}
		catch(Exception e){
		}		
	}
	
	/**
	 * Method is used to send the broadcast packet.
	 * @return 0
	 */
	public int sendBroadcastPacket(SetpPacket pkt)
	{
		try {
			isDiscoveringSTB = true;
			pkt.setBigendianByteOrder();
			pkt.setBroadcastOriginatorFlag();
			byte[] data = pkt.getDataAsByteArray();
			data[3] = 2;
			DatagramSocket udpSocket = new DatagramSocket();
			try {
				InetAddress addr = InetAddress.getByName(AppConfig.STB_DISCOVERY_HOST);
				DatagramPacket udpPacket = new DatagramPacket(data, data.length, addr, AppConfig.STB_DISCOVERY_PORT);
				udpSocket.send(udpPacket);
			} finally {
				udpSocket.close();
			}
			
			if(Setp.DEBUG)
			{
				System.out.println("Broadcast packet is sent");
			}
		} catch (Exception e) {
			if(Setp.DEBUG)
			{
				e.printStackTrace();
			}
		}
		
		return 0;
	}

	/** Method will send the broadcast packet to the STB IP Address
	 * @param pkt
	 * @param stbIP
	 */
	public void sendBroadcastPacketToSTB(SetpPacket pkt, String stbIP)
	{
		try {
			isDiscoveringSTB = true;
			pkt.setBigendianByteOrder();
			pkt.setBroadcastOriginatorFlag();
			byte[] data = pkt.getDataAsByteArray();
			data[3] = 2;
			DatagramSocket udpSocket = new DatagramSocket();
			try {
				InetAddress addr = InetAddress.getByName(stbIP);
				DatagramPacket udpPacket = new DatagramPacket(data, data.length, addr, 4538);
				udpSocket.send(udpPacket);
			} finally {
				udpSocket.close();
			}
			
			if(Setp.DEBUG)
			{
				System.out.printf(TAG + "sendBroadcastPacketToSTB: Broadcast packet is sent to ip : %s", stbIP);
			}
		} catch (Exception e) {
			if(Setp.DEBUG)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dummy method. No functionality has been added.
	 */
	public int sendSetpPacket(SetpPacket pkt)
	{
		return 0;
	}

	/**
	 * Method has to be called to register the UI application setp handlerL. The client application will get
	 * setp packets or setp connection notification through this listener.
	 * @param handler Application handler
	 */
	public void registerPacketHandler(SetpPacketHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * This method will send a setp packet through wifi socket connection
	 * @param socket - Reference to a Socket object
	 * @param pkt - reference to setp packet
	 * @return - success - True, failure - false
	 */
	public static boolean sendSetpPacket(Socket socket, SetpPacket pkt)
	{
		boolean isOK = false;

		try {
			pkt.setBigendianByteOrder();
			pkt.setProprietaryFlag();  //if the set pkt is not of type proprietary do not this call
			if(Setp.DEBUG) System.out.println("SetpWifiTransport: sendSetpPacket: Setp pkt is sent");
			OutputStream os = socket.getOutputStream();
			os.write(pkt.getDataAsByteArray());
			os.flush();
			isOK = true;
		} catch (Exception e) {
			if(Setp.getSetpObject().getPauseHeartBeatFlag() && ! isDiscoveringSTB)
			{
				transport.handler.onSocketConnectionBroken(socket.getInetAddress().getHostAddress());
				Setp.getSetpObject().setPauseHeartBeatFlag(false);
			} 
			if(Setp.DEBUG)
			{
				System.out.println("SetpWifiTransport: sendSetpPacket: Error in sending the Setp packet");
				e.printStackTrace();
			}
		}
		
		return isOK;
	}
	
	/**
	 * This method will register the connected device to Setp. This method is required if 
	 * the sdk has to maintain heartbeat to all the connected devices.
	 * @param socket - TCP Socket
	 * @return always true
	 */
	boolean registerSocket(Socket socket)
	{
		return true;
	}
	
	/**
	 * This method will unregister the connected device (TCP) from Setp.
	 * @param socket - TCP Socket
	 * @return - always true
	 */
	boolean unregister(Socket socket)
	{
		return true;
	}
	
	/**
	 * Method to parse incoming packet.
	 * @param data Packet data as byte array
	 * @return Parsed Setp Packet
	 */
	private SetpPacket parsePacket(byte[] data)
	{
		SetpPacket pkt = new SetpPacket(data);

		// Validate the packet. If a non-setp packet is determined, then return null
		if(pkt.protocolId != 0x56) {  //based on the local end point, we can also verify the lastSenderIp value of Setp Object
			pkt =  null;
		} 
		
		return pkt;
	}
	
	/**
	 * This method will read the incoming Setp Packets from TCP Socket.
	 * @param socket Socket object
	 * @return the Init, Device Info or General response packet, otherwise null
	 */
	private SetpPacket readTcpData(Socket socket)
	{
		SetpPacket pkt;
        byte[] buffer;
		try
		{
			socket.setSoTimeout(10000);
			InputStream inStream = socket.getInputStream();
			byte[] temp;
			byte[] payloadData;
			int bytesRead = 0, bytesActuallyRead = 0;
			pkt = null;
			
			buffer = new byte[70];

			try
			{
				bytesRead = inStream.read(buffer);
				while(bytesRead > 0 && bytesRead < 70)
				{
					int more = inStream.read(buffer, bytesRead, 70 - bytesRead);
					if(more == -1)
						break;
					bytesRead += more;
				}
			}
			catch(SocketTimeoutException e)
			{
				if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Socket operation is timed out");
				pkt = null;
				return pkt;
			}
			
			// if set packet header is not read by this time, most probably a packet is stalled and will not be re-sent
			if (bytesRead < 70)
			{				
				if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Byte Read = " + bytesRead);
				
				if (bytesRead == -1)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Socket Connection Broken and isDiscoveringSTB is " + isDiscoveringSTB);
					/** The TCP Connection is broken to notify the application for lost TCP connection
					 *  Also not, we handle TCP connection loss due to IP change here 
					 *  The above statement mentioned TCP connection loss due to IP change happens here since if the 
					 *  STB receives a new IP address, STB tries to re-establish a STVL connection with the remote, which 
					 *  causes a socket to fail at our port
					*/
					mysocket = null;
					/* Notify to the application that the device connection is broken and 
					 * discovery flag is not set */
					if (! isDiscoveringSTB)
					{
						System.out.println(TAG + "readTcpData: Socket Connection Broken and isDiscoveringSTB = false, notify other");
						handler.onSocketConnectionBroken(socket.getInetAddress().getHostAddress());
					}
					pkt = null;
					return pkt;
				}
			}
			else
			{
				if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Bytes Read at first: " + bytesRead);
											
				pkt = Setp.createSetpPacket();
				pkt = parsePacket(buffer);
				
				if(pkt == null)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Malformed pkt is received");
					return null;
				}
				
				// Initialize the payload data
				pkt.payload = null;
				if(pkt.payloadLen > 0)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: payload length: " + pkt.payloadLen);

					ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
					
					int offset = 0, bytesToBeRead = pkt.payloadLen;
					while(true)
					{
						
						temp = new byte[Math.min(bytesToBeRead, 4096)];
						if(Setp.DEBUG) System.out.println(TAG + "readTcpData: readTcpData: waiting for data ..."+bytesToBeRead);
												
						//read the pkt (till it reaches specified payload length bytes)
						//if the length is not right then it is the case where Fragmented data
						try{
							bytesRead = inStream.read(temp);
						}
						catch(SocketTimeoutException e)
						{
							if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Socket read is timed out");
							break;
						}
			
						bytesActuallyRead+=bytesRead;
					
						if(Setp.DEBUG)System.out.println(TAG + "readTcpData: Bytes read from tcp channel: " + bytesRead);
						
						//if there is an error on reading data
						if (bytesRead <= 0)
							break;
						
						//copy into the payload stream
						payloadStream.write(temp, 0, bytesRead);
						offset += bytesRead;
						
						//decrease bytesToBeRead
						bytesToBeRead -= bytesRead;
						
						if (bytesToBeRead == 0)
							break;
					}
					if(bytesActuallyRead == pkt.payloadLen)
					{
						payloadData = payloadStream.toByteArray();
						pkt.payload = payloadData;
					}
					else
					{
						if(Setp.DEBUG) System.out.println(TAG + "readTcpData: payload length and payload data are not matched");
						return null;
					}
				}
				else
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: There is no payload in Setp Packet");
				}
				if(pkt.cmd == SETP_COMMAND_INITRESPONSE)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Setp Init response received");
					return pkt;
				}
				else if(pkt.cmd == SETP_COMMAND_DEVICEINFORESPONSE)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Setp Device response received");
					return pkt;
				}
				else if (pkt.cmd == SETP_COMMAND_GENERALRESPONSE && pkt.subCommand == 1) // for the response, the sub command is ACK and sub command 1 
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Setp General response and other command received ");
					if(Setp.deviceList != null && Setp.deviceList.size() > 0)
					{
						for(int i = 0;i < Setp.deviceList.size();i++)
						{
							if(Setp.DEBUG) 
							{
								System.out.println(TAG + "readTcpData: Setp.deviceList.get(i).ip " + Setp.deviceList.get(i).ip);
								System.out.println(TAG + "readTcpData: socket.getInetAddress().getHostAddress() " + socket.getInetAddress().getHostAddress());
							}
							
							if(Setp.deviceList.get(i).ip.equals(socket.getInetAddress().getHostAddress()))
							{
								if(Setp.DEBUG) System.out.println(TAG + "readTcpData: setting heartBeatResponse true ");
								Setp.deviceList.get(i).heartBeatResponse = true;
								break;
							}
						}
						
						if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Parsed HeartBeat Response");
					}
				}
				else if (pkt.cmd == SETP_COMMAND_GENERALRESPONSE)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: Setp General response received ");
					return pkt;
				}
				else if (pkt.cmd == 205)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: SETP_COMMAND_FIOSTVLAUNCHVOD response received ");
				}
				else if (pkt.cmd == 206)
				{
					if(Setp.DEBUG) System.out.println(TAG + "readTcpData: SETP_COMMAND_FIOSTVLAUNCHDVR response received ");
				}
				// Notify received pkt to client application
				this.handler.onSetpPacketReceived(pkt);
			}
		}
		catch(IOException e)
		{
			if(Setp.DEBUG)
			{
				System.out.println(TAG + "readTcpData: Socket error while reading the data");
				e.printStackTrace();
			}
			try
			{
				socket.close();
			}
			catch(IOException ce)
			{
			}
			if (mysocket == socket)
				mysocket = null;
			if (! isDiscoveringSTB)
			{
				handler.onSocketConnectionBroken(socket.getInetAddress().getHostAddress());
			}
		}
		catch(Exception e)
		{
			if(Setp.DEBUG)
			{
				System.out.println(TAG + "readTcpData: Error in reading the data");
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	private class SetpServer extends Thread 
	{
		public void run(){

			try
			{		
				String macAddress = null, deviceName = null;
				Socket s;
				ServerSocket ss = new ServerSocket(port);
				int numOfSTBId = 0;
				
				{
					// tell us how many STbs to find
					if (inSetpWifiStbIdList.size() > 0)
						numOfSTBId = inSetpWifiStbIdList.size();
					
					if(Setp.DEBUG) System.out.println(TAG + "SetpServer: - Total no. of STBs: " + numOfSTBId);
					
					// set 15 secs to timeout for accept()
					ss.setSoTimeout(15000);
					
					ArrayList localdeviceList = new ArrayList();
					
					try
					{
						while(true){
							s = ss.accept();
							localdeviceList.add(s);
							if(Setp.DEBUG) System.out.println(TAG+"SetpServer: Connection is accepted");
							
							if (localdeviceList.size() == numOfSTBId)
							{
								if(Setp.DEBUG) System.out.println(TAG+"SetpServer: no of devices is equal to no of STBs, so close the socket");
								ss.close();
							}
						}
					}
					catch(Exception e)
					{
						if(Setp.DEBUG)e.printStackTrace();
						ss.close();
						if (localdeviceList.size() == 0)
						{
							if(Setp.DEBUG) System.out.println(TAG+"SetpServer: No STB is detected !");
							// no STBs are discovered
							isDiscoveringSTB = false;
							
							// notify on discovery completed
							handler.onDiscoveryCompleted();
						}
						else
						{
							socketList = new Socket[localdeviceList.size()];
							Setp.matchedSTBs = new byte[localdeviceList.size()][Setp.MAX_DIGEST_LENGTH];							
							
							for(int i = 0; i < localdeviceList.size(); i++)
							{
								socketList[i] = (Socket)localdeviceList.get(i);
							}
							
							byte[][] digest;
							
							if (inSetpWifiStbIdList.size() > 0)
								digest = new byte[numOfSTBId][Setp.MAX_DIGEST_LENGTH];
							
							SetpPacket pkt;
							String matchedSTBId;
							byte[] validDigest;
							boolean digestFlag;
							
							for(int i = 0; i < socketList.length; i++)
							{
								/* Sending Init Request */
								pkt = Setp.createSetpPacket();
								pkt.cmd = SETP_COMMAND_INITREQUEST;
								pkt.timeStamp = pkt.getTimeStamp();
								int remoteTimestamp = pkt.timeStamp;
								
								pkt.payload = ((new SetpInitData("SR", null)).getDataAsByteArray());
								pkt.payloadLen = pkt.payload.length;
	
								sendSetpPacket(socketList[i], pkt);
								if(Setp.DEBUG)System.out.println(TAG+"SetpServer: Init request is sent");
								
								pkt = readTcpData(socketList[i]);
								
								if(pkt == null)
								{
									if(Setp.DEBUG)System.out.println(TAG+"SetpServer: readTcpData returned null");
									// close the socket if no response from STB
									socketList[i].close();
									
									continue;
								}
									
								if(pkt.cmd == SETP_COMMAND_INITRESPONSE) // Checking pkt Init Response is received or not
								{
									if(Setp.DEBUG) System.out.println(TAG+"SetpServer: Init response is received");
								
									// Validate STB and send ACK to WiFi STB
									// store incoming Init response data into SetpInitData
									SetpInitData initData = new SetpInitData(pkt.payload);
			 
									// local Timestamp
									int localTimeStamp = remoteTimestamp;											
			 
									String[] stb = new String[numOfSTBId];
									
									/* If in the subsequent connections, the STB is configured with the global parameter's timeout value now, 
									 * the below replica algorithm needs to be changed
									 * for multiple STB connections, the below algorithm has to be changed							*/
									// digest value should consider the STB Id list might include the client ID as well
									digest = Setp.getDigestValue(Utilities.getInputToDigest(inSetpWifiStbIdList, localTimeStamp));
									
									/* Take the time stamp from payload when the header time stamp is 0 */ 
									remoteTimestamp = pkt.timeStamp;
									if(remoteTimestamp == 0)
									{
										if(Setp.DEBUG)System.out.println(TAG+"SetpServer: timestamp in InitResponse header is 0");
										// take the time stamp from payload
										remoteTimestamp = initData.timeStamp;
										if(Setp.DEBUG)System.out.println(TAG+"SetpServer: remoteTimeStamp: "+ remoteTimestamp);
									}
									
									/* compare with the digest value found in payload of the Init response */ 
									digestFlag = compareStbDigestVal(initData.digest, digest);
									
									if(Setp.DEBUG)System.out.println(TAG+"SetpServer: digestFlag: "+digestFlag);
									
									if(digestFlag == false)
									{
										if(Setp.DEBUG)System.out.println(TAG+"SetpServer: STB is not authenticated, invalid digest value in Init response");
										// close the socket if no response from STB
										socketList[i].close();
										
										continue;
									}
									
									// authenticated STB
									if(Setp.DEBUG)System.out.println(TAG+"SetpServer: STB is authenticated !");
									
									// regenerate digest for STB and validate using that
									// matched STB ID
									matchedSTBId = inSetpWifiStbIdList.get(iMatchedStbId);																			
									if(Setp.DEBUG)System.out.println(TAG+"SetpServer: the "+iMatchedStbId+"th STB ID:"+matchedSTBId+" is matched");
									
									/* Regenerate the digest value */ 
									validDigest = Setp.getValidDigestValue(matchedSTBId+matchedSTBId+remoteTimestamp);
									/* Add the digest values in the global variable 'matchedSTBs' */
									Setp.matchedSTBs[i] = validDigest;
									
									if(Setp.DEBUG)
									{
										System.out.println(TAG+"SetpServer: matched STB Digest length : "+validDigest.length);
									}
									
									// Send the Init ACK to STB
									pkt = Setp.createSetpPacket();
									pkt.cmd = SETP_COMMAND_INITRESPONSE;
									pkt.subCommand = 1;
									pkt.payload = ((new SetpInitData("SR", validDigest)).getDataAsByteArray());
									pkt.payloadLen = pkt.payload.length;
		
									sendSetpPacket(socketList[i], pkt);
									if(Setp.DEBUG) System.out.println(TAG+"SetpServer: Init ACK is sent to STB");
								}
								else
								{
									// close the socket if no Init response from STB
									socketList[i].close();
									
									continue;
								}
																
								if(Setp.DEBUG){
									if(!isPreviousConnection)
									{
										System.out.println(TAG+"SetpServer: accept STB connection ");
									}
									else
									{
										System.out.println(TAG+"SetpServer: accept previous STB connection");
									}
								}										
								if(Setp.DEBUG)System.out.println(TAG+"SetpServer: isPreviousConnection "+isPreviousConnection);
									
								// Sending the Device Info Data request
								pkt = Setp.createSetpPacket();
								pkt.cmd = SETP_COMMAND_DEVICEINFOREQUEST;
								pkt.payloadLen = 0;
								pkt.payload = null;
								sendSetpPacket(socketList[i], pkt);
								if(Setp.DEBUG) System.out.println(TAG+"SetpServer: Device Info Request is Sent to STB");
									
								/**
								 * Waiting for the DeviceInfoRequest Response from STB
								 */
								pkt = readTcpData(socketList[i]);
								
								if(pkt == null)
								{
									if(Setp.DEBUG)System.out.println(TAG+"SetpServer: readTcpData returned null on Device Info Request");
									// close the socket if no response from STB
									socketList[i].close();
									
									continue;
								}
								
								macAddress = null;
								if(pkt.cmd == SETP_COMMAND_DEVICEINFORESPONSE)
								{
									if(Setp.DEBUG) System.out.println(TAG+"SetpServer: DeviceInfo response is received");
									
									// parse the information received as Device Information Response 
									macAddress = new SetpDeviceInfoData(pkt.payload).getMacAddress();
									deviceName = null;
								}
								
								if(Setp.DEBUG) System.out.println(TAG+"SetpServer: MAC address: "+macAddress+" DeviceName: "+deviceName);
	
								// Create a new device instance
								System.out.println(TAG+"SetpServer: IP "+socketList[i].getInetAddress().getHostAddress());
								SetpDevice device = Setp.createSetpDevice(socketList[i], socketList[i].getInetAddress().getHostAddress(), socketList[i].getPort(), macAddress, deviceName);
	
								if(Setp.wifiosLogo != null)
								{
								}
								
								handler.onSetpConnectionReceived(device);
							}
							
							/* STB discovery is over - Set the discovery flag */
							isDiscoveringSTB = false;
							/* Done with the STB discovery */
							Thread.sleep(1000);
							/* Notify the client about the completion of STB discovery and listen thread stop */
							handler.onDiscoveryCompleted();
						}
					}					
				}
			}
			catch(Exception ex)
			{
				isDiscoveringSTB = false;
				if(Setp.DEBUG)
				{
					ex.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Method to compare digest of the macid with the input one.
	 * @param stbInitDigest
	 * @param digest
	 * @return true if match, otherwise false
	 */
	private boolean compareStbDigestVal(byte[] stbInitDigest, byte[][] digest)
	{
		boolean digestFlag = false;
		for(int j = 0; j < digest.length; j++)
		{
			if(Setp.compareDigest(stbInitDigest, digest[j]))
			{
				// setting the variable indicating the matched STB Id from the input list
				digestFlag = true;
				iMatchedStbId = j;
				break;
			}
		}
		return digestFlag;
	}
	
	private class DummyPacketHandler implements SetpPacketHandler
	{

		@Override
		public void onSetpPacketReceived(SetpPacket pkt) {
			// we wont be able to dispatch unsolicited packets
		}

		@Override
		public void onSetpConnectionReceived(SetpDevice device) {
			// Dummy no handler for SETP packet will be available
		}

		@Override
		public void onSocketConnectionBroken(String ip) {
			// Dummy no handler for SETP packet will be available
		}

		@Override
		public void onDiscoveryCompleted() {
			// Dummy no handler for SETP packet will be available
		}
		
	}

	public void startReadTCPThread()
	{
		readTCPFlag = true;
		Thread thread = new Thread(){
			
			public void run()
			{
				if(Setp.DEBUG)System.out.println(TAG+"Thread is started");
				
				while(readTCPFlag)
				{
					 
					Socket current = mysocket;
					if(current != null)
					{
						if(current.isClosed())
						{
							mysocket = null;
							System.out.println(TAG+"mysocket is closed, no break");
						}
						else
						{
							if(Setp.DEBUG)System.out.println(TAG+"mysocket is closed is not closed waiting for data");
							readTcpData(current);
						}
			    	}
					else
					{
						
						try
						{
							System.out.println("Thread is sleeping");
							sleep(5000);
						}
						catch(Exception e)
						{
							if(Setp.DEBUG)System.out.println(TAG+"read thread is interrupted");
						}
					}
				}
				
				Log.d(TAG, "---- startReadTCPThread finishes ") ;
			}
		};
		
		try
		{
			thread.start();
			Log.d(TAG, "----startReadTCPThread started ") ;
		}catch (Exception e)
		{
			Log.e(TAG, "---- startReadTCPThread exception " + e.getMessage()) ;
		}
		
	}

	public static void setSocket(Socket socket)
	{
		try
		{
			mysocket = socket;
			
			if(Setp.DEBUG)
			{
				System.out.println("SetpWifiTransport: setSocket: Transport socket is set");
			}
		}
		catch(Exception e)
		{
			if(Setp.DEBUG)
			{
				e.printStackTrace();
			}
		}
	}

	public void unregisterSocket(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch(Exception e)
		{
			if(Setp.DEBUG)
			{
				e.printStackTrace();
			}
		}
	}

	public static Socket getSocket()
	{
		return mysocket;
	}
}
