package net.dorneto.spatial;

/**
 * Thrown when a generation step cannot go on; the generator starts again from a reset.
 */
public class RetryException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetryException() {
        super();
    }
}
