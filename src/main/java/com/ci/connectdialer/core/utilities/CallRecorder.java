/*
 * Records both sides of a call into app-private raw PCM files and, when the call ends, turns them
 * into one mixed mono 16-bit 8 kHz WAV file under external storage. During the call,
 * bufferIncoming queues received samples. recordFrame runs for each outgoing frame: it drains that
 * queue into an incoming frame of the same length and appends both frames to separate files. Both
 * methods act only while the recording flag is set and DialerController reports ringing or an
 * established call. saveRecordedCall then works on a background thread: it wraps each raw file in
 * a WAV header, mixes the two sample streams with peak normalization, writes the result to a dated
 * folder and deletes the intermediate files.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.telrerix.DialerState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CallRecorder
{
	/**
	 * Single shared recorder returned by getInstance, created on the first call.
	 */
	private static CallRecorder instance;
	private BlockingQueue<Short> incomingQueue;
	/**
	 * Received samples queued by bufferIncoming and drained frame by frame in recordFrame; cleared
	 * when a recording is saved.
	 */
	private BlockingQueue<Short> playbackQueue;
	/**
	 * Gates both bufferIncoming and recordFrame; saveRawAudio clears it when it runs out of
	 * memory.
	 */
	public boolean recording;
	/**
	 * App-private file names: the raw files grow by appending during the call, and the WAV files
	 * are temporary and deleted after mixing.
	 */
	private String incomingPcmName;
	private String outgoingPcmName;
	private String incomingWavName;
	private String outgoingWavName;
	/**
	 * Set as a side effect of getStoragePath.
	 */
	private String storagePath;
	private String fileNamePrefix;
	/**
	 * Selects the getStoragePath branch: 0 for the external storage root, 1 for the parent of the
	 * public Downloads folder.
	 */
	public int storageType;
	/**
	 * Set to true when saveRecordedCall reaches its end, whether or not an output folder was
	 * available.
	 */
	private boolean saved;

	public CallRecorder()
	{
		recording = false;
		storageType = 0;
		incomingPcmName = "incoming.pcm";
		outgoingPcmName = "outgoing.pcm";
		incomingWavName = "incoming.wav";
		outgoingWavName = "outgoing.wav";
		fileNamePrefix = "";
		incomingQueue = new LinkedBlockingQueue<>();
		playbackQueue = new LinkedBlockingQueue<>();
		saved = false;
	}

	public static CallRecorder getInstance()
	{
		if(instance == null)
			instance = new CallRecorder();
		return instance;
	}

	/**
	 * Appends one frame to the named app-private file with samples stored big-endian, an order
	 * that writeWaveFile later reverses; a null context skips the write without notice.
	 */
	private void saveRawAudio(final Context context, short[] data, String name)
	{
		try
		{
			if (context != null)
			{
				// MODE_APPEND lets every frame of the call accumulate in the same file until
				// saveRecordedCall deletes it.
				FileOutputStream fos = context.openFileOutput(name, Context.MODE_APPEND);
				try
				{
					fos.write(shortsToBigEndianBytes(data));
				}
				finally
				{
					fos.close();
				}
			}

		}
		catch (OutOfMemoryError oomEx)
		{
			// Toasts need a looper thread, so the message is posted to the main looper; recording
			// then stops so no further frames are written.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(context, "Not enough memory space to record the call", Toast.LENGTH_SHORT).show();
				}
			}, 1000);
			setRecording(false);
		}
		catch(Exception e)
		{
			Log.e("saveVoiceData", e.toString());
		}
	}

	/* Writes the WAV header for mono 16-bit 8 kHz PCM data. */
	private void writeWaveFileHeader(DataOutputStream out, int pcmAudioByteCount) throws IOException
	{
		// Sub-chunk size, 16 for PCM
		int subChunkSize = 16;
		// AudioFormat, 1 for PCM
		short audioFormat = 1;
		// Number of channels, 1 for mono, 2 for stereo
		short channels = 1;
		// sample rate
		int sampleRate = 8000;
		// Block align
		short blockAlign = (short) (channels * 2);
		// Bits per sample
		short bitsPerSample = 16;
		// Byte rate
		int byteRate = sampleRate * blockAlign;

		// The RIFF ChunkSize counts everything after its own 8 bytes: 4 for WAVE, 24 for the fmt
		// chunk and 8 for the data chunk header, hence +36, and the full header is 44 bytes. One
		// second of audio at byteRate 8000 * 2 = 16000 gives a ChunkSize of 16036.
		int totalAudioLen = pcmAudioByteCount;
		int totalDataLen = totalAudioLen + 36;
		writeString(out, "RIFF"); // ChunkID
		writeInt(out, totalDataLen); // ChunkSize
		writeString(out, "WAVE"); // Format
		writeString(out, "fmt "); // Subchunk1ID
		writeInt(out, subChunkSize); // Subchunk1Size
		writeShort(out, audioFormat); // AudioFormat
		writeShort(out, channels); // NumChannels
		writeInt(out, sampleRate); // SampleRate
		writeInt(out, byteRate); // ByteRate
		writeShort(out, blockAlign); // BlockAlign
		writeShort(out, bitsPerSample); // BitsPerSample
		writeString(out, "data"); // Subchunk2ID
		writeInt(out, totalAudioLen); // Subchunk2Size
	}

	/**
	 * Writes only the low byte of each char, which is enough for the four-letter ASCII chunk tags.
	 */
	private void writeString(DataOutputStream out, String s) throws IOException
	{
		for (int i = 0; i < s.length(); i++)
		{
			out.write(s.charAt(i));
		}
	}

	/**
	 * DataOutputStream.write(int) keeps only the low 8 bits, so writing the value and then the
	 * value shifted by 8 emits the short little-endian, as WAV requires; writeInt does the same
	 * over four bytes.
	 */
	private void writeShort(DataOutputStream rawAudioDataStream, short shortVal) throws IOException
	{
		rawAudioDataStream.write(shortVal >> 0);
		rawAudioDataStream.write(shortVal >> 8);
	}

	/**
	 * The raw samples were stored big-endian, so reading them as little-endian shorts swaps each
	 * pair, and writing those big-endian swaps them back into little-endian order. For example,
	 * sample 0x1234 stored as 12 34 is read as 0x3412 and written as 34 12.
	 */
	private void writeWaveFile(File rawAudioData, File waveFile) throws IOException
	{
		DataOutputStream out = null;
		// The whole raw file is loaded before the output is opened; an OutOfMemoryError here
		// reaches the handler in saveRecordedCall.
		byte[] rawData = readFileBytes(rawAudioData);
		try
		{
			out = new DataOutputStream(new FileOutputStream(waveFile));
			writeWaveFileHeader(out, rawData.length);
			out.write(shortsToBigEndianBytes(bytesToShorts(rawData)));
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}
	}

	/**
	 * Reads both WAV files whole, headers included, and mixes into the longer array. The output
	 * therefore keeps the longer file's 44-byte header, whose sizes match the output length.
	 */
	private void mixAudio(File incomingWav, File outgoingWav, File outputFile)
	{
		Log.e("mixing", "mixing started");
		short[] incomingSamples = readShortsFromFile(incomingWav);
		short[] outgoingSamples = readShortsFromFile(outgoingWav);
		Log.e("mixing", "got short array");
		short[] mixedSamples;
		// mixWaveAudio expects the shorter array first; on equal lengths the outgoing samples go
		// first and the incoming array receives the mix.
		if (incomingSamples.length < outgoingSamples.length)
		{
			mixedSamples = mixWaveAudio(incomingSamples, outgoingSamples);
		} else
		{
			mixedSamples = mixWaveAudio(outgoingSamples, incomingSamples);
		}
		Log.e("mixing", "mixed audio data");
		toLittleEndianBytes(mixedSamples);
		Log.e("mixing", "got ordered bytes");
		// Written little-endian, the same order the samples were read in.
		writeShortsToFile(mixedSamples, outputFile);
		Log.e("mixing", "file written");
	}

	/**
	 * The buffer is sized to the file's length and flipped after the channel read, so the bytes
	 * read are decoded as little-endian shorts.
	 */
	public short[] readShortsFromFile(File filePathAndName)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate((int) filePathAndName.length());
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		try
		{
			FileInputStream in = new FileInputStream(filePathAndName);
			FileChannel openChannel = in.getChannel();
			openChannel.read(byteBuffer);
			byteBuffer.flip();
			in.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		byte[] bytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytes);
		return bytesToShorts(bytes);
	}

	private void writeShortsToFile(short[] shortArray, File outputFileName)
	{
		try
		{
			// Samples go in through a short view, which leaves the byte buffer's position at 0, so
			// the channel writes the whole buffer; errors are only logged.
			ByteBuffer byteBuffer = ByteBuffer.allocate(shortArray.length * 2);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.asShortBuffer().put(shortArray);
			FileChannel fileChannel = new FileOutputStream(outputFileName).getChannel();
			try
			{
				fileChannel.write(byteBuffer);
			}
			finally
			{
				fileChannel.close();
			}
		}
		catch(Exception e)
		{
			Log.e("writeToFile", e.toString());
		}
	}

	/**
	 * Sums the two signals sample by sample, then scales them so the loudest sum lands at
	 * Short.MAX_VALUE. Indices below 22 are skipped because they hold the 44 header bytes read as
	 * shorts, and samples past the shorter length keep the longer array's values.
	 */
	private short[] mixWaveAudio(short[] shorterSamples, short[] longerSamples)
	{
        /*
         * This function modifies longerSamples, which is the longer of the two arrays
         */
		int checkValue;
		try
		{
			float data;
			float maxData;
			maxData = 0;
			/*
            Find the peak absolute value of the summed samples, skipping the first 22 samples.
             */
			for (int i = 22; i < shorterSamples.length; i++)
			{
				// short + short is computed as an int, so the sum cannot wrap before it is stored
				// as a float.
				data = shorterSamples[i] + longerSamples[i];
				if (Math.abs(data) > maxData) maxData = Math.abs(data);
			}
            /*
            Scale the summed samples to that peak and clamp them to the 16-bit range.
             */
			for (int i = 22; i < shorterSamples.length; i++)
			{
				// Example: a sum of 3000 with a peak of 6000 gives 3000 * 32767 / 6000 = 16383.5,
				// rounded to 16384. If every sum is zero, the peak stays 0, the float division
				// yields NaN and Math.round returns 0, so silence stays silent.
				checkValue = Math.round((shorterSamples[i] + longerSamples[i]) * Short.MAX_VALUE / maxData); //normalization
				if (checkValue > Short.MAX_VALUE) checkValue = Short.MAX_VALUE;
				if (checkValue < Short.MIN_VALUE) checkValue = Short.MIN_VALUE;
				longerSamples[i] = (short) checkValue;
			}
		} catch (Exception e)
		{
			Log.e("mixWaveAudioData", e.toString());
		}
		return longerSamples;
	}

	private void writeInt(DataOutputStream out, int intVal) throws IOException
	{
		out.write(intVal >> 0);
		out.write(intVal >> 8);
		out.write(intVal >> 16);
		out.write(intVal >> 24);
	}

	private byte[] readFileBytes(File filePathAndName) throws IOException
	{

		// Read errors are logged rather than thrown, so the caller still gets an array as long as
		// the file.
		byte[] rawBytes = new byte[(int) filePathAndName.length()];
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new FileInputStream(filePathAndName));
			in.read(rawBytes);
		} catch (Exception e)
		{
			Log.e("rawToWave", e.toString());
		} finally
		{
			if (in != null)
			{
				in.close();
			}
		}
		return rawBytes;
	}

	/**
	 * ByteBuffer defaults to big-endian, so each short is stored high byte first.
	 */
	private byte[] shortsToBigEndianBytes(short[] shortValues) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(shortValues.length * 2);
		for (short v : shortValues) {
			byteBuffer.putShort(v);
		}
		return byteBuffer.array();
	}

	private byte[] toLittleEndianBytes(short[] shortValues)
	{
		byte[] outBytes = new byte[shortValues.length*2];
		// Wrapping the output array means writes through the little-endian short view land
		// directly in it.
		ByteBuffer byteBuffer = ByteBuffer.wrap(outBytes);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortValues);
		return outBytes;
	}

	private short[] bytesToShorts(byte[] readBytes)
	{
		// Length / 2 rounds down, so an odd trailing byte is ignored.
		short[] outShorts = new short[readBytes.length/2];
	 	ByteBuffer byteBuffer = ByteBuffer.wrap(readBytes);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(outShorts);
		return outShorts;
	}

	/**
	 * Builds the storage path plus app label, then a yyyy-MM-dd subfolder, then prefix, "_" and
	 * fileDate with .wav, creating both folders when absent. It returns null when getStoragePath
	 * finds no directory, and saveRecordedCall reports that with a toast.
	 */
	private File recordingFile(Context context)
	{
		String storagePath = getStoragePath(context, storageType);
		if(storagePath == null)
			return null;
		File filePath = new File(storagePath+DialerUtils.getAppLabel(context));

		if (!filePath.exists())
		{
			filePath.mkdir();
		}

		String folderDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		File folderPath = new File(filePath.getAbsolutePath()+"/"+folderDate);
		if (!folderPath.exists())
		{
			folderPath.mkdir();
		}

		String fileDate = new SimpleDateFormat("").format(new Date());
		String finalFileName = fileNamePrefix +"_"+ fileDate;
		return new File(folderPath, finalFileName+".wav");
	}

	public String getStoragePath(final Context context, int storageType)
	{
		if(storageType == 0)
		{
			File path = Environment.getExternalStorageDirectory();
			storagePath = path.toString() + "/";
		}
		else if(storageType == 1)
		{
			File path =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String pathString = path.toString();
			// Keeps everything up to and including the last slash, so a Downloads path ending in
			// /Download becomes its parent folder with a trailing slash.
			storagePath = pathString.substring(0, pathString.lastIndexOf("/")+1);
		}
		// Returns null when no directory exists at the chosen path.
		File storageDir = new File(storagePath);
		if (!storageDir.exists())
			return null;
		return storagePath;
	}
	public void toggleRecording(final Context context)
	{
		recording = !recording;
	}

	public void bufferIncoming(final Context context, short[] data)
	{
		// Samples are queued only while recording during ringing or an established call, so
		// recordFrame can pair them with outgoing frames.
		if(recording && (DialerController.callEstablished || DialerController.connectionState == DialerState.ERinging))
		{
			for (short sample : data)
			{
				playbackQueue.add(sample);
			}
		}
	}

	public void setFileNamePrefix(String name, String callidString)
	{
		// Example: name "Alexandria" with call id "42" gives "Alexandr_42"; an empty name gives
		// just "42".
		fileNamePrefix = (name.length() != 0) ? name.substring(0, ((name.length() <= 8) ? name.length() : 8)) + "_" + callidString : callidString;
	}

	public void setRecording(boolean value)
	{
		recording = value;
	}

	/**
	 * Each outgoing frame pulls the same number of received samples, padded with zeros when the
	 * queue runs short, so both raw files grow equally and stay aligned for mixing. For example, a
	 * 160-sample frame with 100 queued samples records 100 received samples and 60 zeros.
	 */
	public void recordFrame(final Context context, short[] outgoingPcm)
	{
		if(recording)
		{
			if(DialerController.callEstablished || DialerController.connectionState == DialerState.ERinging)
			{
				// While the call is still ringing, the outgoing audio is replaced by silence in
				// the caller's own array.
				if(!DialerController.callEstablished)
				{
					for(int i =0; i<outgoingPcm.length; i++)
					{
						outgoingPcm[i] = 0;
					}
				}
				short[] incomingPcm = new short[outgoingPcm.length];
				int i;
				for (i = 0; i < incomingPcm.length && !playbackQueue.isEmpty(); i++)
				{
					incomingPcm[i] = playbackQueue.poll();
				}
				for (; i < incomingPcm.length; i++)
				{
					incomingPcm[i] = 0;
				}
				saveRawAudio(context, incomingPcm, incomingPcmName);
				saveRawAudio(context, outgoingPcm, outgoingPcmName);
			}
		}
	}

	public boolean isRecording()
	{
		return recording;
	}

	/**
	 * Runs the conversion on a separate named thread. Both raw files must exist; each becomes a
	 * WAV file before the raw files are deleted, and mixing writes the final file before the WAV
	 * files are removed.
	 */
	public void saveRecordedCall(final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public synchronized void run()
			{
				// Leftover received samples are discarded so they cannot reach a later recording.
				playbackQueue.clear();
				if (context == null)
					return;
				try
				{
					String path = context.getFilesDir().toString();

					File pcmIncoming = new File(path, incomingPcmName);
					File pcmOutgoing = new File(path, outgoingPcmName);

					// Returns without output if either side was never recorded.
					if (!pcmIncoming.exists() || !pcmOutgoing.exists())
						return;

					File wavIncoming = new File(path, incomingWavName);
					File wavOutgoing = new File(path, outgoingWavName);

					writeWaveFile(pcmIncoming, wavIncoming);
					writeWaveFile(pcmOutgoing, wavOutgoing);

					pcmIncoming.delete();
					pcmOutgoing.delete();

					final File outputFile = recordingFile(context);

					if (outputFile == null)
					{
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// outputFile is null on this branch, so the message ends in
								// "null".
								Toast.makeText(context, "File Error: " + outputFile, Toast.LENGTH_SHORT).show();
							}
						}, 1000);
					} else
						mixAudio(wavIncoming, wavOutgoing, outputFile);

					wavIncoming.delete();
					wavOutgoing.delete();

					saved = true;

				} catch (IOException e)
				{
					Log.e("saveRecordedCall", e.toString());
				} catch (OutOfMemoryError oomEx)
				{
					Log.e("saveRecordedCall", oomEx.toString());
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(context, "Not enough memory space to record the call", Toast.LENGTH_SHORT).show();
						}
					}, 1000);
				}
			}
		}, "saveRecordedCall").start();
	}
}
