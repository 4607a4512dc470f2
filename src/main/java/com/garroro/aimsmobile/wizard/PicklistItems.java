/*
 * Holds the choices for the picklist and checklist steps in a Serializable form, which the
 * fragments read back with Bundle.getSerializable. Each PicklistItem pairs display text with an
 * int Value that the fragments store as that row's tag.
 */
package com.garroro.aimsmobile.wizard;

import android.graphics.Color;
import android.text.Spanned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PicklistItems implements Serializable {

    private static final long serialVersionUID = 1723864761568384085L;

    /**
     * final fixes only the list reference; callers fill the list directly, and its order is the
     * order the rows are shown.
     */
    public final List<PicklistItem> Items = new ArrayList<>();

    public static class PicklistItem implements Serializable {
        private static final long serialVersionUID = -7319963184942613499L;
        public final String Description;
        public final int Value;

        public PicklistItem(String Description, int Value) {
            this.Description = Description;
            this.Value = Value;
        }
    }

    public static class SingleColorSpanPicklistItem implements Serializable {
        private static final long serialVersionUID = -7319963184942613498L;
        public final int color;
        public final int colorStart;
        public final int colorEnd;
        public final int flags;
        public final String Description;

        public SingleColorSpanPicklistItem(String description, int color, int colorStart, int colorEnd, int flags) {
            this.Description = description;
            this.color = color;
            this.colorStart = colorStart;
            this.colorEnd = colorEnd;
            this.flags = flags;
        }

        /**
         * Defaults to black over the range 0 to 0, which covers no characters.
         */
        public SingleColorSpanPicklistItem(String description) {
            this.Description = description;
            this.color = Color.BLACK;
            this.colorStart = 0;
            this.colorEnd = 0;
            this.flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        }
    }
}
