package com.renriza.im;

import com.sysalor.cxs.util.ByteBuffer;

import java.util.StringTokenizer;

/**
 * Receives the commands the server pushes on the main connection. Text commands arrive as
 * cmd|devId|...: args holds the tokens after devId and cmdText the whole text.
 */
public interface CommandListener {
    void parseCmdData(String cmd, String devId, StringTokenizer args, String cmdText);

    void parseBinaryData(ByteBuffer buf);
}
