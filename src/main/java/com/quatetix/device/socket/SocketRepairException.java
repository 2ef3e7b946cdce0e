/*
 * Checked exception for socket repair failures, with empty, message, message-and-cause and
 * cause-only constructors.
 */
package com.quatetix.device.socket;

public class SocketRepairException extends Exception {
	private static final long serialVersionUID = 1L;

	
	public SocketRepairException ()
	{
		
	}

	public SocketRepairException(String msg)
	{
		super(msg);
	}

	public SocketRepairException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SocketRepairException(Throwable cause)
	{
		super(cause);
	}
}
