/*
 * Shows one photo (.jpg) or video (.mp4) file and lets the user rotate or delete it. The file
 * comes in as a Serializable under the "image" key, and onSaveInstanceState stores it under the
 * same key. onCreate lays out the screen by file extension. onResume then loads the content
 * through RefreshImageView. The rotate buttons change the stored file and call RefreshImageView
 * again. The delete menu item adds the file name to a deleted-images or deleted-videos list before
 * removing the file.
 */
package com.garroro.aimsmobile.hardware.cameras;

import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.gui_helpers.custom_activities.AIMSMobileFragmentActivity;
import com.garroro.aimsmobile.realtime.RealtimeAlarm;
import com.garroro.aimsmobile.util.DataFiles;
import com.garroro.aimsmobile.util.Misc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ViewSingleImage extends AIMSMobileFragmentActivity {
	private ImageView image;
	private VideoView video;
	private MediaController mediaControls;
	/**
	 * The one file shown and acted on. It is null until it is read from the intent or from saved
	 * state, and RefreshImageView does nothing while it stays null.
	 */
	private File current_image = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load View
		setContentView(R.layout.activity_view_ticket_single_image);
		mediaControls = new MediaController(ViewSingleImage.this);
		
		// When cleared() is true, stop() is called and none of the views or listeners below are
		// set up, so current_image stays null.
		if(cleared()){stop();}
		else{
			// Retrieve Bundle
			Bundle bundle = this.getIntent().getExtras();
	    	
	    	if(bundle != null && bundle.getSerializable("image") != null){
	    		current_image = (File) bundle.getSerializable("image");
	    	}
	    	//Retrieve Save State
	    	if(savedInstanceState != null){
	    		// This is read after the intent extras, so on recreation the saved file wins over
	    		// the one in the intent.
	    		current_image = (File) savedInstanceState.getSerializable("image");
	    	}
	    	
	    	image = (ImageView) findViewById(R.id.activity_view_ticket_single_image);
	    	video = (VideoView) findViewById(R.id.activity_view_ticket_single_video);
	    	// show(0) keeps the controls up with no timeout.
	    	mediaControls.show(0);
	    	video.setMediaController(mediaControls);
	    	
	    	//Setup Bottom
			if(current_image.getName().endsWith(".jpg")){
				// The left bottom button only closes the screen; the right one is hidden.
				Button success = (Button)findViewById(R.id.bottom_action_bar_button_left);
				success.setOnClickListener(new View.OnClickListener(){ @Override
					public void onClick(View view){ ViewSingleImage.this.finish(); }
				});
				findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.GONE);
	    		video.setVisibility(View.GONE);
	    		(findViewById(R.id.activity_view_ticket_single_image_left)).setOnClickListener(new onRotateLeft());
	    		(findViewById(R.id.activity_view_ticket_single_image_right)).setOnClickListener(new onRotateRight());
	    	} else if(current_image.getName().endsWith(".mp4")){
	    		Button success = (Button)findViewById(R.id.bottom_action_bar_button_left);
				success.setOnClickListener(new View.OnClickListener(){ @Override
					public void onClick(View view){ ViewSingleImage.this.finish(); }
				});
				findViewById(R.id.bottom_action_bar_button_right).setVisibility(View.GONE);
	    		image.setVisibility(View.INVISIBLE);
	    		(findViewById(R.id.activity_view_ticket_single_image_left)).setVisibility(View.INVISIBLE);
	    		(findViewById(R.id.activity_view_ticket_single_image_right)).setVisibility(View.INVISIBLE);
	    	}
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Save state
	    outState.putSerializable("image", current_image);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
		// Content is loaded here rather than in onCreate, so it is reloaded each time the screen
		// comes back to the front.
		RefreshImageView();
	}
	
	//Create Navigation Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_view_ticket_single_image, menu);
		if(current_image != null){
			// Delete is hidden for files whose names start with "T-" while realtime upload is
			// enabled.
			if(current_image.getName().startsWith("T-") && RealtimeAlarm.isRealtimeDataUploadEnabled(this)){
				menu.findItem(R.id.menu_view_ticket_remove_image).setVisible(false);
			}
		}
		return true;
	}
	
	//Menu on-Click Listeners
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case android.R.id.home : // Back Button
				this.onBackPressed();
				return true;
			case R.id.menu_view_ticket_remove_image : // Delete button
				// The screen closes even if deletion failed; DeleteImageView reports a failure
				// with a toast.
				DeleteImageView();
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void RefreshImageView(){
		if(current_image != null){
			if(current_image.getName().endsWith(".jpg")){
				Display display = getWindowManager().getDefaultDisplay();
	    		Point size = new Point();
	    		display.getSize(size);
	    		
				// The bitmap is loaded with 75% of the screen height: a 1920 px tall display
				// passes 1440.
				image.setImageBitmap(Misc.loadBitmapByBoth(current_image, (int)(size.y * .75)));
	    		
	    		// If the EXIF data cannot be read, the view keeps whatever rotation it already
	    		// had.
	    		try { // Rotate image based upon EXIF data
					ExifInterface exif = new ExifInterface(current_image.getPath()); 
					// String.valueOf turns a missing tag into "null", which matches no case and
					// resets rotation to 0. The orientation is applied as a view rotation, and the
					// pixels are left unchanged.
					String rotation = String.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
					if(rotation.equals(Integer.toString(ExifInterface.ORIENTATION_ROTATE_90))){
						image.setRotation(90);
					} else if(rotation.equals(Integer.toString(ExifInterface.ORIENTATION_ROTATE_180))){
						image.setRotation(180);
	    			} else if(rotation.equals(Integer.toString(ExifInterface.ORIENTATION_ROTATE_270))){
	    				image.setRotation(270);
	    			} else {
	    				image.setRotation(0);
	    			}
				} catch (IOException e) {}
	    	} else if(current_image.getName().endsWith(".mp4")){
	    		Display display = getWindowManager().getDefaultDisplay();
	    		Point size = new Point();
	    		display.getSize(size);
	    		
	    		// Playback starts again from the path each time onResume runs.
	    		video.setVideoPath(current_image.getAbsolutePath());
	    		video.start();
	    	}	
		}
	}
	
	private void DeleteImageView(){
		try{
			if(current_image.getName().endsWith("jpg")){
				byte[] data = (current_image.getName() + "\r\n").getBytes();	// File name as one line of the deleted list
	    		
	    		if(!DataFiles.TicketDeletedImages_xml.exists()){
	    			DataFiles.TicketDeletedImages_xml.createNewFile();
				}
				RandomAccessFile raf = new RandomAccessFile(DataFiles.TicketDeletedImages_xml, "rw");  
				try {
					// Skipping to the current length makes the write an append: a 40-byte list
					// gets the new line at offset 40.
					raf.skipBytes((int) DataFiles.TicketDeletedImages_xml.length());
					raf.write(data);
				} finally {
					raf.close();
				}
				
				// The file is deleted only after its name is recorded. An exception before this
				// point skips the delete and shows the toast.
				current_image.delete(); 
			} else if(current_image.getName().endsWith("mp4")){
				byte[] data = (current_image.getName() + "\r\n").getBytes();	// File name as one line of the deleted list
	    		
	    		if(!DataFiles.TicketDeletedVideos_xml.exists()){
	    			DataFiles.TicketDeletedVideos_xml.createNewFile();
				}
				RandomAccessFile raf = new RandomAccessFile(DataFiles.TicketDeletedVideos_xml, "rw");  
				try {
					raf.skipBytes((int) DataFiles.TicketDeletedVideos_xml.length());
					raf.write(data);
				} finally {
					raf.close();
				}
				
				current_image.delete(); 
			}
		} catch(Exception e){
			Toast.makeText(ViewSingleImage.this, "Unable to delete file" , Toast.LENGTH_SHORT).show(); 
		}
	}
	
	/**
	 * The rotate buttons change the stored file through Misc, then reload it so both the bitmap
	 * and the EXIF rotation are read again.
	 */
	private class onRotateLeft implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Misc.rotateImageLeft(current_image);
			RefreshImageView();
		}
	}
	
	private class onRotateRight implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Misc.rotateImageRight(current_image);
			RefreshImageView();
		}
	}
}
