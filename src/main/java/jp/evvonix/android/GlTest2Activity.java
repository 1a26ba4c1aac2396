/*
 * Runs the game full screen on a TouchSurfaceView, passes lifecycle events to its renderer, and
 * first launches LGCoconutSampleApp, closing itself unless that returns RESULT_OK. Static helpers
 * hold a typed-character buffer with a count, a finish flag and a string. Asset download follows a
 * fixed order: OpenHttpData_intoSD opens the HTTP stream and a ZipInputStream into static fields,
 * SaveHttpData_intoSD is then called repeatedly and extracts one file per call while updating
 * progress counters, and CloseHttpData_intoSD releases everything. Because that state is static,
 * only one download can be in progress at a time; the remaining methods read and write files under
 * external storage.
 */
package jp.evvonix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Java側の制御
 */
public class GlTest2Activity extends Activity {
	static final String TAG = "DownloadFile";
	/**
	 * While false, every download log guarded by it is skipped.
	 */
	static final boolean DEBUG = false;
	static final boolean JAPAN = false;
	/**
	 * Last id passed to setOrient; onCreate resets it to 0.
	 */
	public static int s_layoutResID;

	/**
	 * 起動時処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared so the first onResume does not call the renderer's Resume; only a preceding
		// onPause sets it.
		m_pause_flag = false;
		// 全画面表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// スクリーンスリープ禁止
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// タイトルバーを削除
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mGLSurfaceView = new TouchSurfaceView(this);
		setContentView(mGLSurfaceView);

		mGLSurfaceView.requestFocus();
		mGLSurfaceView.setFocusable(true);
		mGLSurfaceView.setFocusableInTouchMode(true);
		mGLSurfaceView.setClickable(true);
		mGLSurfaceView.setLongClickable(true);
		s_layoutResID = 0;

		//LGWorld
		Intent it = new Intent(this, LGCoconutSampleApp.class);
		// Request code 123 is matched in onActivityResult; any other result code from that
		// activity ends this one.
		startActivityForResult(it, 123);
		// 48 slots, so CharSet and CharGet accept indexes 0 to 47 only; others throw
		// ArrayIndexOutOfBoundsException.
		s_char_tbl = new char[48];
		// Static self-reference through which static code can reach this instance, for example to
		// call selfFinish.
		s_gltest2 = this;
		s_bluetooth_stop_flag = false;
	}

	/**
	 * 戻る時の処理
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
		case 123:
			// A cancelled LGCoconutSampleApp returns RESULT_CANCELED, so the game closes before
			// play.
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
        }
	}

	/**
	 * 画面レイアウトが変更された際の処理
	 */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

	/**
	 *	停止から再起動される際の処理
	 */
    @Override
    protected void onResume(){
        super.onResume();
		mGLSurfaceView.onResume();
		// Resume is sent only after a pause, never on the first start.
		if (m_pause_flag) {
			mGLSurfaceView.mRenderer.Resume();
			m_pause_flag = false;
		}
    }

    /**
     * 起動から停止される際の処理
     */
    @Override
    protected void onPause(){
		// If a chat service exists, Bluetooth is stopped and the flag records that it was stopped
		// by pausing.
		if (BluetoothChat.s_ChatService != null) {
			s_bluetooth_stop_flag = true;
			mGLSurfaceView.mRenderer.stopBluetooth(0);
		}
		// The renderer is paused before the GL view's own onPause.
		mGLSurfaceView.mRenderer.Pause();
		m_pause_flag = true;
		mGLSurfaceView.onPause();
        super.onPause();
    }

	/**
	 * アプリ終了時の処理
	 */
    @Override
    protected void onDestroy() {
		m_pause_flag = false;
		// After Term, killProcess ends the whole process, so none of the static state survives
		// into the next launch.
		mGLSurfaceView.mRenderer.Term();
		super.onDestroy();

		// プロセスを終了する（アプリ終了）
		android.os.Process.killProcess(android.os.Process.myPid());

    }

    //
    // Character
    //

