package com.garroro.aimsmobile.util;

/**
 * The AIMS server's version, read when constructed from the VALUE of the "VERSION" row in
 * AIMSSettings.dat, which each sync brings down from the server. An unknown or unreadable version
 * counts as older than every threshold.
 */
public class Version
{
    private static final String VERSION_CODE = "VERSION";

    private final int[] version;

    public Version()
    {
        int[] parsed = null;
        try
        {
            Object[] values = DataFiles.AIMSSettings.Select(VERSION_CODE, DataFiles.AIMSSETTINGS_Value);
            parsed = values.length > 0 && values[0] != null ? parse(values[0].toString()) : null;
        }
        catch (DataFileException | NumberFormatException e)
        {
            parsed = null;
        }
        version = parsed;
    }

    private static int[] parse(String text)
    {
        String[] parts = text.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    /**
     * Compares number by number; a missing part counts as 0.
     */
    private static int compare(int[] a, int[] b)
    {
        for (int i = 0; i < Math.max(a.length, b.length); i++)
        {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y)
            {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean isGreaterThanOrEqual(String min)
    {
        return version != null && compare(version, parse(min)) >= 0;
    }

    /**
     * For a change released on two branches: true from branchMin on within branchMin's branch (its
     * first three numbers), and from laterMin on everywhere. ("9.0.34.14", "9.0.35.13") is true for
     * 9.0.34.20 and 9.0.35.13, false for 9.0.34.13 and 9.0.35.12.
     */
    public boolean isGreaterThanOrEqual(String branchMin, String laterMin)
    {
        if (isGreaterThanOrEqual(laterMin))
        {
            return true;
        }
        int[] branch = parse(branchMin);
        return isGreaterThanOrEqual(branchMin) && version.length >= 3 && branch.length >= 3
                && version[0] == branch[0] && version[1] == branch[1] && version[2] == branch[2];
    }
}
