/*
 * Decides whether a value of one Class fits where another is expected, following Java's boxing,
 * unboxing and widening primitive rules. A static initializer fills primitiveToWrapper and derives
 * its inverse wrapperToPrimitive. isAssignable reads both maps to box or unbox the source before
 * comparing. The maps are public raw HashMaps shared by all callers, so changing their entries
 * changes isAssignable's answers.
 */
package galnolix.obf;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Java反射操作工具类。
 */
public abstract class ClassUtils {

    private static final String PACKAGE_SEPARATOR = String.valueOf('.');
    private static final String INNER_CLASS_SEPARATOR = String.valueOf('$');

    /**
     * Keys are primitive Class objects such as int.class and values their wrapper classes, except
     * void, which maps to itself.
     */
    public static final HashMap primitiveToWrapper = new HashMap();
    public static final HashMap wrapperToPrimitive;

    static {
        primitiveToWrapper.put(Boolean.TYPE, Boolean.class);
        primitiveToWrapper.put(Byte.TYPE, Byte.class);
        primitiveToWrapper.put(Character.TYPE, Character.class);
        primitiveToWrapper.put(Short.TYPE, Short.class);
        primitiveToWrapper.put(Integer.TYPE, Integer.class);
        primitiveToWrapper.put(Long.TYPE, Long.class);
        primitiveToWrapper.put(Double.TYPE, Double.class);
        primitiveToWrapper.put(Float.TYPE, Float.class);
        // void maps to Void.TYPE, not Void.class, so boxing void yields a primitive again.
        primitiveToWrapper.put(Void.TYPE, Void.TYPE);

        wrapperToPrimitive = new HashMap();

        // The equals check skips the void self-mapping, so Void.TYPE never becomes a key of
        // wrapperToPrimitive.
        Iterator entryIter = primitiveToWrapper.keySet().iterator();
        while (entryIter.hasNext()) {
            Class key = (Class) entryIter.next();
            Class value = (Class) primitiveToWrapper.get(key);
            if (!key.equals(value)) {
                wrapperToPrimitive.put(value, key);
            }
        }
    }

    /**
     * 判断类型 {@code sourceType} 是否可转化为 {@code destType} 类型。
     * <p>
     * 该方法返回 {@code true}，若 {@code destType} 满足以下条件任意一种：<ul>
     * <li>{@code sourceType} 为 null 且 {@code destType} 为非基本类型；</li>
     * <li>{@code sourceType} 与 {@code destType} 为同一类型；</li>
     * <li>{@link Class#isAssignableFrom} 方法返回结果为 {@code true}；</li>
     * <li>{@code sourceType} 是 {@code destType} 的基本类型封装类；</li>
     * <li>{@code destType} 是 {@code sourceType} 的基本类型封装类；</li>
     * <li>{@code sourceType} 为 {@code byte}, {@code short}, {@code char}, {@code int}, {@code long}, {@code float} 中任一情况，
     * 且 {@code destType} 比 {@code sourceType} 范围大的类型。
     * </ul></p>
     *
     * @param sourceType 源类型
     * @param destType   目标类型
     * @return 该方法返回 {@code true}，若源类型可以转化为目标类型
     */
    public static boolean isAssignable(Class sourceType, Class destType) {

        if (destType == null) {
            return false;
        }
        // A null source stands for a null value, which fits any reference type but no primitive.
        if (sourceType == null) {
            return !destType.isPrimitive();
        }


        // Boxing step: for int to Number the source becomes Integer, and
        // Number.isAssignableFrom(Integer) later gives true. A primitive with no entry returns
        // false.
        if (sourceType.isPrimitive() && !destType.isPrimitive()) {
            sourceType = (Class) primitiveToWrapper.get(sourceType);
            if (sourceType == null) {
                return false;
            }
        }
        // Unboxing step: for Integer to long the source becomes int, which widens to long below; a
        // non-wrapper such as String maps to null and returns false. After boxing the destination
        // is still a reference, so at most one step runs.
        if (destType.isPrimitive() && !sourceType.isPrimitive()) {
            sourceType = (Class) wrapperToPrimitive.get(sourceType);
            if (sourceType == null) {
                return false;
            }
        }

        if (sourceType.equals(destType)) {
            return true;
        }

        // Only primitive-to-primitive widening is left; for void to Object the source stays
        // Void.TYPE after boxing, so this returns false.
        if (sourceType.isPrimitive()) {
            if (!destType.isPrimitive()) {
                return false;
            }
            // int to Long is false: boxing gives Integer and Long.isAssignableFrom(Integer) fails,
            // since widening applies between primitives only.
            if (Integer.TYPE.equals(sourceType)) {
                return Long.TYPE.equals(destType)
                        || Float.TYPE.equals(destType)
                        || Double.TYPE.equals(destType);
            }
            if (Long.TYPE.equals(sourceType)) {
                return Float.TYPE.equals(destType)
                        || Double.TYPE.equals(destType);
            }
            if (Boolean.TYPE.equals(sourceType)) {
                return false;
            }
            if (Double.TYPE.equals(sourceType)) {
                return false;
            }
            if (Float.TYPE.equals(sourceType)) {
                return Double.TYPE.equals(destType);
            }
            // char widens to int and larger types, but not to short or byte.
            if (Character.TYPE.equals(sourceType)) {
                return Integer.TYPE.equals(destType)
                        || Long.TYPE.equals(destType)
                        || Float.TYPE.equals(destType)
                        || Double.TYPE.equals(destType);
            }
            if (Short.TYPE.equals(sourceType)) {
                return Integer.TYPE.equals(destType)
                        || Long.TYPE.equals(destType)
                        || Float.TYPE.equals(destType)
                        || Double.TYPE.equals(destType);
            }
            // byte widens to short and larger types, but not to char.
            if (Byte.TYPE.equals(sourceType)) {
                return Short.TYPE.equals(destType)
                        || Integer.TYPE.equals(destType)
                        || Long.TYPE.equals(destType)
                        || Float.TYPE.equals(destType)
                        || Double.TYPE.equals(destType);
            }
            // void and any other unlisted primitive end here as false.
            return false;
        }
        // Both sides are references here; Integer to Number is true, Number to Integer false.
        return destType.isAssignableFrom(sourceType);
    }

    /**
     * Whether cls, or a superclass of it, implements iface directly or through another interface.
     */
    public static boolean implementsInterface(Class cls, Class iface) {
        return iface.isInterface() && iface.isAssignableFrom(cls);
    }
}
