/*
 * File helpers on plain streams: copy, move with a copy fallback, recursive delete, a timestamp
 * for file names, log appending and whole-file reads. Each stream opened here is closed in a
 * finally block.
 */
package com.garroro.aimsmobile.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils
{
    /**
     * Overwrites dst, which is a file path, never a directory.
     */
    public static void copy(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            copy(in, dst);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Closes only its output; the caller owns and closes in.
     */
    static void copy(InputStream in, File dst) throws IOException
    {
        // false truncates an existing dst before writing.
        OutputStream out = new FileOutputStream(dst, false);
        try
        {
            byte[] buffer = new byte[16384];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                // Only len bytes are written, since the last read usually fills only part of the
                // buffer.
                out.write(buffer, 0, len);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * A directory as dst keeps the file name. Across volumes the file is copied, then deleted.
     */
    public static void move(File src, File dst) throws IOException
    {
        if (dst.isDirectory())
        {
            dst = new File(dst, src.getName());
        }
        if (!src.renameTo(dst))
        {
            copy(src, dst);
            // If the delete fails, dst is already a full copy, so the file exists twice when the
            // IOException is thrown.
            if (!src.delete())
            {
                throw new IOException("Cannot delete " + src.getPath());
            }
        }
    }

    public static void delete(File file, boolean recursive) throws IOException
    {
        // listFiles gives null for a plain file, so only directories recurse. Children go first
        // because a directory must be empty to be deleted.
        File[] children = recursive ? file.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
            {
                delete(child, true);
            }
        }
        // A file that is already gone is not an error.
        if (file.exists() && !file.delete())
        {
            throw new IOException("Cannot delete " + file.getPath());
        }
    }

    /**
     * Fixed width with exactly one '.', so the text sorts in time order and splits on the dot.
     */
    public static String getFileNameTimeStamp()
    {
        return new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US).format(new Date());
    }

    /**
     * Appends the entry and a CRLF.
     */
    public static void WriteEntry(File logFile, String entry) throws DataFileException
    {
        try
        {
            // true appends, so earlier entries are kept.
            OutputStream out = new FileOutputStream(logFile, true);
            try
            {
                out.write((entry + "\r\n").getBytes(Charset.forName("UTF-8")));
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // Only the message is carried over, not the cause.
            throw new DataFileException(e.getMessage());
        }
    }

    public static byte[] readEntireFile(File file) throws IOException
    {
        // Sized from the length at this moment; readFully throws EOFException if the file has
        // since shrunk.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try
        {
            in.readFully(data);
        }
        finally
        {
            in.close();
        }
        return data;
    }
}
