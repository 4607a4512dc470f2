/*
 * Manages one android.hardware.Camera for preview, barcode framing, still pictures and video.
 * openDriver opens the back camera or the first front-facing one, and configures it through the
 * shared CameraConfigurationManager. startPreview and stopPreview then run the preview and an
 * AutoFocusManager, and closeDriver releases the camera. getFramingRect computes a centered
 * rectangle in screen pixels. getFramingRectInPreview scales it to preview pixels, and
 * buildLuminanceSource uses that to crop frames for decoding. takePicture hands the JPEG to an
 * inner callback that rotates it, may stamp it, saves it and opens a review activity, while
 * startRecording and stopRecording drive a MediaRecorder on the unlocked camera.
 */
package com.garroro.aimsmobile.hardware.cameras.camera.preview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.data.DataFields;
import com.garroro.aimsmobile.gui_helpers.DialogHelper;
import com.garroro.aimsmobile.hardware.cameras.CameraReview;
import com.garroro.aimsmobile.hardware.cameras.EditableCameraReview;
import com.garroro.aimsmobile.hardware.cameras.camera.CameraActivity;
import com.garroro.aimsmobile.settings.SharedPreferencesAccessor;
import com.garroro.aimsmobile.util.StringUtils;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Wraps the Camera service object: opens and configures it, runs the preview, computes the
 * framing rectangle used for decoding, and takes pictures and videos.
 */

public final class CameraManager
{

	/**
	 * Used to build the AutoFocusManager and read display density, and to start review activities;
	 * navigation and finish() happen only when it is a CameraActivity.
	 */
	private final Context												context;
	private final CameraConfigurationManager		configManager;
	/**
	 * Null until openDriver succeeds and again after closeDriver; isOpen reports exactly this.
	 */
	private Camera															camera;
	private AutoFocusManager										autoFocusManager;
	/**
	 * Lazily computed by getFramingRect and cached; only closeDriver resets it to null, so later
	 * ratio changes apply only after a close.
	 */
	private Rect																framingRect;
	private Rect																framingRectInPreview;
	/**
	 * Set once, so the configuration manager keeps the surface size from the first openDriver call
	 * even across closeDriver and switchCam.
	 */
	private boolean															initialized;
	/**
	 * Guards startPreview and stopPreview so repeated calls do nothing.
	 */
	private boolean															previewing;
	public MediaRecorder 												recorder;
	/**
	 * Kept so switchCam can reopen on the same surface and recording can preview onto it.
	 */
	private SurfaceHolder 											holder;
	/**
	 * Each point is a fraction x/y of the screen side; null means the default 7/16 in
	 * getFramingRect.
	 */
	private Point 															framingRectRatioWidth, framingRectRatioHeight;
	private final PreviewCallback								previewCallback;
	/**
	 * True only after recorder.start() succeeds, so stopRecording acts once even if both the error
	 * and the max-duration listeners fire.
	 */
	private boolean															started;
	SharedPreferencesAccessor										cameraPreferences;
	/**
	 * Flags read when a picture completes: fromTiming adds the sent_timing extra, portrait swaps
	 * axes and sets display orientation, editable picks EditableCameraReview, and lprpreview
	 * returns to the live preview instead of opening a review.
	 */
	public boolean 															fromTiming = false;
	public boolean 															portrait = false;
	public boolean 															editable = false;
	public boolean 															lprpreview = false;

	/**
	 * Returns true at the first camera reporting CAMERA_FACING_BACK; zero cameras or any exception
	 * while querying yields false.
	 */
	public static boolean hasBackFacingCamera()
	{
		try
		{
			int numberOfCameras = Camera.getNumberOfCameras();
			for(int i = 0; i < numberOfCameras; i++)
			{
	    	
		    CameraInfo info = new CameraInfo();
		    Camera.getCameraInfo(i, info);
		    
		    if (info.facing == CameraInfo.CAMERA_FACING_BACK) 
		    {
		    	return true;
		    }
			}
		}
		catch (Exception ignored){}
		
		return false;
	}

