/*
 * A GL surface view that creates its EGL context through ContextFactory, renders with
 * MainViewRenderer and turns touches into fixed-size arrays for the game. init picks GLES 3 or 2
 * from the device configuration. dumpEvent tracks pointer positions in mActivePointers and queues
 * AMTRoot.onInputEvent on the render thread with this event's coordinates and all tracked
 * positions. The shared-context and frame-skip methods forward to the factory and renderer when
 * these exist.
 */
package com.evriren;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

public class MainView extends GLSurfaceView {

	private ContextFactory mContextFactory;

	private MainViewRenderer mRenderer;

	private void init(Context context) {
		AMTActivity activity = AMTActivity.get();
		// Without a current activity, neither the renderer, the factory nor the pointer map is set
		// up.
		if (null == activity) return;

		// Check if the system supports OpenGL ES 3.0.
		final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo cfg = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 is 3.0; for
		// example 0x30002 gives 3 and 0x20000 gives 2.
		final boolean supportsEs3 = cfg.reqGlEsVersion >= 0x30000;
		final int targetVersion 	= supportsEs3 ? 3 : 2;

		// Request an OpenGL ES 2.0 compatible context.
		setEGLContextClientVersion(2);

		// Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		setEGLConfigChooser(8 , 8, 8, 8, 16, 8);
		// The factory is kept so that other threads can later ask it for shared contexts.
		setEGLContextFactory(mContextFactory = new ContextFactory(targetVersion));
		setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
		setRenderer(mRenderer = new MainViewRenderer());

		mActivePointers = new SparseArray<>();
	}

	public MainView(Context context) {
		super(context);
		init(context);
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void onGameReadyToStart() {
		if (mRenderer != null)
			mRenderer.onGameReadyToStart();
	}
	
	// multi-touch stuff
	private SparseArray<PointF> mActivePointers;

	public boolean dumpEvent(MotionEvent ev) {
		// While the renderer skips frames, the method returns false, and nothing is tracked or
		// queued.
		if (mRenderer == null || !mRenderer.isSkipFramesNow()) { // Обычно, в этот момент в игре загруз или переход
			// Slots 2*id and 2*id+1 hold x and y for pointer ids 0 to 3, and -1 marks no data; for
			// example id 1 at (30, 40) fills indices 2 and 3.
			final float[] aEventData = new float[] {-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};
			final float[] aAllPointers = new float[] {-1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f};

			int     pointer_id = -1;
			int	 nGameEvent = -1;
			final int action = ev.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					final int pointerIndex = ev.getActionIndex();
					pointer_id = ev.getPointerId(pointerIndex);

					// Ids of 4 or more are still kept in the map but get no slot in the arrays.
					if (pointer_id < 4) {
						aEventData[pointer_id*2 + 0] = ev.getX(pointerIndex);
						aEventData[pointer_id*2 + 1] = ev.getY(pointerIndex);
					}

					PointF f = new PointF();
					f.x = ev.getX(pointerIndex);
					f.y = ev.getY(pointerIndex);
					mActivePointers.put(pointer_id, f);
					// Reset so that a pointer going down is not removed below; the up path keeps
					// its id so it is removed after dispatch.
					pointer_id = -1;
					// Event codes sent to the game: 0 for down, 1 for move, 2 for up or cancel.
					nGameEvent = 0;
					break;
				}
				case MotionEvent.ACTION_MOVE: { // a pointer was moved
					for (int size = ev.getPointerCount(), i = 0; i < size; i++) {
						int pointerId = ev.getPointerId(i);
						if (pointerId < 4) {
							PointF point = mActivePointers.get(pointerId);
							if (point != null) {
								point.x = ev.getX(i);
								point.y = ev.getY(i);
							}
							aEventData[pointerId * 2 + 0] = ev.getX(i);
							aEventData[pointerId * 2 + 1] = ev.getY(i);
						}
					}
					nGameEvent = 1;
					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL: {
					final int pointerIndex = ev.getActionIndex();
					pointer_id = ev.getPointerId(pointerIndex);

					if (pointer_id < 4) {
						aEventData[pointer_id*2 + 0] = ev.getX(pointerIndex);
						aEventData[pointer_id*2 + 1] = ev.getY(pointerIndex);
					}

					// The lifted pointer is updated before its removal, so aAllPointers still
					// carries its final position.
					PointF point = mActivePointers.get(pointer_id);
					if (point != null) {
						point.x = ev.getX(pointerIndex);
						point.y = ev.getY(pointerIndex);
					}
					nGameEvent = 2;
					break;
				}
			}

			// заполняем остальные еще - это важно
			if (nGameEvent >= 0) {
				// Here i is used as a pointer id key. The loop covers the ids 0..3 that the
				// arrays have room for, whatever the number of tracked pointers.
				for (int i = 0; i < 4; i++) {
					PointF point = mActivePointers.get(i);
					if (null != point) {
						aAllPointers[i * 2 + 0] = point.x;
						aAllPointers[i * 2 + 1] = point.y;
					}
				}

				final int gameEventF = nGameEvent;

				// Each call allocates new arrays, so events already queued never share data with
				// later ones.
				queueEvent(new Runnable() {
					@Override
					public void run() {
						// This method will be called on the rendering
						// thread:
						AMTRoot.onInputEvent(aEventData, 4, aAllPointers, 4, gameEventF);
					}
				});
			}

			// убираем не нужный; a cancelled gesture ends every pointer
			if (pointer_id >= 0) mActivePointers.remove(pointer_id);
			if (action == MotionEvent.ACTION_CANCEL) mActivePointers.clear();

			return true;
		}

		return false;
	}

	public boolean createSharedGLContext() {
		if (mContextFactory == null) return false;
		return mContextFactory.createSharedContext();
	}

	/**
	 * Returns false when there is no factory; otherwise it returns the factory's result for
	 * releasing this thread's shared context.
	 */
	public boolean relesaeSharedGLContext() {
		if (mContextFactory == null) return false;
		return mContextFactory.releaseSharedContext();
	}

	public void setFramesToSkip(int nSkipFrames) {
		if (mRenderer != null)
			mRenderer.setFramesToSkip(nSkipFrames);
	}
}
