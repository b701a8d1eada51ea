/*
 * Listener interface with one callback that receives an ImageEvent.
 */
package imaging;

import java.util.EventListener;

public interface ImageListener extends EventListener
{
	void onImageEvent(ImageEvent aEvent);
}
