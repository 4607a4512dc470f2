package com.garroro.aimsmobile.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFilters
{
    public static final char[] PLATE_ALLOWED_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    /** VINs use digits and letters except I, O and Q. */
    public static final char[] VIN_ALLOWED_CHARS = "ABCDEFGHJKLMNPRSTUVWXYZ0123456789".toCharArray();

    /**
     * Each pattern letter becomes one digit and every other character stays literal, so "MM/yy"
     * gives a regex for "12/25".
     */
    public static String createRegExStringFromDateFormat(String pattern)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
        {
            regex.append(Character.isLetter(c) ? "\\d" : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    /**
     * Drops the typed characters that keep() refuses and keeps the rest of the edit.
     */
    private static abstract class DroppingFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            StringBuilder kept = new StringBuilder(end - start);
            for (int i = start; i < end; i++)
            {
                char c = convert(source.charAt(i));
                if (keep(c))
                {
                    kept.append(c);
                }
            }
            return kept.toString().contentEquals(source.subSequence(start, end)) ? null : kept;
        }

        char convert(char c)
        {
            return c;
        }

        abstract boolean keep(char c);
    }

    public static class AlphaNumericFilter extends DroppingFilter
    {
        @Override
        boolean keep(char c)
        {
            return Character.isLetterOrDigit(c);
        }
    }

    public static class AlphaNumericFilterWithSpace extends DroppingFilter
    {
        @Override
        boolean keep(char c)
        {
            return Character.isLetterOrDigit(c) || c == ' ';
        }
    }

    public static class NumericFilter extends DroppingFilter
    {
        @Override
        boolean keep(char c)
        {
            return c >= '0' && c <= '9';
        }
    }

    /**
     * Keeps only the allowed characters; with allCaps typed letters are upper-cased first.
     */
    public static class CharacterFilter extends DroppingFilter
    {
        private final String allowed;
        private final boolean allCaps;

        public CharacterFilter(char[] allowed, boolean allCaps)
        {
            this.allowed = new String(allowed);
            this.allCaps = allCaps;
        }

        @Override
        char convert(char c)
        {
            return allCaps ? Character.toUpperCase(c) : c;
        }

        @Override
        boolean keep(char c)
        {
            return allowed.indexOf(c) >= 0;
        }
    }

    /**
     * Accepts an edit only while the resulting text matches the regex or could still grow into a
     * match; otherwise the edit is refused and the text stays as it was.
     */
    public static class PartialRegexInputFilter implements InputFilter
    {
        private final Pattern pattern;

        public PartialRegexInputFilter(String regex)
        {
            pattern = Pattern.compile(regex);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            Matcher matcher = pattern.matcher(result);
            if (matcher.matches() || matcher.hitEnd())
            {
                return null;
            }
            return dest.subSequence(dstart, dend);
        }
    }
}
