/*
 * A ListView that recognises a leftward horizontal swipe on a row. While the finger moves left and
 * more sideways than vertically, the row under the touch start slides left with it and the list's
 * own touch handling is cancelled. On lift, a swipe that travelled over 20 pixels sideways puts
 * the row back and reports its position to the SwipeEvent given to setSwipeEvent. Any other
 * gesture resets every visible row's offset and falls through to normal list handling.
 */
package com.garroro.aimsmobile.timing;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SwipeList extends ListView{
		
	public SwipeList(Context context) {  
		super(context);  
	}  
	  
	public SwipeList(Context context, AttributeSet attrs) {  
		super(context, attrs);  
	}  

	public SwipeList(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle);  
	}  
	
	public static abstract class SwipeEvent{
		public abstract void run( int position, View view );
	}
	
	/**
	 * Callback for completed swipes; with none set, rows still slide but nothing is reported.
	 */
	private SwipeEvent swipeEvent = null;
	
	// Accumulated movement since the touch started
	private float mDiffX = 0;
	private float mDiffY = 0;
	
	/**
	 * Last touch point seen, used to add each move's step to the totals.
	 */
	private float mLastX = 0;
	private float mLastY = 0;
	
	/**
	 * Where the gesture began: it picks the row that slides and is reported, and finishPos is
	 * compared with it to check that the gesture ended to the left.
	 */
	private Point startPos = new Point( 0, 0 );
	private Point finishPos = new Point( 0, 0 );
	
	public void setSwipeEvent( SwipeEvent event ){
		this.swipeEvent = event;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ){
		int action = event.getAction();
		
		switch( action ){
			case MotionEvent.ACTION_DOWN:
				mDiffX = 0;
				mDiffY = 0;
				
				mLastX = event.getX();
				mLastY = event.getY();
				
				startPos = new Point( (int) mLastX, (int) mLastY );
				
				break;
			case MotionEvent.ACTION_UP:
				finishPos = new Point( (int) event.getX(), (int) event.getY() );
				
				if ( ( finishPos.x < startPos.x ) && (mDiffX > mDiffY) && (mDiffX > 20) ){					
					cancelListTouch( event );
					swipeChild();
					
					return true;			
				}
				
				resetChild();
				
				break;
			case MotionEvent.ACTION_MOVE:
				float thisX = event.getX();
				float thisY = event.getY();
				
				// The totals are path lengths, not net offsets: moves of 10 left, 5 right and 15
				// left give an mDiffX of 30.
				mDiffX = mDiffX + Math.abs(thisX - mLastX);
				mDiffY = mDiffY + Math.abs(thisY - mLastY);
				
				mLastX = thisX;
				mLastY = thisY;
				
				// Returning false after the cancel keeps the list from scrolling or pressing the
				// row while it slides.
				if ( ( thisX < startPos.x ) && ( mDiffX > mDiffY ) ){
					// Slide element
					partiallyMoveChild();
					cancelListTouch( event );
					
					return false;
				}
				
				resetChild();
				
				break;
			case MotionEvent.ACTION_CANCEL:
				resetChild();
				
				break;
		}
		
		return super.onTouchEvent( event );
	}
	
	/**
	 * Feeding the list a cancelled copy drops its pressed state and pending click; the copy is
	 * recycled because it was obtained from the event pool.
	 */
	private void cancelListTouch( MotionEvent event ){
		MotionEvent cancel = MotionEvent.obtain( event );
		cancel.setAction( MotionEvent.ACTION_CANCEL );
		super.onTouchEvent( cancel );
		cancel.recycle();
	}
	
	/**
	 * Only the visible row containing the start point moves, offset by the horizontal travel
	 * capped at 200 pixels.
	 */
	private void partiallyMoveChild(){
		for ( int i = 0; i <= this.getLastVisiblePosition() - this.getFirstVisiblePosition(); i++ ){
			View child = this.getChildAt( i );
			
			if ( child != null ){
				if ( ( child.getX() <= startPos.x ) && ( child.getX() + child.getWidth() >= startPos.x ) &&
 						   ( child.getY() <= startPos.y ) && ( child.getY() + child.getHeight() >= startPos.y ) ) {
					child.setTranslationX( -( mDiffX < 200 ? mDiffX : 200 ) );
				}
			}
		}
	}
	
	private void resetChild(){
		for ( int i = 0; i <= this.getLastVisiblePosition() - this.getFirstVisiblePosition(); i++ ){
			View child = this.getChildAt( i );
			
			if ( child != null ){
				child.setTranslationX(0);
			}
		}
	}
	
	/**
	 * Resets every visible row, then fires the callback with the adapter position of the row
	 * containing the start point.
	 */
	private void swipeChild(){
		for ( int i = 0; i <= this.getLastVisiblePosition() - this.getFirstVisiblePosition(); i++ ){
			View child = this.getChildAt( i );
			
			if ( child != null ){
				child.setTranslationX(0);
				
				if( ( child.getX() <= startPos.x ) && ( child.getX()+ child.getWidth() >= startPos.x ) &&
					( child.getY() <= startPos.y ) && ( child.getY() + child.getHeight() >= startPos.y ) ){
						
						clearChildFocus( child );
					
					if ( this.swipeEvent != null ){
						this.swipeEvent.run( this.getPositionForView(child), child );
					}
				}
			}
		}
	}
	
}
