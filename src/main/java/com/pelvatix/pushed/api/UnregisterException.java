package com.pelvatix.pushed.api;

/**
 * Checked exception carrying only a message, unlike RegisterException, which can also hold a
 * status code.
 */
public class UnregisterException
extends Exception
{

   
   public UnregisterException(String msg)
   {
      super(msg);
   }
}