    /**
     * 文字入力値の保存領域の初期化
     */
	public static void CharInit(){
		// Resets the count and finish flag only; the table and the stored string keep their old
		// contents.
		s_char_num = 0;
		s_char_finish_flag = 0;
	}
	/**
	 * 文字列を保持
	 * @param str
	 */
	public static void CharStrSet(String str){
		s_char_str = str;
	}
	/**
	 * 文字列を取得
	 * @return
	 */
	public static String CharStrGet() {
		return s_char_str;
	}
	/**
	 * 文字入力値の保存
	 * @param idx
	 * @param ch
	 */
	public static void CharSet(int idx, char ch){
		s_char_tbl[idx] = ch;
	}
	/**
	 * 文字入力値の取得
	 * @param idx
	 * @return
	 */
	public static char CharGet(int idx){
		return s_char_tbl[idx];
	}
	public static void CharNumSet(int num){
		s_char_num = num;
	}
	public static int CharNumGet(){
		return s_char_num;
	}
	/**
	 * Stays 1 until CharInit runs again.
	 */
	public static void CharFinishSet(){
		s_char_finish_flag = 1;
	}
	public static int CharFinishGet(){
		return s_char_finish_flag;
	}
    /**
     * 画面向きの設定
     * @param id
     */
    public void setOrient(int id){
    	s_layoutResID = id;
    	// Only ids 0 and 1 change orientation; any other id is stored but requests nothing.
    	switch(id){
    	case 0:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		break;
    	case 1:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    		break;
    	}
    }

	//
	// アセットダウンロード処理
	//

    //////////////////////////////
    static HttpURLConnection http = null;
    static InputStream in = null;
    static FileOutputStream fos = null;
    static ZipInputStream zis = null;
    /**
     * 64 KiB buffer shared by the header peek in OpenHttpData_intoSD and the file copy in
     * SaveHttpData_intoSD.
     */
    static byte[] buf = new byte[65536];  // 単位：バイト
    static String baseDirectory = null;
    static int fileCnt = 0;
    /**
     * Size prefix read from the stream's first four bytes, or 0 when the stream starts directly
     * with ZIP data.
     */
    static int streamSize = 0;
    /**
     * Progress counter compared with streamSize; it is set equal to it when extraction ends.
     */
    static int loadedSize = 0;

    public int OpenHttpData_intoSD(String downloadURL) {
    	return OpenHttpData_intoSD(downloadURL, null);
    }

