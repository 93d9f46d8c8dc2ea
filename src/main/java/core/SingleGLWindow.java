/*
 * An OpenGL view that is also its own renderer, forwarding surface setup, resizing, drawing and
 * touch input to native code. It starts in render-when-dirty mode. While resumed, a handler polls
 * the native shouldScheduleRedraw every 10 ms and switches between continuous and on-demand
 * rendering. Surface creation hands the GL object to TexMgrHelper, and onPause clears it again.
 */
package core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SingleGLWindow 
extends 
	GLSurfaceView 
implements 
	GLSurfaceView.Renderer
{

	/**
	 * Event codes passed to the native onPointerEvent as its first argument.
	 */
	private static final int PE_DOWN = 0;
	private static final int PE_UP = 1;
	private static final int PE_MOVE = 2;
	private static final int PE_PASSIVE_MOVE = 3;
	private static final int PE_CANCEL = 4;
	
	private Handler handler = new Handler();
	/**
	 * Runs on the thread that created the view and reposts itself. It keeps running until onPause
	 * removes it, and only changes the render mode when it disagrees with native code.
	 */
	private Runnable checkRedraw = new Runnable() {
		@Override
		public void run() {
			if (getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY
					&& shouldScheduleRedraw()) {
				setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			} else if (getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY
					&& !shouldScheduleRedraw()) {
				setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}
			handler.postDelayed(checkRedraw, 10);
		}
	};

	//-----------------------------------------------------------------------
	public SingleGLWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SingleGLWindow(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// In a layout editor no renderer is attached, so no GL thread or native calls happen
		// there.
		if ( !this.isInEditMode() ) {
			this.setRenderer(this);
			this.setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
	}
	
	
	//-----------------------------------------------------------------------
	public void onPause() {
		super.onPause();
		// The poll stops with the surface, and the texture helper drops its context and GL
		// references.
		handler.removeCallbacks(checkRedraw);
		TexMgrHelper.onDestroy();
	}

	public void onResume() {
		super.onResume();
		handler.post(checkRedraw);
	}

	
	
	//=======================================================================
	// -- Renderer Methods
	//=======================================================================
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Renderer callbacks run on the GL thread. The texture helper is given the fresh GL object
		// before native code is told the context changed.
		TexMgrHelper.onCreate(this.getContext(), gl);
		notifyGLContextChanged();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		resizeWindow(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		drawWindow();
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/* From Android Reference 
	 * "Note that you will generally not receive a 'move' event unless you are 
	 * actively pressing your finger on the screen."
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)  {
		super.onTouchEvent(event);

		int action = event.getActionMasked();
		
		// Scroll and PassiveMove events audacitously ignored.
		
    	int pidx  = event.getActionIndex();
    	// The action index identifies the pointer that went down or up. For a move it is not
    	// meaningful, so that case reads every pointer instead.
    	int pid   = event.getPointerId(pidx);
    	float x   = event.getX(pidx);
    	float y   = event.getY(pidx);
    	float h   = this.getHeight();
    	
        switch ( action )
        {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				// The y value is flipped to h - y so native code gets coordinates with the origin
				// at the bottom left.
				onPointerEvent(PE_DOWN, pid, x, h-y);
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				onPointerEvent(PE_UP, pid, x, h-y);
				break;
				
			case MotionEvent.ACTION_MOVE:
			{
				// For moves, we stream the positions of ALL pointers
				int pcnt = event.getPointerCount();
				for ( pidx = 0; pidx < pcnt; pidx++ ) {
					x = event.getX(pidx);
					y = event.getY(pidx);
					pid = event.getPointerId(pidx);
					// A single move event holds the positions of all pointers down, so each one is
					// streamed separately.
					onPointerEvent(PE_MOVE, pid, x, h-y);
				}
			}
				break;
				
				
			case MotionEvent.ACTION_CANCEL:
				// A cancel is reported once, for the pointer at the action index.
				onPointerEvent(PE_CANCEL, pid, x, h-y);
				break;
				
			default:
				break;
        }
        
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
        
	}

	//=======================================================================
	// -- Native Methods
	//=======================================================================
	
	public static native void notifyGLContextChanged();
	public static native void resizeWindow(int width, int height);
	public static native void drawWindow();
	public static native boolean shouldScheduleRedraw();
	
	private static native void onPointerEvent(
			int pointerEventId, int pid, float x, float y);

	
}
