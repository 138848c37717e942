/*
 * Unchecked exception for asset failures, so I/O and lookup errors need no throws clauses.
 */
package net.dorneto.assets;

public class AssetException extends RuntimeException {

    public AssetException(String msg) {
        super(msg);
    }

    public AssetException(Throwable t) {
        super(t);
    }

    public AssetException(String msg, Throwable t) {
        super(msg, t);
    }

    private static final long serialVersionUID = 1L;

}