    /**
     * ダウンロードZIPファイルをストリームとして取得
     * @param downloadURL
     */
    public int OpenHttpData_intoSD(String downloadURL, String baseDir) {
    	// Records the stage reached, logged in hex when DEBUG is on.
    	int debugStep = 1;
    	try {
    		URL url = new URL(downloadURL);
			http = (HttpURLConnection)url.openConnection();
	        http.setRequestMethod("GET");
	        http.connect();
	        in = http.getInputStream();

	        debugStep = 8*1024;
	        // UnZIPチェック
            new DataInputStream(in).readFully(buf, 0, 4);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bais);
            streamSize = dis.readInt();
            dis.close();bais.close();
            // The first four bytes are read as a big-endian int. If they are the ZIP local file
            // header signature, there is no size prefix, and because those bytes are already
            // consumed the connection is reopened to read from the start. Otherwise, for example a
            // prefix of 0x00100000, streamSize becomes 1048576 and the ZIP reader starts after the
            // prefix.
            if ( streamSize == 0x504b0304 ) {
            	// 先頭がZIPヘッダ（サイズ情報なし）のため再取得
            	CloseHttpData_intoSD();
    			http = (HttpURLConnection)url.openConnection();
    	        http.setRequestMethod("GET");
    	        http.connect();
    	        in = http.getInputStream();
            	streamSize = 0;	// 不明
            }

	        debugStep = 8*2*1024;
	        zis = new ZipInputStream(in);

	        debugStep = 20*1024;
	        baseDirectory = Environment.getExternalStorageDirectory().getPath();
	        // A given subdirectory is created one level under the storage root with mkdir and
	        // becomes the extraction base.
	        if ( baseDir != null && baseDir != "" ) {
	        	// 子ディレクトリ作成
	        	File outDir = new File(baseDirectory, baseDir);
                if (!outDir.exists()) outDir.mkdir();
                baseDirectory = baseDirectory + "/" + baseDir;
	        }

	        debugStep = 24*1024;
	        // Counters restart for the new download; a return of 1 tells the caller to begin
	        // SaveHttpData_intoSD calls.
	        fileCnt = 0;
	        loadedSize = 0;
	        return 1;
    	} catch(Exception e) {
    		if (DEBUG) Log.d(TAG, "OpenHttpData_intoSD Error:"+Integer.toString(debugStep, 16));
    		// Any failure releases the connection and streams, and -1 is returned.
    		CloseHttpData_intoSD();
    	}
    	return -1;
    }

    /**
     * Returns 1 after extracting one file, 0 when no entries remain, and -1 if nothing is open or
     * an error occurs; directory entries are skipped inside the loop without returning.
     */
    public static int SaveHttpData_intoSD() {
    	int debugStep = 0;
    	if ( zis != null ) {
    		ZipEntry ze = null;
	    	try {
		        while (true) {
		        	debugStep = 8*16*1024+fileCnt;
		        	ze = zis.getNextEntry();
		        	if ( ze == null ) {
		        		// 全部展開し終わった→正常終了
		        		if (DEBUG) Log.d(TAG, "stop0 step="+Integer.toString(fileCnt));
		        		// 進捗用更新
		        		loadedSize = streamSize;
		        		// EXIT
		        		return 0;
		        	}
		        	debugStep = 8*24*1024+fileCnt;
		        	if (ze.isDirectory()) {
		        		// 展開の必要がないので次へ
		        		if (DEBUG) Log.d(TAG, "continue step="+Integer.toString(fileCnt));
		        		zis.closeEntry();
		        		continue;
		        	}
		        	debugStep = 8*32*1024+fileCnt;
		        	String str = baseDirectory + "/" +ze.getName();
		        	// 展開先ディレクトリ外への書き込みを防ぐ
		        	if (!new File(str).getCanonicalPath().startsWith(new File(baseDirectory).getCanonicalPath() + File.separator)) {
		        		throw new IOException("Invalid zip entry: " + ze.getName());
		        	}
		        	// Creates the parent folders of nested entries, whose directory entries were
		        	// skipped.
		        	new File(str).getParentFile().mkdirs();	// 入れ子のエントリのフォルダ
		        	fos = new FileOutputStream(str);
		        	debugStep = 8*40*1024+fileCnt;
					// Adds 30, the fixed size of a ZIP local file header, to the name length;
					// "a/b.png" gives 37, which is added to the compressed size for progress.
					int deltaSize = ze.getName().length()+30;
					for (int iRead; (iRead=zis.read(buf))>=0; ) {
						fos.write(buf,0,iRead);
					}
					debugStep = 8*48*1024+fileCnt;
					// Nulled so CloseHttpData_intoSD does not close it a second time.
					fos.flush();fos.close();fos = null;
					debugStep = 8*56*1024+fileCnt;
					zis.closeEntry();
		            fileCnt++;
		            if (DEBUG) Log.d(TAG, "step="+Integer.toString(fileCnt));
		            // 進捗用更新
		            loadedSize += ze.getCompressedSize()+deltaSize;
		            debugStep = 8*64*1024+fileCnt;
		            // 展開一度最後まで行ったので１サイクル完了
		            return 1;
		        }
		        // ここには到達しない
	    	} catch(Exception e) {
	    		// A file being written when the error hit stays open until CloseHttpData_intoSD
	    		// closes it.
	    		String outPut = "SaveHttpData_intoSD Error:";
	    		if ( ze != null ) outPut += ze.getName();
	    		if (DEBUG) Log.d(TAG, outPut+":"+Integer.toString(debugStep, 16));
	    	}
    	}
		return -1;
    }

    /**
     * Closes from the innermost stream outward: output file, ZIP reader, raw input, then the
     * connection.
     */
    public void CloseHttpData_intoSD() {
    	try {
    		if (DEBUG) Log.d(TAG, "CloseHttpData_intoSD");
    		if ( fos != null ) { fos.close();fos = null; }
    		// ZIP解凍ストリームをクローズする
    		if ( zis != null ) { zis.close();zis = null; }
    		if ( in != null ) { in.close();in = null; }
            // HttpURLConnectionをクローズする
            if ( http != null ) { http.disconnect();http = null; }
            // Leaves baseDirectory as an empty string rather than null.
            baseDirectory = "";
            streamSize = 0;
    	} catch(Exception e) {
    		if (DEBUG) Log.d(TAG, "CloseHttpData_intoSD Error");
    	}
    }

    /**
     * Deletes children before their directory, because a directory can only be deleted once empty;
     * the first failure stops the walk and returns false.
     */
    public static boolean deleteFile(File dirOrFile) {
        if (dirOrFile.isDirectory()) {
            String[] children = dirOrFile.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(dirOrFile, children[i]));
            if (!success) return false;
            }
        }
        return dirOrFile.delete();
    }

    public int getFileCnt() { return fileCnt;}
    public int getStreamSize() { return streamSize;}
    public int getLoadedSize() {
    	return loadedSize;
    }

   ////////////////////////////
    /**
     * SDカードがマウントされ、利用可能かを返す。
     * @return マウントされ、利用可能な場合は 1 を返す。
     */
    public int isMountedSD(){
      boolean ret = false;
      String state = Environment.getExternalStorageState();
      // Only a read-write mount matches MEDIA_MOUNTED; a read-only mount gives 0.
      ret = state.equalsIgnoreCase( Environment.MEDIA_MOUNTED );
      return ret ? 1 : 0;
    }
    //Android端末の空き容量を返す
    public int getSdCardFreeBlocks(){
  	  //外部メモリのルートディレクトリを取得
  	  String extStorPath = Environment.getExternalStorageDirectory().getAbsolutePath();
  	  //ストレージの情報を格納する場所のフィールドを作成
  	  StatFs statF = new StatFs(extStorPath);
  	  //空き容量を表示
  	  Log.d("LIFE", "AvailableBlocks 空き容量 :  " + (((statF.getBlockSize() / 1024) * (statF.getAvailableBlocks()))) / 1024 + "MB");
  	  // Block size in KB times free blocks, divided by 1024 for MB: 4096-byte blocks with 512000
  	  // free give 4 * 512000 / 1024 = 2000 MB.
  	  int free_mb = ( ((statF.getBlockSize() / 1024) * (statF.getAvailableBlocks()))) / 1024;
  	  return free_mb;
    }
    //ディレクトリ内のファイル数取得(除：サブディレクトリ)
    public int getSdCardFileCount(String path){
  		File dir = new File(path);
  		if(! dir.exists()){
  			// -1 marks a missing path; otherwise every entry listFiles returns is counted,
  			// directories included.
  			return -1;
  		}
  		File files[] = dir.listFiles();
  		return files.length;
  	  }
    // フォルダ内のファイルの削除
    public void deleteFolder(String path){
  		// The path is appended to the storage root, so it should start with "/"; only direct
  		// children are deleted, and a non-empty subfolder stays.
  		path = Environment.getExternalStorageDirectory().getPath() + path;
  		File folder = new File(path);
  		String[] child = folder.list();
  		if(child == null) return;	// フォルダがない
  		int i;
  		for(i = 0; i < child.length; i++){
  			new File(folder,child[i]).delete();
  		}
    }
    //フォルダのあるストレージの総容量取得
    public int getFolderSize(String path){
    	path = Environment.getExternalStorageDirectory().getPath()+path;
    	File folder = new File(path);
    	// getTotalSpace is the size of the whole partition holding the folder, not of its
    	// contents.
    	int folder_mb = (int)(folder.getTotalSpace()/1024/1024);
    	Log.d("LIFE", "フォルダのトータルサイズ :  " +folder_mb + "MB");

    	return  folder_mb;
    }
    // リソースバージョン書き込み
    public int writeResVer(String path, int resVer) {
	  	// Stores the version as four big-endian bytes; returns 1 on success and 0 on any I/O
	  	// error.
	  	path = Environment.getExternalStorageDirectory().getPath()+path;
    	File verFile = new File(path);
    	FileOutputStream fos = null;
    	BufferedOutputStream bos;
    	DataOutputStream dos;
		try {
			fos = new FileOutputStream(verFile);
			bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);
			dos.writeInt(resVer);
			dos.flush();
			dos.close();
			bos.close();
			fos.close();
		} catch (IOException e) {
			Log.d("WRITE","ERR!! ");
			if (fos != null) try { fos.close(); } catch (IOException e2) { }
			return 0;
		}
	  return 1;
    }
    // リソースバージョン読み込み
    public int getResVer(String path) {
		InputStream is = null;
    	int resVer = -1;
  	    path = Environment.getExternalStorageDirectory().getPath()+path;
  	    File verFile = new File(path);
  	    // A missing file makes the FileInputStream constructor throw, so that case already reaches
  	    // the catch and returns -1.
  	    try {
  	    	byte[] verBytes = new byte[4];
    		is = new FileInputStream(verFile);
    		//ファイル存在チェック
    		if( !verFile.exists() ) {
    			resVer = -1;
    			Log.d("LIFE","存在していなかった");
    		} else {
    			is.read(verBytes,0,verBytes.length);
 	  	    	ByteArrayInputStream bVerReader = new ByteArrayInputStream(verBytes);
 	  	    	DataInputStream dVerReader = new DataInputStream(bVerReader);
 	  	    	// Reads back the four bytes written by writeResVer as a big-endian int.
 	  	    	resVer = dVerReader.readInt();
 	  	    	dVerReader.close();bVerReader.close();
 	  	    	Log.d("LIFE","SDカード内のレスバージョン : "+" "+resVer);
    		}
 	  	    is.close();
		} catch (IOException e) {
			Log.d("LOCAL LOAD","ERR!! ");
			resVer = -1;
			if (is != null) try { is.close(); } catch (IOException e2) { }
		}
  	return resVer;
    }

    // アクティビティを終了する
    public void selfFinish() {
    	// Lets callers holding s_gltest2 end the activity.
    	finish();
    }

    private TouchSurfaceView	mGLSurfaceView;
    private static int			s_char_num;
    private static char[]		s_char_tbl;
    private static int			s_char_finish_flag;
    private static String		s_char_str;
    public static GlTest2Activity s_gltest2;
    /**
     * Set true in onPause when a chat service existed; onCreate clears it.
     */
    public static boolean  s_bluetooth_stop_flag;
    private boolean				m_pause_flag;
}
