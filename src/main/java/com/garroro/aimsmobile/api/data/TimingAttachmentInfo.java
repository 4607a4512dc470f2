/*
 * Pairs an attachment guid and boxed byte data with its AttachmentInfo.
 */
package com.garroro.aimsmobile.api.data;

public class TimingAttachmentInfo {
    public String guid;
    public Byte[] data;
    public AttachmentInfo ainfo;
}
