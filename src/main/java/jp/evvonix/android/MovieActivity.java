/*
 * Plays a video from res/raw full screen without a title bar and, as its own completion listener,
 * closes when playback ends.
 */
package jp.evvonix.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.VideoView;

import jp.co.melvinor.android.sf4hd.R;

// オープニングムービー再生画面（再生が終わると閉じる）
public class MovieActivity extends Activity implements MediaPlayer.OnCompletionListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movie);
		VideoView video = findViewById(R.id.video);
		video.setOnCompletionListener(this);
		// An android.resource URI with the numeric resource id lets VideoView read the raw
		// resource.
		video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sf4op));
		video.start();
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}
}
