/*
 * Checked exception that AppServerAgent.newInstance throws when a configured class fails to load
 * or instantiate; the underlying exception is printed, not attached.
 */
package com.pelvatix.pushed.api;

/**
 * Signals a problem occurred while attempting to create an {@link AppServerAgent}
 * instance.  There are a myriad of reasons an application may not be able to 
 * instantiate an instance of the agent keeping the messsaging client and the
 * application server synchronized.
 * 
 */
@SuppressWarnings("serial")
public class AgentInstantiationException extends Exception {

	public AgentInstantiationException(String msg) {
		super(msg);
	}
}
