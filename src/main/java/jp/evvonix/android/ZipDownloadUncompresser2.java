/*
 * Downloads a zip archive over HTTP to external storage and unpacks it on a background thread, one
 * entry at a time. run calls OpenHttpData_intoSD to save the archive under baseDirectory and open
 * it. It then calls SaveHttpData_intoSD repeatedly; each call writes at most one file entry and
 * advances the shared counters, until the call returns 0 or -1. CloseHttpData_intoSD then closes
 * and deletes the downloaded archive. Other threads can poll progress through the getters, but
 * only state is volatile.
 */
package jp.evvonix.android;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipDownloadUncompresser2 extends Thread
{
	static final String TAG="ZipDownUncomp2" ;
	ZipFile zipFile = null ;
	Enumeration<? extends ZipEntry> entries = null ;
    String zipName = null ;
	/**
	 * Scratch buffer shared by both transfer methods; its first four bytes also hold the peeked
	 * size prefix.
	 */
	byte[] buf = new byte[64*1024]; 
	String baseDirectory = null ;
	int streamCnt = 0 ;
	int loadedCnt = 0 ;
	int streamSize = 0 ;
	int loadedSize = 0 ;
	int iNo ;
	String workURL ;
	String workDir ;

	static final int STATE_ERROR = -1 ;
	static final int STATE_CREATE = 0 ;
	static final int STATE_NONE = 1 ;
	static final int STATE_RUNNING = 2 ;
	static final int STATE_END = 3 ;
	/**
	 * run moves this from NONE to RUNNING, then to ERROR or END.
	 */
	volatile int state = STATE_NONE ;
	
	public ZipDownloadUncompresser2( int no , String _url , String _dir )
	{
		iNo = no ;
		workURL = _url ;
		workDir = _dir ;
	}
	
	public int OpenHttpData_intoSD( String _url )
	{
		return OpenHttpData_intoSD( _url , null ) ;
	}
	
    /**
     * Returns 0 once the archive is on disk and opened, and -1 on any exception. On success it
     * sets zipFile, entries and streamCnt and resets the progress counters that
     * SaveHttpData_intoSD advances.
     */
    public int OpenHttpData_intoSD( String _url , String _dir )
    {
    	int ret = -1 ;
    	HttpURLConnection http = null ;
		InputStream in = null ;
		FileOutputStream fos = null ;
        ByteArrayInputStream bais = null ;
		DataInputStream dis = null ;
		int r_len ;
		boolean bFosOpen = false ;
		boolean bInOpen = false ;
		boolean bDisOpen = false;
		boolean bHttpOpen = false;
		int debugStep = 1 ;
		try
		{
			URL url = new URL(_url);
			http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			bHttpOpen = true ;
            in = http.getInputStream();
            bInOpen = true ;
            debugStep = 0x2000 ;
            // readFully throws if the body has fewer than four bytes, which makes the method
            // return -1.
            new DataInputStream(in).readFully(buf,0,4);
            bais = new ByteArrayInputStream(buf);
            dis = new DataInputStream(bais);
            bDisOpen = true ;
            // Big-endian int, taken as the length prefix that loadedSize is measured against.
            streamSize = dis.readInt();
            dis.close();
			bDisOpen = false ;
            bais.close();
            bais = null;
            // Stream begins with a zip local file header instead of a size prefix: reconnect to read it from the start
            if ( streamSize == (('P'<<24)+('K'<<16)+(3<<8)+4) )
            {
                in.close();
                in = null;
    			bInOpen = false ;
    			http.disconnect();
    			http = null;
    			bHttpOpen = false ;
    			http = (HttpURLConnection)url.openConnection();
            	http.setRequestMethod("GET");
    			http.connect();
    			bHttpOpen = true ;
                in = http.getInputStream();
                bInOpen = true ;
                // No prefix in this case, so getStreamSize reports 0. When a prefix exists, its
                // four bytes are consumed and never written to the saved file.
                streamSize = 0 ;
            }
            debugStep = 0x3000 ;
        	baseDirectory = Environment.getExternalStorageDirectory().getPath();
        	if ( _dir != null && _dir != "" )
        	{
        		File dirwk = new File( baseDirectory , _dir ) ;
        		if ( dirwk.exists() == false )
        		{
            		dirwk.mkdir() ;
        		}
            	baseDirectory = baseDirectory + "/" + _dir ;
        	}
        	debugStep = 0x4000 ;
            int flenpos = _url.lastIndexOf("/") ;
    	    zipName = _url.substring( flenpos ) ;
    	    String fn = baseDirectory + zipName ;
			fos = new FileOutputStream( fn ) ;
			bFosOpen = true ;
			debugStep = 0x5000 ;
            // Copies until read returns 0 or -1.
            while ((r_len = in.read(buf)) > 0)
            {
    			fos.write(buf, 0, r_len);
            }
            debugStep = 0x6000 ;
            fos.flush();
            fos.close();
            fos = null ;
            bFosOpen = false ;
            in.close();
            in = null ;
			bInOpen = false ;
			http.disconnect();
			http = null;
			bHttpOpen = false ;
			debugStep = 0x7000 ;
            zipFile = new ZipFile( fn );
        	entries = zipFile.entries();
        	streamCnt = zipFile.size();
        	loadedCnt = 0 ;
        	loadedSize = 0 ;
        	ret = 0 ;
		}
		catch (Exception e)
		{
	  		// debugStep records the last stage reached; for example, a failure while copying the
	  		// body formats as "0x00005000".
	  		final String s = String.format("0x%08x",debugStep);
	  		String mes = "OpenHttpData_intoSD Error:" + s ;
		}
		finally
		{
			try
			{
				if ( bFosOpen == true )
				{
					fos.close();
				}
				if ( bDisOpen == true )
				{
					dis.close();
				}
				if ( bais != null )
				{
            	    bais.close();
				}
				if ( bInOpen == true )
				{
					in.close();
				}
				if ( bHttpOpen == true )
				{
					http.disconnect();
				}
		 	}
			catch (Exception e)
			{
        	}
	    }
    	return ret ;
    }
	
    /**
     * Returns 1 after writing one file entry and 0 when the entries are exhausted. It returns -1
     * on an exception or when no archive is open. Directory entries are skipped inside the loop
     * without returning.
     */
    public int SaveHttpData_intoSD()
    {
    	int ret = -1 ;
    	ZipEntry ze = null ;
    	boolean bFosOpen = false ;
    	boolean bInOpen = false ;
		InputStream  in = null ;
		FileOutputStream fos = null ;
    	int debugStep = 0 ;

    	if ( zipFile != null && entries != null )
    	{
			try
			{
				while( true )
				{
					// The low bits carry loadedCnt, so a failure on the third file's checks reads
					// 0x40002.
					debugStep = 0x20000 + loadedCnt ;
					if ( entries.hasMoreElements() == false )
					{
						// Snaps progress to the prefix size so the final loadedSize equals
						// getStreamSize, or 0 when there was no prefix.
						loadedSize = streamSize ;
						ret = 0 ;
						break ;
					}
					ze = entries.nextElement();
					debugStep = 0x30000 + loadedCnt ;
					if ( ze.isDirectory() != true )
					{
						debugStep = 0x40000 + loadedCnt ;
						String fn = baseDirectory + "/" + ze.getName() ;
						// Canonical paths resolve "..", so an entry like "../x" that lands outside
						// baseDirectory aborts extraction with -1.
						if ( isInsideDirectory( new File( baseDirectory ) , new File( fn ) ) == false )
						{
							throw new IOException( "Entry outside target directory: " + ze.getName() ) ;
						}
		                in = zipFile.getInputStream(ze);
		                bInOpen = true ;
		                new File( fn ).getParentFile().mkdirs() ; // folders of nested entries
		                fos = new FileOutputStream(fn);
		                bFosOpen = true ;
						debugStep = 0x50000 + loadedCnt ;
	                    // Estimates the entry's bytes in the stream as the 30-byte fixed local
	                    // header plus the name. For example, "a/b.txt" with 100 compressed bytes
	                    // adds 137 to loadedSize.
	                    int zipSize = ze.getName().length() + 30 ;
						while( true )
		                {
		                    int r = in.read(buf);
		                    if ( r < 0 )
		                    {
		                        break;
		                    }
            	            fos.write(buf, 0, r );
		                }
						debugStep = 0x60000 + loadedCnt ;
						fos.flush();
		                fos.close();
		                fos = null ;
		                bFosOpen = false ;
		                in.close();
		                in = null ;
		                bInOpen = false ;
						debugStep = 0x70000 + loadedCnt ;
						++loadedCnt ;
	                    loadedSize += ( zipSize + ze.getCompressedSize() ) ;
	                    debugStep = 0x80000 + loadedCnt ;
	                    ret = 1 ;
	                    // Returns after one file so the caller loop and progress pollers see each
	                    // entry's counters.
	                    break ;
	                }
	            }
			}
			catch (Exception e)
			{
		  		final String s = String.format("0x%08x",debugStep);
		  		String mes = "SaveHttpData_intoSD Error:" ;
		  		if ( ze != null )
		  		{
		  			mes = mes + ze.getName();
		  		}
				mes = mes + ":" + s ;
			}
			finally
			{
				try
				{
					if ( bFosOpen == true )
					{
						fos.close();
					}
					if ( bInOpen == true )
					{
						in.close();
					}
		  	    }
				catch (Exception e)
				{
	        	}
    	    }
		}
		return ret ;
	}

	/**
	 * Closes the archive, deletes the downloaded zip and clears the stream fields. loadedCnt and
	 * loadedSize are kept, so final progress stays readable.
	 */
	public void CloseHttpData_intoSD()
	{
		try
		{
			if ( zipFile != null )
			{
				zipFile.close();
			}
		    zipFile = null ;
		    entries = null;
	    	// zipName begins with a slash; File joins it under baseDirectory.
	    	deleteFile( new File( baseDirectory , zipName ) ) ;
		    baseDirectory = "" ;
	    	streamCnt = 0 ;
	    	streamSize = 0 ;
	    }
		catch (Exception e)
		{
		}
	}

    /**
     * Appending the separator keeps a sibling such as "/sd/dir2" from matching the base "/sd/dir".
     */
    private static boolean isInsideDirectory( File base , File target ) throws IOException
    {
    	String basePath = base.getCanonicalPath() ;
    	String targetPath = target.getCanonicalPath() ;
    	if ( !basePath.endsWith( File.separator ) )
    	{
    		basePath = basePath + File.separator ;
    	}
    	return targetPath.startsWith( basePath ) ;
    }

    public int getStreamCnt()
    {
    	return streamCnt ;
    }

    public int getStreamSize()
    {
    	return streamSize ;
    }

    public int getLoadedCnt()
    {
    	return loadedCnt ;
    }

    public int getLoadedSize()
    {
    	return loadedSize ;
    }
    
	/**
	 * Deletes children depth-first before the directory itself and stops at the first failure,
	 * returning false.
	 */
	public boolean deleteFile( File dirPath )
	{
	    if (dirPath.isDirectory() )
	    {
	        String[] children = dirPath.list();
	        boolean success ;
	        for (int i = 0; i < children.length; i++)
	        {
	            success = deleteFile(new File(dirPath, children[i]));
	            if (!success)
	            {
	                return false;
	            }
	        }
	    }
	    return dirPath.delete();
	}

	@Override
	public void run()
	{
		state = STATE_RUNNING ;
        // The result is not checked. If opening fails, zipFile stays null, so the first
        // SaveHttpData_intoSD returns -1 and state becomes ERROR.
        OpenHttpData_intoSD( workURL , workDir );
        int flg ;
		while( true )
		{
			flg = SaveHttpData_intoSD();
    		// A result of 1 loops to extract the next entry.
    		if ( flg < 0 )
    		{
    			state = STATE_ERROR ;
        		CloseHttpData_intoSD();
    			return ;
    		}
			if ( flg == 0 )
			{
        		CloseHttpData_intoSD();
        		// END is set only after cleanup, so a poller that sees END knows the downloaded
        		// zip has already been removed.
        		state = STATE_END ;
				return ;
			}
	    }
	}

	public int getThisNo()
	{
		return iNo ;
	}

	/**
	 * Read from other threads; the field is volatile so they see each transition.
	 */
	public int getThisState()
	{
		return state ;
	}
}
