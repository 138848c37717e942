/*
 * Unchecked exception raised by the JSON pointer, patch and template code on invalid input.
 */
package net.dorneto.json;

public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 0L;

    public JSONException(String msg) {
        super(msg);
    }
    public JSONException(Throwable cause) {
        super(cause);
    }

}
