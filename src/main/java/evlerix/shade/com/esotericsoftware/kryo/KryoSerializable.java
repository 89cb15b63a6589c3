package evlerix.shade.com.esotericsoftware.kryo;

import evlerix.shade.com.esotericsoftware.kryo.io.Input;
import evlerix.shade.com.esotericsoftware.kryo.io.Output;

/** Interface for classes that can serialize themselves using a Kryo instance. */
public interface KryoSerializable {
	/** Writes the bytes for the object to the output.
	 * <p>
	 * The {@link #read(Kryo, Input)} method must read exactly the same number of bytes as were written. */
	public void write (Kryo kryo, Output output);

	/** Reads the bytes for the object from the input.
	 * <p>
	 * The {@link #write(Kryo, Output)} method must write exactly the same number of bytes as are read. */
	public void read (Kryo kryo, Input input);
}
