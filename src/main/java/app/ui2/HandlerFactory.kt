/*
 * Builds asynchronous Handlers for a Looper. When the object is initialized, it wraps a Handler
 * bound to the main looper in a HandlerContext and exposes it as mainDispatcher. Because creation
 * relies on reflection, runCatching turns any failure during that setup into a null
 * mainDispatcher.
 */
package app.ui2

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

@SuppressLint("DiscouragedPrivateApi")
internal object HandlerFactory {
	
	@JvmField
	val mainDispatcher: MainDispatcher? = runCatching {
		val looper: Looper = Looper.getMainLooper()
		HandlerContext(
			handler = createHandler(looper = looper, async = true),
		)
	}.getOrNull()
	
	@Volatile
	private var choreographer: Choreographer? = null
	
	@JvmStatic
	fun createHandler(looper: Looper, async: Boolean): Handler {
		if (!async) return Handler(looper)
		// API 28+ offers createAsync; older versions fall back to the hidden async constructor
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Handler::class.java
				.getDeclaredMethod("createAsync", Looper::class.java)
				.invoke(null, looper) as Handler
		}
		// If the hidden three-argument constructor is absent, a plain synchronous Handler is
		// returned instead.
		val ctor: Constructor<Handler> = try {
			Handler::class.java
				.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
		} catch (ignored: NoSuchMethodException) {
			return Handler(looper)
		}
		return ctor.newInstance(looper, null, true)
	}
}
