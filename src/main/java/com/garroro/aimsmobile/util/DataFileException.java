package com.garroro.aimsmobile.util;

/**
 * Thrown when a data file cannot be found, read, parsed or written.
 */
public class DataFileException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataFileException(String message)
    {
        super(message);
    }
}
