/*
 * Stand-in for the cocos2d-x engine's GL view (org.cocos2dx.lib, not served). No renderer runs: the
 * engine's GL thread is stood in for by running each queued event at once on the caller's thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public void queueEvent(Runnable event) {
		event.run();
	}
}
