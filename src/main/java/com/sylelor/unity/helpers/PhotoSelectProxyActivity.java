/*
 * Runs a one-shot photo pick and upload for a Unity caller, driven by intent extras that give a
 * session, a source type and an optional callback object and method. onCreate stores the session
 * and callback in fields, then launches either a camera capture or an image picker.
 * onActivityResult turns the result into a bitmap, compresses it to a small square JPEG, and
 * uploads it as a multipart POST on a new thread. The activity finishes right after the result
 * arrives. The thread reports "Start", then "Finished" or "Error" through UnitySendMessage, and a
 * missing bitmap reports "Cancelled" instead.
 */
package com.sylelor.unity.helpers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public class PhotoSelectProxyActivity extends Activity {
	
	/**
	 * Values read from the source-type extra; any value other than camera falls through to the
	 * album picker.
	 */
	public static final   int PHOTO_SOURCE_ALBUM                                                   = 0;
	public static final   int PHOTO_SOURCE_CAMERA                                                  = 1;
	
	/**
	 * Each code ties a result in onActivityResult back to the picker that was launched; any other
	 * code leaves the bitmap null and reports "Cancelled".
	 */
	private static final  int ALBUM_REQUEST_CODE                                                   = 10592673;
	private static final  int CAMERA_REQUEST_CODE                                                  = 13290186;
	
	/**
	 * Edge length in pixels of the uploaded square JPEG, and also the floor the sample-size search
	 * keeps the decoded sides above.
	 */
	private static final  int PHOTO_SIZE                                                           = 256;
	
	/**
	 * Session and source type are required extras; the two callback extras may be absent, in which
	 * case SendUnityMessage skips every message.
	 */
	public static final   String PHOTO_UPLOAD_PROXY_SESSION_EXTRA                                 = "com.sylelor.photoupload.session";
	public static final   String PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA                             = "com.sylelor.photoupload.source";
	public static final   String PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT                                = "com.sylelor.unity.photoupload.callback.object";
	public static final   String PHOTO_UPLOAD_PROXY_CALLBACK_METHOD                                = "com.sylelor.unity.photoupload.callback.method";
															
	/**
	 * The %s takes the session and the %d takes a random number from 0 to 999, drawn in the upload
	 * runnable.
	 */
	private static final String PHOTO_UPLOAD_URL                                                   = "https://www.photo-upload.example/personalpage/upload_pic.php?PSKEY=%s&rand=%d";
										
	/**
	 * Set in onCreate and read in onActivityResult, then copied into the runnable so the upload
	 * thread does not read the activity after it finishes.
	 */
	private String  mSession                                                                       = null;
	private String mCallbackObject                                                                 = null;
	private String mCallbackMethod                                                                 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		Bundle  extra  = getIntent().getExtras( );
		
		// Without a session or a source type the activity closes at once, launching no picker and
		// sending no message.
		if ( !extra.containsKey ( PHOTO_UPLOAD_PROXY_SESSION_EXTRA ) ) {
			finish( );
			return;
		}
		if ( !extra.containsKey ( PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA ) ) {
			finish( );
			return;
		}
		
		mSession         = extra.getString(  PHOTO_UPLOAD_PROXY_SESSION_EXTRA );
		mCallbackObject  = extra.getString(  PHOTO_UPLOAD_PROXY_CALLBACK_OBJECT );
		mCallbackMethod  = extra.getString(  PHOTO_UPLOAD_PROXY_CALLBACK_METHOD );
		
		int requestCode  = 0;
		Intent  intent   = null;
		
		// Because the key was checked above, the album default applies only when the stored value
		// is not an int; unknown int values reach the same branch through default.
		switch( extra.getInt( PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA, PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM ) ) {
			case PhotoSelectProxyActivity.PHOTO_SOURCE_CAMERA:
				// No output URI is given, so the camera app returns only a small in-memory bitmap
				// in the "data" extra, which getCameraBitmap reads.
				intent = new Intent( android.provider.MediaStore.ACTION_IMAGE_CAPTURE );
				requestCode = CAMERA_REQUEST_CODE;
				break;
			case PhotoSelectProxyActivity.PHOTO_SOURCE_ALBUM:
			default:
				intent = new Intent( Intent.ACTION_GET_CONTENT ).setType( "image/*" );
				requestCode = ALBUM_REQUEST_CODE;
				break;
		}
		
		// The chosen request code comes back to onActivityResult and selects how the result is
		// decoded.
		startActivityForResult( intent, requestCode );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is never read; a cancelled pick is detected only by the helpers returning
		// null, for example when data is null.
		Bitmap  bitmap  = null;
		
		switch( requestCode ) {
			case  PhotoSelectProxyActivity.ALBUM_REQUEST_CODE:
				bitmap = getAlbumBitmap( data );
				break;
				
			case PhotoSelectProxyActivity.CAMERA_REQUEST_CODE:
				bitmap = getCameraBitmap( data );
				break;
			}
		
		// Compression runs here on the UI thread; only the network work moves to the background
		// thread.
		if ( bitmap != null )
			( new Thread( new PhotoUploadRunnable(mSession, CompressBitmap(bitmap), mCallbackObject, mCallbackMethod ) ) ).start( );
		else
			SendUnityMessage( mCallbackObject, mCallbackMethod, "Cancelled" );
		
		// Finishing does not stop the upload thread, which holds its own copies of everything it
		// needs.
		finish( );
	}
	
	private Bitmap  getCameraBitmap(  Intent  result  ) {
		Bitmap  bitmap  = null;
		
		//  In-memory data.
		if (result != null)
			bitmap = (Bitmap)( result.getParcelableExtra( "data") );
		
		return bitmap;
	}
	
	private Bitmap  getAlbumBitmap(  Intent  result ) {
		Bitmap  bitmap  = null;
		
		//  On-disk image.
		if ( result != null && result.getData( ) != null ) {
			Uri  uri  = result.getData( );
			
			String[]  projection  = new String[]  {
					MediaStore.Images.Media.DATA
			};
			
			// The URI is resolved to a file path through the DATA column so the file can be
			// decoded twice: once for bounds, once for pixels.
			// A null or empty cursor, or one without the DATA column, leaves the bitmap null.
			Cursor  cursor  = this.managedQuery( uri, projection, null, null, null );  
			// -1 covers both a null cursor and a cursor lacking the DATA column, so the check
			// below guards both cases.
			int column_index = cursor == null ? -1 : cursor.getColumnIndex( MediaStore.Images.Media.DATA );
			
			if ( column_index >= 0 && cursor.moveToFirst( ) ) {
				String  path  = cursor.getString( column_index );
				
				BitmapFactory.Options  options  = new BitmapFactory.Options( );
				// The first pass fills only outWidth and outHeight without allocating pixels;
				// those sizes feed the sample-size choice for the second pass.
				options.inJustDecodeBounds = true;
				
				BitmapFactory.decodeFile( path, options );
				
				options.inJustDecodeBounds = false;
				// Example: a 2000x1500 file gives a sample size of 4, so the decoded bitmap is
				// about 500x375.
				options.inSampleSize = getBitmapInSampleSize( options.outWidth, options.outHeight );
				bitmap = BitmapFactory.decodeFile( path, options );
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Skips the call when either name is null or empty, so every caller may call it
	 * unconditionally.
	 */
	private static  void  SendUnityMessage(  String callback_object, String callback_method, String param  ) {
		if ( callback_object != null && callback_method != null
				&& callback_object.length( ) != 0 && callback_method.length( ) != 0 ) {
			UnityPlayer.UnitySendMessage(  callback_object,  callback_method,  param  );	
		}
	}
	
	/**
	 * Scales to PHOTO_SIZE square without filtering and without keeping the aspect ratio, then
	 * encodes JPEG at quality 80; null input returns null.
	 */
	private static  byte[]  CompressBitmap( Bitmap bitmap ) {
		byte[]  data  = null;
		
		if ( bitmap != null ) {
			ByteArrayOutputStream  stream  = new  ByteArrayOutputStream( );
			
			Bitmap  output  = Bitmap.createScaledBitmap( bitmap, PHOTO_SIZE,PHOTO_SIZE, false );
			
			output.compress( Bitmap.CompressFormat.JPEG, 80, stream );
			output.recycle( );
			
			data = stream.toByteArray( );
		}
		

		return data;
	}
	
	/**
	 * Finds the largest power of two that keeps both sides at or above PHOTO_SIZE after division.
	 * For 2000x1500, halves go 1000/750, then 500/375, then stop at 250/187, giving 4. Sides under
	 * 512, zero or negative give 1.
	 */
	private static int getBitmapInSampleSize( int width, int height ) {
		int inSampleSize = 1;
		
		int halfWidth  = width >> 1;
		int halfHeight = height >> 1;
		
		//  Check that the sample size inSampleSize maintains a power of 2.  
		while ( halfWidth >= PHOTO_SIZE && halfHeight >= PHOTO_SIZE ) {
			halfWidth = halfWidth >> 1;
			halfHeight = halfHeight >> 1;
			inSampleSize = inSampleSize << 1;
		}
		
		return inSampleSize;
	}
	
	private static  class  PhotoUploadRunnable  implements  Runnable  {
		private byte[]                  mData    = null;
		private String                  mSession = null;
		
		private String                  mCallbackObject  = null;
		private String                  mCallbackMethod  = null;
		
		public PhotoUploadRunnable( String session, byte[] data, String callback_object, String callback_method ) {
			mSession  = session;
			mData     = data;
			
			mCallbackObject  = callback_object;
			mCallbackMethod  = callback_method;
		}

		@Override
		public void run() {
			Random  random  = new Random( );
			// The status stays "Error" unless the response code is 200; every exception is
			// swallowed and also ends as "Error".
			String  status  = "Error";
			
			//  Send start message.
			PhotoSelectProxyActivity.SendUnityMessage( mCallbackObject, mCallbackMethod, "Start" );
			
			HttpURLConnection  connection  = null;
			try {
				// Each random int is zero-padded to at least seven digits; Locale.ENGLISH keeps
				// the digits ASCII in the boundary.
				String  boundaryString = String.format( Locale.ENGLISH, "%07d%07d%07d%07d", random.nextInt( Integer.MAX_VALUE ), random.nextInt( Integer.MAX_VALUE ), random.nextInt( Integer.MAX_VALUE ), random.nextInt( Integer.MAX_VALUE ), random.nextInt( Integer.MAX_VALUE ) );
				String  boundary  = String.format( "---------------------------%s", boundaryString );
				String  content   = String.format( "multipart/form-data; boundary=%s", boundary );
				
				connection  = (HttpURLConnection)( (new URL( String.format( PHOTO_UPLOAD_URL, mSession, random.nextInt(1000)  ) )).openConnection( ) );
				connection.setDoOutput( true );
				connection.setRequestMethod( "POST" );
				connection.setConnectTimeout( 10 * 1000 );
				connection.setUseCaches( false );
				connection.setRequestProperty( "Content-Type", content );
				OutputStream  os               = connection.getOutputStream( );
				// Auto-flush does not apply to append, so the explicit flush before os.write is
				// needed to put the part headers ahead of the raw JPEG bytes.
				PrintWriter   bufferWriter     = new PrintWriter( new OutputStreamWriter( os, "UTF-8" ), true );
				
				bufferWriter.append( String.format( "\r\n--%s\r\n", boundary ) );
				
				//  File content disposition.
				bufferWriter.append( "Content-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\n" );
				bufferWriter.append( String.format( "Content-Length: %d\r\n", mData.length ) );
				bufferWriter.append( "Content-Type: application/octet-stream\r\n\r\n" ).flush( );
				
				// The image bytes go straight to the connection stream, bypassing the text writer
				// and its encoding.
				os.write( mData );
				os.flush( );
				
				//  End of content.
				bufferWriter.append( String.format( "\r\n--%s--\r\n", boundary ) ).flush( );
				// Closing the writer closes the output stream and completes the request body
				// before the response code is read.
				bufferWriter.close( );
				
				if ( connection.getResponseCode( ) == HttpURLConnection.HTTP_OK )
					status = "Finished";
			}
			catch( Exception e ) {
			}
			finally {
				// Runs on success and failure alike, so the connection is released before the
				// final status is sent.
				if ( connection != null )
					connection.disconnect( );
			}
			
			PhotoSelectProxyActivity.SendUnityMessage( mCallbackObject, mCallbackMethod, status );
		}
	}
	
}
