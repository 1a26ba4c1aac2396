/*
 * Hosts a native engine inside a GLSurfaceView and serves as its bridge back to Java. The first
 * onSurfaceCreated allocates direct buffers for data, sending and receiving, plus a touch table.
 * It also builds two bitmap canvases for text textures and then calls NativeInit with those
 * buffers. After that, onDrawFrame busy-waits on the GL thread for each frame interval. In each
 * step it dispatches received Bluetooth data flagged by mHandler, advances the send and timeout
 * counters, and then updates and draws through native code. The static methods are callbacks for
 * native code: they move bytes through s_data_buf and s_send_buf, forward to GlTest2Activity, and
 * draw text in the order TextBegin, TextDraw, TextEnd.
 */
package jp.evvonix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// OpenGL用のレンダラクラス
class GlTest2Renderer implements GLSurfaceView.Renderer {
	/**
	 * Set by Term; once true, onDrawFrame returns at once and no longer calls into native code.
	 */
	private boolean m_term_flag;								// 終了フラグ
	/**
	 * Uptime in milliseconds of the last frame step; onDrawFrame compares it with s_frame_interval
	 * to decide whether a step is due.
	 */
	private long m_prev_time;
	/**
	 * Cleared on touch-down and set after each drawn frame, so moves are recorded only after
	 * native code has had one update with the down position.
	 */
	private boolean m_touch_move_ok_flag;

	private static boolean s_Animation_flag;					// アニメーションフラグ
	private static boolean s_init_done_flag;					// 初期化済フラグ

	private static Canvas s_canvas0;							// テクスチャ0
	private static Bitmap s_image0;
	private static Canvas s_canvas1;							// テクスチャ1
	private static Bitmap s_image1;
	private static Paint s_paint;								// 描画用

	private static Context s_Context;
	private static GL10 s_gl;									// OpenGLクラス

	/**
	 * Milliseconds between frame steps; native code can change it through FrameIntervalSet, and
	 * onDrawFrame rereads it on every loop.
	 */
	private static long s_frame_interval;

	/**
	 * Shared with native code through NativeInit; every file load and save treats it as a transfer
	 * area starting at position 0.
	 */
	private static ByteBuffer s_data_buf;	// 6Mbytes
	/**
	 * Native code writes outgoing packet bytes here, and sendNetworkPacket copies them from
	 * position 0.
	 */
	private static ByteBuffer s_send_buf;	// 4800bytes
	private static ByteBuffer s_receive_buf;// 4800bytes
	/**
	 * Five slots of 8 shorts each: down x,y at 0-1, current x,y at 2-3, previous x,y at 4-5,
	 * condition at 6 and active flag at 7, with coordinates scaled by 10.
	 */
	private static short[] s_touch_tbl;
	
	/**
	 * 0 means idle, 1 means received data waiting in s_receive_buf, and 2 means the connection
	 * ended; it is volatile because mHandler writes it and the GL thread reads it.
	 */
	private static volatile int s_receive_flag = 0;
	private static boolean s_TimeOutTimer_flag = false;
	/**
	 * Incremented once per frame step; at the default 50 ms step, 160 counts take 8 seconds.
	 */
	private static int s_TimeOutTimer_counter;
	private static boolean s_battleSendTimer_flag = false;
	/**
	 * Set from the hash of the device's ANDROID_ID string and returned to native code by
	 * getUniqueID.
	 */
	private static int s_UniqueID;		//デバイスごとに固有のID

	// ネイティブ関数
	private static native void NativeInit(ByteBuffer data_buf,ByteBuffer in_send_buf,ByteBuffer in_receive_buf);
	/**
	 * The codes are used by onDrawFrame as follows: 0 for the periodic send, 1 for timeout, 2 for
	 * received data and 3 for connection end.
	 */
	private static native void NativeCommon(int in_window_num);
	private static native void NativeTerm();
	private static native void NativeResume();
	private static native void NativePause();
	private static native void NativeDraw();
	private static native void NativeUpdate(short[] in_touch_tbl);

	// ネイティブライブラリの読み込み
	static {
		// Runs when the class is initialised, so the native methods are bound before any instance
		// can call them.
		System.loadLibrary("Gltest2jni");
	}

	// レンダラクラスのコンストラクタ
	public GlTest2Renderer(Context context) {
		// Kept statically because the static callbacks need it to open files, assets and
		// activities.
		s_Context = context;
		// Forces the next onSurfaceCreated to run the full initialisation again.
		s_init_done_flag=false;
	}

