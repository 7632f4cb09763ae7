/*
 * Final AbstractVariant subclass that adds no members and offers one shared instance through
 * INSTANCE.
 */
package galnolix.obf;

public final class SingletonVariant extends AbstractVariant {

    public static final SingletonVariant INSTANCE = new SingletonVariant();

}
