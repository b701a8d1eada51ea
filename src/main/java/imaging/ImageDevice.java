/*
 * Public image device that forwards work to the peer field: the constructor runs the inherited
 * init, and each setter or loader calls the matching peer method. Any ImageBaseException is
 * rethrown as ImageException with the same message and code, so callers catch a single exception
 * type. The two overrides let the base class create and translate errors in that same type.
 */
package imaging;

public class ImageDevice extends ImageBase
{
	///// LIFECYCLE /////

	public ImageDevice(String aType, String aName, String aQuality, Options aOptions)
			throws ImageException
	{
		try
		{
			// If init throws, the constructor rethrows it as an ImageException with the same
			// message and code, so no device object is returned.
			super.init(aType, aName, aQuality, aOptions);
		}
		catch (ImageBaseException e)
		{
			throw new ImageException(e.getMessage(), e.getCode());
		}
	}

	private ImageException toImageException(ImageBaseException e)
	{
		return new ImageException(e.getMessage(), e.getCode());
	}

	@Override
	protected ImageBaseException translateError(ImageBaseException e)
	{
		return new ImageException(e.getMessage(), e.getCode());
	}

	@Override
	protected ImageBaseException createError(String aMessage, int aCode)
	{
		return new ImageException(aMessage, aCode);
	}

	public void setFlipped(boolean aValue)
			throws ImageException
	{
		try
		{
			peer.setFlipped(aValue);
		}
		catch (ImageBaseException e)
		{
			throw toImageException(e);
		}
	}

	public void setLocked(boolean aValue)
			throws ImageException
	{
		try
		{
			peer.setLocked(aValue);
		}
		catch (ImageBaseException e)
		{
			throw toImageException(e);
		}
	}

	public void setTransparent(boolean aValue)
			throws ImageException
	{
		try
		{
			peer.setTransparent(aValue);
		}
		catch (ImageBaseException e)
		{
			throw toImageException(e);
		}
	}

	public void setCompressed(boolean aValue)
			throws ImageException
	{
		try
		{
			peer.setCompressed(aValue);
		}
		catch (ImageBaseException e)
		{
			throw toImageException(e);
		}
	}

	public void setEnabled(boolean aValue)
			throws ImageException
	{
		try
		{
			peer.setEnabled(aValue);
		}
		catch (ImageBaseException e)
		{
			throw toImageException(e);
		}
	}

	///// LOAD IMAGES /////

	public void loadGraphicFile(String aPath, int aX, int aY, int aWidth, int aHeight)
			throws ImageException
	{
		// A null or empty path is rejected with ERROR_INVALID_PARAMETER before the peer is called;
		// the position and size values are passed on unchecked.
		if (aPath == null || aPath.length() == 0)
			throw new ImageException("Graphic file path cannot be null or empty.", ImageConstants.ERROR_INVALID_PARAMETER);

		try
		{
			peer.loadGraphicFile(aPath, aX, aY, aWidth, aHeight);
		}
		catch (ImageBaseException e)
		{
			throw toImageException(e);
		}
	}

	public void loadImageData(String aData, int aX, int aY, int aWidth, int aHeight)
			throws ImageException
	{
		// This is the same null-or-empty guard as for file paths, applied here to the data string.
		if (aData == null || aData.length() == 0)
			throw new ImageException("Image data cannot be null or empty.", ImageConstants.ERROR_INVALID_PARAMETER);

		try
		{
			peer.loadImageData(aData, aX, aY, aWidth, aHeight);
		}
		catch (ImageBaseException e)
		{
			throw toImageException(e);
		}
	}

	///// OPTIONS /////

	public static class Options extends ImageBase.BaseOptions {}
}