	// サーフェス生成時の処理
	public void onSurfaceCreated(GL10 gl,EGLConfig config) {
		// リソースが１回も読み込まれていなければ
		if(!s_init_done_flag){
			// データ用・通信用・タッチ用のバッファ
			s_data_buf = ByteBuffer.allocateDirect(6*1024*1024);
			s_send_buf = ByteBuffer.allocateDirect(4800);
			s_receive_buf = ByteBuffer.allocateDirect(4800);
			// 5 slots times 8 shorts; TouchSet indexes id*8, so ids must be 0 to 4.
			s_touch_tbl = new short[5*8];
			for(int i=0;i<5*8;i++) s_touch_tbl[i] = 0;
			m_touch_move_ok_flag = false;

			s_frame_interval = 50;						// 20FPS
			m_term_flag = false;

			// Kept for TextEnd, which uploads textures outside the renderer callbacks.
			s_gl = gl;									// OpenGLクラスのポインタを取得
			
			// テクスチャ0用
			s_image0 = Bitmap.createBitmap(512,512,Bitmap.Config.ARGB_8888);
			s_canvas0 = new Canvas(s_image0);
			// テクスチャ1用
			s_image1 = Bitmap.createBitmap(128,512,Bitmap.Config.ARGB_8888);
			s_canvas1 = new Canvas(s_image1);
			// 両方用
			s_paint = new Paint();
			s_paint.setAntiAlias(true);

			// 初期テクスチャ読み込み
			TextBegin(0);
			// Clears both canvases and uploads them as empty textures under names 2234 and 2235
			// before native initialisation.
			TextEnd(0);

			// ネイティブの初期化
			NativeInit(s_data_buf,s_send_buf,s_receive_buf);
			// The touch view flag is raised only after native init, so touches are not stored
			// before the engine exists.
			s_init_done_flag = true;
			TouchSurfaceView.s_touch_set_ok_flag = true; 
			
			restartAnimation(0);
			stopTimeOutTimer(0);
			stopbattleSendTimer(0);
			s_receive_flag = 0;
			// The key constant comes from Settings.System, but it is read through Settings.Secure;
			// its hashCode becomes the int ID.
			String uid = Settings.Secure.getString(s_Context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
			s_UniqueID = uid.hashCode();
		}
		// Repeated outside the init block so every surface recreation resets animation, the timers
		// and pending receive state; the m_prev_time reset makes the first step wait a full
		// interval.
		restartAnimation(0);
		stopTimeOutTimer(0);
		stopbattleSendTimer(0);
		s_receive_flag = 0;
		m_prev_time = SystemClock.uptimeMillis();
	}

	// サイズ変更時の処理
	public void onSurfaceChanged(GL10 gl,int width,int height) {
	}

	// 描画処理
	// アニメーションが止まっている間はフレーム周期の処理を繰り返して待つ
	public void onDrawFrame(GL10 gl) {
		if(m_term_flag) return;
		if(s_init_done_flag){
			// Spins on the GL thread and leaves only after a frame is drawn; while animation is
			// stopped, it keeps handling received data and timers without drawing.
			while(true) {
				// Snapshot taken so the later compare can tell whether mHandler changed the flag
				// during native processing.
				int receive_flag = s_receive_flag;
				if(receive_flag > 0) {
					if(receive_flag == 1)
						NativeCommon(2);	//受信データ処理
					else if(receive_flag == 2)
						NativeCommon(3);	//終了
					
					// 処理中に届いた接続終了は消さない
					synchronized(GlTest2Renderer.class) {
						if(s_receive_flag == receive_flag) s_receive_flag = 0;
					}
				}

				long cur_time = SystemClock.uptimeMillis();
				// Not yet due; for example, with prev 1000, cur 1030 and interval 50, the loop
				// spins again.
				if(cur_time - m_prev_time < s_frame_interval) continue;
				m_prev_time = cur_time;

				// 周期的な送信フラグ
				if(s_battleSendTimer_flag) {
					// A send happens only while both timers run and the counter is at least 10,
					// and only on odd counts; the counter is incremented below, so at 50 ms steps
					// this sends every 100 ms.
					if(s_TimeOutTimer_flag) {
						if(s_TimeOutTimer_counter >= 10) {
							if((s_TimeOutTimer_counter & 1) == 1) {
								NativeCommon(0);
							}
						}
					}
				}
				
				// タイムアウトタイマー
				if(s_TimeOutTimer_flag) {
					s_TimeOutTimer_counter++;
					// Fires once, when the counter first equals 160; it keeps counting past 160
					// and only fires again after restartTimeOutTimer resets it to 0.
					if(s_TimeOutTimer_counter == 160) { //8sec
						NativeCommon(1);
					}
				}

				// A stop requested by the activity goes through the same native end path as a
				// received connection end, and then the request is cleared.
				if(GlTest2Activity.s_bluetooth_stop_flag) {
					NativeCommon(3);
					GlTest2Activity.s_bluetooth_stop_flag = false;
				}
				if(s_Animation_flag){
					NativeUpdate(s_touch_tbl);
					NativeDraw();
					m_touch_move_ok_flag = true;
					// Returning after one draw lets GLSurfaceView present the frame.
					return;
				}
			}
		}
	}

	// Pause時の処理
	public void Pause() {
		NativePause();
	}

	// Resume時の処理
	public void Resume() {
		NativeResume();
	}

	// 終了時処理
	public void Term() {
		// Set first, so any later frame returns before touching native state that is being torn
		// down.
		m_term_flag = true;
		//通信プロセスが残らないように強制的に終了する
		stopBluetooth(0);
		NativeTerm();
	}

	// タッチ情報の設定
	public void TouchSet(int id,float in_x,float in_y,int condition) {
		// Coordinates are scaled by 10 and truncated; for example, 123.45 becomes 1234.
		int x = (int) (in_x * 10.0f);
		int y = (int) (in_y * 10.0f);

		// Down: all three position pairs are set to the point, the slot is marked active, and
		// moves are blocked until a frame has run.
		if(condition==1) {
			s_touch_tbl[id * 8 + 0] = (short)x;
			s_touch_tbl[id * 8 + 1] = (short)y;
			s_touch_tbl[id * 8 + 2] = (short)x;
			s_touch_tbl[id * 8 + 3] = (short)y;
			s_touch_tbl[id * 8 + 4] = (short)x;
			s_touch_tbl[id * 8 + 5] = (short)y;
			s_touch_tbl[id * 8 + 6] = (short)condition;
			s_touch_tbl[id * 8 + 7] = 1;
			m_touch_move_ok_flag = false;
		}else if(condition==2) {
			// A move is stored only for an active slot after a frame has run, and only if the
			// point changed; the old current position shifts into the previous pair.
			if(m_touch_move_ok_flag && s_touch_tbl[id * 8 + 7] != 0) {
				if((s_touch_tbl[id * 8 + 2] != x) || (s_touch_tbl[id * 8 + 3] != y)) {
					s_touch_tbl[id * 8 + 4] = s_touch_tbl[id * 8 + 2];
					s_touch_tbl[id * 8 + 5] = s_touch_tbl[id * 8 + 3];
					s_touch_tbl[id * 8 + 2] = (short)x;
					s_touch_tbl[id * 8 + 3] = (short)y;
					s_touch_tbl[id * 8 + 6] = (short)condition;
					s_touch_tbl[id * 8 + 7] = 1;
				}
			}
		}else if(condition==3) {
			// Up: positions shift as for a move, but the slot is marked inactive so native code
			// still sees the release point.
			s_touch_tbl[id * 8 + 4] = s_touch_tbl[id * 8 + 2];
			s_touch_tbl[id * 8 + 5] = s_touch_tbl[id * 8 + 3];
			s_touch_tbl[id * 8 + 2] = (short)x;
			s_touch_tbl[id * 8 + 3] = (short)y;
			s_touch_tbl[id * 8 + 6] = (short)condition;
			s_touch_tbl[id * 8 + 7] = 0;
		}
	}

	/* ---------------------- 以降はJava→C++のネイティブメソッド用コールバック関数 -------------------- */

	// 内部ストレージのファイル読み込み
	public static int LocalFileLoad(String in_name) {
		int result;
		// A single read of up to 512 KiB; bytes beyond that or beyond what one read returns are
		// not copied. The method returns the count placed at the start of s_data_buf, or 0 if the
		// file is missing or an error occurs.
		byte[] buf2 = new byte[512*1024];	// 512Kbytes分読みこめる
		InputStream st = null;
		
		s_data_buf.position(0);
		try {
			st = s_Context.openFileInput(in_name);		// ストリームのオープン
			result = st.read(buf2,0,512*1024);//バッファに1回で読み込む
			// read returns -1 when the file is empty, so 0 bytes are copied.
			if(result < 0) result = 0;		// 空のファイル
			s_data_buf.put(buf2,0,result);
			st.close();		
		} catch (IOException e) {
			result = 0;
			if(st != null) try { st.close(); } catch (IOException e2) { }
		}
		return result;
	}

	/**
	 * Writes the first in_size bytes of s_data_buf to a private internal file; it returns in_size,
	 * or 0 on IOException.
	 */
	public static int LocalFileSave(String in_name, int in_size) {
		int result = in_size;
		byte[] buf2 = new byte[in_size];
		
		s_data_buf.position(0);

		s_data_buf.get(buf2,0,in_size);

		OutputStream os = null;
		try {
			os = s_Context.openFileOutput(in_name, Context.MODE_PRIVATE);
			os.write(buf2,0,in_size);
			os.close();	
		} catch (IOException e) {
			result = 0;
			if(os != null) try { os.close(); } catch (IOException e2) { }
		}
		return result;
	}

	// assets, sdcard/SF_IV_DATAのファイル読み込み
	public static int FileLoad(String in_name) {
		int result_size = 0;
		int size;
		byte[] buf2 = new byte[4096];
		InputStream st = null;
		
		s_data_buf.position(0);
		
		try {
			st = new FileInputStream(Environment.getExternalStorageDirectory().getPath()+"/SF_IV_DATA/"+in_name);		// ストリームのオープン
		} catch (IOException e) {
			// sdcardにファイルがなければassetsフォルダ内のファイルを開く
			try {
				st = s_Context.getAssets().open(in_name);		// ストリームのオープン
			} catch (IOException e2) {
				return 0;		// どちらにもない
			}
		}

		while(true) {
			try {
				size = st.read(buf2,0,4096);		// バッファリード
			}
			catch (IOException e) {
				// On a read error the count becomes 0 even though earlier chunks were already put
				// into the buffer.
				result_size = 0;	// 読み込みエラー
				break;
			}
			if(size == -1) break;					// ファイルの終りに達した

			s_data_buf.put(buf2,0,size);

			result_size += size;
		}
		try {
			st.close();		// ストリームのクローズ
		} catch (IOException e) {
		}
		return result_size;
	}
	/**
	 * Uses the same storage-then-assets lookup and uploads the decoded image to level 0 of
	 * whatever texture is currently bound. It returns width<<16|height; for example, 256x128 gives
	 * 0x01000080, and a missing file or one that does not decode gives 0.
	 */
	public static int PngFileLoad(String in_name) {
		Bitmap bitmap = null;
		InputStream st = null;
		try {
			st = new FileInputStream(Environment.getExternalStorageDirectory().getPath()+"/SF_IV_DATA/"+in_name);		// ストリームのオープン
		} catch (IOException e) {
			// sdcardにファイルがなければassetsフォルダ内のファイルを開く
			try {
				st = s_Context.getAssets().open(in_name);		// ストリームのオープン
			} catch (IOException e2) {
				return 0;		// どちらにもない
			}
		}

		// ストリームを使ってビットマップを作成
		bitmap = BitmapFactory.decodeStream(st);

		try {
			st.close();		// ストリームのクローズ
		} catch (IOException e) {
		}
		if(bitmap == null) return 0;		// 画像でない
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,bitmap,0);
		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();
		int return_size = (width<<16 ) | height;
		// Once uploaded, the pixels are held by GL, so the bitmap is freed.
		bitmap.recycle();
		
		return return_size;
	}
	
