/*
 * Holds enums shared by drivers; ConnType names the connection kind.
 */
package org.galvirio.ccs.drivers.commons;

/**
 * Constants shared by the drivers.
 */
public class DriverConstants {

    /**
     * The kind of connection a driver opens.
     */
    public enum ConnType {
        SERIAL
    }

}
