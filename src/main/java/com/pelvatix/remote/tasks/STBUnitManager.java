/*
 * A lazily created singleton holding one flag that decides whether STBConnectUnit's next run
 * passes. The flag starts false, and STBConnectUnit clears it after each pass.
 */
package com.pelvatix.remote.tasks;

public class STBUnitManager {

	private static STBUnitManager stbUnitMgrObj;
	
	private boolean stbConnectUnitFlag;
	
	private STBUnitManager() {}
	
	public static STBUnitManager getSTBUnitManager()  
	{
		// The instance is made on the first call and reused afterward, so all callers share the
		// same flag.
		if(stbUnitMgrObj == null)
		{
			stbUnitMgrObj = new STBUnitManager();
			stbUnitMgrObj.stbConnectUnitFlag = false;
		}
		return stbUnitMgrObj;
			
	}
	
	public boolean getSTBConnectUnitFlag()
	{
		return this.stbConnectUnitFlag;
	}
	
	public void setSTBConnectUnitFlag(boolean value)
	{
		this.stbConnectUnitFlag = value;
	}
	
}
