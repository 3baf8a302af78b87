/*
 * Checked exception that carries only a message and no status code.
 */
package com.pelvatix.pushed.api;

public class SetStatusException
extends Exception
{

   
   public SetStatusException(String msg)
   {
      super(msg);
   }
}
