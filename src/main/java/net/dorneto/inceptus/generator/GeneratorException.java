/*
 * Unchecked exception for generation failures, offering the usual message and cause constructors.
 */
package net.dorneto.inceptus.generator;

public class GeneratorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public GeneratorException() {
        super();
    }

    public GeneratorException(String message) {
        super(message);
    }

    public GeneratorException(Throwable cause) {
        super(cause);
    }

    public GeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
