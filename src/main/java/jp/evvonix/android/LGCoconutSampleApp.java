/*
 * Runs a licence check on start and returns the outcome to the activity that started it for a
 * result. Allowed finishes with RESULT_OK; refused shows a non-cancelable dialog whose only button
 * finishes with RESULT_CANCELED. Both callbacks hop onto the UI thread before touching the
 * activity.
 */
package jp.evvonix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.lge.lgworld.license.LicenseChecker;
import com.lge.lgworld.license.LicenseCheckerCallback;

import jp.co.melvinor.android.sf4hd.R;

// LG Worldのライセンス確認画面（結果をGlTest2Activityへ返す）
public class LGCoconutSampleApp extends Activity implements LicenseCheckerCallback {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainlg);
		((TextView) findViewById(R.id.status_text)).setText(R.string.checklicense_dialog_message);
		// The activity is its own callback, so the answer arrives in allow or dontAllow.
		new LicenseChecker(this).checkAccess(this);
	}

	// ライセンスあり（サービスのスレッドから呼ばれる）
	public void allow() {
		runOnUiThread(new Runnable() {
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	// ライセンスなし（サービスのスレッドから呼ばれる）
	public void dontAllow() {
		runOnUiThread(new Runnable() {
			public void run() {
				// No dialog is built for a window that is already going away.
				if (isFinishing()) return;
				new AlertDialog.Builder(LGCoconutSampleApp.this)
					.setTitle(R.string.unlicensed_dialog_title)
					.setMessage(R.string.unlicensed_dialog_message)
					.setCancelable(false)
					.setPositiveButton(R.string.exit_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The caller receives RESULT_CANCELED as the refusal.
							setResult(RESULT_CANCELED);
							finish();
						}
					}).show();
			}
		});
	}
}
