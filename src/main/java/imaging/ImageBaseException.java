/*
 * Checked exception that carries an integer code with its message; a static helper packs a source
 * value and a type into one code.
 */
package imaging;

public class ImageBaseException extends Exception
{
	public static final int CODE_PRIMARY = ImageConstants.CODE_PRIMARY;
	public static final int CODE_SECONDARY = ImageConstants.CODE_SECONDARY;

	protected int code;

	public ImageBaseException(String aMessage, int aCode)
	{
		super(aMessage);
		code = aCode;
	}

	protected static int encodeCode(int aCodeSource, int aCodeType)
	{
		// only non-zero codes that fit in the low 16 bits are encoded
		if (aCodeSource == 0 || (aCodeSource & 0xFFFF0000) != 0)
			return 0;

		// Example: source 0x0005 and type 2 give 0x80000000 | 0x00020000 | 0x0005 = 0x80020005, so
		// every encoded code is negative as an int.
		aCodeSource |= 0x80000000;
		aCodeSource |= aCodeType << 16;
		return aCodeSource;
	}

	public int getCode()
	{
		return code;
	}
}
