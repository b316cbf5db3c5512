/*
 * Checked exception that can be created with or without a message.
 */
package unnamed;

public class FrameMessageException extends Exception
{
	public FrameMessageException( String msg )
	{
		super( msg );
	}
	
	public FrameMessageException( )
	{
	}
}
