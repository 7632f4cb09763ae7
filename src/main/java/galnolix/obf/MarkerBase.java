/*
 * Empty abstract type with no members, state or behavior of its own.
 */
package galnolix.obf;

public abstract class MarkerBase {
}
