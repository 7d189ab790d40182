/*
 * Checked exception that TestjobExecutor throws when a script type, configured path or job
 * property fails its checks.
 */
package com.galnemex.measuringagent.product;

public class TestjobExecutorException extends Exception
{

	public TestjobExecutorException()
	{
	
	}

	public TestjobExecutorException(String message)
	{
		super(message);
	}

	public TestjobExecutorException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TestjobExecutorException(Throwable cause)
	{
		super(cause);
	}

}
