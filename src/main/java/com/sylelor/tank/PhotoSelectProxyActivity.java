/*
 * Acts as a go-between activity: it reads a source type from its launching intent, starts either
 * camera capture or an image picker, and turns the returned data into a Bitmap. It then finishes
 * with a result intent that holds the launching intent's extras, minus the source type, plus a
 * "photo" bitmap when one was obtained. A bitmap gives RESULT_OK and anything else gives
 * RESULT_CANCELED. Picked images are decoded twice, first for bounds and then downsampled by a
 * power of two.
 */
package com.sylelor.tank;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class PhotoSelectProxyActivity extends Activity {

  public static final String PHOTO_UPLOAD_PROXY_SESSION_EXTRA = "com.sylelor.photoupload.session";
  public static final String PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA = "com.sylelor.photoupload.source";
  
  public static final int PHOTO_SOURCE_ALBUM = 0;
  public static final int PHOTO_SOURCE_CAMERA = 1;

  private static final int ALBUM_REQUEST_CODE = 10592673;
  private static final int CAMERA_REQUEST_CODE = 13290186;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Bundle extra = getIntent().getExtras();
    
    // Both extras must be present, otherwise the activity finishes without setting a result, and
    // the caller gets Activity's default RESULT_CANCELED.
    if (!extra.containsKey(PHOTO_UPLOAD_PROXY_SESSION_EXTRA)) {
      finish();
      return;
    }
    
    if (!extra.containsKey(PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA)) {
      finish();
      return;
    }

    int source = extra.getInt(PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA);
    
    switch (source) {
      case PHOTO_SOURCE_CAMERA:
        startActivityForResult(
            new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
        break;
      case PHOTO_SOURCE_ALBUM:
      // Any source value other than camera, including unknown ones, falls through to the image
      // picker.
      default:
        startActivityForResult(
            new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ALBUM_REQUEST_CODE);
        break;
    }
  }

  @Override
  protected void onActivityResult(
      int requestCode, int resultCode, Intent data) {
    Bitmap bitmap = null;
    
    // The bitmap depends only on the returned data, so an unknown request code or null data ends
    // in a canceled result.
    switch (requestCode) {
      case CAMERA_REQUEST_CODE:
        bitmap = getCameraBitmap(data);
        break;
      case ALBUM_REQUEST_CODE:
        bitmap = getAlbumBitmap(data);
        break;
    }
    
    Intent intent = new Intent();
    
    Intent orig = getIntent();
    // remove the proxy source
    orig.removeExtra(PHOTO_UPLOAD_PROXY_SOURCE_TYPE_EXTRA);
    intent.putExtras(orig);
    
    if (bitmap != null) {
      intent.putExtra("photo", bitmap);
      setResult(RESULT_OK, intent);
    } else {
      setResult(RESULT_CANCELED, intent);
    }
    
    finish();
  }
  
  private Bitmap getCameraBitmap(Intent data) {
    Bitmap bitmap = null;
    if (data != null) {
      // Camera capture without an output URI returns a small thumbnail under the "data" extra.
      bitmap = (Bitmap) data.getParcelableExtra("data");
    }
    return bitmap;
  }

  private Bitmap getAlbumBitmap(Intent data) {
    Bitmap bitmap = null;

    if (data != null && data.getData() != null) {
      Uri uriFromAlbum = data.getData();
      // The picked URI must resolve through the media DATA column to a file path, or no bitmap is
      // produced.
      String [] filePathColumn = { MediaStore.Images.Media.DATA };
      
      @SuppressWarnings("deprecation")
      Cursor cursor =
          managedQuery(uriFromAlbum, filePathColumn, null, null, null);
      
      // A null or empty cursor, or one without the DATA column, leaves the bitmap null.
      int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
      
      if (columnIndex >= 0 && cursor.moveToFirst()) {
        final String filePath = cursor.getString(columnIndex);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels, which lets
        // the sample size be chosen before the real decode.
        opts.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(filePath, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = getBitmapInSampleSize(opts.outWidth, opts.outHeight);
        
        bitmap = BitmapFactory.decodeFile(filePath, opts);
      }
    }

    return bitmap;
  }
  
  /**
   * Halves both sides while both halves stay at least 256. For 1024x768, 512x384 passes and
   * 256x192 fails, giving 2. A side under 512 gives 1.
   */
  private static int getBitmapInSampleSize(int orig_width, int orig_height) {
    int target_size = 256;
    int ret = 1;
    int width = orig_width;
    int height = orig_height;

    // always use shrank image
    while ((width >> 1) >= target_size &&
          (height >> 1) >= target_size) {
      width >>= 1;
      height >>= 1;
      ret <<= 1;
    }

    return ret;
  }

}
