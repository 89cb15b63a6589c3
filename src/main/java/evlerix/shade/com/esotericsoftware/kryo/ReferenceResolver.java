package evlerix.shade.com.esotericsoftware.kryo;

/**
 * Tracks objects already written or read, so repeated references can be sent by ID. Write-side and
 * read-side IDs must be assigned in the same order for references to resolve.
 */
public interface ReferenceResolver {
	public void setKryo (Kryo kryo);

	/** Returns the ID of the object if it was written before, otherwise -1. */
	public int getWrittenId (Object object);

	/** This method must be called for each object the getWrittenId returned -1 for.
	 * @param object The object that was written.
	 * @return The ID assigned to the object. */
	public int addWrittenObject (Object object);

	/** Prepares for an object to be read and returns the ID of that object. */
	public int nextReadId (Class type);

	/** @param id Must be the last value returned by {@link #nextReadId(Class)}.
	 * @param object May be null.
	 * @see #getReadObject(Class, int) */
	public void setReadObject (int id, Object object);

	/** Returns the object with the specified ID that was set by {@link #setReadObject(int, Object)}.
	 * @param type May be null.
	 * @return May return null if the object for the ID has not been set yet. */
	public Object getReadObject (Class type, int id);

	public void reset ();

	/** Returns true if references are used for objects of the specified type. */
	public boolean useReferences (Class type);
}
