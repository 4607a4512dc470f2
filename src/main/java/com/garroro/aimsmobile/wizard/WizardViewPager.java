/*
 * A ViewPager whose touch paging can be switched off through the public allowSwipe flag. When the
 * flag is false, both onInterceptTouchEvent and onTouchEvent return false, so drags neither take
 * over child touches nor move pages.
 */
package com.garroro.aimsmobile.wizard;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WizardViewPager extends ViewPager {
    /**
     * Defaults to true; it is read on every touch event, so a change takes effect at once.
     */
    public boolean allowSwipe = true;
    public WizardViewPager(Context context) {
        super(context);
    }
    public WizardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {


        if (allowSwipe) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (allowSwipe) {
            try{
                return super.onTouchEvent(event);
            }catch (IllegalArgumentException ex) {
                // Ignore touch events the pager cannot handle
            }
        }

        return false;
    }
}
