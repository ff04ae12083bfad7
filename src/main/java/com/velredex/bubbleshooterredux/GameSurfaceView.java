/*
 * Hosts the renderer in a GLSurfaceView and forwards input to it. The constructor requests an
 * OpenGL ES 2.0 context, installs a new GameRenderer as both the static instance and the view's
 * renderer, and keeps the screen on. The back key opens the end-game dialog when no demo is
 * running. Touch events become pixel coordinates passed to the renderer's down, move and up
 * handlers.
 */
package com.velredex.bubbleshooterredux;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class GameSurfaceView extends GLSurfaceView {
    private boolean isReleaseAccepted(MotionEvent event, View self) {
        return true;
    }

    public GameSurfaceView() {
        super(BubbleShooterReduxGLSurfaceViewStandardActivity.appContext);
        Log.w("GL","Set up context");
        // Must come before setRenderer, which GLSurfaceView requires for the client version to
        // take effect.
        setEGLContextClientVersion(2);
        GameRenderer.instance = new GameRenderer();
        setRenderer(GameRenderer.instance);
        setFocusable(true);
        setFocusableInTouchMode(true);
        try {
        	setKeepScreenOn(true);
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back is consumed only while demoStartFrame is 0; otherwise default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && GameRenderer.instance.game.demoStartFrame == 0L) {
            GameRenderer.instance.game.showEndGameDialog();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return super.onKeyUp(keyCode, msg);
    }

    @Override
    public boolean onTouchEvent (final MotionEvent event) {
        // Index of the pointer that went down or up. Move events instead walk every pointer.
        final int pidx=event.getActionIndex();
        switch (event.getActionMasked()) {
            // Other actions, including ACTION_CANCEL, are consumed without reaching the renderer.
            default:
                return true;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                GameRenderer.instance.onTouchDown((int)event.getX(pidx),(int)event.getY(pidx));
                return true;
            case MotionEvent.ACTION_MOVE:
                // Historical samples are replayed oldest first for every pointer, then the current
                // positions, so the renderer sees each intermediate point. All pointers feed the
                // same handler with no pointer id.
                int N = event.getHistorySize();
                int pointers = event.getPointerCount();
                for (int i = 0; i < N; i++) {
                    for (int pi=0;pi<pointers;pi++)
                        GameRenderer.instance.onTouchMoved((int)event.getHistoricalX(pi, i),(int)event.getHistoricalY(pi, i));
                }
                for (int pi=0;pi<event.getPointerCount();pi++)
                    GameRenderer.instance.onTouchMoved((int)event.getX(pi),(int)event.getY(pi));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Chooses between the renderer's up and cancel handlers for the released pointer.
                if (isReleaseAccepted(event,this)) {
                    GameRenderer.instance.onTouchUp((int)event.getX(pidx),(int)event.getY(pidx));
                } else GameRenderer.instance.onTouchCancelled((int)event.getX(pidx),(int)event.getY(pidx));
                return true;
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
    	// Returning false leaves generic motion events to default handling.
    	return false;
    }
}
