/*
 * Package-private helper whose checkNames method has an empty body and acts on no input.
 */
package imaging;

class ImageUtil
{
	public static void checkNames(String aName1, String aName2)
	{
	}
}
