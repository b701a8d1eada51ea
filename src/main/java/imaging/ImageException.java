/*
 * Concrete image exception that adds nothing to the inherited message and code.
 */
package imaging;

public class ImageException extends ImageBaseException
{
	public ImageException(String aMessage, int aCode)
	{
		super(aMessage, aCode);
	}
}
