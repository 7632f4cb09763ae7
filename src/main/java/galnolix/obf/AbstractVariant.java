/*
 * Empty abstract base type that SingletonVariant extends; it declares no members.
 */
package galnolix.obf;

public abstract class AbstractVariant {
}