	/**
	 * Returns false if any back-facing camera cannot be opened.
	 */
	public static boolean backFacingCameraAvailable()
	{
		// Starts true and only a failed open or enumeration error clears it, so a device with no
		// back-facing camera also returns true.
		boolean allBackFacedCamerasUnavailable = true;
		Camera camera;
		
		int numberOfCameras = Camera.getNumberOfCameras();
		try
		{
			for(int i = 0; i < numberOfCameras; i++)
			{
		    CameraInfo info = new CameraInfo();
		    Camera.getCameraInfo(i, info);
		    
		    if (info.facing == CameraInfo.CAMERA_FACING_BACK) 
		    {
		    	camera = null;
		    	try
		    	{
		        camera = Camera.open(i);
		      }
		    	catch(Exception e)
		    	{
		    		allBackFacedCamerasUnavailable = false;
		    	}
		    	
		    	// Each probed camera is released right away so the check leaves the hardware free
		    	// for openDriver.
		    	if(camera != null) camera.release();
		    }
			}
		}
		catch (Exception e)
		{
			allBackFacedCamerasUnavailable = false;
		}
		
		return allBackFacedCamerasUnavailable;
	}

	public CameraManager(Context context)
	{
		this.started = false;
		this.recorder = new MediaRecorder();
		this.context = context;
		this.configManager = new CameraConfigurationManager();
		// The callback shares configManager so it reads the same preview resolution that
		// configuration chose.
		this.previewCallback = new PreviewCallback(configManager);
		this.cameraPreferences = new SharedPreferencesAccessor.CameraPreferencesAccessor(context);
	}
  
	/**
	 * Back camera, default 7/16 framing ratios, and no portrait rotation.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException 
	{
		openDriver(holder, null, null, false, false);
	}

	/**
	 * Reuses an already open camera; otherwise opens the first front-facing camera when front is
	 * true, else Camera.open(). Open failures, or a front request with no front camera, leave
	 * camera_ null and become IOException. It then binds the surface, initializes configuration
	 * once, and applies the desired parameters.
	 */
	public synchronized void openDriver(SurfaceHolder holder, Point framingWidth, Point framingHeight, Boolean portrait, boolean front) throws IOException
	{
		Camera camera_ = camera;
		framingRectRatioWidth = framingWidth;
		framingRectRatioHeight = framingHeight;
		
		this.holder = holder;
		
		if (camera_ == null)
		{
			try 
			{
				if(front)
				{
	      	int numberOfCameras = Camera.getNumberOfCameras();
	      	for(int i = 0; i < numberOfCameras; i++)
	      	{
		      	CameraInfo info = new CameraInfo();
		      	Camera.getCameraInfo(i, info);
		        
		      	if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
		      	{
		      		camera_ = Camera.open(i);
		      		break;
		      	}
	      	}
				}
				else	camera_ = Camera.open();
			}
			catch(RuntimeException re) { throw new IOException(); }
			
			if (camera_ == null) throw new IOException();

			camera = camera_;
		}

		camera.setPreviewDisplay(holder);

		if (!initialized) 
		{
			initialized = true;
			configManager.initFromCameraParameters(camera, new Point(holder.getSurfaceFrame().right, holder.getSurfaceFrame().bottom));
		}
		
		Parameters parameters = camera.getParameters();
		// Snapshot of the current parameters so they can be restored if applying the desired ones
		// throws.
		String parametersFlattened = parameters == null ? null : parameters.flatten();
		
		try 
		{
			// Second argument is true when continuous focus is disabled; see useManualAutoFocus.
			configManager.setDesiredCameraParameters(camera, 
					useManualAutoFocus());
			
			if(portrait)
			{
				// Only ever set to true here, never back to false, so a later non-portrait open
				// keeps portrait framing math.
				this.portrait = portrait;
				
				camera_.setDisplayOrientation(90);
			}
		}
		catch (RuntimeException re) 
		{
			// Recovery path: restore the snapshot, then retry with the flag forced true; a second
			// failure is swallowed and leaves the restored parameters in place.
			if (parametersFlattened != null) 
			{
				parameters = camera.getParameters();
				parameters.unflatten(parametersFlattened);
				
				try 
				{
					camera.setParameters(parameters);
					configManager.setDesiredCameraParameters(camera_, true);
					
					if(portrait)
					{
						camera.setDisplayOrientation(90);
					}
				}
				catch (RuntimeException re2){}
			}
		}
	}
	
