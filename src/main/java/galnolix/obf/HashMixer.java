/*
 * Adds a seed to a string's hashCode and multiplies the sum, with int arithmetic wrapping on
 * overflow.
 */
package galnolix.obf;

public abstract class HashMixer {
    public static int mix(String input, int seed, int multiplier) {
        return (input.hashCode() + seed) * multiplier;
    }
}