	// デバックメッセージ表示
	public static void DPrint(String str) {
		Log.d("DPrint", str);
	}

	public static void FrameIntervalSet(int frame_interval) {
		s_frame_interval = frame_interval;
	}
	
	// 0:起動からの経過ミリ秒 それ以外:現在時刻のミリ秒
	public static int TimeGet(int in_type) {
		// The int cast keeps only the low 32 bits of the millisecond value.
		if(in_type == 0) return (int)(SystemClock.uptimeMillis());
		else return (int)(System.currentTimeMillis());
	}

	// スクリーンモード切替
	public static void setOrient(int orient) {
		GlTest2Activity.s_gltest2.setOrient(orient);
	}

	/**
	 * This and the following wrappers forward to the activity instance in
	 * GlTest2Activity.s_gltest2; their int arguments named in are unused.
	 */
	public static int OpenHttpData_intoSD(String in_url)
	{
		return GlTest2Activity.s_gltest2.OpenHttpData_intoSD(in_url);
	}

	// リソースのDL実行関数
	public static int OpenHttpData_intoSD2(String in_url, String in_base_dir)
	{
		return GlTest2Activity.s_gltest2.OpenHttpData_intoSD(in_url, in_base_dir);
	}

	public static int SaveHttpData_intoSD(int in)
	{
		return GlTest2Activity.SaveHttpData_intoSD();
	}

