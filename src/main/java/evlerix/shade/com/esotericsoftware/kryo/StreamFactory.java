package evlerix.shade.com.esotericsoftware.kryo;

import java.io.InputStream;
import java.io.OutputStream;

import evlerix.shade.com.esotericsoftware.kryo.io.Input;
import evlerix.shade.com.esotericsoftware.kryo.io.Output;

/** Creates Input and Output instances. */
public interface StreamFactory {
	/** Returns an Input with a default buffer. */
	public Input getInput ();

	/** Returns an Input with the specified buffer size. */
	public Input getInput (int bufferSize);

	/** Returns an Input that will read from the specified buffer. */
	public Input getInput (byte[] buffer);

	/** Returns an Input that will read from the specified buffer, offset, and count. */
	public Input getInput (byte[] buffer, int offset, int count);

	/** Returns an Input that will read from the specified stream. */
	public Input getInput (InputStream input);

	/** Returns an Input that will read from the stream with a buffer of the specified size. */
	public Input getInput (InputStream input, int bufferSize);

	/** Returns an Output with a default buffer. */
	public Output getOutput ();

	/** Returns an Output with the specified buffer size. */
	public Output getOutput (int bufferSize);

	/** Returns an Output with the specified buffer size and maximum buffer size. */
	public Output getOutput (int bufferSize, int maxBufferSize);

	/** Returns an Output that will write to the specified buffer. */
	public Output getOutput (byte[] buffer);

	/** Returns an Output that will write to the specified buffer with a limit of maxBufferSize. */
	public Output getOutput (byte[] buffer, int maxBufferSize);

	/** Returns an Output that will write to the specified stream. */
	public Output getOutput (OutputStream output);

	/** Returns an Output that will write to the stream with a buffer of the specified size. */
	public Output getOutput (OutputStream output, int bufferSize);

	/** Stores the Kryo instance this factory is used with. */
	public void setKryo (Kryo kryo);
}
