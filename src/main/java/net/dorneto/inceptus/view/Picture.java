package net.dorneto.inceptus.view;

import java.io.Serializable;

/**
 * AbstractPicture supplies hashCode, equals and toString from its constructor arguments.
 */
public interface Picture extends Serializable {

    // Note: hashCode and toString must be implemented on all subclasses
    int hashCode();
    String toString();
}
