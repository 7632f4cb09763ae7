/*
 * Holds shared zero-length Object and Class arrays that callers can reuse instead of allocating
 * new empty arrays.
 */
package galnolix.obf;

public abstract class EmptyArrays {

    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final Class[] EMPTY_CLASSES = new Class[0];
}
