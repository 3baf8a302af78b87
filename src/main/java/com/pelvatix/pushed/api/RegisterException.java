/*
 * Checked exception for a failed registration; the app-server status code stays 0 unless the
 * two-argument constructor supplies one.
 */
package com.pelvatix.pushed.api;

public class RegisterException
extends Exception
{
   private int appServerStatus;
   
   public RegisterException(String msg)
   {
      super(msg);
   }
   
   public RegisterException(int appServerStatusCode, String msg)
   {
      super(msg);
      
      appServerStatus = appServerStatusCode;
   }
   
   public int getAppServerStatusCode()
   {
      return appServerStatus;
   }
}
