/*
 * Tests InputFilters.PartialRegexInputFilter on an EditText: text typed into the field is kept
 * only while it is a prefix of some full match of the pattern. The second test builds the pattern
 * from a date format with createRegExStringFromDateFormat.
 */
package com.garroro.aimsmobile.util;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {
    @Test
    public void partialRegexFilterTakesPrefixesOfAMatchAndRefusesTheRest() {
        EditText expiry = new EditText(RuntimeEnvironment.getApplication());
        // Month 01 to 12, a slash, then two digits.
        expiry.setFilters(new InputFilter[] { new InputFilters.PartialRegexInputFilter("([0][1-9]|[1][0-2])/(\\d{2})") });
        expiry.append("1");
        // "13" is a prefix of no match because a month starting with 1 needs 0 to 2 next, so the
        // field stays "1".
        expiry.append("3");
        assertEquals("1", expiry.getText().toString());
        expiry.append("2/2");
        expiry.append("5");
        // "12/250" is longer than any match, so it is refused and "12/25" stays.
        expiry.append("0");
        assertEquals("12/25", expiry.getText().toString());
    }

    @Test
    public void dateFormatPatternBecomesOneDigitPerLetter() {
        EditText year = new EditText(RuntimeEnvironment.getApplication());
        // Each letter of "MM/yy" becomes one digit position, so the pattern takes two digits, a
        // slash, then two digits.
        year.setFilters(new InputFilter[] { new InputFilters.PartialRegexInputFilter(InputFilters.createRegExStringFromDateFormat("MM/yy")) });
        year.append("0");
        // A letter fits no digit position and is refused.
        year.append("x");
        year.append("1/2");
        assertEquals("01/2", year.getText().toString());
    }
}
