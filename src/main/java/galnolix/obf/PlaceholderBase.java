/*
 * Empty abstract type declaring no fields, constructors or methods.
 */
package galnolix.obf;

public abstract class PlaceholderBase {
}
