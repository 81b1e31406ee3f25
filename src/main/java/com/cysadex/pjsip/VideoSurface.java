package com.cysadex.pjsip;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.cysadex.log.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Simple view that just holds the OpenGL surface used for video rendering.
 */
public class VideoSurface extends SurfaceView implements
		SurfaceHolder.Callback {
	private static final Logger sLog = new Logger(VideoSurface.class);

	static {
		sLog.i("Initialize OpenGL ES 2.0 at start-of-day");
		// This runs once, when the class loads. If setup fails, it only logs and leaves
		// sEGLDisplay null, so every later surface or context creation returns null or false.
		initEGL(2, 0);
	}

	private EGLSurface mSurface; // EGL.EGLSurface
	private EGLContext mContext; // EGL.EGLContext

	// The static objects are used by the common methods for initializing GL
	// data to be used with VideoSurface instances
	private static EGLConfig sEGLConfig; // EGL.EGLConfig
	private static EGLDisplay sEGLDisplay; // EGL.EGLDisplay
	private static int sGLMajor;
	private static int sGLMinor;
	private OrientationEventListener mOrientationListener;
	/**
	 * Values are 0, 90, 180 or 270 degrees. It starts at 0, so a first reading of 0 sends nothing
	 * to native code.
	 */
	int mRenderRotation;

	void init(Context context) {
		sLog.i("Created VideoSurface object ", this);
		getHolder().addCallback(this);

		// In the layout editor no listener is created, so every use of mOrientationListener is
		// guarded by the same check.
		if (!isInEditMode()) {
			mOrientationListener = new OrientationEventListener(context) {
				// Flag used to ignore freeform angles before we've seen our
				// first orientation event
				private boolean mAwaitingInitialOrientation = true;

				@Override
				public void onOrientationChanged(int orientation) {
					// An orientation of -1 means Unknown
					if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
						sLog.v("Unknown orientation value ", orientation);
						return;
					}

					// We've seen an orientation change
					if (mAwaitingInitialOrientation
							|| CameraRotationUtils.inActiveRange(orientation)) {
						// After the first accepted reading, later angles are used only when
						// CameraRotationUtils.inActiveRange accepts them.
						mAwaitingInitialOrientation = false;

						// This is how we map discrete angles to rotations.
						orientation = ((orientation + 45) / 90 * 90) % 360;

						// Correct for the current rotation of the display
						int rotation = ((WindowManager) getContext()
								.getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay().getRotation();
						// The angle was rounded to the nearest 90 degrees: 44 gives 0, 45 gives
						// 90, and 315 gives 0. getRotation() returns 0 to 3, one per quarter turn.
						// For example, 270 plus rotation 1 gives 360, which becomes 0.
						orientation += rotation * 90;
						orientation %= 360;

						// Native code is only told when the rounded rotation actually changes.
						if (orientation != mRenderRotation) {
							sLog.i("Changing render rotation from ",
									mRenderRotation, " to ", orientation);
							mRenderRotation = orientation;
							nativeSetRotation(mRenderRotation);
						}
					}
				}
			};
		}
	}

	public VideoSurface(Context context) {
		super(context);
		init(context);
	}

	public VideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoSurface(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	// Implement SurfaceHolder.Callback
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		sLog.i("surfaceCreated() for ", this);

		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);

		// This is null if EGL setup failed, and that null is what gets reported below.
		mSurface = createEGLSurface(this);
		sLog.i("create EGL surface ", mSurface, " for view ", this);

		if (!isInEditMode()) {
			mOrientationListener.enable();
		}

		reportConfiguration(this);
	}

	/**
	 * Each handle is nulled after destruction, so the second call from onDestroy() after
	 * surfaceDestroyed() does nothing. The surface is destroyed before the context.
	 */
	private void destroySurfaceAndContext() {
		sLog.i("surfaceDestroyed()");

		EGL10 egl10 = (EGL10) EGLContext.getEGL();
		if (mSurface != null) {
			sLog.i("destroy EGL surface ", mSurface);
			egl10.eglDestroySurface(sEGLDisplay, mSurface);
			mSurface = null;
		}
		if (mContext != null) {
			sLog.i("destroy EGL context ", mContext);
			egl10.eglDestroyContext(sEGLDisplay, mContext);
			mContext = null;
		}

		if (!isInEditMode()) {
			mOrientationListener.disable();
		}
	}

	// Implement SurfaceHolder.Callback
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		destroySurfaceAndContext();
		// A null view tells native code that no view is available any more.
		reportConfiguration(null);
	}

	// Implement SurfaceHolder.Callback
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		sLog.d("surfaceChanged(size=", width, "x", height, ")");
		reportConfiguration(this);
	}

	private void reportConfiguration(SurfaceView instance) {
		int width = getWidth();
		int height = getHeight();
		sLog.i("report video configuration view=", this, " surface=", mSurface,
				" width=", width, " height=", height);
		nativeReportConfiguration(instance, mSurface, width, height);
	}

	/**
	 * Instruct EGL to swap front and back buffers, makes latest rendered frame
	 * the one that is visible.
	 */
	public void flipBuffers() {
		flipEGL(mSurface);
	}

	// Rendering is done through EGL, so nothing is drawn here
	@Override
	public void onDraw(Canvas canvas) {
	}

	/**
	 * Make sure the context/surface are created and associated, but only if we
	 * have a surface
	 */
	public boolean setContext() {
		// If we don't yet have a context, create one
		if (mContext == null) {
			// A context is only created once a surface exists. Both are cleared on destroy, so the
			// next call after a new surface rebuilds the context and binds them again.
			if (mSurface == null) {
				sLog.e("no surface yet - don't try to create context");
				return false;
			}
			mContext = createEGLContext();

			if (mContext == null) {
				sLog.e("Failed to create EGL context, abandoning setContext()");
				return false;
			}

			sLog.i("set OpenGL context for ", this, " to ", mContext,
					" with EGL surface ", mSurface);

			if (!associateEGLSurfaceContext(mSurface, mContext)) {
				// Log error
				sLog.e("Failed to associate surface and context for " + this);
				((EGL10) EGLContext.getEGL()).eglDestroyContext(sEGLDisplay, mContext);
				mContext = null;
				return false;
			}
		}

		return true;
	}

	/**
	 * Sets up the shared EGL display and config. This can be called safely
	 * multiple times.
	 */
	private static void initEGL(int majorRequired, int minorRequired) {
		// Only a successful run sets sEGLDisplay. After a failure, a later call retries.
		if (sEGLDisplay == null) {
			sLog.i("Starting up OpenGL ES, requested ", majorRequired, ".",
					minorRequired);

			try {
				EGL10 egl10 = (EGL10) EGLContext.getEGL();
				EGLDisplay dpy = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

				int[] version = new int[2];
				egl10.eglInitialize(dpy, version);

				// Choose EGLConfig.
				int renderableType;
				if (majorRequired == 2) {
					// Any other major version puts 0 in the attribute list.
					renderableType = 4; // EGL14.EGL_OPENGL_ES2_BIT;
				} else if (majorRequired == 1) {
					renderableType = 1; // EGL14.EGL_OPENGL_ES_BIT;
				} else {
					renderableType = 0;
				}
				// Attributes are key/value pairs, ended by the EGL_NONE terminator.
				int[] configAttribs = {
						0x3040, // EGL14.EGL_RENDERABLE_TYPE,
						renderableType, 0x3038 // EGL14.EGL_NONE
				};
				// Only one config is asked for, and the first match is used.
				EGLConfig[] configs = new EGLConfig[1];
				int[] numConfigs = new int[1];
				boolean result = egl10.eglChooseConfig(dpy, configAttribs,
						configs, configs.length, numConfigs);
				if (!result || numConfigs[0] == 0) {
					sLog.e("No EGL config available");
					return;
				}
				// The statics are written only after a config is found, so partial setup is never
				// visible.
				EGLConfig config = configs[0];

				// Finally store the values into static variables for
				// subsequent use by all instances of the video surface
				sEGLDisplay = dpy;
				sEGLConfig = config;
				sGLMajor = majorRequired;
				sGLMinor = minorRequired;

				sLog.i("EGL setup complete, version ", sGLMajor, ".", sGLMinor);

			} catch (Exception ex) {
				sLog.exception("EGL setup failed: ", ex);
			}
		}
	}

	/**
	 * Creates an EGL context for the shared display and config.
	 */
	public static EGLContext createEGLContext() {
		sLog.i("Create EGL context..");
		if (sEGLDisplay == null) {
			sLog.e("No EGL display available");
			return null;
		}
		EGL10 egl10 = (EGL10) EGLContext.getEGL();
		// Only the major version is passed to EGL. The minor version is kept just for logging.
		int[] contextAttribs = { 0x3098 /* EGL14.EGL_CONTEXT_CLIENT_VERSION */,
				sGLMajor, 0x3038 /* EGL14.EGL_NONE */
		};
		EGLContext ctx = egl10.eglCreateContext(sEGLDisplay, sEGLConfig,
				EGL10.EGL_NO_CONTEXT, contextAttribs);
		sLog.i("..created ", ctx);
		if (ctx == EGL10.EGL_NO_CONTEXT) {
			sLog.e("Couldn't create EGL context, EGL10 instance=" + egl10);
			return null;
		}

		return ctx;
	}

	/**
	 * Create a new EGLSurface that can be attached to the Android View provided.
	 */
	public static EGLSurface createEGLSurface(VideoSurface surfaceView) {
		if (sEGLDisplay == null || sEGLConfig == null) {
			sLog.e("No EGL display or config available");
			return null;
		}

		EGL10 egl10 = (EGL10) EGLContext.getEGL();
		sLog.i("Creating new EGL Surface from given View (", surfaceView,
				") for display=", sEGLDisplay, " config=", sEGLConfig);
		EGLSurface surface = EGL10.EGL_NO_SURFACE;
		
		try {
			surface = egl10.eglCreateWindowSurface(sEGLDisplay, sEGLConfig,
					surfaceView, null);
		}
		catch (IllegalArgumentException e) {
			// An IllegalArgumentException leaves EGL_NO_SURFACE, which is handled below as a
			// failure.
			sLog.e("Exception creating EGL surface: " + e);
		}

		if (surface == EGL10.EGL_NO_SURFACE) {
			sLog.e("Couldn't create surface");
			return null;
		}

		sLog.i("Created new EGL Surface ", surface);
		return surface;
	}

	/**
	 * Makes the given context current with the given surface. Once attached,
	 * any calls to flipEGL() will cause the new buffer to be displayed in the
	 * surface.
	 */
	public static boolean associateEGLSurfaceContext(EGLSurface surface,
			EGLContext context) {
		sLog.i("Associate EGL surface ", surface, " with context ", context);
		if (sEGLDisplay == null) {
			sLog.e("No EGL display available");
			return false;
		}
		if (surface == null)
		{
			sLog.e("No surface provided!");
			return false;
		}
		if (context == null)
		{
			sLog.e("No EGLContext provided!");
			return false;
		}

		EGL10 egl10 = (EGL10) EGLContext.getEGL();
		// The same surface is used for both drawing and reading.
		boolean bound = egl10.eglMakeCurrent(sEGLDisplay, surface, surface,
				context);
		if (bound == false) {
			sLog.e("Failed making EGL Context current");
			return false;
		}

		return true;
	}

	public static void flipEGL(EGLSurface surface) {
		if (sEGLDisplay == null) {
			sLog.e("No EGL display available");
			return;
		}
		if (surface == null) {
			sLog.w("No surface");
			return;
		}

		try {
			EGL10 egl10 = (EGL10) EGLContext.getEGL();
			// Native rendering and then GL rendering are waited for, in that order, so the swap
			// shows a finished frame.
			egl10.eglWaitNative(0x305B, null); // EGL10.EGL_CORE_NATIVE_ENGINE
			egl10.eglWaitGL();
			egl10.eglSwapBuffers(sEGLDisplay, surface);
		} catch (Exception e) {
			sLog.exception("Exception in flipEGL(" + surface + "): ", e);
		}
	}

	/**
	 * Clean up: stop receiving the surface callbacks, then destroy the surface
	 * and context and report that there is no view any more.
	 */
	public void onDestroy() {
		sLog.i("onDestroy");

		getHolder().removeCallback(this);
		destroySurfaceAndContext();
		reportConfiguration(null);
	}

	static native void nativeReportConfiguration(SurfaceView instance,
			EGLSurface surface, int width, int height);

	native void nativeSetRotation(int rotation);

	public static native int timeSinceRX(int maxToFind);
}