	public static void CloseHttpData_intoSD(int in)
	{
		GlTest2Activity.s_gltest2.CloseHttpData_intoSD();
	}

	// 現在のダウンロード済ファイル数取得関数(Java→C++)
	public static int getFileCnt(int in)
	{
		return GlTest2Activity.s_gltest2.getFileCnt();
	}

	// ダウンロード中ファイルのサイズ取得関数(Java→C++)
	public static int getStreamSize(int in)
	{
		return GlTest2Activity.s_gltest2.getStreamSize();
	}

	// ダウンロード済サイズ取得関数(Java→C++)
	public static int getLoadedSize(int in)
	{
		return GlTest2Activity.s_gltest2.getLoadedSize();
	}

	public static int isMountedSD(int in)
	{
		return GlTest2Activity.s_gltest2.isMountedSD();
	}

	public static int getSdCardFreeBlocks(int in)
	{
		return GlTest2Activity.s_gltest2.getSdCardFreeBlocks();
	}

	public static int getSdCardFileCount(String in_path)
	{
		return GlTest2Activity.s_gltest2.getSdCardFileCount(in_path);
	}

	public static void selfFinish(int in)
	{
		GlTest2Activity.s_gltest2.selfFinish();
	}

	public static void deleteFolder(String in_path)
	{
		GlTest2Activity.s_gltest2.deleteFolder(in_path);
	}

