/*
 * Gives callers one entry point for building and parsing packets. Each build overload makes a
 * fresh GedpPacket and hands its arguments straight through. parseGedpPacket makes a fresh
 * GedpPacketHandler in the same way. No state is kept between calls, so one instance can be reused
 * freely.
 */
package com.pelvatix.remote.middleware.gedp;

public  class Gedp 
{
	/**
	 * A hhmmss of 0 makes GedpPacket stamp the current local time instead.
	 */
	public byte[] getGEDPPacket(byte sensorId,byte keyValue,byte keyState,int hhmmss)
	{
		GedpPacket gedpPacket = new  GedpPacket();
		return gedpPacket.getGEDPPacket(sensorId,keyValue,keyState,hhmmss);
	}
	public byte[] getGEDPPacket(byte sensorId,float xAxis,float yAxis,float zAxis)
	{	
		GedpPacket gedpPacket = new  GedpPacket();
		return gedpPacket.getGEDPPacket(sensorId,xAxis,yAxis,zAxis);
	}
	
	public byte[] getGEDPPacket(byte sensorId,byte byte1,byte byte2)
	{	
		GedpPacket gedpPacket = new  GedpPacket();
		return gedpPacket.getGEDPPacket(sensorId,byte1,byte2);
	}
	
	public byte[] getGEDPPacket(byte sensorId,float lightIntensity,int hhmmss)
	{	
		GedpPacket gedpPacket = new  GedpPacket();
		return gedpPacket.getGEDPPacket(sensorId,lightIntensity,hhmmss);
	}
	
	public byte[] getGEDPPacket(byte sensorId,float temp)
	{	
		GedpPacket gedpPacket = new  GedpPacket();
		return gedpPacket.getGEDPPacket(sensorId,temp);
	}
	
	public byte[] getGEDPPacket(byte sensorId, int xValue,
		int yValue, byte clickType,byte buttonClicked)
	{
		GedpPacket gedpPacket = new  GedpPacket();
		return gedpPacket.getGEDPPacket(sensorId,xValue,yValue,clickType,buttonClicked);
	}
		
	/**
	 * Returns null for a null array or one shorter than GEDP_COMMAND_HEADERSIZE, as
	 * GedpPacketHandler decides.
	 */
	public GedpCommandPacket parseGedpPacket(byte[] gedpPacket)
	{
		GedpPacketHandler gedpPcktHandler=new GedpPacketHandler();    
		return gedpPcktHandler.parseGedpPacket(gedpPacket);
	}
}
