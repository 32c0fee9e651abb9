/*
 * Stores downloaded bytes in files named by the hex hash of a URL, all inside the one directory
 * copied by init. Page entries written by writeNewCache carry a trailer after the body: the ETag
 * written with writeUTF, then an 8-byte last-update time, then a 2-byte ETag length. getLastUpdate
 * reads that trailer back from the end of the file, while image entries are raw bytes with no
 * trailer. Readers such as getCacheVersion return the whole file, so a page stream yields the body
 * followed by its trailer.
 */
package hk.zalnovan.komicareader.Downloaders;

import android.content.Context;

import hk.zalnovan.komicareader.update.DataDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CacheManager {
    
	private static File cachedir;
	
	public static void init(Context appContext)
	{
		// This copies the reference once. DataDirs.createDirs must run first, or cachedir stays
		// null.
		cachedir = DataDirs.cacheDir;
	}

	
	public static Object[] getLastUpdate(String url)
	{
		// The name is the URL's hashCode in hex, so two URLs with equal hashCodes share one file;
		// a hashCode of -1 becomes "ffffffff".
		String file = Integer.toHexString(url.hashCode());
		File f = new File(cachedir, file);
		Object[] out = null;
		try {
			RandomAccessFile r = new RandomAccessFile(f, "r");
			// The last 10 bytes are the long (8) and the short (2); a file shorter than 10 bytes
			// makes the seek offset negative, which throws IOException, so the method returns
			// null.
			r.seek(r.length()-10);
			long lastupdate = r.readLong();
			short etaglen = r.readShort();
			String eTag = null;
			if(etaglen > 0) {
				byte[] buff = new byte[etaglen];
				// The tag bytes sit just before the long; the 2-byte writeUTF prefix ahead of them
				// is skipped because the slice starts etaglen bytes back.
				r.seek(r.length()-10-etaglen);
				r.read(buff, 0, etaglen);
				eTag = new String(buff);
			}
			
			r.close();
			
			
			// Element 0 is a boxed Long and element 1 a String or null; a missing file gives null
			// instead of an array.
			out = new Object[] {lastupdate, eTag};
			
		} catch (FileNotFoundException e) {
			// nothing cached yet
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return out;
	}
	
	public static int getCachedSize()
	{
		int size = 0;
		File[] cache = cachedir.listFiles();
		if(cache != null) {
			for(File f : cachedir.listFiles())
			{
				size += f.length();
			}
			// Bytes are summed and returned as whole KiB, so 3000 bytes gives 2.
			return size/1024;
		}
		return size;
	}
	
	public static void writeImgCache(String file, byte[] data)
	{
		file = Integer.toHexString(file.hashCode());
		
		try {
			File filename = new File(cachedir, file);
			if(filename.exists())
			{
				filename.delete();
			}
			FileOutputStream output = new FileOutputStream(filename);
			output.write(data);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void writeNewCache(String file, InputStream data, 
			long lastUpdate, String eTag)
	{
		file = Integer.toHexString(file.hashCode());
		
		File filename = null;
		RandomAccessFile raFile = null;
		try {
			filename = new File(cachedir, file);
			
			if(filename.exists())
			{
				filename.delete();
			}
			raFile = new RandomAccessFile(filename, "rw");
			byte[] buff = new byte[1024];
			int count = 0;		
			
			while( (count = data.read(buff)) != -1)
			{
				raFile.write(buff, 0, count);
			}
			// The value -8976 marks a body-only write with no trailer.
			if(lastUpdate != -8976) {
				if(eTag == null)
					eTag = "xxx";
				raFile.writeUTF(eTag);
				raFile.writeLong(lastUpdate);
				raFile.writeShort(eTag.length());
			}
			data.close();
			raFile.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write closes both streams and removes the partial file.
			try {
				data.close();
				if(raFile != null)
					raFile.close();
			} catch (IOException e2) {
			}
			filename.delete();
		}

	}
	
	public static void writeNewCache(String file, byte[] data, 
			long lastUpdate, String eTag)
	{
		file = Integer.toHexString(file.hashCode());
		try {
			if(eTag == null)
				eTag = "xxx";
			File filename = new File(cachedir, file);
			
			if(filename.exists())
			{
				filename.delete();
			}
			RandomAccessFile raFile = new RandomAccessFile(filename, "rw");
			raFile.write(data);
			raFile.writeUTF(eTag);
			raFile.writeLong(lastUpdate);
			raFile.writeShort(eTag.length());
			raFile.close();
		} catch (IOException e) {
		}

	}
	
	public static void deleteCache(String file, String suffix)
	{
		String file2Del = getCachedPath(file);
		if(file2Del != null)
		{
			File oldFile = new File(file2Del);
			hk.zalnovan.komicareader.System.out.println(oldFile.delete()?"Deleted":"Not Deleted");
		}
	}
	
	public static String getCachedPath(String file)
	{
		File val = new File(cachedir, Integer.toHexString(file.hashCode()));
		if(val.exists())
			return val.getPath();
		else
			return null;
	}
	
	public static long getCacheSize(String file)
	{
		return new File(cachedir, Integer.toHexString(file.hashCode())).length();
	}
	
	/**
	 * Returns null when the file cannot be opened.
	 */
	public static FileInputStream getCacheVersion(String file)
	{
		String fileName = Integer.toHexString(file.hashCode());
		FileInputStream input = null;
		try {
			input = new FileInputStream( new File(cachedir, fileName));
		} catch (IOException e) {
		}
		return input;
	}
}
