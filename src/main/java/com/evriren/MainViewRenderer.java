/*
 * Drives the game from the GL thread, deferring game start until onGameReadyToStart has been
 * called and an activity exists; init is attempted in onSurfaceCreated and again on every frame
 * until it succeeds. Surface sizes that arrive before init are stored and replayed once init
 * succeeds, and later sizes are passed on directly after being reordered to match the activity's
 * orientation. Each frame then counts down the skip counter and calls AMTRoot.process.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import com.evriren.analytics.IAnalytics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MainViewRenderer implements GLSurfaceView.Renderer {
    private boolean mGameInited = false;
    private int mLastW = 0;
    private int mLastH = 0;
    private boolean mGameReadyToStart = false;
    /**
     * Frame countdown set by setFramesToSkip: with 3, two frames are skipped (3→2, 2→1) and the
     * third (1→0) is processed, so 0 or 1 skips nothing.
     */
    private int mNumFramesToSkip = 0;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (!mGameInited && mGameReadyToStart) {
            if (initGameImpl()) {
                mGameReadyToStart = false;
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        if (gl == null)
            return;

        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return;

        String displayRes = "" + w + "x" + h;
        AMTRoot.analyticsSetCustomParam(IAnalytics.Type.Firebase.ordinal(), "display_resolution", displayRes);

        // Before init there is nothing to resize, so the size is kept for onDrawFrame to replay
        // right after init.
        if (!mGameInited) {
            mLastW = w;
            mLastH = h;
            return;
        }

        onScreenSizeChanged(w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (gl == null)
            return;
        if (!mGameInited) {
            if (!mGameReadyToStart)
                return;
            // Covers readiness that arrives after the surface already exists, since
            // onSurfaceCreated only tries init once.
            if (initGameImpl()) {
                mGameReadyToStart = false;
                if (mLastW > 0 && mLastH > 0) {
                    onScreenSizeChanged(mLastW, mLastH);
                }
            }
        }

        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }

        if (mNumFramesToSkip > 0) {
            --mNumFramesToSkip;
            if (mNumFramesToSkip > 0)
                return;
        }

        AMTRoot.process();
    }

    /**
     * Returns true only on the call that actually initializes; the callers clear the ready flag
     * only in that case, so a missing activity leaves the flag set and init is retried on a later
     * frame.
     */
    private boolean initGameImpl() {
        if (mGameInited)
            return false;
        AMTActivity activity = AMTActivity.get();
        if (activity == null)
            return false;
        activity.gameInit();
        mGameInited = true;
        return true;
    }

    /**
     * Reorders dimensions so the larger one is the width in landscape and the height in portrait,
     * e.g. landscape with 1080x1920 reports 1920x1080.
     */
    private void onScreenSizeChanged(int w, int h) {
        final AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }

        if (activity.isLandscapeOrientation()) {
            if (w > h) {
                AMTRoot.onSurfaceChanged(w, h);
            } else {
                AMTRoot.onSurfaceChanged(h, w);
            }
        } else {
            if (h > w) {
                AMTRoot.onSurfaceChanged(w, h);
            } else {
                AMTRoot.onSurfaceChanged(h, w);
            }
        }
    }

    public boolean isSkipFramesNow() {
        return mNumFramesToSkip > 0;
    }

    public void onGameReadyToStart() {
        mGameReadyToStart = true;
    }

    public void setFramesToSkip(int frames) {
        mNumFramesToSkip = frames;
    }
}
