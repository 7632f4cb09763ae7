/*
 * Reads a field by name through reflection, including private fields.
 */
package galnolix.obf;

import java.lang.reflect.Field;

public abstract class ReflectHelper {
    /**
     * The field must be declared on obj's runtime class itself; inherited fields are not found.
     */
    public static Object getFieldValue(Object obj, String name) throws ReflectiveOperationException {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }
}
