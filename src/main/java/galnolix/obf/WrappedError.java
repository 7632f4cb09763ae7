/*
 * An unchecked Error that carries another throwable as its cause, so a checked exception can be
 * rethrown without being declared.
 */
package galnolix.obf;

public final class WrappedError extends Error {
    public WrappedError(Throwable cause) { super(cause); }
}
