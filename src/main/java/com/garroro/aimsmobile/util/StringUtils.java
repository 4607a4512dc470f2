/*
 * Null-or-empty checks plus literal, non-regex splitting, end-trimming and stripping of given
 * characters.
 */
package com.garroro.aimsmobile.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils
{
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static boolean notNullorEmpty(String s)
    {
        return !isNullOrEmpty(s);
    }

    /**
     * Splits on a literal character; empty pieces are kept, so "a^^b" gives "a", "", "b".
     */
    public static String[] split(String s, char sep)
    {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // Each separator found from start closes one piece and start moves past it, so adjacent
        // separators yield empty pieces.
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start))
        {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        // The text after the last separator is always added, so "a^b^" gives "a", "b", "" and a
        // string with no separator comes back as the only element.
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Removes the given characters from both ends only.
     */
    public static String trimChars(String s, char[] chars)
    {
        String set = new String(chars);
        int start = 0;
        int end = s.length();
        // With "--ab-" and '-', start stops at 2 and end at 4, giving "ab"; a string made only of
        // listed characters gives "".
        while (start < end && set.indexOf(s.charAt(start)) >= 0)
        {
            start++;
        }
        while (end > start && set.indexOf(s.charAt(end - 1)) >= 0)
        {
            end--;
        }
        return s.substring(start, end);
    }

    /**
     * Removes the given characters wherever they occur.
     */
    public static String stripChars(String s, char[] chars)
    {
        String set = new String(chars);
        StringBuilder kept = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            if (set.indexOf(s.charAt(i)) < 0)
            {
                kept.append(s.charAt(i));
            }
        }
        return kept.toString();
    }
}
