/*
 * Writes each log message to standard output, one line per message.
 */
package net.dorneto.gameutil.logging;

public class StdoutLogger implements ILogger
{
    @Override
    public void log(String msg) {
        System.out.println(msg);
    }
}
