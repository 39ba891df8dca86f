/*
 * Saves, loads and downloads icon images kept in one folder on external storage. The constructor
 * builds that folder path from the storage root plus DEFAULT_LOCATION, and the existence checks,
 * PNG saving and checksum loading all resolve file names against it. LoadIconFromUrl first probes
 * the URL, then downloads the body into memory with the Apache HttpClient, copies it into the
 * folder when an output name is given, and decodes the same bytes into a Bitmap. Most failures are
 * caught and reported as a null or false result instead of being thrown.
 */
package com.vellavex.lobby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Pair;

import com.vellavex.lobby.crypt.CheckSum;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class IOOperation {
	public static String DEFAULT_EXT= ".png";
	public static String DEFAULT_LOCATION= "/CasinoLobby/";
	private String mSaveLocation;
	private String UrlConnectString;
	
	public IOOperation() {
		// DEFAULT_LOCATION ends with a slash, so a file name can be appended to mSaveLocation by
		// plain concatenation, as LoadIconFromSD does when it decodes the file.
		mSaveLocation=Environment.getExternalStorageDirectory() + DEFAULT_LOCATION;
	}
	public String getRsourceLocation() {
		return mSaveLocation;
	}
	
	/** Check for the File in SdCard
	 * @param fname
	 * @return
	 */
	public boolean isFileExist(String fname) {
		boolean isExist=false; 
		File storagePath = new File(mSaveLocation, fname);
		if(storagePath.exists()) 
			isExist=true;
		return isExist;
	}
	/** To check installation is done or not
	 * @return
	 */
	public boolean checkInstallation() {
		boolean isExist=false;
		// This is true as soon as the folder exists, even when it is empty; SaveIconToSD and
		// LoadIconFromUrl create the folder on their first write.
		File storagePath = new File(mSaveLocation);
		if(storagePath.exists())
			isExist=true;
		return isExist;
	}
	/** Not implemented; always returns false.
	 * @param is
	 */
	@SuppressWarnings("unused")
	public boolean SaveFileToSD(InputStream is) {
		return false;
	}
	/** Save the file to SD Card
	 * @param outputImage
	 * @param fname
	 */
	public File SaveIconToSD(Bitmap outputImage, String fname) {
		File myImage=null;
		File storagePath = new File(mSaveLocation);
	    if (!storagePath.exists()) {
	        storagePath.mkdirs(); 
	    }
		// The File is returned even when the write below fails, so a non-null result does not
		// prove that the image was saved.
		myImage = new File(storagePath, fname);
		try {
			FileOutputStream out = new FileOutputStream(myImage);
			// PNG is lossless, so the quality value of 100 does not change the output.
			outputImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
			
		}
		catch(IOException ex){
			ex.toString();
		}
		return myImage;
	}
	
	/** Load the file From SD Card
	 * @param fname
	 * @return
	 */
	public Pair<Bitmap,String> LoadIconFromSD(String fname) {
		Pair<Bitmap,String>  fpair=null;
		File storagePath = new File(mSaveLocation);
	    if (storagePath.exists()) {
			File myImage = new File(storagePath, fname);
			try {
				FileInputStream in=new FileInputStream(myImage);
				// The checksum consumes the stream, and the bitmap is then decoded separately from
				// the path, so the file is read twice. The result is null when the folder is
				// missing or the file cannot be opened.
				String crc = CheckSum.calcCheckSum(in);
				Bitmap outputImage = BitmapFactory.decodeFile(mSaveLocation + fname);
				in.close();
				fpair = new Pair<Bitmap, String>(outputImage, crc);
			}
			catch(IOException ex){
				ex.toString();
			}
	    }
		return fpair;
	}
    public String getSHA256FileFromSD(String fname) {
        String fcrc = null;
        // Unlike the other methods, the name is resolved against the storage root and not
        // mSaveLocation. For example, "CasinoLobby/a.png" reaches the same file that
        // LoadIconFromSD reads as "a.png".
        File storagePath = new File(Environment.getExternalStorageDirectory() + "/" + fname);
        if (storagePath.exists()) {
            try {
                FileInputStream in = new FileInputStream(storagePath);
                String crc = CheckSum.calcCheckSum(in);
                in.close();

                fcrc = crc;
            }
            catch(IOException ex) {
                ex.toString();
            }
        }
        return fcrc;
    }
	
	/** Set the URL Connection String...
	 * @param strURL
	 */
	public void setUrlConnectionString(String strURL) {
		UrlConnectString=strURL;
	}
	
	/**
	 * The connection is returned only on HTTP 200, already connected, and the caller must
	 * disconnect it. A malformed URL, an I/O error or any other status gives null.
	 */
	public HttpURLConnection startConnection(String strURL) {
		URL url=null;
		try {
			url = new URL(strURL);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		HttpURLConnection ret=null;
		try {
			ret=(HttpURLConnection) url.openConnection();
			ret.setDoInput(true);
			ret.setRequestMethod("GET");
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			ret.connect();
			int resCode= ret.getResponseCode();					
			if (resCode!=HttpURLConnection.HTTP_OK) {
				ret.disconnect();
				ret=null;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			ret=null;
		}
		return ret;
	}
	
	/** To Load a Icon  From a Url and Save it to Local Sd Card.
	 * @param strURL
	 * @param output
	 * @return
	 */
	public Bitmap LoadIconFromUrl(String strURL, String output) {
		URL url=null;
		try {
			url = new URL(strURL);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			// This probe only checks that the host can be reached and is closed at once; if it
			// fails, the method returns null before any HttpClient request is made.
			HttpURLConnection probe=(HttpURLConnection) url.openConnection();
			probe.connect();
			probe.disconnect();
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		HttpGet httpRequest = null;
		try {
		       httpRequest = new HttpGet(url.toURI());
		}
		catch (URISyntaxException e) {
		       e.printStackTrace();
		       return null;
		}
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;
		try {
		       response = httpclient.execute(httpRequest);
		}
		catch (ClientProtocolException e) {
		       e.printStackTrace();
		       return null;
		}
		catch (IOException e) {
		       e.printStackTrace();
		       return null;
		}
		// Any status other than 200, for example 404, shuts the client down and gives null.
		if (response.getStatusLine().getStatusCode()!=HttpURLConnection.HTTP_OK) {
			httpclient.getConnectionManager().shutdown();
			return null;
		}
		HttpEntity entity = response.getEntity();
		BufferedHttpEntity b_entity = null;
		InputStream input=null;
		try {
			// The buffered entity holds the whole body in memory, so the client can be shut down
			// straight away and the content stream can later be rewound for decoding.
			b_entity = new BufferedHttpEntity(entity);
			input=b_entity.getContent();
			httpclient.getConnectionManager().shutdown();
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
        File myImage = null;
        BufferedOutputStream fos=null;
        if(output!=null)
        {
                try {
                    File storagePath = new File(mSaveLocation);
                    if (!storagePath.exists())
                        storagePath.mkdirs(); 

                    myImage = new File(storagePath, output);
                    fos = new BufferedOutputStream(new FileOutputStream(myImage));
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Nothing can be saved: the image is only decoded and returned
                    return BitmapFactory.decodeStream(input);
                }
                // The body is copied in 1 KB chunks, and total counts the bytes read.
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                long total=0;
                try {
                    while ((bufferLength = input.read(buffer)) != -1) {
                        if(bufferLength!=-1) {
                            try {
                                fos.write(buffer, 0, bufferLength);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // A failed write deletes the partial file, but the loop keeps
                                // reading, so the stream still reaches its end.
                                myImage.delete();
                            }
                        }
                        total+=bufferLength;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    myImage.delete();
                }
            }
        // Rewind the buffered content so it can be decoded after being written out
        try {
    		input.reset();
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
		// Decoding starts from the beginning of the buffered body, and BitmapFactory gives null
		// when the bytes are not an image.
		return BitmapFactory.decodeStream(input);
	}
}
