/*
 * Checked error thrown when a period type rejects a transform mode.
 */
package app.period;

@SuppressWarnings("serial")
public class InvalidTransformException extends Exception
{
	public InvalidTransformException(String msg)
	{
		super(msg);
	}
}