	public static int getFolderSize(String in_path)
	{
		return GlTest2Activity.s_gltest2.getFolderSize(in_path);
	}

	public static int writeResVer(String in_path, int in_ver)
	{
		return GlTest2Activity.s_gltest2.writeResVer(in_path, in_ver);
	}

	public static int getResVer(String in_path)
	{
		return GlTest2Activity.s_gltest2.getResVer(in_path);
	}

	// 現在のカレンダー取得関数(Java→C++)
	// 年月日時分秒をYYYYMMDDhhmmssの形の数値で返す
	public static double CalenderGet(int in) {
		// intではオーバーフローするのでdoubleで作成
		double kekka = 0;

		// Calendar.MONTH is zero-based, hence the +1. The fields are packed by powers of ten into
		// a 14-digit number for a 4-digit year, which a double holds exactly.
		Calendar calendar = Calendar.getInstance();
		int nen = calendar.get(Calendar.YEAR);
		int gatu = calendar.get(Calendar.MONTH) + 1;
		int hi = calendar.get(Calendar.DAY_OF_MONTH);
		int zi = calendar.get(Calendar.HOUR_OF_DAY);
		int fun = calendar.get(Calendar.MINUTE);
		int byou = calendar.get(Calendar.SECOND);
		kekka = (nen * 10000000000.0) + (gatu * 100000000.0) + (hi * 1000000.0)
			+ (zi * 10000.0) + (fun * 100.0) + byou;

		return kekka;
	}

	// LG Worldアプリを起動、なければWebサイトを開く(Java→C++)
	public static void DownLoad(int in) {
        final String pkgnames[] = {
        	/* 呼び出すAndroidアプリのパッケージ名を書く */
        	"com.lge.lgworld",
        	"com.lg.apps.cubeapp",
        	"com.lge.apps.jp.phone"
        	};
        boolean installed = false;	//インストールされていればtrue
        int index = 0;
        
        // An ACTION_MAIN intent with no category matches the MAIN activities of all installed
        // apps.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        List<ResolveInfo> _mApps = s_Context.getPackageManager().queryIntentActivities(intent, 0);
        // The first app in query order whose package matches any listed name wins, not the first
        // name in the list.
        for(int i  = 0;i < _mApps.size();i++)
        {
        	 ResolveInfo info = _mApps.get(i);
        	 String _pkgname = info.activityInfo.packageName;
        	 for(int j=0;j<pkgnames.length;j++) {
        	 	if(_pkgname.equals(pkgnames[j])) {
        	 		index = j;
        	 		installed = true;
        	 		break;
        	 	}
        	 }
        	 if(installed) break;
        }
        if(installed) {
			Intent tmp = s_Context.getPackageManager().getLaunchIntentForPackage(pkgnames[index]);
			s_Context.startActivity(tmp);
		} else 
			s_Context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.lgworld.com")));
	}


