/*
 * A full-screen, fixed-landscape text entry screen for native code, launched by KeyBord. The ID
 * extra encodes type*10+language, which picks the character limit, prompt text and field size. The
 * field starts from GlTest2Activity's current string. On OK, the text is filtered and written
 * character by character back into GlTest2Activity, and the finish flag is set last for native
 * polling through CharFinishGet.
 */
package jp.evvonix.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// キーボード入力用クラス
public class KeyBordActivity extends Activity implements OnClickListener {
	/**
	 * 0, 1 or 2, selecting a limit of 8, 10 or 40 characters.
	 */
	private int m_type;
	/**
	 * Uses the same codes as LanguageGet: 0 Japanese, 1 English, 2 French, 3 Korean.
	 */
	private int m_lang;
	private int m_max_char;
	private EditText m_edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルとステータスバーを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// キーボードを常に表示
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// 向きの固定
		if(GlTest2Activity.s_layoutResID == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}

		// GUI生成
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);				// 全部中央揃え
		setContentView(ll);

		// Intentからタイプと言語を受け取る
		int info = getIntent().getIntExtra("ID", 0);
		// For example, ID 21 gives type 2 and language 1, which means a 40-character limit with
		// the English prompt.
		m_type = info / 10;
		m_lang = info - (m_type * 10);

		// 指示文の設定
		TextView text = new TextView(this);
		if(m_type == 0) {			// 8文字
			m_max_char = 8;
			if(m_lang == 0) text.setText("※最大文字数：８文字");
			else if(m_lang == 1) text.setText("※Maximum of 8 characters");
			else if(m_lang == 2) text.setText("※8 caractères maximum");
			else if(m_lang == 3) text.setText("※최대문자수:8문자");
		} else if(m_type == 1) {	// 約10文字
			m_max_char = 10;
			if(m_lang == 0) text.setText("※最大文字数：１０文字");
			else if(m_lang == 1) text.setText("※Maximum of 10 characters");
			else if(m_lang == 2) text.setText("※10 caractères maximum");
			else if(m_lang == 3) text.setText("※최대문자수:10문자");
		} else if(m_type == 2) {	// 約40文字
			m_max_char = 40;
			if(m_lang == 0) text.setText("※最大文字数：４０文字");
			else if(m_lang == 1) text.setText("※Maximum of 40 characters");
			else if(m_lang == 2) text.setText("※40 caractères maximum");
			else if(m_lang == 3) text.setText("※최대문자수:40문자");
		}
		text.setTextSize(24);
		ll.addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		// 編集テキストの設定
		m_edit = new EditText(this);
		if(m_type == 0) {		// 8文字
			m_edit.setWidth(512);		// 横幅で入力範囲を制限
			m_edit.setHeight(80);
		} else if(m_type == 1) {	// 約10文字
			m_edit.setWidth(640);
			m_edit.setHeight(80);
		} else if(m_type == 2) {	// 約40文字（行数制限つけてないので作りに注意）
			m_edit.setWidth(1280);
			m_edit.setHeight(160);
		}
		m_edit.setText(GlTest2Activity.CharStrGet());
		m_edit.setTextSize(24);
		LinearLayout.LayoutParams tmp_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		tmp_lp.setMargins(0, 50, 0, 20);
		ll.addView(m_edit,tmp_lp);

		// ＯＫボタンの設定
		Button button = new Button(this);
		button.setWidth(200);
		button.setText("OK");
		button.setOnClickListener(this);
		ll.addView(button,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

	}
	
	// ＯＫボタンを押した時の処理
	public void onClick(View v) {
		CharSequence cstr = m_edit.getText();
		char[] data = new char[42];
		
		int length = cstr.length();				// 最大文字数をチェック
		int getcnt = 0;
		for(int i=0;i<length;i++) {
			char chr = cstr.charAt(i);
			if(chr == '\n' || chr == '\t') continue;		// 改行コード・タブは消す
			data[getcnt] = chr;
			// Newlines and tabs are skipped before counting, so only kept characters count toward
			// m_max_char.
			if(++getcnt == m_max_char) break;
		}

		int charNum = 0;
		for(int i=0;i<getcnt;i++) {
			char chr = data[i];
			GlTest2Activity.CharSet(charNum,chr);
			// With 40 kept characters, 41 entries are written, with '\n' at index 25, and
			// CharNumSet receives 41.
			if(++charNum == 25) {	// 25文字目の後に改行を入れる
				GlTest2Activity.CharSet(charNum,'\n');
				++charNum;
			}
		}

		GlTest2Activity.CharNumSet(charNum);
		// Called after the count is set, so a native poller that sees the finish flag reads a
		// complete string.
		GlTest2Activity.CharFinishSet();				// 処理完了

		finish();
	}
}
