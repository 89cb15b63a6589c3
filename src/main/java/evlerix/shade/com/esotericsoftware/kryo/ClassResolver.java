package evlerix.shade.com.esotericsoftware.kryo;

import evlerix.shade.com.esotericsoftware.kryo.io.Input;
import evlerix.shade.com.esotericsoftware.kryo.io.Output;

/**
 * Maps classes and numeric IDs to registrations. writeClass and readClass must use the same
 * mapping so written class info reads back as the same type.
 */
public interface ClassResolver {
	public void setKryo (Kryo kryo);

	public Registration register (Registration registration);

	public Registration registerImplicit (Class type);

	public Registration getRegistration (Class type);

	public Registration getRegistration (int classID);

	/** @param type May be null if the type is unknown. */
	public Registration writeClass (Output output, Class type);

	/** Reads a class and returns its registration.
	 * @return May be null. */
	public Registration readClass (Input input);

	public void reset ();
}
