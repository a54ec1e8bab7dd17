/*
 * Drives a serial device that speaks a text protocol. open configures and opens a jSerialComm
 * port, write sends a command followed by the terminator, and readBytes returns whatever reply
 * bytes have arrived. The port settings travel as one int that makeDataCharacteristics builds and
 * open takes apart. The terminator and timeout live in fields, so they can be set before open,
 * which then applies the stored timeout to the new port. write and readBytes need a successful
 * open first, because port stays null until then.
 */
package org.galvirio.ccs.drivers.ascii;

import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Base class for drivers of devices that speak a line-based ASCII protocol over a serial port.
 * Opens the port through jSerialComm, writes terminated commands and reads the raw replies.
 */
public class Ascii {

    /**
     * Each enum holds the value that open hands to jSerialComm, but makeDataCharacteristics packs
     * the ordinal, so reordering constants changes what a stored int means.
     */
    public enum DataBits {
        EIGHT(8);

        private final int value;

        DataBits(int value) {
            this.value = value;
        }
    }

    public enum StopBits {
        ONE(SerialPort.ONE_STOP_BIT);

        private final int value;

        StopBits(int value) {
            this.value = value;
        }
    }

    public enum Parity {
        NONE(SerialPort.NO_PARITY);

        private final int value;

        Parity(int value) {
            this.value = value;
        }
    }

    public enum FlowCtrl {
        NONE(SerialPort.FLOW_CONTROL_DISABLED);

        private final int value;

        FlowCtrl(int value) {
            this.value = value;
        }
    }

    public enum Terminator {
        CR("\r");

        private final String value;

        Terminator(String value) {
            this.value = value;
        }
    }

    private SerialPort port;
    private Terminator terminator = Terminator.CR;
    private int timeoutMillis = 1000;

    /**
     * Packs the four settings, one byte each, into the int that {@link #open} unpacks.
     */
    public static int makeDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity, FlowCtrl flowCtrl) {
        // Each ordinal fills one byte, so it must stay below 256. With every enum at its only
        // constant the result is 0, and a FlowCtrl ordinal of 1 would give 1 << 24 = 16777216.
        return dataBits.ordinal() | stopBits.ordinal() << 8 | parity.ordinal() << 16 | flowCtrl.ordinal() << 24;
    }

    public void open(DriverConstants.ConnType type, String serialName, int baudRate, int characteristics) throws DriverException {
        SerialPort serial;
        try {
            serial = SerialPort.getCommPort(serialName);
        } catch (SerialPortInvalidPortException e) {
            throw new DriverException("Cannot open serial port " + serialName + ": " + e.getMessage());
        }
        // Each field is masked with 0xff after the shift, so a sign bit from the top byte cannot
        // reach the index. An index with no constant throws ArrayIndexOutOfBoundsException.
        serial.setComPortParameters(baudRate, DataBits.values()[characteristics & 0xff].value,
                StopBits.values()[characteristics >> 8 & 0xff].value, Parity.values()[characteristics >> 16 & 0xff].value);
        serial.setFlowControl(FlowCtrl.values()[characteristics >> 24 & 0xff].value);
        if (!serial.openPort()) {
            throw new DriverException("Cannot open serial port " + serialName);
        }
        // Assigned only after openPort succeeds, so a failed open leaves the earlier port, or
        // null, in place.
        port = serial;
        // A default of 1000 ms becomes 1.0 s and rounds back to 1000.
        setTimeout(timeoutMillis / 1000.0);
    }

    public void setTerminator(Terminator terminator) {
        this.terminator = terminator;
    }

    /**
     * Sets how long {@link #readBytes} waits for the first byte.
     */
    public void setTimeout(double seconds) {
        // Rounds to the nearest millisecond, so 0.0625 s gives 62.5 and then 63. In semi-blocking
        // mode a read returns as soon as any byte is there, or returns 0 once this time runs out.
        timeoutMillis = (int) Math.round(seconds * 1000);
        if (port != null) {
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeoutMillis, 0);
        }
    }

    /**
     * Writes the command, then the terminator.
     */
    public void write(String command) throws DriverException {
        // US-ASCII encoding turns any character outside it into '?'.
        byte[] bytes = (command + terminator.value).getBytes(StandardCharsets.US_ASCII);
        if (port.writeBytes(bytes, bytes.length) != bytes.length) {
            throw new DriverException("Cannot write command: " + command);
        }
    }

    /**
     * Reads what has arrived into buff from offset up to its end, and returns the count.
     */
    public int readBytes(byte[] buff, int offset) throws DriverException {
        // Asks for at most the room left. With a 64-byte buffer and offset 10, up to 54 bytes land
        // in buff[10..63]. A reply may arrive in pieces, needing more calls with the offset moved
        // past what was read.
        int count = port.readBytes(buff, buff.length - offset, offset);
        if (count < 0) {
            throw new DriverException("Cannot read from serial port " + port.getSystemPortPath());
        }
        // Zero means the timeout ran out with nothing received, which is reported apart from a
        // port error.
        if (count == 0) {
            throw new DriverException("No reply within " + timeoutMillis + " ms");
        }
        return count;
    }

}