	// キーボード呼び出し関数(Java→C++)
	public static void KeyBord(String in_char,int in_id) {
		// The activity's character buffer is seeded with in_char. in_id travels as the ID extra,
		// which KeyBordActivity decodes as type*10+language.
		GlTest2Activity.CharInit();
		GlTest2Activity.CharStrSet(in_char);
		Intent it = new Intent(s_Context,KeyBordActivity.class);
		it.putExtra("ID", in_id);
		s_Context.startActivity(it);
	}

	// 入力文字取得関数(Java→C++)
	// 参照する配列位置を引数とする
	public static int CharGet(int in_position) {
		return GlTest2Activity.CharGet(in_position);
	}

	// 入力文字数取得関数(Java→C++)
	public static int CharNumGet(int in) {
		return GlTest2Activity.CharNumGet();
	}

	// 入力終了取得関数(Java→C++)
	public static int CharFinishGet(int in) {
		return GlTest2Activity.CharFinishGet();
	}

	// 言語取得関数(Java→C++)
	public static int LanguageGet(int in) {
		Locale loc = Locale.getDefault();
		// Locales must match exactly; for example, Locale.UK, or French with no country, falls
		// through to 1.
		if(loc.equals(Locale.JAPAN)) 		return 0;
		else if(loc.equals(Locale.US)) 		return 1;
		else if(loc.equals(Locale.FRANCE)) 	return 2;
		else if(loc.equals(Locale.KOREA)) 	return 3;
		else								return 1;
	}

	// テキストのサイズ取得関数(Java→C++)
	// 上位と下位に２ｂｙｔｅずつ格納
	public static int TextSizeGet(String in_text,int in_text_size) {
		// Width and height are scaled by 10 and packed high and low; for example, width 35.27 and
		// height 12.5 give (352<<16)|125.
		s_paint.setTextSize(in_text_size);
		Paint.FontMetrics fm = s_paint.getFontMetrics();
		int size_x = (int)(s_paint.measureText(in_text) * 10.0f);
		int size_y = (int)((-fm.ascent + fm.descent) * 10.0f);
		int result = (size_x << 16) | size_y;
		return result;
	}

	// これ以後はテクスチャに文字を描画する

	// こいつを最初に設定する
	public static void TextBegin(int in) {
		// CLEAR mode wipes pixels to fully transparent, whatever the colour given.
		s_canvas0.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		s_canvas1.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
	}

	// 文字列にスタイルを指定して描く
	public static void TextDraw(String in_text,int in_sx,int in_sy,int in_r,int in_g,int in_b,int in_a,int in_text_size) {
		s_paint.setARGB(in_a, in_r, in_g, in_b);
		s_paint.setTextSize(in_text_size);

		Paint.FontMetrics fm = s_paint.getFontMetrics();
		// in_sy is the top of the text, so the ascent is added to get the baseline Canvas expects.
		float ascent = -fm.ascent;

		s_canvas0.drawText(in_text,in_sx,in_sy + ascent,s_paint);
		// Text crossing the 512-px edge of texture 0 is drawn again on the 128-px texture 1,
		// shifted left by 512; for example, sx 480 and width 60 draw at -32 there, leaving 28 px
		// visible.
		if(in_sx+s_paint.measureText(in_text) > 512.0f) {
			s_canvas1.drawText(in_text,in_sx - 512.0f,in_sy + ascent,s_paint);
		}
	}

	// 最後にこいつを呼ぶ
	public static void TextEnd(int in) {
		// The two bitmaps are uploaded under fixed texture names 2234 and 2235, the names native
		// code binds to draw text; this uses s_gl, so it belongs on the GL thread.
		s_gl.glBindTexture(GL10.GL_TEXTURE_2D,2234);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

		// MODULATE multiplies texel colour and alpha by the current vertex colour.
		s_gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,s_image0,0);

