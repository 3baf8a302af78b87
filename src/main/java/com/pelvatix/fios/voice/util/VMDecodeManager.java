package com.pelvatix.fios.voice.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;

import com.ibm.media.codec.audio.gsm.JavaDecoder_msgsm;

import java.util.Arrays;

import javax.media.Buffer;

/**
 * This Class is used for Base64 decoding VM Audio Format.
 */
public class VMDecodeManager {
	public static final int VMDECODE_STATUS_SUCCESS = 100;
	public static final int VMDECODE_STATUS_AUDIOFORMAT_EXCEPTION = 1001;
	public static final int VMDECODE_STATUS_WAVEFILEPATH_EXCEPTION = 1002;
	public static final int VMDECODE_STATUS_BASE64_EXCEPTION = 1011;
	public static final int VMDECODE_STATUS_MSGSMINIT_EXCEPTION = 1012;
	public static final int VMDECODE_STATUS_MSGSMPROCESS_EXCEPTION = 1013;
	public static final int VMDECODE_STATUS_WAVIO_EXCEPTION = 1014;
	public static final int VMDECODE_STATUS_GENERAL_EXCEPTION = 1099;

	// Size of the header skipped before the MS GSM data
	public static final int VMDECODE_MSGSM_HEADER_SIZE = 60;

	private static VMDecodeManager vmManager;
	private static Object synObj;
	private boolean initPlayer = false;
	private int minBufferSize = 0;
	
	AudioTrack audioTrack=null;

	/**
	 * synObj is static but reset here, and this constructor runs once through the singleton
	 * getter.
	 */
	private VMDecodeManager() {
		synObj = new Object();
	}

	/**
	 * Singleton
	 */
	public static synchronized VMDecodeManager getVMDecodeManager() {
		if (vmManager == null) {
			vmManager = new VMDecodeManager();
		}
		return vmManager;
	}

	/**
	 * Do Base64 Decoding for every voice mail.
	 * <p>
	 * 
	 * @param base64AudioData
	 *            Base64 Encoded Audio Data
	 * @param wavFilePath
	 *            File to be saved on device, processed wave audio data.
	 * @return
	 *         <ul>
	 *         <li><code>VMDECODE_STATUS_SUCCESS</code> - Successfully decode audio data</li>
	 *         <li><code>VMDECODE_STATUS_AUDIOFORMAT_EXCEPTION</code> - audio data missing or too short</li>
	 *         <li><code>VMDECODE_STATUS_WAVEFILEPATH_EXCEPTION</code> - wav file path not provided.</li>
	 *         <li><code>VMDECODE_STATUS_BASE64_EXCEPTION</code> - base64 Error code</li>
	 *         <li><code>VMDECODE_STATUS_MSGSMINIT_EXCEPTION</code> - Decoder Init failed</li>
	 *         <li><code>VMDECODE_STATUS_MSGSMPROCESS_EXCEPTION</code> - Processing failed</li>
	 *         <li><code>VMDECODE_STATUS_WAVIO_EXCEPTION</code> - Save to wav File Path Failed</li>
	 *         <li><code>VMDECODE_STATUS_GENERAL_EXCEPTION</code> - Unknown System Error</li>
	 *         </ul>
	 * 
	 */
	public synchronized int performDecodeBase64Audio(
			String base64AudioData, String wavFilePath) {
		// Stays SUCCESS unless the save step or the general catch overwrites it; every other
		// failure returns early.
		int retStatus = VMDECODE_STATUS_SUCCESS;

		byte gsmDataArray[];// input
		Buffer packet;// output(PCM)
		JavaDecoder_msgsm gsmDecoder = null;

		byte[] decoded = null;

		// #VALIDATE PARAMETERS
		if ((null == base64AudioData) || (0 == base64AudioData.length())) {
			return VMDECODE_STATUS_AUDIOFORMAT_EXCEPTION;
		}

		if ((null == wavFilePath) || (0 == wavFilePath.length())) {
			return VMDECODE_STATUS_WAVEFILEPATH_EXCEPTION;
		}

		try {
			// #1. BASE64 DECODING
			try {
				// Any failure while decoding, including a runtime exception, maps to the base64
				// status rather than the general one.
				decoded = Base64Util.decode(base64AudioData, Base64.DEFAULT);
			} catch (Exception e) {
				return VMDECODE_STATUS_BASE64_EXCEPTION;
			}

			// #2. EXTRACT MSGSM RELATED DATA
			int decodeLength = decoded.length;

			// At least one byte must follow the 60-byte header. A 61-byte input is the shortest
			// accepted; it gives a one-byte GSM array.
			if (decodeLength < VMDECODE_MSGSM_HEADER_SIZE + 1) {
				return VMDECODE_STATUS_AUDIOFORMAT_EXCEPTION;
			} else {
				// The end bound decodeLength keeps the final byte. For 100 decoded bytes this
				// copies indices 60..99, which is 40 bytes.
				gsmDataArray = Arrays.copyOfRange(decoded,
						VMDECODE_MSGSM_HEADER_SIZE, decodeLength);
			}

			// #3. INIT MSGSM DECODER
			try {
				gsmDecoder = new JavaDecoder_msgsm();
				gsmDecoder.open();
			} catch (Exception e) {
				return VMDecodeManager.VMDECODE_STATUS_MSGSMINIT_EXCEPTION;
			}

			// #4. MSGSM DECODING : PROCESSING and SAVE WAV FILE
			packet = new Buffer();// Data Structure is to be used and
									// updated by Decoding Logic.

			try {
				gsmDecoder.processByteArray(gsmDataArray, packet);
			} catch (Exception e) {
				return VMDECODE_STATUS_MSGSMPROCESS_EXCEPTION;
			}

			// A decode that throws nothing but yields no PCM bytes gets the same status as a
			// decode that throws.
			if ((null == packet) || (0 == packet.getLength())) {
				return VMDecodeManager.VMDECODE_STATUS_MSGSMPROCESS_EXCEPTION;
			}

			byte[] headerrAppendedWaveData = (byte[]) packet.getData();

			WavIO myWav = new WavIO();
			// The decoder's output buffer is handed to WavIO as is, and save() writes it to
			// wavFilePath.
			myWav.myData = headerrAppendedWaveData;
			myWav.setPath(wavFilePath);

			if (myWav.save()) {// SAVE
				retStatus = VMDecodeManager.VMDECODE_STATUS_SUCCESS;
			} else {
				retStatus = VMDecodeManager.VMDECODE_STATUS_WAVIO_EXCEPTION;
			}// if

		} catch (Exception e) {
			e.printStackTrace();
			retStatus = VMDecodeManager.VMDECODE_STATUS_GENERAL_EXCEPTION;
		} finally {
			// Runs on every return path, including the early returns inside the try, so an opened
			// decoder is always closed; a failure while closing is ignored.
			if (null != gsmDecoder) {
				try {
					gsmDecoder.close();
				} catch (Exception e) {
				}
			}
		}

		return retStatus;
	}

	private void playAudio(byte audioData[]) {

		// The track is built once and reused. Later calls only write, always at 8 kHz mono 16-bit
		// PCM whatever the data holds.
		if (!initPlayer) {

			int sampleRateInHz = 8000;
			int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
					channelConfig, audioFormat);

			// Uses the minimum buffer size in streaming mode. write() then blocks until the data
			// fits.
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
					channelConfig, audioFormat, minBufferSize,
					AudioTrack.MODE_STREAM);

			audioTrack.play();

			initPlayer = true;
		}

		audioTrack.write(audioData, 0, audioData.length);
	}
}
