/*
 * Checked exception that reports why a connection to the API failed as one of the Reasons values,
 * and can carry the exception that caused it. The reason-only constructor rejects
 * Reasons.Exception, and the exception constructor always sets it, so a stored exception exists
 * only with that reason.
 */
package com.garroro.aimsmobile.api;

public class AIMSAPIConnectException extends Exception
{
	public enum Reasons
	{
		/**
		 * Hostname is not set.
		 */
		HOSTNAME_NOT_SET,
		
		/**
		 * Password is not set.
		 */
		PASSWORD_NOT_SET,

		/**
		 * License is not valid.
		 */
		INVALID_LICENSE,
		
		/**
		 * Unable to connect with the server.
		 */
		OFFLINE,
		
		/**
		 * Exception was thrown.
		 */
		Exception
	}
	
	public AIMSAPIConnectException(Reasons reason)
	{
		super();
		if (reason == Reasons.Exception)
		{
			throw new IllegalArgumentException("You must pass the exception when specifying \"Exception\" as the reason");
		}
		
		m_Reason = reason;
		m_Exception = null;
	}
	
	public AIMSAPIConnectException(Exception exception)
	{
		super();
		m_Reason = Reasons.Exception;
		m_Exception = exception;
	}
	
	public Reasons getReason()
	{
		return m_Reason;
	}
	
	/**
	 * Throws UnsupportedOperationException for any reason other than Exception, so check getReason
	 * before calling.
	 */
	public Exception getException()
	{
		if (m_Reason != Reasons.Exception)
		{
			throw new UnsupportedOperationException("This method can only be called with the \"Reason\" is \"Exception\"");
		}
		return m_Exception;
	}
	
	private final Reasons m_Reason;
	private final Exception m_Exception;
}
