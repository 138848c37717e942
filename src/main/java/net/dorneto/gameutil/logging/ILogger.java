/*
 * Defines a single-method sink for log message strings.
 */
package net.dorneto.gameutil.logging;

public interface ILogger
{
    void log( String msg );
}
