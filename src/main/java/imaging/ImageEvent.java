/*
 * Event object holding an ImageBase source and one integer value.
 */
package imaging;

import java.util.EventObject;

public class ImageEvent extends EventObject
{
	private int value;

	public ImageEvent(ImageBase aSource, int aValue)
	{
		super(aSource);
		value = aValue;
	}

	public int getValue()
	{
		return value;
	}
}
