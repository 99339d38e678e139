package de.dalredor.EVAClient.module.notfall.rework.communication.operations;

/**
 * <p>An operation run for a plugin; its result and errors are returned as a {@link Message}.</p>
 */
public interface Operation {
    /**
     * The returned Message reports an error unless a payload was stored.
     */
    Message doOperation(String plugin);
}
