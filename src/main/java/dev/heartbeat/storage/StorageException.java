/*
 * Checked exception that wraps an underlying cause with a message for storage callers.
 */
package dev.heartbeat.storage;

public final class StorageException extends Exception {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
