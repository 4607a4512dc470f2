/*
 * Drives wizard navigation in a ViewPager. It wires the bottom back and next buttons, and on every
 * page change it saves the page being left. It jumps over pages that subclasses mark as skippable,
 * blocks forward moves when the page left fails its check, and fills each page it settles on.
 * Subclasses decide, per DataFields, how to save, validate, skip and fill a page; previousPage
 * remembers the last settled page.
 */
package com.garroro.aimsmobile.wizard;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.DataFields;

public abstract class WizardPageChangeListener implements ViewPager.OnPageChangeListener {
    protected final WizardActivity activity;
    private final ViewPager viewPager;
    /**
     * Starts at 0 on the assumption that the pager first shows page 0.
     */
    private int previousPage = 0;

    public WizardPageChangeListener(final WizardActivity activity, final ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;

        // Either button may be absent from the layout; a missing one is simply not wired.
        final Button leftButton = (Button) activity.findViewById(R.id.bottom_action_bar_button_left);

        if (leftButton != null) {
            leftButton.setOnClickListener(new LeftButtonClick());
            leftButton.setText(activity.getString(R.string.bottom_action_bar_button_left));
        }

        final Button rightButton = (Button) activity.findViewById(R.id.bottom_action_bar_button_right);

        if (rightButton != null) {
            rightButton.setOnClickListener(new RightButtonClick());
            rightButton.setText(activity.getString(R.string.bottom_action_bar_button_right));
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) { }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2 ) { }

    public void savePage(int pageNumber) {
        IWizardFragment wizardFragment = activity.getFragmentByPosition(pageNumber);

        // A position with no registered fragment saves nothing.
        if (wizardFragment != null) {
            final Object data = wizardFragment.getValue();
            savePage(activity.getDataField(pageNumber), data);
        }
    }

    public boolean canMove(int pageNumber) {
        IWizardFragment wizardFragment = activity.getFragmentByPosition(pageNumber);

        if (wizardFragment != null) {
            final Object data = wizardFragment.getValue();
            return canMove(activity.getDataField(pageNumber), data);
        }

        // A position with no registered fragment never blocks movement.
        return true;
    }

    protected boolean skipPage(int pageNumber) {
        return skipPage(activity.getDataField(pageNumber));
    }

    protected void setFragmentValue(int pageNumber) {
        setFragmentValue(activity.getDataField(pageNumber), activity.getFragmentByPosition(pageNumber));
        // The options menu is rebuilt after a page is filled.
        activity.invalidateOptionsMenu();
    }

    protected abstract void savePage(DataFields dataFields, Object value);
    protected abstract boolean canMove(DataFields dataFields, Object value);
    protected abstract boolean skipPage(DataFields dataFields);
    protected abstract void setFragmentValue(DataFields dataFields, IWizardFragment fragment);

    private class LeftButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // On the first page, back leaves the wizard instead of paging.
            if (viewPager.getCurrentItem() == 0)
                activity.onBackPressed();
            else
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    }

    private class RightButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!activity.processing_click) {
                activity.processing_click = true;
                // The page is saved before the check, so subclass state is updated first;
                // advancing then triggers onPageSelected, which saves and checks the previous page
                // again.
                savePage(viewPager.getCurrentItem());

                if (canMove(viewPager.getCurrentItem()) || skipPage(viewPager.getCurrentItem())) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        }
    }


    @Override
    public void onPageSelected(int position) {
        // The page being left is saved whichever direction the move goes.
        savePage(previousPage);

        if (skipPage(position)) {
            // Going back onto a skippable page continues one more step back. previousPage is
            // updated before the move, so the onPageSelected that the move triggers compares
            // against this page.
            if (position < previousPage) {
                previousPage = position;
                viewPager.setCurrentItem(position - 1);

            } else if (position > previousPage && skipPage(previousPage)) {
                previousPage = position;
                viewPager.setCurrentItem(position + 1);

            } else if (position > previousPage && !canMove(previousPage)) {
                viewPager.setCurrentItem(previousPage, true);

            } else {
                previousPage = position;
                viewPager.setCurrentItem(position + 1);
            }
        } else {
            // A forward move onto a normal page is undone unless the page left is skippable or
            // passes canMove; backward moves are always allowed.
            if (position > previousPage && !skipPage(previousPage) && !canMove(previousPage)) {
                viewPager.setCurrentItem(previousPage, true);

            } else {
                previousPage = position;
                setFragmentValue(position);
            }
        }
    }
}
