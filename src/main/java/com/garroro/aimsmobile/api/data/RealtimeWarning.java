/*
 * Serializable pair of a warning text and its comment.
 */
package com.garroro.aimsmobile.api.data;

import java.io.Serializable;

public class RealtimeWarning implements Serializable
{
    private static final long serialVersionUID = -6097849330874078479L;

    public String warning;
    public String comment;
}
