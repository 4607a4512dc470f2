/*
 * Shows a prompt with one checkbox per picklist item and reports the checked items' integer
 * values. onCreateView reads the position, prompt and a serialized PicklistItems from the
 * arguments. It builds the boxes with setItems, then checks those whose tags appear in the value
 * the WizardActivity holds for that position. Each box carries its item's Value as its tag, which
 * is how setValue finds boxes and getValue reads them back, so setItems must run before setValue.
 * scrollTo moves the list to the first item whose text starts with the typed text.
 */
package com.garroro.aimsmobile.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class ChecklistFragment extends Fragment implements IWizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Extract the arguments from the arguments bundle
        Bundle args = getArguments();
        int position = args.getInt("position");

        ((WizardActivity) getActivity()).createNewFragmentKey(position, this.getTag());

        View view = inflater.inflate(R.layout.wizard_checklist, container, false);

        TextView prompt = (TextView) view.findViewById(R.id.wizard_checklist_prompt);

        prompt.setText(args.getString("prompt"));

        // Without an items argument no boxes are built and no stored value is restored, leaving an
        // empty group.
        if (args.containsKey("items")) {
            PicklistItems items = (PicklistItems) args.getSerializable("items");
            if (items != null) {
                setItems(items, view);
                // The stored value is applied only after the boxes exist, because setValue finds
                // them by tag.
                Object value =  ((WizardActivity) getActivity()).getValue(position);
                setValue(value, view);
            }
        }

        //Request focus on the prompt to make sure there is not focus on other views
        prompt.requestFocus();

        return view;
    }

    @Override
    public Integer[] getValue() {
        // Collects the tags of checked boxes in child order: for items with values 5, 7 and 9,
        // with the first and third checked, the result is {5, 9}. With nothing checked it is an
        // empty array, not null.
        List<Integer> values = new ArrayList<>();

        LinearLayout checkbox_group = (LinearLayout) this.getView().findViewById(R.id.wizard_checklist_checkbox_group);

        for (int i = 0; i < checkbox_group.getChildCount(); i++) {
            // Children that are not CheckBoxes, and boxes with no tag, are skipped.
            if (checkbox_group.getChildAt(i) instanceof CheckBox) {
                CheckBox box = (CheckBox) checkbox_group.getChildAt(i);
                if (box.isChecked()) {
                    Object tag = box.getTag();
                    if (tag != null) {
                        values.add((Integer) tag);
                    }
                }
            }
        }

        return values.toArray(new Integer[0]);
    }

    public void setItems(PicklistItems items) {
        this.setItems(items, this.getView());
    }

    protected void setItems(PicklistItems items, View view) {
        LinearLayout checkbox_group = (LinearLayout) view.findViewById(R.id.wizard_checklist_checkbox_group);

        // Clearing first makes a second call replace the rows rather than add to them.
        checkbox_group.removeAllViews();

        for (int i = 0; i < items.Items.size(); i++) {
            PicklistItems.PicklistItem item = items.Items.get(i);
            CheckBox box = new CheckBox(getActivity());
            box.setTag(item.Value);
            box.setText(item.Description);
            box.setTextAppearance(getActivity(), R.style.white_text_view);
            box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Odd indices get the alternate background, so the second, fourth and sixth rows are
            // shaded.
            if (i % 2 != 0) { // Add alternating backgrounds
                box.setBackgroundResource(R.drawable.on_red_alt_row_background);
            }

            checkbox_group.addView(box);
        }
    }

    @Override
    public void setValue(Object value) {
        this.setValue(value, this.getView());
    }

    public void setValue(Object value, View view) {
        LinearLayout checkbox_group = (LinearLayout) view.findViewById(R.id.wizard_checklist_checkbox_group);

        // This only checks boxes: a box already checked stays checked even if its tag is not in
        // value, and tags with no matching box are ignored. value is expected to be an Integer
        // array like the one getValue returns.
        if (value != null) {
            Integer[] values = (Integer[]) value;
            for (Integer v : values) {
                // findViewWithTag compares tags with equals, so an Integer from the array matches
                // the autoboxed item Value set in setItems.
                CheckBox box = (CheckBox) checkbox_group.findViewWithTag(v);
                if (box != null) {
                    box.setChecked(true);
                }
            }
        }

        // getView() is still null while onCreateView runs, so the keyboard is hidden only when the
        // value is set on a view that is already built.
        if (this.getView() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    /**
     * Scroll so that the given text starts with the first character entered
     * If there are multiple matches, it will use the first occurrence that matches
     *
     * @param new_char The char entered to match against
     */
    public void scrollTo(String new_char) {
        final ScrollView scroll_view = (ScrollView) this.getView().findViewById(R.id.wizard_picklist_scroll_view);
        final LinearLayout checkbox_group = (LinearLayout) this.getView().findViewById(R.id.wizard_picklist_radio_group);

        int match_length = new_char.length();

        for (int i = 0; i < checkbox_group.getChildCount(); i++) {
            final CheckBox check_box_button = (CheckBox) checkbox_group.getChildAt(i);
            String s = check_box_button.getText().toString();
            // The length check keeps substring in range; an empty new_char matches the first
            // child.
            if ( s.length() >= new_char.length() ) {
                String match_str = s.substring(0, match_length);
                if (match_str.equalsIgnoreCase(new_char)) {
                    // Posting defers the scroll until after layout, when getBottom and getHeight
                    // hold real values. Subtracting half the viewport and half the row centres the
                    // row: bottom 500, viewport 400 and row 60 give scrollY 270, a window from 270
                    // to 670 whose middle is the row centre 470.
                    scroll_view.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll_view.scrollTo(0, check_box_button.getBottom() - (scroll_view.getHeight() / 2) - (check_box_button.getHeight() / 2));
                        }
                    });
                    break;
                }
            }
        }
    }
}
