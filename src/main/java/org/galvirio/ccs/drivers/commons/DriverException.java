/*
 * Checked exception with a message only; no cause is kept.
 */
package org.galvirio.ccs.drivers.commons;

/**
 * The checked exception that a driver throws for every failure.
 */
public class DriverException extends Exception {

    public DriverException(String message) {
        super(message);
    }

}
