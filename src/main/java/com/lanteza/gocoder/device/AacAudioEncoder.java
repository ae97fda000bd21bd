package com.lanteza.gocoder.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;

import com.lanteza.gocoder.broadcast.AudioSink;
import com.lanteza.gocoder.broadcast.BroadcastSink;
import com.lanteza.gocoder.capture.AudioRecorder;
import com.lanteza.gocoder.capture.CaptureSettings;
import com.lanteza.gocoder.logging.Log2;
import com.lanteza.gocoder.util.AudioLevelMeter;
import com.lanteza.gocoder.util.CodecUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link AudioRecorder} implementation which records audio
 * and encodes it to AAC in real-time.
 */
public class AacAudioEncoder implements AudioRecorder, Runnable  {

	private final String tag = getClass().getName();
	
	// constants
	private static final int[] SAMPLE_RATES = { 44100, 48000, 22050, 11025, 8000 };
	/**
	 * Recorder formats are tried in array order, so 44100 Hz with 16-bit PCM is preferred.
	 */
	private static final short[] ENCODINGS = new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };

	// state
	final AtomicBoolean running = new AtomicBoolean(false);
	MediaCodec encoder = null;
	private AudioRecord recorder =  null;
	private MediaCodec.BufferInfo bufferInfo = null;
	private byte[] pcmBuffer = null;
	private long sampleCount = 0;
	/**
	 * Replaced by the rate actually configured. Used to turn sample counts into milliseconds.
	 */
	private int sampleRate = SAMPLE_RATES[0];
	private Thread encoderThread = null;
	private Thread recorderThread = null;
	private AudioSink sink = null;
	private Handler handler = null;
	private boolean enabled = true;
	private boolean discardOutput = false;
	private AudioLevelMeter levelMeter = new AudioLevelMeter();

	/**
	 * Method used to run the recording thread
	 */
	@Override
	public void run() {
		
		// The handler must already be set by start() before this thread runs.
		handler.sendMessage(handler.obtainMessage(36));

		// Input timestamps are microseconds since this moment.
		long startWhen = System.nanoTime();
		recorder.startRecording();

		while (running.get()) {
			feedEncoder(startWhen, false);
		}

		// One last read is queued with END_OF_STREAM so the encoder emits its final frames and the
		// drain thread can stop.
		feedEncoder(startWhen, true);
		recorder.stop();
		recorder.release();
		
		handler.sendMessage(handler.obtainMessage(37));
	}

	/**
	 * Drains the encoder while the recorder thread feeds it. After stop(), drainEncoder(true)
	 * keeps polling until the end-of-stream buffer appears, unless the last normal drain already
	 * took it, so the encoder is released only after its last output.
	 */
	private void startEncoderThread() {
		
		encoderThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				boolean ended = false;
				while (running.get()) {	
					ended = drainEncoder(false);
				}
				
				if (!ended)
					drainEncoder(true);
				encoder.stop();
				encoder.release();
			}
		}, tag + "_Encoder");		
		
		encoderThread.start();
	}
	
	/**
	 * Internal method used to read recorded samples and queue them for encoding.
	 * 
	 * @param startWhen Start time in nanoseconds from which presentation timestamps are computed
	 * 
	 * @param endOfStream Flag to indicate the end of the stream
	 */
	private void feedEncoder(long startWhen, boolean endOfStream) {
		
		int encoderFlags = 0;
		// Waits up to 90 ms (the timeout is in microseconds); the last feed waits until a buffer is
		// free, so the end of stream is always queued.
		int encoderInputBufferIndex = encoder.dequeueInputBuffer(endOfStream ? -1 : 90000);
		// The read happens even when no input buffer was free; those samples are metered but not
		// encoded. A failed read (a negative error code) counts as no bytes, so the buffer is still
		// queued, empty.
		int readBytes = Math.max(recorder.read(pcmBuffer, 0, pcmBuffer.length), 0);
		// The bytes read are metered as 16-bit little-endian samples, e.g. 65536 bytes give 32768
		// shorts.
		short[] samples = new short[readBytes / 2];
		ByteBuffer.wrap(pcmBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		levelMeter.update(samples);
		if (encoderInputBufferIndex >= 0) {
			ByteBuffer inputBuffer = encoder.getInputBuffers()[encoderInputBufferIndex];
			inputBuffer.clear();
			inputBuffer.put(pcmBuffer);
			// Microseconds since recording started, e.g. 0.5 s gives 500000.
			long encodeWhen = (System.nanoTime() - startWhen) / 1000;
			try {
				encoder.queueInputBuffer(encoderInputBufferIndex, 0, readBytes, encodeWhen, (endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : encoderFlags));
			} catch (Exception e) {
				Log2.error(tag, "inputBufferIndex", "error queuing for encode", e);
			}
		}
	}

	/**
	 * @return true once the end-of-stream buffer was taken
	 */
	private boolean drainEncoder(boolean endOfStream) {
		
		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		
		while (true) {
			int encoderOutputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 90000);
			// In normal mode this returns so the outer loop can re-check running. In end-of-stream
			// mode it keeps polling.
			if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) {
					break;
				}
			} else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				Log2.warn(tag, "drainEncoder", "got output buffers changed");
				// The codec replaced its buffer array, so indexes must be resolved against the new
				// one.
				encoderOutputBuffers = encoder.getOutputBuffers();
			} else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log2.warn(tag, "drainEncoder", "got output format changed");
			} else if (encoderOutputBufferIndex < 0) {
				Log2.warn(tag, "drainEncoder", "unexpected result from encoder.dequeueOutputBuffer: " + encoderOutputBufferIndex);
			} else {
				if (encoderOutputBufferIndex < 0) {
					continue;
				}
				
				ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderOutputBufferIndex];
				if (encoderOutputBuffer == null) {
					Log2.warn(tag, "drainEncoder", "encoderOutputBuffer " + encoderOutputBufferIndex + " was null");
					break;
				}

				// The codec-config buffer is not sent to the sink; zeroing its size skips it but
				// still releases it.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					bufferInfo.size = 0;
				}

				if (bufferInfo.size > 0) {
					
					encoderOutputBuffer.position(bufferInfo.offset);		
					encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
					
					byte[] chunk = new byte[bufferInfo.size];
					
					// When discarding, a zero-filled chunk of the same length is still written, so
					// frame timing is kept.
					if(!getDiscardOutput())
					{					
						encoderOutputBuffer.get(chunk, 0, chunk.length);
					}
					
					// Timestamps come from the sample count, not the codec. E.g. the 10th frame at
					// 44100 Hz is 10240 * 1000 / 44100 = 232 ms.
					long presentationTimeMs = ((sampleCount * 1000) / sampleRate);

					sink.writeAudioFrame(presentationTimeMs, chunk, chunk.length);
					
					// each AAC frame holds 1024 samples
					sampleCount += 1024;
				}

				// Every dequeued index must go back to the codec, including skipped config
				// buffers.
				encoder.releaseOutputBuffer(encoderOutputBufferIndex, false);

				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!endOfStream) {
						Log2.warn(tag, "drainEncoder", "reached end of audio stream unexpectedly");						
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Whether encoded audio data is discarded (empty frames are still written to the sink)
	 * 
	 * @return - true if audio data is discarded
	 */
	public boolean getDiscardOutput() {
		return discardOutput;
	}
	
	/**
	 * Whether encoded audio data should be discarded (empty frames are still written to the sink)
	 * 
	 * @param discardOutput - whether audio data is discarded
	 */
	public void setDiscardOutput(boolean discardOutput) {
		this.discardOutput = discardOutput;
	}	
	
	@Override
	public double getAverageLevel() {
		return levelMeter.getAverageLevel();
	}

	@Override
	public double getPeakLevel() {
		return levelMeter.getPeakLevel();
	}

	@Override
	public double getRmsLevel() {
		return levelMeter.getRmsLevel();
	}	

	/**
	 * Whether the recorder is enabled
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Whether the microphone is being used for audio encoding
	 */
	@Override
	public boolean isRecording() {
		return running.get();
	}
	
	/**
	 * Starts the microphone for recording and encoding audio.
	 * 
	 * @param sink {@link BroadcastSink} to push MP4A-LATM frames to
	 */
	@Override
	public void start(BroadcastSink sink, CaptureSettings settings, Handler handler) {
		
		// The threads of an earlier start finish first, or they would see running again and use the
		// new recorder and encoder.
		try {
			if (encoderThread != null) encoderThread.join();
			if (recorderThread != null) recorderThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// The sink must also implement AudioSink.
		this.sink = (AudioSink)sink;
		this.enabled = true;
		this.handler = handler;
		
		// The recorder and encoder must exist before running is set and the threads start; without
		// them the error has been sent (49) and nothing starts.
		prepareRecorder(settings);
		if (recorder == null || encoder == null)
			return;
		running.set(true);
		
		startEncoderThread();
		
		recorderThread = new Thread(this, tag + "_Recorder");
		recorderThread.start();
	}

	/**
	 * Stops audio capture and encoding.
	 */
	@Override
	public void stop() {
		// Only clears the flag. Both threads finish the end-of-stream pass and release the
		// recorder and encoder themselves.
		running.set(false);
	}

	/**
	 * Prepares the audio recorder and encoder for use
	 * @param settings capture settings providing the channel count and bitrate
	 */
	private void prepareRecorder(CaptureSettings settings) {
		
		// Each start restarts audio timestamps at 0.
		sampleCount = 0;
		
		recorder = findAudioRecorder(AudioSource.CAMCORDER, settings.getAudioChannels());
		if(recorder == null)
		{
			handler.sendMessage(handler.obtainMessage(49, "Could not initialize the audio recorder"));
			return;
		}
		
		// The encoder is configured from what the recorder actually accepted: format, channel
		// count and rate.
		int bufferSize = prepareEncoder(recorder.getAudioFormat(), channelCountFor(recorder.getChannelConfiguration()), recorder.getSampleRate(), settings.getAudioBitrate());
		if(encoder == null)
		{
			recorder.release();
			handler.sendMessage(handler.obtainMessage(49, "Could not initialize the audio encoder"));
			return;
		}
		
		// One read fills at most one encoder input of maxInputSize bytes.
		pcmBuffer = new byte[bufferSize];
		bufferInfo = new MediaCodec.BufferInfo();
	}

	/**
	 * Returns the first combination that initializes: rate, then encoding, then channels (stereo
	 * before mono when 2 are asked for), or null.
	 */
	private AudioRecord findAudioRecorder(int audioSource, int channelCount) {

		// 8 blocks of 1024 samples at 4 bytes per channel
		int bufferSize = (int)(1024L * (4 * channelCount)) * 8;
		
		ArrayList<Integer> channels = new ArrayList<Integer>();
		if(channelCount == 2)
			channels.add(AudioFormat.CHANNEL_IN_STEREO);
		channels.add(AudioFormat.CHANNEL_IN_MONO);
				
		for (int sampleRate : SAMPLE_RATES) {
			for (short encoding : ENCODINGS) {
				for (int channel : channels) {
					try {
						// Skips combinations the device rejects outright.
						if (AudioRecord.getMinBufferSize(sampleRate, channel, encoding) != AudioRecord.ERROR_BAD_VALUE) {
							
							AudioRecord recorder = new AudioRecord(audioSource, sampleRate, channel, encoding, bufferSize);
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								return recorder;
							}
							recorder.release();
						}
					} catch (Exception e) {
						String message = String.format("Unable to create audio recorder: %d %d", audioSource, sampleRate);
						Log2.error(tag, "findAudioRecorder", message, e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Configure the audio encoder
	 * 
	 * @param sourceAudioFormatType - audio format of the recorder
	 * @param sourceAudioChannels - channel count of the recorder
	 * @param sourceSampleRate - sample rate of the recorder
	 * @param bitrate - target encoding bitrate
	 * 
	 * @return the size in bytes of the audio recorder buffer, or -1 on failure
	 */
	private int prepareEncoder(int sourceAudioFormatType, int sourceAudioChannels, int sourceSampleRate, int bitrate) {

		MediaCodecInfo[] mediaCodecs = CodecUtils.findEncoders(MediaFormat.MIMETYPE_AUDIO_AAC);
		if (mediaCodecs.length == 0) {
			Log2.error(tag, "prepareEncoder", "A compatible audio encoder could not be found");
			return -1;
		}

		// One block of 1024 samples at 4 bytes per channel, e.g. 8192 for stereo; the limit starts
		// at 8 blocks (65536).
		int bufferSize = (int)(1024L * (4 * sourceAudioChannels));
		int maxInputSize = bufferSize * 8;

		sampleRate = sourceSampleRate;

		int recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfigFor(sourceAudioChannels), sourceAudioFormatType);
		// getMinBufferSize returns a negative error code for unsupported parameters.
		if (recordBufferSize < 0) {
			Log2.warn(tag, "prepareBuffers", "sampling rate not supported for audio format: " + sourceSampleRate);
			for (int fallbackSampleRate : SAMPLE_RATES) {
				recordBufferSize = AudioRecord.getMinBufferSize(fallbackSampleRate, channelConfigFor(sourceAudioChannels), sourceAudioFormatType);
				if (recordBufferSize > 0) {
					sampleRate = fallbackSampleRate;
					break;
				}
			}
		}

		if (recordBufferSize < 0) {
			Log2.error(tag, "prepareBuffers", "A compatible audio recorder could not be found");
			return -1;
		}

		// Rounds up to whole blocks, e.g. 70000 with 8192-byte blocks gives 9 blocks, 73728.
		if (maxInputSize < recordBufferSize) {
			maxInputSize = recordBufferSize / bufferSize;
			if (maxInputSize * bufferSize < recordBufferSize)
				++maxInputSize;
			maxInputSize *= bufferSize;
		}

		MediaFormat encoderFormat = new MediaFormat();				
		encoderFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		encoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		encoderFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		encoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, sourceAudioChannels);
		encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

		encoder = null;
				
		// Candidates are tried in order until one configures and starts; each failed one is
		// released first.
		for (MediaCodecInfo mediaCodecInfo : mediaCodecs) {	
			
			if(encoder != null)
				break;

			try {
				// An IOException here is rethrown unchecked and ends the search.
				encoder = MediaCodec.createByCodecName(mediaCodecInfo.getName());
			} catch (IOException e) {
				// propagated unchanged without being declared
				throw sneakyThrow(e);
			}
			if (encoder != null) {
				try {
					encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				}
				catch ( Exception e ) {
					Log2.error(tag, "Audio encoder " + mediaCodecInfo.getName() + " configuration failed due to " + e.getClass().getName(), e);
					encoder.release();
					encoder = null;
				}
				
				if (encoder != null) {
					try {
						encoder.start();
						
						Map<String, String>properties = new HashMap<String, String>();
						properties.put("encoderName", mediaCodecInfo.getName());
						properties.put("sampleRate", String.valueOf(sampleRate));
						properties.put("channelCount", String.valueOf(sourceAudioChannels));
						properties.put("bitRate", String.valueOf(bitrate));						
						properties.put("mEncoderFormat", encoderFormat.toString());
						Log2.logEventParams("AUDIO_ENCODER_CONFIGURATION", properties);
					}
					catch ( Exception e ) {
						Log2.error(tag, "Audio encoder " + mediaCodecInfo.getName() + " failed to start", e);						
						encoder.release();
						encoder = null;
					}
				}
			} else {
				Log2.warn(tag, "Could not create audio codec: " + mediaCodecInfo.getName());
			}
		}
				
		if (encoder == null) {
			Log2.error(tag, "A compatible audio encoder could not be found or started");
		}

		// The caller tests the encoder field rather than this value.
		return (encoder != null ? maxInputSize : -1);
	}

	private int channelConfigFor(int audioChannels) {
		return audioChannels > 1 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
	}
	
	private int channelCountFor(int channelConfig) {
		// Any configuration other than stereo counts as one channel.
		return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
	}

	/**
	 * Throws a checked exception without declaring it, because T is inferred as unchecked. The
	 * return type lets callers write "throw sneakyThrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
