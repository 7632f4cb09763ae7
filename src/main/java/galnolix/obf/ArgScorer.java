/*
 * Scores how far each class in the first array is from the type at the same position in the second
 * array; lower means closer and 0 means every pair is equal. Primitive targets are scored by
 * widening steps along primitiveTypes, and reference targets by superclass distance. ClassUtils
 * supplies unboxing and interface checks.
 */
package galnolix.obf;

public abstract class ArgScorer {
    public static final Class<?>[] primitiveTypes = new Class<?>[]{byte.class, short.class, char.class, int.class, long.class, float.class, double.class};

    /**
     * The loop runs over the first array's length, so the second array must be at least as long.
     * The per-position scores are summed.
     */
    public static float matchScore(Class<?>[] argTypes, Class<?>[] paramTypes) {
        float totalScore = 0.0f;
        for (int i = 0; i < argTypes.length; i++) {
            float paramScore = 0.0f;
            Class<?> classObj = argTypes[i];
            Class<?> paramType = paramTypes[i];
            if (paramType.isPrimitive()) {
                if (!classObj.isPrimitive()) {
                    paramScore += 0.1f;
                    classObj = (Class<?>) ClassUtils.wrapperToPrimitive.get(classObj);
                }
                // Example: int against long scans up to int at index 3, adds 0.1 and steps to
                // long, then stops because long equals the target, for a score of 0.1.
                int n = 0;
                while (classObj != paramType && n < ArgScorer.primitiveTypes.length) {
                    if (classObj == ArgScorer.primitiveTypes[n]) {
                        paramScore += 0.1f;
                        if (n < ArgScorer.primitiveTypes.length - 1) classObj = ArgScorer.primitiveTypes[n + 1];
                    }
                    ++n;
                }
            } else {
                // Each superclass step costs 1, and finding an implemented interface target ends
                // the walk with 0.25 more. For example, String against Object scores 1.0. Walking
                // past Object leaves classObj null and adds a further 1.5.
                while (classObj != null && !paramType.equals(classObj)) {
                    if (paramType.isInterface() && ClassUtils.implementsInterface(classObj, paramType)) {
                        paramScore += 0.25f;
                        break;
                    }
                    paramScore += 1.0F;
                    classObj = classObj.getSuperclass();
                }
                if (classObj == null) {
                    paramScore += 1.5f;
                }
            }

            totalScore += paramScore;
        }

        return totalScore;
    }
}
