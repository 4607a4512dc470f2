package com.garroro.aimsmobile.util;

import java.lang.reflect.Array;
import java.util.List;

public class ArrayUtils
{
    /**
     * A new array of the given element type; changing it does not change the list.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Class<T> type, List<T> list)
    {
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    /**
     * Compares with equals, so boxed values and enum constants both match.
     */
    public static <T> boolean contains(T[] array, Object value)
    {
        for (T item : array)
        {
            if (item == null ? value == null : item.equals(value))
            {
                return true;
            }
        }
        return false;
    }

    public static int[] convertIntegerListToIntArray(List<Integer> list)
    {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String BytesToHex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