	/**
	 * Releases the camera lock for another user such as MediaRecorder; throws NullPointerException
	 * if the driver is closed.
	 */
	public synchronized void unlock(){

		camera.unlock();
	}
	
	public synchronized boolean isOpen()
	{
		return this.camera != null;
	}

	/**
	 * Clearing the framing caches forces recomputation against the next camera's resolution. The
	 * autofocus manager is not stopped here, so callers such as switchCam call stopPreview first.
	 */
	public synchronized void closeDriver()
	{
		if (camera != null)
		{
			camera.release();
			camera = null;
			
			previewing = false;
			framingRect = null;
			framingRectInPreview = null;
		}
	}
  
  /**
   * A new AutoFocusManager is created on each start. The stored flash preference is reapplied only
   * if one was ever saved.
   */
  public synchronized void startPreview()
  {
  		Camera camera_ = camera;
  		if (camera_ != null && !previewing) 
  		{
  			camera_.startPreview();
  			
  			autoFocusManager = new AutoFocusManager(this.context, camera_);
  			
  			if(cameraPreferences.settingExist(R.string.camera_preferences_flash_on))
  			{
  				boolean setFlash = cameraPreferences.getBoolean(R.string.camera_preferences_flash_on, false);
  				setFlash(setFlash);
  			}
  			
  			previewing = true;
  		}
  }
  
  public synchronized void stopPreview() 
  {
  		// Autofocus is stopped even when the preview is not running.
  		if (autoFocusManager != null) autoFocusManager.stop();
  		
  		Camera camera_ = this.camera;
  		if (camera_ != null && previewing) 
  		{
  			camera_.stopPreview();
  			previewing = false;
  		}
  }
  
  /**
   * Returns null when no camera is open.
   */
  public synchronized List<Camera.Size> getCameraPictureResolutions()
  {
  		List<Camera.Size> pictureSizes = null;
  		Camera camera_ = this.camera;
  		
  		if (camera_ != null)
  		{
  			Parameters cameraParameters = camera_.getParameters();
  			pictureSizes = cameraParameters.getSupportedPictureSizes();
  		}
  		
  		return pictureSizes;
  }
  
  public synchronized void setCameraPictureResolutions(Camera.Size pictureSize)
  {
  		Camera camera_ = this.camera;
  		
  		if (camera_ != null)
  		{
  			Camera.Parameters params;
  			List<Camera.Size> pictureSizes = getCameraPictureResolutions();
  			
	      // The requested size is applied only if a supported size matches both width and height;
	      // otherwise the parameters stay unchanged.
	      for(Camera.Size size: pictureSizes)
	      {
		      if(size.height == pictureSize.height && size.width == pictureSize.width)
		      {
		      	params = this.camera.getParameters();
		      	params.setPictureSize(pictureSize.width, pictureSize.height);
		      	this.camera.setParameters(params);
		      }
	      }
  		}
  }
  
  public synchronized void takePicture(String filename)
  {
  		takePicture(filename, null);
  }
  
  /**
   * Null or empty names do nothing, and any exception from takePicture, including a closed camera,
   * is swallowed. The result arrives later in EDCPictureCallback.
   */
  public synchronized void takePicture(String preferredFilename, Runnable method)
  {
  		try
  		{
      	if(!StringUtils.isNullOrEmpty(preferredFilename))
      	{
      		camera.takePicture(null, null, new EDCPictureCallback(preferredFilename, method));
      	}
  		}
  		catch(Exception e){}
  }
  
