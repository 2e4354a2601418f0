package com.evriren;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates the main GLSurfaceView context plus per-thread contexts that share objects with it, so
 * other threads can use GL resources made on the render thread.
 */
class ContextFactory implements GLSurfaceView.EGLContextFactory {
	private static final String TAG = "ContextFactory";

	/**
	 * This is the EGL_CONTEXT_CLIENT_VERSION attribute key, which EGL10 does not define.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	private EGL10 mEGL = null;
	private EGLContext mMainContext = null;
	private EGLContext mPersistentSharedContext = null;
	class SharedContext {
		public long 	    threadId;
		public int 	    refCount;
		public EGLContext sharedContext;
		public EGLSurface sharedPBufferSurface;
	}
	ArrayList<SharedContext> mSharedContexts = new ArrayList<>();

	private EGLConfig mCurrentConfig = null;

	private final int[] mContextAttribList;

    ContextFactory(int glESVersion) {
		mContextAttribList = new int[] {
			EGL_CONTEXT_CLIENT_VERSION, //
			glESVersion, //
			EGL10.EGL_NONE // Array must be NONE terminated
		};
	}

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
		// Create an OpenGL ES context of the requested version
		mMainContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, mContextAttribList);
		if (mMainContext == EGL10.EGL_NO_CONTEXT) {
			AMTActivity.log(TAG, "Can not create GL context for version " + mContextAttribList[1]);
			throw new RuntimeException("OpenGL ES is not supported!");
		}

		// создаем его же, но в качечтве sharedContext передаем основной
		mPersistentSharedContext = egl.eglCreateContext(display, eglConfig, mMainContext, mContextAttribList);
		if (mPersistentSharedContext == EGL10.EGL_NO_CONTEXT)
			mPersistentSharedContext = null;

		mEGL = egl;
		mCurrentConfig = eglConfig;
		return mMainContext;
	}

	// Synchronized with the shared-context calls, which other threads make: all of them use
	// mSharedContexts.
	@Override
	public synchronized void destroyContext (EGL10 egl, EGLDisplay display, EGLContext context) {
		// The persistent context was made for the main one, so it goes with it.
		if (mMainContext == context) {
			mMainContext = null;
			if (mPersistentSharedContext != null)
				egl.eglDestroyContext(display, mPersistentSharedContext);
			mPersistentSharedContext = null;
		}
		if (mPersistentSharedContext == context)
			mPersistentSharedContext = null;

		// Every per-thread entry using this context is removed and its pbuffer destroyed. The i--
		// keeps the index on the element that slides into the removed slot.
		for(int i = 0; i < mSharedContexts.size(); i++) {
			SharedContext oCont = mSharedContexts.get(i);
			if (oCont.sharedContext != context) continue;

			if(oCont.sharedPBufferSurface != null)
				mEGL.eglDestroySurface(display, oCont.sharedPBufferSurface);

			mSharedContexts.remove(i);
			i--;
		}

		egl.eglDestroyContext(display, context);
	}

	SharedContext _getSharedContextForThread(long threadId) {
		for (SharedContext oCont : mSharedContexts) {
			if (oCont.threadId != threadId) continue;

			return oCont;
		}
		return null;
	}

	public synchronized boolean createSharedContext() {
		if (mEGL == null || mMainContext == null || mCurrentConfig == null)
		{
			AMTActivity.log(TAG, "Fail to create shared context, because params are invalid!");
			return false;
		}
		EGLDisplay display = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		long curThreadId = Thread.currentThread().getId();

		// There is one entry per thread, and it is reference-counted. Nested create calls on the
		// same thread reuse it and must be matched by the same number of releases.
		SharedContext oShCont = _getSharedContextForThread(curThreadId);
		if (oShCont != null) {
			// Поток уже имеет собственный шаренный контекст
			oShCont.refCount++;
			return true;
		}

		// список аттрибутов для surface - 1х1 т.к. нам не нужен фрейм-буфер для такого контекта
		int[] aSurfAttriList = new int[] {
                EGL10.EGL_WIDTH, 1,
                EGL10.EGL_HEIGHT, 1,
                EGL10.EGL_NONE
		};

		// создаем и инициализируем hPBufferSurface
		EGLSurface hPBufferSurface = mEGL.eglCreatePbufferSurface(display, mCurrentConfig, aSurfAttriList);
		if(hPBufferSurface == EGL10.EGL_NO_SURFACE) {
			AMTActivity.log(TAG, "Fail to create surface for shared context! EGL error is " + mEGL.eglGetError());
			return false;
		}
		EGLContext hSharedCtx = mEGL.eglCreateContext(display, mCurrentConfig, mMainContext, mContextAttribList);
		if(hSharedCtx == EGL10.EGL_NO_CONTEXT) {
			AMTRoot.crashlyticsLogMessage("Fail to create GL shared context" + (mPersistentSharedContext != null ? "But has mPersistentSharedContext" : ""));
			AMTActivity.log(TAG, "Fail to create shared context for thread, error is " + mEGL.eglGetError() + ". Try to use persistent shared context.");
			hSharedCtx = mPersistentSharedContext;
			if (hSharedCtx == null) {
				AMTActivity.log(TAG, "Fail to use persistent shared context, it's null.");
				// The pbuffer is destroyed so that a failed call leaves no surface behind.
				mEGL.eglDestroySurface(display, hPBufferSurface);
				return false;
			}
		}

		// "цепляемся" к контексту
		if(!mEGL.eglMakeCurrent(display, hPBufferSurface, hPBufferSurface, hSharedCtx))
		{
			AMTActivity.log(TAG, "Fail to make shared context current, error is " + mEGL.eglGetError());
			mEGL.eglDestroySurface(display, hPBufferSurface);
			if (hSharedCtx != mPersistentSharedContext)
				mEGL.eglDestroyContext(display, hSharedCtx);
			return false;
		}

		oShCont = new SharedContext();
		oShCont.refCount = 1;
		oShCont.threadId = curThreadId;
		oShCont.sharedContext = hSharedCtx;
		oShCont.sharedPBufferSurface = hPBufferSurface;

		mSharedContexts.add(oShCont);
		return true;
	}

	public synchronized boolean releaseSharedContext() {
		if (mEGL == null)
			return false;
		// получаем id текущего потока
		long currThreadId = Thread.currentThread().getId();

		SharedContext oShCont = _getSharedContextForThread(currThreadId);
		if (oShCont == null)
			return false;

		// The context is torn down only when the count reaches zero. For example, two creates
		// followed by one release keep it bound.
		if (--oShCont.refCount > 0)
			return true;

		// отцепляем контекст
		EGLDisplay display = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The context is unbound from this thread before its surface and context are destroyed;
		// the persistent context is only unbound, as later fallbacks still use it. hRes is false
		// if any step failed, but the entry is removed either way.
		boolean hRes = mEGL.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

		// релизим конкретный шаренный контекст потока
		if(oShCont.sharedPBufferSurface != null)
			hRes &= mEGL.eglDestroySurface(display, oShCont.sharedPBufferSurface);
		if(oShCont.sharedContext != null && oShCont.sharedContext != mPersistentSharedContext)
			hRes &= mEGL.eglDestroyContext(display, oShCont.sharedContext);
		mSharedContexts.remove(oShCont);
		return hRes;
	}
}
