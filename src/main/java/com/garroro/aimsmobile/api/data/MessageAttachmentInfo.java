/*
 * Holds a file name and its content as boxed Byte values.
 */
package com.garroro.aimsmobile.api.data;

public class MessageAttachmentInfo {
    public String filename;
    public Byte[] Data;
}
