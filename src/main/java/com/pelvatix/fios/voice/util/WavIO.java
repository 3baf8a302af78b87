/*
 * Writes decoded voicemail audio as a WAV file that MediaPlayer can play: a 44-byte RIFF/WAVE
 * header for linear PCM (mono, 8000 Hz, 16-bit little-endian, the output of the MS-GSM decoder)
 * followed by the samples in myData.
 */
package com.pelvatix.fios.voice.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WavIO {
	private static final int PCM_FORMAT = 1;
	private static final int CHANNELS = 1;
	private static final int SAMPLE_RATE = 8000;
	private static final int BITS_PER_SAMPLE = 16;

	/**
	 * PCM samples to be written after the header
	 */
	public byte[] myData;

	private String myPath;

	public void setPath(String path) {
		myPath = path;
	}

	/**
	 * Writes the header and myData to the path set with setPath, replacing any file there.
	 * 
	 * @return true when the whole file was written
	 */
	public boolean save() {
		if (myPath == null || myData == null) {
			return false;
		}
		int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
		int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(myPath));
			out.write("RIFF".getBytes("US-ASCII"));
			writeInt(out, 36 + myData.length);
			out.write("WAVE".getBytes("US-ASCII"));
			out.write("fmt ".getBytes("US-ASCII"));
			writeInt(out, 16);
			writeShort(out, PCM_FORMAT);
			writeShort(out, CHANNELS);
			writeInt(out, SAMPLE_RATE);
			writeInt(out, byteRate);
			writeShort(out, blockAlign);
			writeShort(out, BITS_PER_SAMPLE);
			out.write("data".getBytes("US-ASCII"));
			writeInt(out, myData.length);
			out.write(myData);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// RIFF values are little-endian
	private static void writeInt(OutputStream out, int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
		out.write((value >> 16) & 0xff);
		out.write((value >> 24) & 0xff);
	}

	private static void writeShort(OutputStream out, int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
	}
}