  /**
   * MediaRecorder needs this order: unlock the camera, set sources before the profile, set the
   * output file, then prepare and start. Any failure releases the recorder and relocks the camera,
   * leaving started false so stopRecording ignores it.
   */
  public synchronized void startRecording(final String final_filename)
  {
  		try
  		{
  			if(recorder != null) recorder.release();
  			recorder = new MediaRecorder();
  			camera.unlock();
  			recorder.setCamera(camera);
  			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
  			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
  			recorder.setOrientationHint(90);
  			recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
  			recorder.setPreviewDisplay(holder.getSurface());
  			// Called after setProfile, so it overrides the low-quality profile's frame size with
  			// the chosen preview resolution.
  			recorder.setVideoSize(configManager.getCameraPreviewResolution().x, configManager.getCameraPreviewResolution().y);
  			// 60000 ms, so recording stops itself after one minute through the info listener.
  			recorder.setMaxDuration(60000);
  			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
  			{
					@Override
					public void onError(MediaRecorder mediaRecorder, int what, int extra)
					{
						CameraManager.this.stopRecording(final_filename);
					}
  			});
  			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
  			{
					@Override
					public void onInfo(MediaRecorder mediaRecorder, int what, int extra)
					{
						if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
						{
							CameraManager.this.stopRecording(final_filename);
						}
					}
  			});
  			// The file is written under AIMSMobile.videoDir using the caller's name unchanged.
  			recorder.setOutputFile(new File(AIMSMobile.videoDir + "/" + final_filename).getAbsolutePath());
  			
  			recorder.prepare();
  			recorder.start();
  			
