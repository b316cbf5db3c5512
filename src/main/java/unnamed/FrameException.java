/*
 * Checked exception that carries no message and has only a no-argument constructor.
 */
package unnamed;

public class FrameException extends Exception
{
	public FrameException() { }
}
