/*
 * Helpers that produce printer output from a job or an image file. getAIMSWebTicketURL builds a
 * ticket link from the configured base URL. getBitmapBytes chains two steps: getPrintingBitmap
 * decodes a file into a desaturated bitmap at the requested size, and extractGraphicsDataForCPCL
 * packs that bitmap into a CPCL EG command with hex-encoded rows.
 */
package com.garroro.aimsmobile.hardware.printers.parsing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.garroro.aimsmobile.data.Config;
import com.garroro.aimsmobile.util.StringUtils;

import java.io.File;
import java.util.Locale;

public class PrintUtils {
	
	public static String getAIMSWebTicketURL(PrintJob printJob) 
	{
		StringBuilder url = new StringBuilder();
		
		// A job without a ticket returns an empty string. Otherwise the link ends with the ticket
		// number, an underscore, and the plate number, or the VIN when the plate is null or empty.
		if(printJob.ticket != null)
		{
			url.append(Config.getAIMSWebURL());
			url.append("?c=t&tp=");
			url.append(printJob.ticket.Number);
			url.append("_");
			url.append(StringUtils.isNullOrEmpty(printJob.ticket.Vehicle.PlateNumber) ? printJob.ticket.Vehicle.getVIN() : printJob.ticket.Vehicle.PlateNumber);
		}

		return url.toString();
	}
	
	public static String getBitmapBytes(File bitmapFile, int x, int y,
			int newWidth, int newHeight) 
	{		
		Bitmap bitmap = getPrintingBitmap(bitmapFile, newWidth, newHeight);
		// A file that cannot be decoded gives an empty string instead of a command.
		if(bitmap == null) {
			return "";
		}
		
		return extractGraphicsDataForCPCL(bitmap, x, y, null);
	}
	
	/**
	 * Loads the image, converts it to grayscale and scales it to the given size.
	 */
	public static Bitmap getPrintingBitmap(File bitmapFile, int newWidth, int newHeight)
	{
		Bitmap originalBitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
		if(originalBitmap == null) {
			return null;
		}
		
		// Drawing through a zero-saturation color matrix copies the image as gray levels, after
		// which the original is recycled.
		Bitmap monochromeBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(monochromeBitmap);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);		 

		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);		
		paint.setColorFilter(cmcf);		
		canvas.drawBitmap(originalBitmap, 0, 0, paint);
		originalBitmap.recycle();
		
		// Passing false selects nearest-neighbour sampling rather than bilinear filtering.
		return Bitmap.createScaledBitmap(monochromeBitmap, newWidth, newHeight, false);
	}
	
	/**
	 * Builds a CPCL EG command for the bitmap, or for a single line of it if
	 * linenumber is given.
	 */
	public static String extractGraphicsDataForCPCL(Bitmap bitmap, 
			int leftMarginDots, int topMarginLine, Integer linenumber) 
	{
		try
		{			
			int bytesNeeded;
			int bitpos;
			int GarbageWidth;
			
			String strReturn = null;
			
			GarbageWidth = bitmap.getWidth();
			
			//Width is padded up to a multiple of 8.
			bitpos = 8 - GarbageWidth % 8;
			if(bitpos == 8) {
				bitpos = GarbageWidth;
			} else {
				bitpos = bitpos + GarbageWidth;
			}
			
			// For a width of 100, 100 % 8 is 4, so bitpos is 8 - 4 + 100 = 104, which gives 13
			// bytes per row; a width of 96 stays at 96 bits, or 12 bytes.
			bytesNeeded = bitpos / 8;
			
			//Command : EG width-of-segment[in binary bytes] height-of-segment[in dots] x y [Data]
			strReturn = "EG ";
							
			strReturn += Integer.toString(bytesNeeded);//byte width
			strReturn += " ";
			
			// A requested single line is sent as a segment one dot high, placed at topMarginLine.
			strReturn += Integer.toString((linenumber == null) ? bitmap.getHeight() : 1);//height
			strReturn += " ";

			strReturn += Integer.toString(leftMarginDots);//x
			strReturn += " ";
			
			strReturn += Integer.toString(topMarginLine);//y
			strReturn += " ";
			
			int r, g, b, grayscale;
			
			for (int j = 0; j <  bitmap.getHeight(); j++){
				if(linenumber != null)
				{
					//Only the requested line is printed
					if(!(j == linenumber)){
						continue;
					}
				}
				
	            int currentByte = 0;
	            int bitLeftToFill = 8;
				
		        for (int i = 0; i < bytesNeeded*8; i++) {
		        	if(i < bitmap.getWidth())
		        	{
		        		int pixel = bitmap.getPixel(i, j);
		        	 
			        	r = Color.red(pixel);
		        	    g = Color.green(pixel);
		        	    b = Color.blue(pixel);	        	 
			        	// The channel average is inverted so that dark pixels score high. For
			        	// example, (30,30,30) scores 225, which is at least 128 and sets the bit,
			        	// filling from the most significant bit first. Padding columns beyond the
			        	// width score 0, so their bits stay clear.
			        	grayscale = (r + g + b ) / 3;
			        	grayscale = 255 - grayscale;
		        	}
		        	else
		        	{
		        		grayscale = 0;
		        	}
	        		
	        		if(grayscale >= 128)
	                {
	                   currentByte |= 1 << (bitLeftToFill - 1);
	                }
	        		
	        		bitLeftToFill--;
					
	        		if(bitLeftToFill == 0)
					{
	        			// Each full byte becomes two uppercase hex digits, for example 10 becomes
	        			// "0A". Because rows are padded to whole bytes, no partial byte remains at
	        			// the end of a row.
	        			String strHexString = Integer.toHexString(currentByte);
	        			
	            	    if(strHexString.length() == 1)
	            	    {
	            	    	strHexString = ("0" + strHexString);
	            	    }
	            	    
						strReturn += strHexString.toUpperCase(Locale.US);

						currentByte = 0;
						bitLeftToFill = 8;
					}
				}
	        }
			
			return strReturn;
		}
		catch (Exception ex) {

			// On any exception the caller receives the exception's message in place of the
			// command.
			return ex.getMessage();
		}
	}
}
