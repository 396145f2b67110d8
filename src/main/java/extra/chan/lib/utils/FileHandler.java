/*
 * Groups file helpers for an Android app. They read and write text in the app's internal files
 * directory, copy files, delete recursively and find extensions. They also decode and scale
 * bitmaps from resources or views, download a URL to a file and unpack a zip inside the files
 * directory. Only the text read and write methods use the Context held by an instance; the rest
 * are static and take a Context argument. Most methods catch every exception and signal failure
 * through a false, empty or null return instead of throwing.
 */
package extra.chan.lib.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHandler{
	private Context context;
	
	public FileHandler(Context c){
		context = c;
	}
	
	public Boolean saveInternalFile(String filename,String content){
		try{
			// filename is taken relative to getFilesDir and may include subfolders, which must
			// already exist, for example through prepareInternalDir.
			File file = new File(context.getFilesDir() + "/" + filename);
			
			if(!file.exists()){
				file.createNewFile();
			}
			
			// FileWriter without the append flag replaces any earlier contents, so the file ends
			// up holding only content.
			FileWriter fileWriter = new FileWriter(file); 
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			
			bufferedWriter.write(content);
			
			bufferedWriter.close();
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	public String readInternalFile(String filename){
		String line;
		StringBuilder builder = new StringBuilder("");
		try{
			File file = new File(context.getFilesDir() + "/" + filename);
			if(file.exists()){
				FileReader fileReader = new FileReader(file); 
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				
				// readLine drops line terminators, so a file with lines a and b comes back as ab;
				// a missing file gives "", the same as a read error.
				while ((line = bufferedReader.readLine()) != null) {
			        builder.append(line);
			    }
				
				bufferedReader.close();
			}
		}catch(Exception e){
			return "";
		}
		return builder.toString();
	}
	
	public static Boolean copyFile(Context context,String src,String dst){
    	try{
    		FileInputStream inStream = new FileInputStream(src);
    		File deldst = new File(dst);
    		// An existing destination is removed first, so the channel transfer writes into a
    		// fresh file.
    		if (deldst.exists())
    			deldst.delete();
    		FileOutputStream outStream = new FileOutputStream(dst);
    		FileChannel inChannel = inStream.getChannel();
    		FileChannel outChannel = outStream.getChannel();
    		inChannel.transferTo(0, inChannel.size(), outChannel);
    		inStream.close();
    		outStream.close();
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    	Log.e("copyFile","to: "+dst+", has new file? "+((new File(dst)).exists()?"T":"F"));
    	// Success here means only that the destination file exists after the copy.
    	return (new File(dst)).exists();
    }
	
	public static void deleteFileOrDirectory(File file) {
		try{
		    if (file.exists()) {
		        if (file.isDirectory()) {
		            // Children are removed first because File.delete only removes a directory once
		            // it is empty.
		            for (File child : file.listFiles()) {
		            	deleteFileOrDirectory(child);
		            }
		        }
		        file.delete();
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String getFileExt(String file_name) {
		String file_exts = "";

		// Returns the part from the last dot onward, dot included: report.tar.gz gives .gz, and a
		// name without a dot gives "".
		if(file_name.indexOf(".") >= 0)
			file_exts = file_name.substring(file_name.lastIndexOf("."), file_name.length());
		
		return file_exts;
	}
	
	public static Bitmap getSquareBitmapByResId(Context context,int id,int px){
		Bitmap bmp = null;
		try{
			BitmapFactory.Options bf = new BitmapFactory.Options();
            bf.inScaled = true;
            bf.inPreferQualityOverSpeed = true;
            bmp = BitmapFactory.decodeResource(context.getResources(), id, bf);
            if (bmp != null)
            	return Bitmap.createScaledBitmap(bmp, px, px, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return bmp;
	}
	
	public static Bitmap getBitmapByResId(Context context,int id,int px){
		Bitmap bmp = null;
		try{
			BitmapFactory.Options bf = new BitmapFactory.Options();
			// The first pass fills only the dimensions in bf. The second pass decodes the pixels,
			// downsampled by the factor computed in between.
			bf.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), id, bf);
			
			bf.inSampleSize = calculateInSampleSize(bf, px);
	        
	        bf.inJustDecodeBounds = false;
	        bmp = BitmapFactory.decodeResource(context.getResources(), id, bf);
			return bmp;
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static Bitmap getBitmapFromView(View view){
		Bitmap bmp = null;
		try{
			// The drawing cache is switched on only long enough to copy it into a separate bitmap,
			// then switched off again.
			view.setDrawingCacheEnabled(true);
			bmp = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error e){
			e.printStackTrace();
		}
		return bmp;
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int size){
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    // The target height keeps the source aspect ratio for a target width of size; options must
	    // already hold outWidth and outHeight from a bounds-only decode.
	    final int new_height = (int)(size * (float) height/ width);
	    int inSampleSize = 1;

	    // Example: an image 1100 wide and 2200 high with size 250 gives new_height 500. The loop
	    // doubles 1 to 2 and then 4, and stops when 1100/4 is no longer above 500, so 4 is
	    // returned and the image decodes at 275 by 550. An image already within the target
	    // returns 1.
	    if (height > new_height || width > size) {
	    	int half_height = height / 2;
	        int half_width = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((half_height / inSampleSize) > new_height && (half_width / inSampleSize) > size) {
	        	inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	public static boolean prepareInternalDir(Context context,String dir_name){
		try{
			ContextWrapper cw = new ContextWrapper(context);
			String path = cw.getFilesDir().getAbsolutePath() + "/" + dir_name;
			
			File folder = new File(path);
		    // mkdirs also creates any missing parents; the method returns false only when an
		    // exception is thrown.
		    if(!folder.exists() || !folder.isDirectory()) {
		        folder.mkdirs();
		    }
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static boolean downloadFileFromUrl(Context context,String url,String file_name){
		try {
            URL updateURL = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) updateURL.openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.setDoOutput(false);

            //connect
            urlConnection.connect();

            // file_name is used as given, not resolved against getFilesDir, so it must be a full
            // path; any file or folder already there is removed before writing.
            deleteFileOrDirectory(new File(file_name));
            
            FileOutputStream fileOutput = new FileOutputStream(file_name);

            //Stream used for reading the data from the internet
            InputStream inputStream = urlConnection.getInputStream();

            //this is the total size of the file which we are downloading
            int totalSize = urlConnection.getContentLength();

            //create a buffer...
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // Copies the body in chunks of up to 1024 bytes until read reports the end of the
            // stream.
            try {
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } finally {
                //close the streams and the connection, also when reading fails //
                fileOutput.close();
                inputStream.close();
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
		return true;
	}
	
	public static boolean unzipInternalFile(Context context,String zip,String dest_dir){
		try{
			ContextWrapper cw = new ContextWrapper(context);
			String source_path = cw.getFilesDir().getAbsolutePath() + "/" + zip;
			
    	  	ZipInputStream is = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(source_path))));
			
			String new_path = cw.getFilesDir().getAbsolutePath() + "/" + dest_dir;
			
			// The destination folder is wiped first, so afterwards it holds only what this archive
			// contains.
			deleteFileOrDirectory(new File(new_path));
            
    	    ZipEntry ze;
    	    byte[] buffer = new byte[8192];
    	    
    	    String canonicalDest = new File(new_path).getCanonicalPath();
    	    
    	    while ((ze = is.getNextEntry()) != null) {
    	      File file = new File(new_path, ze.getName());
    	      String canonicalFile = file.getCanonicalPath();
    	      // Each entry's canonical path must equal the destination or lie beneath it. An entry
    	      // such as ../x resolves outside it, which stops extraction with false and leaves the
    	      // files already written in place.
    	      if (!canonicalFile.equals(canonicalDest) && !canonicalFile.startsWith(canonicalDest + File.separator)) {
    	        is.close();
    	        return false;
    	      }
    	      // Folders are made both for directory entries and for the parent of each file entry,
    	      // since a file entry can come before, or without, its folder entry.
    	      File dir = ze.isDirectory() ? file : file.getParentFile();
    	      if (!dir.isDirectory() && !dir.mkdirs())
    	        return false;
    	      if (ze.isDirectory()) continue;
    	      FileOutputStream stream = new FileOutputStream(file);
    	      int count;
    	      while ((count = is.read(buffer)) != -1)
    	    	  stream.write(buffer, 0, count);
    	      stream.close();
    	    }
    	    is.close();
    	    
    	    // The archive is deleted only after every entry has been written.
    	    new File(source_path).delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
		return true;
	}
}