  			started = true;
  		}
  		catch(Exception e)
  		{
  			recorder.release();
  			try { camera.lock(); } catch(Exception ignored){}
  		}
  }
  
  /**
   * recorder.stop() can throw, for example when no data was recorded, and that is swallowed before
   * release. The camera is not relocked here; a CameraActivity context moves on to CameraReview
   * with the filename and finishes.
   */
  public synchronized void stopRecording(final String filename)
  {
  		if(started)
  		{
  			started = false;
  			
  			try
  			{
  				recorder.stop();
  			}
  			catch(Exception e){}
  			recorder.release();

  			if(context instanceof CameraActivity)
  			{
  				Intent camera_intent = new Intent(context, CameraReview.class);
  	  		camera_intent.putExtra("filename", filename);
  	  		context.startActivity(camera_intent);
  	  		
  	  		((CameraActivity)context).finish();
  			}
  		}
  }
  
  public synchronized void setTorch(boolean newSetting)
  {
  		if(camera != null)
  		{
      	// Autofocus is paused around the parameter change and then restarted.
      	if(autoFocusManager != null) autoFocusManager.stop();
      	configManager.setTorch(camera, newSetting);
      	if(autoFocusManager != null) autoFocusManager.start();
  		}
  }
  
  public synchronized void setFlash(boolean newSetting)
  {
  		if(camera != null)
  		{
      	if(autoFocusManager != null) autoFocusManager.stop();
      	configManager.setFlash(camera, newSetting);
      	if(autoFocusManager != null) autoFocusManager.start();
      	
      	// Persisted so the next startPreview reapplies the same flash setting.
      	cameraPreferences.putBoolean(R.string.camera_preferences_flash_on, newSetting);
  		}
  }
  
  /**
   * Reopens on the saved holder with the saved framing ratios and portrait flag. The caches
   * cleared by closeDriver are recomputed, but configuration is not reinitialized.
   */
  public synchronized void switchCam(boolean front) throws IOException
  {
  		if(isOpen())
  		{
  			stopPreview();
  			closeDriver();
  		}
  		openDriver(holder, framingRectRatioWidth, framingRectRatioHeight, portrait, front);
  		startPreview();
  }
  
  /**
   * One-shot: the callback gets a single frame for the given handler and message, so callers must
   * request again for each frame; ignored when not previewing.
   */
  public synchronized void requestPreviewFrame(Handler handler, int message)
  {
      Camera theCamera = camera;
      if (theCamera != null && previewing)
      {
        previewCallback.setHandler(handler, message);
        theCamera.setOneShotPreviewCallback(previewCallback);
      }
  }

  /**
   * Width and height are screen fractions, swapped across axes in portrait, then centered. Default
   * 7/16 on 1280x720 landscape: width 1280*7/16=560, height 720*7/16=315, left (1280-560)/2=360,
   * top (720-315)/2=202, giving Rect(360,202,920,517).
   */
  public synchronized Rect getFramingRect()
  {
    Point aspectRatio = new Point(7, 16);
    
    if (framingRect == null)
    {
      if (camera == null)
      {
        return null;
      }
      
      Point screenResolution = configManager.getScreenResolution();
      
      if (screenResolution == null)
      {
        return null;
      }

      int width;
      if(framingRectRatioWidth != null)
      {
      	// Multiplying before dividing keeps integer precision; dividing first would give 7/16=0.
      	width = portrait ? screenResolution.y * framingRectRatioWidth.x / framingRectRatioWidth.y : screenResolution.x * framingRectRatioWidth.x / framingRectRatioWidth.y;
      }
      else
      {
      	width = portrait ? screenResolution.y * aspectRatio.x / aspectRatio.y : screenResolution.x * aspectRatio.x / aspectRatio.y;
      }
      
      int height;
      if(framingRectRatioHeight != null)
      {
      	height = portrait ? screenResolution.x * framingRectRatioHeight.x / framingRectRatioHeight.y : screenResolution.y * framingRectRatioHeight.x / framingRectRatioHeight.y;
      }
      else
      {
      	height =  portrait ? screenResolution.x * aspectRatio.x / aspectRatio.y : screenResolution.y * aspectRatio.x / aspectRatio.y;
      }
      
      int leftOffset = ((portrait ? screenResolution.y : screenResolution.x) - width) / 2;
      int topOffset = ((portrait ? screenResolution.x : screenResolution.y) - height) / 2;
      framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
    }
    
    return framingRect;
  }

  /**
   * Scales each edge by preview/screen size, using crossed axes in portrait. With screen 1280x720
   * and preview 640x480, Rect(360,202,920,517) becomes left 180, top 134, right 460, bottom 344,
   * truncating toward zero.
   */
  public synchronized Rect getFramingRectInPreview() 
  {
	   if (framingRectInPreview == null)
	   {
       Rect framingRect = getFramingRect();
       
       if (framingRect == null) return null;
       
       Rect rect = new Rect(framingRect);
       Point cameraResolution = configManager.getCameraPreviewResolution();
       Point screenResolution = configManager.getScreenResolution();
       
       if (cameraResolution == null || screenResolution == null)
       {
        return null;
       }
       
       rect.left = portrait ? rect.left * cameraResolution.y / screenResolution.y : rect.left * cameraResolution.x / screenResolution.x;
       rect.right = portrait ? rect.right * cameraResolution.y / screenResolution.y : rect.right * cameraResolution.x / screenResolution.x;
       rect.top = portrait ? rect.top * cameraResolution.x / screenResolution.x : rect.top * cameraResolution.y / screenResolution.y;
       rect.bottom = portrait ? rect.bottom * cameraResolution.x / screenResolution.x : rect.bottom * cameraResolution.y / screenResolution.y;
       framingRectInPreview = rect;
	   }
	   
	   return framingRectInPreview;
  }

  /**
   * Crops the width-by-height frame to the preview framing rectangle without horizontal reversal.
   * It returns null while the camera is closed or resolutions are unknown.
   */
  public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
  {
    Rect previewFramingRect = getFramingRectInPreview();
    
    if (previewFramingRect == null)
    {
      return null;
    }
    
    return new PlanarYUVLuminanceSource(data, width, height, previewFramingRect.left, previewFramingRect.top, previewFramingRect.width(), previewFramingRect.height(), false);
  }
  
  /**
   * True means manual focus: on a device whose Build.PRODUCT equals US_MEMO, or when the
   * continuous-autofocus setting is off (it defaults to on).
   */
  private boolean useManualAutoFocus()
  {
    boolean disableContinuousFocus = Build.PRODUCT.equalsIgnoreCase("US_MEMO");
    if(!disableContinuousFocus) disableContinuousFocus = !new SharedPreferencesAccessor.SettingPreferencesAccessor(AIMSMobile.context).getBoolean(R.string.setting_cont_auto_focus, true);
    
    return disableContinuousFocus;
  }
  
  /**
   * Saves the picture to CameraReview.temporary_image; the preferred filename is only passed on to
   * the review activity.
   */
  private class EDCPictureCallback implements PictureCallback
  {
  	String filename;
  	Runnable method;
  	
  	public EDCPictureCallback(String preferredName, Runnable method)
  	{
  		this.filename = preferredName;
  		this.method = method;
  	}

  	@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
  		// Marks the preview stopped so the later startPreview on the LPR path actually restarts
  		// it.
  		CameraManager.this.stopPreview();
  		
  		if(data != null && filename != null)
  		{
  			try
  			{
  				// An existing temporary image is removed before writing the new one.
  				if(CameraReview.temporary_image.exists())
        	{
        		CameraReview.temporary_image.delete();
        	}
  				
  				if(Config.isFieldEnabled(DataFields.TIME_STAMP_PHOTOS))
  				{
  					// Decoded mutable and rotated 90 degrees so the timestamp can be drawn onto
  					// the rotated copy.
  					BitmapFactory.Options options = new BitmapFactory.Options();
  					options.inMutable = true;
  					Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
  					
  					Matrix matrix = new Matrix();
  					matrix.postRotate(90);
  					Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
  					Canvas canvas = new Canvas(rotatedBitmap);
  					
  					SimpleDateFormat sdf = new SimpleDateFormat(Config.getDateTimeFormat(), Locale.getDefault());
  					String stamp = sdf.format(new Date());
  					
  					Typeface font = Typeface.create("Arial", Typeface.BOLD);
  	      	float scale = CameraManager.this.context.getResources().getDisplayMetrics().density;
  	      	Paint paint = new Paint();
  	      	paint.setTypeface(font);
  	      	paint.setAntiAlias(true);
  	      	paint.setColor(Color.YELLOW);
  	      	// 11 density-independent pixels; at density 2.0 the text is 22 px.
  	      	paint.setTextSize(11*scale);
  	      	Rect bounds = new Rect();
  	      	paint.getTextBounds(stamp, 0, stamp.length(), bounds);
  	      	canvas.save();
  	      	// Places the text near the bottom-right corner with a 10 px margin; drawText's y is
  	      	// the baseline.
  	      	canvas.drawText(stamp, rotatedBitmap.getWidth() - bounds.width() - 10, rotatedBitmap.getHeight() - bounds.height() - 10, paint);
  	      	canvas.restore();
  	      	
  	      	FileOutputStream out = new FileOutputStream(CameraReview.temporary_image);
  	      	rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
  	      	out.close();
  				}
  				else
  				{
	      		// Same rotation and JPEG quality 90, without the timestamp.
	      		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, null);
	      		Matrix matrix = new Matrix();
	      		matrix.postRotate(90);
	      		Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	      		FileOutputStream out = new FileOutputStream(CameraReview.temporary_image);
	      		rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	      		out.close();
  				}
      		
      		ExifInterface exif = new ExifInterface(CameraReview.temporary_image.getPath());
      		
      		// In portrait the pixels are already rotated, so EXIF orientation is set to normal;
      		// saveAttributes rewrites the file either way.
      		if(CameraManager.this.portrait)
      		{
      			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
      		}
      		
      		exif.saveAttributes();
      		
      		if(CameraManager.this.context instanceof CameraActivity)
      		{
      			if(lprpreview)
      			{
      				// One-shot flag: cleared before running the optional callback and restarting
      				// the preview in place.
      				lprpreview = false;
      				
      				if(method != null) method.run();
      				
      				CameraManager.this.startPreview();
	      		}
	      		else
	      		{
	      			// Other captures open EditableCameraReview or CameraReview, then finish the
	      			// camera activity.
	      			if(CameraManager.this.editable)
	      			{
			      		Intent edit_intent = new Intent(CameraManager.this.context, EditableCameraReview.class);
			      		edit_intent.putExtra("filename", filename);
			      		CameraManager.this.context.startActivity(edit_intent);
	      			}
	      			else
	      			{
	      				Intent camera_intent = new Intent(CameraManager.this.context, CameraReview.class);
	      				if(CameraManager.this.fromTiming)
	      				{
	      					camera_intent.putExtra("sent_timing", true);
	      				}
	      				camera_intent.putExtra("filename", filename);
	      				CameraManager.this.context.startActivity(camera_intent);
	      			}
	      			
	      			((CameraActivity)CameraManager.this.context).finish();
	      		}
      		}
  			}
  			catch (IOException e)
  			{
  				// Only IOException from writing or reading EXIF is reported here, as an error
  				// dialog.
  				DialogHelper.showErrorDialog(CameraManager.this.context, "Error", "Error saving image...");
  			}
  		}
		}
  }
}
