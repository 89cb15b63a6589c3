package evlerix.shade.com.esotericsoftware.kryo;

/** Interface for classes that can copy themselves using a Kryo instance. */
public interface KryoCopyable<T> {

	/** Create a copy of the current instance.
	 *
	 * @param kryo for use during this operation.
	 *
	 * @return The new copy. */
	public T copy (Kryo kryo);
}