		s_gl.glBindTexture(GL10.GL_TEXTURE_2D,2235);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		s_gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

		s_gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_MODULATE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,s_image1,0);
	}
	
	public static void MoviePlay(int in) {
		s_Context.startActivity(new Intent(s_Context, MovieActivity.class));
	}
	// start Bluetooth picker
	public static void startPicker(int in_myID) {
		Intent it = new Intent(s_Context, BluetoothChat.class);
		it.putExtra("ID", in_myID);
		s_Context.startActivity(it);
	}

	// Bluetoothコネクションを張る関数
	public static int startBluetooth(int in) 
	{
		// mHandler is registered with the service only after the chat activity reports a
		// connection; the method returns 1 on success and 0 otherwise.
		int flag = 1;
		if(BluetoothChat.s_bluetooth_ok_flag) {
			BluetoothChatService.s_Handler = mHandler;
			flag = 1;
		} else {
			flag = 0;
		}

		return flag;
	}
	// Bluetoothコネクションを終了
	public static void stopBluetooth(int in) 
	{
		if(BluetoothChat.s_ChatService != null) {
			BluetoothChat.s_ChatService.stop();
			// The field is cleared so that later sends and repeated stops skip the service.
			BluetoothChat.s_ChatService = null;
		}
	}
	// パケットを送信
	public static void sendNetworkPacket(int in_packetLength) {
		if(BluetoothChat.s_ChatService != null) {
			// Four marker bytes (12, 34, 56, 78) follow the payload; for example, length 100 gives
			// 104 bytes with the markers at 100 to 103. The length must not exceed the 4800-byte
			// send buffer.
			byte[] send_packetBuffer = new byte[in_packetLength + 4];
			s_send_buf.position(0);
			s_send_buf.get(send_packetBuffer,0,in_packetLength);

			send_packetBuffer[in_packetLength] = 12;
			send_packetBuffer[in_packetLength +1] = 34;
			send_packetBuffer[in_packetLength +2] = 56;
			send_packetBuffer[in_packetLength +3] = 78;
    		BluetoothChat.s_ChatService.write(send_packetBuffer);
		}
	}

	public static void restartAnimation(int in)
	{
		s_Animation_flag = true;
	}

	public static void stopAnimation(int in)
	{
		s_Animation_flag = false;
	}

	/**
	 * in_limit is unused; the counter restarts at 0, so the timeout fires 160 steps later.
	 */
	public static void restartTimeOutTimer(int in_limit)
	{
		s_TimeOutTimer_flag = true;
		s_TimeOutTimer_counter = 0;
	}

	public static void stopTimeOutTimer(int in)
	{
		s_TimeOutTimer_flag = false;
	}

	public static void startbattleSendTimer(int in)
	{
		s_battleSendTimer_flag = true;
	}

	public static void stopbattleSendTimer(int in)
	{
		s_battleSendTimer_flag = false;
	}

	public static int getUniqueID(int in)
	{
		return s_UniqueID;
	}

	// Bluetooth通信からのメッセージ処理
	private static final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] receive_packetBuffer;
			switch (msg.what) {
			case BluetoothChatService.MESSAGE_READ:		// 受信データ
				// 前の受信データが処理済みの時だけ取り込む
				if(s_receive_flag == 0) {
					receive_packetBuffer = (byte[]) msg.obj;
					// Packets are dropped when the length is negative or larger than either the
					// source array or s_receive_buf.
					if(receive_packetBuffer == null || msg.arg1 < 0
							|| msg.arg1 > receive_packetBuffer.length
							|| msg.arg1 > s_receive_buf.capacity()) {
						break;
					}
					s_receive_buf.position(0);
					s_receive_buf.put(receive_packetBuffer,0,msg.arg1);
					// The flag is set only after the copy, so the GL thread sees it only once the
					// data is complete.
					s_receive_flag = 1;
				}
				break;
			case BluetoothChatService.MESSAGE_END:		// 接続終了
				// Handled only once per end; the class lock pairs with the compare-and-clear in
				// onDrawFrame so this value is not lost.
				if(s_receive_flag != 2) {
					if(BluetoothChat.s_ChatService != null) {
						BluetoothChat.s_ChatService.stop();
						BluetoothChat.s_ChatService = null;
					}
					synchronized(GlTest2Renderer.class) {
						s_receive_flag = 2;
					}
				}
				break;
			default:
				break;
			}
		}
	};	
}
