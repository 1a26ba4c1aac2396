package jp.evvonix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

// OpenGL用のサーフェス（フレームワークのGLSurfaceView）
public class GLSurfaceView2 extends GLSurfaceView {
	public GLSurfaceView2(Context context) {
		super(context);
	}

	public interface Renderer extends GLSurfaceView.Renderer {
	}
}
