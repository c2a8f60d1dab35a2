/*
 * Bridges a native game layer to Android services: native code calls these static methods, which
 * either act at once or post a Message to a Handler that shows dialogs, opens the camera or
 * gallery, or swaps the camera frame on the UI thread. Results return to native code through the
 * native callbacks, usually posted with the activity's runOnGLThread. The photo flow spans two
 * calls: takePhoto or pickPhoto stores photoSavePath, and onActivityResult later saves the
 * returned bitmap to that path. init must run first, because every other method depends on
 * sContext, which is cast to MainActivity, and many also depend on sHandler.
 */
package com.zentalia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.common.android.utils.UDID;
import com.common.android.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zentalia.game.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
	private static final String TAG = "Rios";
	
	/**
	 * Set only by init; every method casts it to MainActivity, so it must be that activity.
	 */
	private static Context sContext = null;		
	/**
	 * Null until init runs; showDialog, showMessageBox, takePhoto, pickPhoto and
	 * changeTakePhotoFrame dereference it, so calling them earlier throws NullPointerException.
	 */
	private static Handler sHandler = null;
	
	/**
	 * Null until startWithTrackId runs; sendScreenName and sendEvent do nothing while it is null.
	 */
	private static Tracker sTracker = null;
	
	/**
	 * Must be called from a thread with a Looper, because the no-argument Handler constructor
	 * binds to the calling thread's looper.
	 */
	public static void init(final Context context) {
		sContext = context;
			
    	// Each message's what value picks a case, and every case runs inside runOnUiThread, so
    	// callers on any thread can post here.
    	sHandler = new Handler(){
    		@Override
			public void handleMessage(Message msg) {
    			final MainActivity activity = (MainActivity) context;
    			// only dialog messages carry a DialogMessage; photo messages carry a path string
    			final DialogMessage dm = msg.obj instanceof DialogMessage ? (DialogMessage) msg.obj : null;
    			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (msg.what) {
    					case HANDLER_SHOW_DIALOG:			
							// The dialog cannot be dismissed without a button, so native code
							// always receives exactly one click callback.
							new AlertDialog.Builder(sContext)
			    				.setCancelable(false)
			    				.setTitle(dm.titile)
			    				.setMessage(dm.message)
			    				.setPositiveButton(dm.yesButton, new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, int which) {
			    						activity.runOnGLThread(new Runnable() {
											@Override
											public void run() {
												// The which value is
												// DialogInterface.BUTTON_POSITIVE, which is -1;
												// native code tells the buttons apart by this
												// number.
												nativeDialogOnClick(which);
											}
										});
			    					}
			    				})
			    				.setNegativeButton(dm.noButton, new DialogInterface.OnClickListener() {
			    					@Override
			    					public void onClick(DialogInterface dialog, final int which) {
			    						activity.runOnGLThread(new Runnable() {
											@Override
											public void run() {
												// The negative button reports
												// DialogInterface.BUTTON_NEGATIVE, which is -2.
												nativeDialogOnClick(which);
											}
										});
			    					}
			    				})
			    				.create().show();
							break;
    					case HANDLER_SHOW_MESSAGEBOX:			
							// Same as the dialog case, but with one button: noButton is null in
							// the DialogMessage built by showMessageBox.
							new AlertDialog.Builder(sContext)
			    				.setCancelable(false)
			    				.setTitle(dm.titile)
			    				.setMessage(dm.message)
			    				.setPositiveButton(dm.yesButton, new DialogInterface.OnClickListener() {
			    					public void onClick(DialogInterface dialog, final int which) {
			    						activity.runOnGLThread(new Runnable() {
											@Override
											public void run() {
												nativeDialogOnClick(which);
											}
										});
			    					}
			    				})
			    				.create().show();
							break;
    					case HANDLER_TAKE_PHOTO:
							Bundle bundle = msg.getData();	
							// Stored before the checks below, so onActivityResult writes to this
							// path even when the camera is then refused.
							photoSavePath = bundle.getString("savePath");
							// Without a camera or with unmounted external storage, a toast is
							// shown and no native callback is made.
							if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
								Toast.makeText(activity, "摄像头不存在", Toast.LENGTH_SHORT).show();
								break;	
							}
							if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								Toast.makeText(activity, "不可写入", Toast.LENGTH_SHORT).show();
								break;	
							}							
							// The full bundle built by takePhoto is handed on, so its key names
							// must match what showTakePhotoView reads.
							activity.showTakePhotoView(bundle, photoSavePath);	
							break;	
    					case HANDLER_PICK_PHOTO:
    						// Unlike takePhoto, the path arrives as msg.obj rather than in a
    						// bundle.
    						photoSavePath = (String) msg.obj;							
							Intent intent = new Intent(Intent.ACTION_PICK,null);
		            		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		            		// The result returns through onActivityResult with the PHOTO_GALLERY
		            		// request code.
		            		activity.startActivityForResult(intent, PHOTO_GALLERY);  
							break;		
						case HANDLER_CHANGE_TAKE_PHOTO_FRAME:
							String bgPath = (String) msg.obj;
							activity.changeTakePhotoFrame(bgPath);
							break;
    					}       						
					}
				});
    			
    		}
    	};    	
    }
	
	/**
	 * This method and the lifecycle hooks below have empty bodies, so the static fields keep their
	 * values until init runs again.
	 */
	public static void destroy() {	
		
    }
   
    public static void onResume() {
		
	}
	
	public static void onPause() {
		
	}
	
	public static void onStart() {
		
	}
	
	public static void onStop() {
		
	}
	
	/**
	 * These request codes are matched in onActivityResult; they live apart from the HANDLER_
	 * codes, so the shared value 1 causes no clash.
	 */
	public final static int PHOTO_GRAPH 		= 1;// 拍照  
    public final static int PHOTO_GALLERY 		= 2;// 从相册中选择
	
	/**
	 * These are the Message.what codes switched on in the handler built by init.
	 */
	public static final int HANDLER_SHOW_DIALOG = 1;
	public static final int HANDLER_SHOW_MESSAGEBOX = 2;
	public static final int HANDLER_TAKE_PHOTO	= 3;
	public static final int HANDLER_PICK_PHOTO	= 4;
	public static final int HANDLER_CHANGE_TAKE_PHOTO_FRAME = 5;
	
	/**
	 * Packs every layout value into a Bundle under a key named after its parameter, then posts the
	 * message so the camera view is built on the UI thread.
	 */
	public static void takePhoto(boolean isFullScreen, boolean isDefaultUseFront, 
			int x, int y,
			float scale,
			final int previewWidth, final int previewHeight, final float previewX, final float previewY,
			final String btnTakePath, final int btnTakeX, final int btnTakeY,
			final String btnChangePath, final int btnChangeX, final int btnChangeY,
			final String btnReturnPath, final int btnReturnX, final int btnReturnY,
			float bgAlpha, String bgPath, int bgX, int bgY,			
			String savePath) {
		Message msg = new Message();
		msg.what = HANDLER_TAKE_PHOTO;
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFullScreen", isFullScreen);
		bundle.putBoolean("isDefaultUseFront", isDefaultUseFront);
		bundle.putInt("x", x);
		bundle.putInt("y", y);		
		bundle.putFloat("scale", scale);
		bundle.putInt("previewWidth", previewWidth);
		bundle.putInt("previewHeight", previewHeight);
		bundle.putFloat("previewX", previewX);
		bundle.putFloat("previewY", previewY);		
		bundle.putString("btnTakePath", btnTakePath);
		bundle.putInt("btnTakeX", btnTakeX);
		bundle.putInt("btnTakeY", btnTakeY);
		bundle.putString("btnChangePath", btnChangePath);
		bundle.putInt("btnChangeX", btnChangeX);
		bundle.putInt("btnChangeY", btnChangeY);
		bundle.putString("btnReturnPath", btnReturnPath);
		bundle.putInt("btnReturnX", btnReturnX);
		bundle.putInt("btnReturnY", btnReturnY);
		bundle.putFloat("bgAlpha", bgAlpha);
		bundle.putString("bgPath", bgPath);
		bundle.putInt("bgX", bgX);
		bundle.putInt("bgY", bgY);
		bundle.putString("savePath", savePath);
		// The handler reads savePath from the bundle, not from this obj.
		msg.obj = savePath;
		msg.setData(bundle);
		
		sHandler.sendMessage(msg);
	}	
		
	public static void changeTakePhotoFrame(String bgPath) {
		Message msg = new Message();
		msg.what = HANDLER_CHANGE_TAKE_PHOTO_FRAME;
		msg.obj = bgPath;
		sHandler.sendMessage(msg);
	}
	
	/**
	 * Always reports success to nativeTakePhoto on the GL thread; the data and isFrontCamera
	 * arguments are not read.
	 */
	public static void takePhotoResult(byte[] data, boolean isFrontCamera) {
		MainActivity activity = (MainActivity) sContext;
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeTakePhoto(true);
			}
		});
	}
	
	public static void takePhotoResultByCamera2(boolean result) {
		// Unlike takePhotoResult, this calls the native method directly on the caller's thread.
		nativeTakePhoto(result);
	}
	
	public static void pickPhoto(String savePath){
		Message msg = new Message();
		msg.what = HANDLER_PICK_PHOTO;		
		msg.obj = savePath;
		sHandler.sendMessage(msg);
	}
	
    /**
     * Returns a flat array: element 0 is the face count, and each face then adds x, y, width and
     * height, so one face gives length 5. A file that cannot be decoded gives an empty array,
     * while an image with no faces gives the one-element array [0].
     */
    public static int[] detectFaceInImage(String imagePath) {
	int[] empty = new int[0];
	Bitmap temp_face = BitmapFactory.decodeFile(imagePath);
	if (temp_face != null) {
	    // FaceDetector.findFaces accepts only RGB_565 bitmaps, so the decoded image is copied into
	    // that format.
	    Bitmap srcFace = temp_face.copy(Bitmap.Config.RGB_565, true);
	    int width = srcFace.getWidth();
	    int height = srcFace.getHeight();
	    // At most two faces are reported, however many the image contains.
	    final int MAX_DETECT_FACE = 2;
	    FaceDetector mFaceDetector = new FaceDetector(width, height, MAX_DETECT_FACE);
	    FaceDetector.Face[] mFace = new FaceDetector.Face[MAX_DETECT_FACE];
	    int number_of_face = mFaceDetector.findFaces(srcFace, mFace);
	    Log.d(TAG, "detectFaceInImage total face[" + number_of_face + "]");
	    int index = 0;
	    int[] return_array = new int[number_of_face*4 + 1];
	    return_array[index++] = number_of_face;
	    for(int i=0; i<number_of_face; i++) {
		FaceDetector.Face face = mFace[i];
		PointF eyeMidPts = new PointF();
		float eyesDis = face.eyesDistance();
		face.getMidPoint(eyeMidPts);  
		int len = (int)eyesDis;
		Point eyeLeft = new Point((int)(eyeMidPts.x - eyesDis / 2), (int)eyeMidPts.y);  
		Point eyeRight = new Point((int)(eyeMidPts.x + eyesDis / 2), (int)eyeMidPts.y);
		// The box is a square whose half side equals the eye distance. With eye midpoint (100, 80)
		// and eyesDistance 30.4, len is 30 and the rect is (70, 50, 130, 110).
		Rect face_rect = new Rect((int)(eyeMidPts.x - len), (int)(eyeMidPts.y - len),
			(int)(eyeMidPts.x + len), (int)(eyeMidPts.y + len));
		// centerX minus half the width gives the left edge back: 100 - 60/2 = 70, then y 50, width
		// 60 and height 60.
		return_array[index++] = face_rect.centerX() - face_rect.width()/2;
		return_array[index++] = face_rect.centerY() - face_rect.height()/2;
		return_array[index++] = face_rect.width();
		return_array[index++] = face_rect.height();
	    }
	    return return_array;	    
	}
	return empty;
    }
    
    /**
     * Replaces any existing file at the path with a lossless PNG; the quality value 100 has no
     * effect for PNG. Errors are only printed.
     */
    private static void saveBitmap(Bitmap bm, String path) {		
		Log.e(TAG, "saveBitmap save:" + path);
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
		
		try {
			FileOutputStream out = new FileOutputStream(f);
			if (bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				out.flush();
				out.close();				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Each outcome of both request codes ends in one nativePickPhoto call, true only after a
     * bitmap has been saved to photoSavePath; other request codes are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		MainActivity activity = (MainActivity) sContext;
		
		if (requestCode == PHOTO_GRAPH) {
			if (resultCode == Activity.RESULT_CANCELED) {
				activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativePickPhoto(false);
					}
				});
			} else {
				if (data == null) {
					Log.e(TAG, "onActivityResult TakePhotoActivity data is null");	
					activity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							nativePickPhoto(false);
						}
					});
				} else {
					// The camera result is expected as encoded image bytes under the extra named
					// photo, not as a file URI.
					byte[] bdata = data.getByteArrayExtra("photo");
					if (bdata == null) {
						Log.e(TAG, "onActivityResult TakePhotoActivity bdata is null");	
						activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								nativePickPhoto(false);
							}
						});
					} else {
						Bitmap photo = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
						if (photo == null) {
							Log.e(TAG, "onActivityResult TakePhotoActivity photo is null");	
							activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									nativePickPhoto(false);
								}
							});							
						} else {
							// Relies on photoSavePath set by the HANDLER_TAKE_PHOTO case; the
							// success callback is posted only after saveBitmap returns.
							saveBitmap(photo, photoSavePath);
							activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									nativePickPhoto(true);
								}
							});
						}	
					}							
		    	}				
			}					
		} else if (requestCode == PHOTO_GALLERY) {
			if (resultCode == Activity.RESULT_CANCELED) {
				activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativePickPhoto(false);
					}
				});
			} else {
				if (data == null) {
					Log.e(TAG, "onActivityResult PickPhotoSystem data is null");	
					activity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							nativePickPhoto(false);
						}
					});					
				} else {
					ContentResolver resolver = sContext.getContentResolver();
					Uri uri = data.getData();  //获得图片的uri 
					Bitmap photo = null;
					try {
						// An IOException leaves photo null, which falls into the failure branch
						// below.
						photo = MediaStore.Images.Media.getBitmap(resolver, uri);
					} catch (IOException e) {						
						e.printStackTrace();
					}
					if (photo == null) {
						Log.e(TAG, "onActivityResult PickPhotoSystem photo is null");		
						activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								nativePickPhoto(false);
							}
						});						
					} else {
						saveBitmap(photo, photoSavePath);
						activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								nativePickPhoto(true);
							}
						});							
					}					
				}				
			}			
		}
	}
    
    // Flurry Analytics
    public static void flurryStartSession(String apiKey) {
    	// FlurryAgent.init is called with the key before the session starts, and both calls use
    	// the same context.
    	FlurryAgent.init(sContext, apiKey);
    	FlurryAgent.onStartSession(sContext);
    }
    
    /**
     * Should pair with flurryStartSession, using the same context.
     */
    public static void flurryEndSession() {
    	FlurryAgent.onEndSession(sContext);
    }
    
    //谷歌的
    public static void startWithTrackId(String trackId) {
		// Creates a new Tracker on each call and replaces any earlier one.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(sContext);
		sTracker = analytics.newTracker(trackId);
		sTracker.enableExceptionReporting(true);
	    sTracker.enableAdvertisingIdCollection(true);
	    // Automatic activity tracking is off, so screens are recorded only through sendScreenName.
	    sTracker.enableAutoActivityTracking(false);
	}
    
    public static void sendScreenName(String name) {
    	if (sTracker != null) {
    		// Sets the screen name on the tracker first, so this hit and later event hits carry
    		// it.
    		sTracker.setScreenName(name);
    	    sTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	}
	}

	static public void sendEvent(String category, String action) {
		if (sTracker != null) {
	     // Build and send an Event.
	        sTracker.send(new HitBuilders.EventBuilder()
	            .setCategory(category)
	            .setAction(action)
	            .build());
		}
	}
    
    /**
     * Plain holder carried in Message.obj from showDialog and showMessageBox to the handler.
     */
    public static class DialogMessage {
		public String titile;
		public String message;
		public String yesButton;
		public String noButton;
		public DialogMessage(String t, String m, String yb, String nb) {
			this.titile = t;
			this.message = m;
			this.yesButton = yb;
			this.noButton = nb;
		}
	}
	
	public static void showDialog(String title, String message, String yesButton, String noButton) {
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG;
		msg.obj = new DialogMessage(title, message, yesButton, noButton);
		sHandler.sendMessage(msg);
	}
	
	public static void showMessageBox(String title, String message, String yesButton) {
		Message msg = new Message();
		msg.what = HANDLER_SHOW_MESSAGEBOX;
		msg.obj = new DialogMessage(title, message, yesButton, null);
		sHandler.sendMessage(msg);
	}
	
	/**
	 * These native methods are implemented outside Java; the private ones are the callbacks this
	 * class uses to report results.
	 */
	public static native byte[] nativeGetImageData(String imageName);
	private static native void nativeTakePhoto(boolean result);
	private static native void nativePickPhoto(boolean result);
	private static native void nativeDialogOnClick(int result);
	private static native void nativeOnImageSavedToGallery(boolean result);
	
	/**
	 * Shared between the handler, which sets it, and onActivityResult, which saves the photo
	 * there; a newer request overwrites it.
	 */
	private static String photoSavePath = null;
	public final static String IMAGE_UNSPECIFIED = "image/*"; 
	
	/**
	 * If storage is not mounted it returns without any native callback. A copy error calls
	 * nativeOnImageSavedToGallery(false) directly on this thread, while success is reported
	 * through runOnGLThread.
	 */
	public static void copyImageToGallery(String src) {
		// Checks if external storage is available for read and write
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.e("Helper.copyImageToGallery", "External storage unavailable or not writable");
			return;
		}

		// Write to Gallery
		File path = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SalonGame");
		// A timestamp name in the pattern yyyyMMdd_HHmmss gives each save its own file; two saves
		// in the same second share a name and the later one replaces the earlier.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		File outFile = new File(path, "SalonGame_" + dateFormat.format(new Date()) + ".jpg");
		try {
			path.mkdirs();
			InputStream in = new BufferedInputStream(new FileInputStream(new File(src)));
			OutputStream out = new FileOutputStream(outFile);
			// The whole file is read in one read call into a buffer sized by available().
			byte data[] = new byte[in.available()];
			in.read(data);
			out.write(data);
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			nativeOnImageSavedToGallery(false);
			return;
		}
		
		// Asks the media scanner to index the new file so it appears in the gallery.
		MediaScannerConnection.scanFile(sContext, new String[]{outFile.getPath()}, new String[] {"image/jpeg"}, null);
		MainActivity activity = (MainActivity) sContext;
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnImageSavedToGallery(true);
			}
		});
	}

	/**
	 * Copies the image to one fixed file in the app's external pictures folder, so each share
	 * overwrites the last, then opens the system chooser. There is no native callback on either
	 * success or failure.
	 */
	public static void shareImage(String src) {
		// Checks if external storage is available for read and write
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.e("Helper.copyImageToGallery", "External storage unavailable or not writable");
			return;
		}

		// Copy to the app's own pictures directory
		File path = new File(sContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SalonGame");
		File outFile = new File(path, "SalonGame_share.jpg");
		try {
			path.mkdirs();
			InputStream in = new BufferedInputStream(new FileInputStream(new File(src)));
			OutputStream out = new FileOutputStream(outFile);
			byte data[] = new byte[in.available()];
			in.read(data);
			out.write(data);
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Share through the system chooser
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// If the copy is not a regular file, the chooser opens with no type or stream attached.
		if (src != null && outFile != null && outFile.isFile()) {
			shareIntent.setType("image/jpg");
			Uri uri = Uri.fromFile(outFile);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		final MainActivity activity = (MainActivity) sContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Started on the UI thread through the activity.
				sContext.startActivity(Intent.createChooser(shareIntent, "Share to"));
			}
		});
	}

	/**
	 * If no activity can handle the URL, the exception is caught and the activity shows an error
	 * dialog instead.
	 */
	public static void openURL(final String url) {
		Log.d("Helper.openURL", "open URL " + url);
		final MainActivity activity = (MainActivity) sContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
					sContext.startActivity(browserIntent);
				} catch (Exception e) {
					e.printStackTrace();
					activity.showDialog("Oops!", "Failed to open URL: " + url);
				}
			}
		});
	}
	
	/**
	 * Returns the manifest meta-data value as a string, or null when the key is absent or the
	 * package lookup fails.
	 */
	public static String getMetaData(String name) {
		try {
			ApplicationInfo ai = sContext.getPackageManager().getApplicationInfo(
					sContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			Object obj = bundle.get(name);
			if (obj != null) {
				return obj.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return null;
	}
	
	public static String getMoreGamesURL() {
		String realBundleId = getMetaData("Bundle_Id");
		if (realBundleId != null) {
			String moreURLString;
			try {
				moreURLString = String.format("http://services.%s.%s",
						realBundleId.substring(realBundleId.indexOf(".") + 1, realBundleId.lastIndexOf(".")),
						realBundleId.substring(0, realBundleId.indexOf(".")));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			String realBundleName = realBundleId.substring(realBundleId.lastIndexOf(".") + 1);
			
			Resources resources = sContext.getResources();
			Configuration cfg = resources.getConfiguration();
			try {
				// Appends the name, the device language, the UDID, the model with special signs
				// replaced, the OS release, the app versionName and the full id, in that order.
				moreURLString = String.format("%s/more/%s/%s/%s/?model=%s&sysVer=%s&bundleVer=%s&bundleID=%s",	
						moreURLString, realBundleName, cfg.locale.getLanguage(), UDID.getUDID(sContext),
						Utils.replaceSpecialSign(Build.MODEL), Build.VERSION.RELEASE,
						sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName,
						realBundleId);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			
			Log.d("Helper.getMoreGamesURL", moreURLString);
			return moreURLString;
		}
		
		return null;
	}
	
	public static void rateUsGP() {
		final MainActivity activity = (MainActivity) sContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String rateURL = sContext.getPackageName();
				// Tries the Play Store app link first, with the web page as fallback, both keyed
				// by this package name.
				openAppMarket("market://details?id=" + rateURL, "http://play.google.com/store/apps/details?id=" + rateURL);
			}
		});
		
	}
	public static void rateUsAmazon() {
		final MainActivity activity = (MainActivity) sContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String rateURL = sContext.getPackageName();
				// Same as rateUsGP, but with Amazon app store links.
				openAppMarket("amzn://apps/android?p=" + rateURL, "http://www.amazon.com/gp/mas/dl/android?p=" + rateURL);
			}
		});
	}
	
	/**
	 * Encodes the notification as JSON for Cocos2dxAlarmManager.alarmNotify. A repeatTime of zero
	 * or less is marked once; a positive value is sent as intervalAtMillis, and delay becomes
	 * triggerOffset.
	 */
	public static void addNoticfy(String title,String content,int delay,String key,int repeatTime){
		JSONObject j = new JSONObject();
		try {
			j.put("ticker", content);
			j.put("title", title);
			j.put("text", content);
			if(repeatTime<=0){
				j.put("tag", "once");
			}else{
				j.put("intervalAtMillis", repeatTime);
			}
			j.put("triggerOffset", delay);
			j.put("id", key);
			j.put("packageName", sContext.getPackageName());
			Cocos2dxAlarmManager.alarmNotify(sContext, j.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	public static void removeNoticfy(String key){
		// Parsed outside the try, so a non-numeric key throws NumberFormatException to the caller;
		// keys meant for removal must be numeric.
		int i = Integer.valueOf(key);
		try {
			Cocos2dxAlarmManager.cancelNotify(sContext, i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void openAppMarket(String marketLink, String webPageLink) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(marketLink));

		// if no app can handle the market link, open the web page instead
	    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
	        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	    // Only ActivityNotFoundException triggers the web-page fallback; any other error from
	    // startActivity reaches the caller.
	    try {
	    	sContext.startActivity(goToMarket);
	    } catch (ActivityNotFoundException e) {
	    	sContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPageLink)));
	    }
	}
	
}
