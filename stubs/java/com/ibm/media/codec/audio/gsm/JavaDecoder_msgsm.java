/*
 * Stand-in for the Microsoft GSM 6.10 decoder class JavaDecoder_msgsm that the app's voicemail code
 * names (not in jmf 2.1.1e). It hands on to jmf's own MS-GSM decoder JavaDecoder_ms, which gives
 * open() and close(): processByteArray decodes whole 65-byte blocks into 8 kHz 16-bit mono
 * little-endian PCM, 640 bytes a block, in a fresh byte[] of exactly the output length.
 */
package com.ibm.media.codec.audio.gsm;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

public class JavaDecoder_msgsm extends JavaDecoder_ms {

    /** Returns jmf's process result: 0 (BUFFER_PROCESSED_OK) when the blocks were decoded. */
    public int processByteArray(byte[] gsmData, Buffer out) {
        Buffer in = new Buffer();
        in.setData(gsmData);
        in.setOffset(0);
        in.setLength(gsmData.length);
        in.setFormat(new AudioFormat(AudioFormat.GSM_MS, 8000, 16, 1));
        return process(in, out);
    }
}
