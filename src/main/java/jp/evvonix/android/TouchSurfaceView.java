/*
 * A GLSurfaceView that owns a GlTest2Renderer and forwards multi-touch events to it as finger id,
 * x, y and state calls. Touches are ignored until s_touch_set_ok_flag is raised.
 */
package jp.evvonix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

// タッチ入力を受け取るOpenGLサーフェス
class TouchSurfaceView extends GLSurfaceView {
	// ネイティブの初期化後にレンダラが立てる
	public static boolean s_touch_set_ok_flag;

	public GlTest2Renderer mRenderer;

	public TouchSurfaceView(Context context) {
		super(context);
		mRenderer = new GlTest2Renderer(context);
		setRenderer(mRenderer);
	}

	// 指ID 0～4 のタッチをレンダラへ渡す（1:押す 2:動かす 3:離す）
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Events are still consumed while ignored, so no other view handles them.
		if(!s_touch_set_ok_flag) return true;
		int action = e.getActionMasked();
		for(int i = 0; i < e.getPointerCount(); i++) {
			int id = e.getPointerId(i);
			// Pointer ids above 4 are skipped, so at most five fingers are tracked.
			if(id > 4) continue;
			int condition = 0;
			// MOVE and CANCEL apply to every pointer in the event; down and up actions apply only
			// to the pointer at getActionIndex, so the other fingers are not resent.
			if(action == MotionEvent.ACTION_MOVE) {
				condition = 2;
			} else if(action == MotionEvent.ACTION_CANCEL) {
				condition = 3;
			} else if(i == e.getActionIndex()) {
				if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) condition = 1;
				else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) condition = 3;
			}
			if(condition != 0) mRenderer.TouchSet(id, e.getX(i), e.getY(i), condition);
		}
		return true;
	}
}
