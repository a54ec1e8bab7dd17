/*
 * Drives a shutter controller over a serial line by sending short text commands and reading the
 * replies. Every public operation goes through one synchronized read loop. The loop splits the
 * reply on carriage returns, returns the lines once it sees the two-character prompt "c>", and
 * throws CommandRejected on "c?". Two helpers on top of the loop check how many lines came back:
 * commands that only acknowledge must return none, and queries must return exactly one.
 * Single-line replies are parsed into ProfileParameters, Voltages or an OpenCloseStatus. open must
 * be called before any command, and it switches interactive mode off as its last step.
 */
package org.galvirio.ccs.drivers.bonnshutter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.commons.DriverConstants;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Provide a driver for the Bonn shutter. Converts method calls into the
 * shutter commands (by extending the ASCII class). Parses the results returned
 * by the shutter into record objects.
 */
public class BonnShutter extends Ascii {

    /**
     * Captures the leading digits of the status reply; DOTALL lets the trailing text span line
     * breaks, but matches() still requires the reply to start with a digit.
     */
    private final Pattern OPEN_CLOSE_PATTERN = Pattern.compile("(\\d+).*", Pattern.DOTALL);

    private final int BAUD_RATE = 19200;

    /**
     * Commands send a blade as its ordinal, so A goes out as 0 and B as 1; reordering the
     * constants changes what is sent.
     */
    public enum Blade {
        A, B
    }

    public enum Mode {
        A, B
    }

    /**
     * getOpenCloseStatus indexes this enum by the number the controller returns, so declaration
     * order is the wire mapping: 0 is UNKNOWN, 1 is OPEN, 2 is CLOSED_A and 3 is CLOSED_B.
     */
    public enum OpenCloseStatus {
        UNKNOWN,
        OPEN,
        CLOSED_A,
        CLOSED_B
    }

    public void open(String serialName) throws DriverException {
        // The line is set to 8 data bits, 1 stop bit, no parity and no flow control, at the 19200
        // baud in BAUD_RATE.
        int characteristics = makeDataCharacteristics(Ascii.DataBits.EIGHT, Ascii.StopBits.ONE, Ascii.Parity.NONE, Ascii.FlowCtrl.NONE);
        super.open(DriverConstants.ConnType.SERIAL, serialName, BAUD_RATE, characteristics);
        setTerminator(Ascii.Terminator.CR);
        setTimeout(1.0);
        // Runs only after the terminator and timeout are set, because it already goes through the
        // read loop and must get an empty reply before the prompt.
        setInteractive(false);
    }

    public String getVersion() throws DriverException {
        return sendCommandAndWaitForSingleLineResponse("ve");
    }

    public void setInteractive(boolean mode) throws DriverException {
        // True sends "ia 1" and false sends "ia 0".
        sendCommandAndWaitForPrompt("ia " + (mode ? "1" : "0"));
    }

    public List<String> getMotorFirmwareVersion() throws DriverException {
        return sendCommandAndWaitForMultiLineResponse("gv bl");
    }

    public List<String> getVerboseVelocityProfileParameters() throws DriverException {
        return sendCommandAndWaitForMultiLineResponse("sh");
    }

    public ProfileParameters getVelocityProfileParameters() throws DriverException {
        String result = sendCommandAndWaitForSingleLineResponse("pp");
        return new ProfileParameters(result);
    }

    public OpenCloseStatus getOpenCloseStatus() throws DriverException {
        String result = sendCommandAndWaitForSingleLineResponse("ss");
        Matcher matcher = OPEN_CLOSE_PATTERN.matcher(result);
        if (!matcher.matches()) {
            throw new DriverException("Unexpected response: " + result);
        }
        // A reply such as "2 closed" yields ordinal 2 and so CLOSED_A.
        int ordinal = Integer.parseInt(matcher.group(1));
        return OpenCloseStatus.values()[ordinal];
    }

    public void openShutter() throws DriverException {
        sendCommandAndWaitForPrompt("os");
    }

    public void closeShutter() throws DriverException {
        sendCommandAndWaitForPrompt("cs");
    }

    public void expose(int exposeMillis) throws DriverException {
        sendCommandAndWaitForPrompt("ex " + exposeMillis);
    }

    public void exposeSeries(int n, int exposeMillis, int waitMillis) throws DriverException {
        // The wire order differs from the parameter order: exposeSeries(5, 100, 200) sends "xx 100
        // 200 5".
        sendCommandAndWaitForPrompt("xx " + exposeMillis + " " + waitMillis + " " + n);
    }

    public void reset() throws DriverException {
        sendCommandAndWaitForPrompt("rs");
    }

    public Voltages getVoltages() throws DriverException {
        String result = sendCommandAndWaitForSingleLineResponse("vo");
        return new Voltages(result);
    }

    /**
     * Example: moveAbsolute(Blade.B, 50, 1000) sends "ma  50 1000 1".
     */
    public void moveAbsolute(Blade blade, int velocity, int position) throws DriverException {
        // The extra space after ma is intentional
        sendCommandAndWaitForPrompt("ma  " + velocity + " " + position + " " + blade.ordinal());
    }
    
    public void moveRelative(Blade blade, int velocity, int position) throws DriverException {
        // The extra space after mr is intentional
        sendCommandAndWaitForPrompt("mr  " + velocity + " " + position + " " + blade.ordinal());
    }
    
    /**
     * Returns the raw reply line without parsing it.
     */
    public String getMotorPosition(Blade blade) throws DriverException {
        return sendCommandAndWaitForSingleLineResponse("sp " + blade.ordinal());
    }
    
    /**
     * Sends the text unchanged and returns every line received before the prompt, so an empty list
     * means a bare acknowledgement.
     */
    public List<String> executeGenericCommand(String command) throws DriverException {
        return sendCommandAndWaitForMultiLineResponse(command);
    }
    
    /**
     * Used for commands that only acknowledge; any reply line before the prompt counts as failure.
     */
    private void sendCommandAndWaitForPrompt(String command) throws DriverException {
        List<String> result = sendCommandAndWaitForMultiLineResponse(command);
        if (!result.isEmpty()) {
            throw new DriverException("Unexpected response for command: " + command);
        }
    }

    private String sendCommandAndWaitForSingleLineResponse(String command) throws DriverException {
        List<String> result = sendCommandAndWaitForMultiLineResponse(command);
        if (result.size() != 1) {
            throw new DriverException("Unexpected response for command: " + command);
        }
        return result.get(0);
    }

    /**
     * Synchronized so that two callers cannot interleave their commands and replies on the shared
     * connection. Each read appends at offset, and the scan covers only the newly read bytes. A
     * carriage return ends a line. The prompt carries no terminator, so it is detected inside the
     * unfinished line.
     */
    private synchronized List<String> sendCommandAndWaitForMultiLineResponse(String command) throws DriverException {
        write(command);
        List<String> result = new ArrayList<>();
        byte[] buff = new byte[1024];
        int startOfLine = 0;
        int offset = 0;
        while (true) {
            int bytesRead = readBytes(buff, offset);
            for (int i = offset; i < offset + bytesRead; i++) {
                if (buff[i] == '\r') {
                    String line = new String(buff, startOfLine, i - startOfLine);
                    result.add(line);
                    startOfLine = i+1;
                } else if (i - startOfLine == 0 && buff[i] == '\n') {
                    // Skip a \n at the start of a line
                    startOfLine++;
                } else if (i - startOfLine == 1 && buff[i-1] == 'c') {
                    // This check runs only when the current line holds exactly two characters
                    // starting with 'c'. A longer line that begins with 'c' is therefore kept as
                    // data and is never taken for the prompt.
                    if (buff[i] == '>') {
                        // We got the prompt, and successfully completed the command
                        return result;
                    } else if (buff[i] == '?') {
                        // We got the error response, so bail out
                        throw new CommandRejected(command);
                    }
                }
            }
            // Drop the lines we have already read
            offset += bytesRead;
            // Moves the unfinished line to the front of the buffer so that indexes restart at 0.
            // For example, after reading "12\rc", the line "12" is stored, startOfLine is 3 and
            // offset is 4. The single byte 'c' is copied to index 0 and offset becomes 1. A
            // following '>' at index 1 then completes the prompt check.
            if (startOfLine > 0) {
                System.arraycopy(buff, startOfLine, buff, 0, offset - startOfLine);
                offset -= startOfLine;
                startOfLine = 0;
            }
        }
    }

    /**
     * Holds the eight whitespace-separated values of a "pp" reply in fixed order: three integers
     * followed by five decimals.
     */
    public static class ProfileParameters {

        private final int startBladeA;
        private final int startBladeB;
        private final int bladeTravelDistance;
        private final double startVelocity;
        private final double acceleration;
        private final double maxVelocity;
        private final double threshold;
        private final double bladeTravelTime;

        private ProfileParameters(String result) {
            // A reply with fewer than eight tokens makes the constructor throw
            // ArrayIndexOutOfBoundsException. A non-numeric token makes it throw
            // NumberFormatException.
            String[] tokens = result.split("\\s+");
            startBladeA = Integer.parseInt(tokens[0]);
            startBladeB = Integer.parseInt(tokens[1]);
            bladeTravelDistance = Integer.parseInt(tokens[2]);
            startVelocity = Double.parseDouble(tokens[3]);
            acceleration = Double.parseDouble(tokens[4]);
            maxVelocity = Double.parseDouble(tokens[5]);
            threshold = Double.parseDouble(tokens[6]);
            bladeTravelTime = Double.parseDouble(tokens[7]);
        }

        public int getStartBladeA() {
            return startBladeA;
        }

        public int getStartBladeB() {
            return startBladeB;
        }

        public int getBladeTravelDistance() {
            return bladeTravelDistance;
        }

        public double getStartVelocity() {
            return startVelocity;
        }

        public double getAcceleration() {
            return acceleration;
        }

        public double getMaxVelocity() {
            return maxVelocity;
        }

        public double getThreshold() {
            return threshold;
        }

        public double getBladeTravelTime() {
            return bladeTravelTime;
        }

        @Override
        public String toString() {
            return "ProfileParameters{" + "startBladeA=" + startBladeA + ", startBladeB=" + startBladeB + ", bladeTravelDistance=" + bladeTravelDistance + ", startVelocity=" + startVelocity + ", acceleration=" + acceleration + ", maxVelocity=" + maxVelocity + ", threshold=" + threshold + ", bladeTravelTime=" + bladeTravelTime + '}';
        }

    }

    /**
     * Thrown only by the read loop when the controller answers "c?". Extending DriverException
     * lets callers tell a rejected command apart from other driver failures.
     */
    public static class CommandRejected extends DriverException {

        private CommandRejected(String command) {
            super("Command rejected: " + command);
        }

    }

    public static class Voltages {

        /**
         * find() looks for two space-separated numbers, each followed by V, with a space before
         * the first. Because .* is greedy, the last such pair in the line is taken. For example,
         * "Supply 5.02V 36.10V" gives v5 = 5.02 and v36 = 36.10.
         */
        private static Pattern pattern = Pattern.compile(".* ([0-9.]+)V ([0-9.]+)V");
        private double v5;
        private double v36;

        private Voltages(String result) throws DriverException {
            Matcher matcher = pattern.matcher(result);
            if (!matcher.find()) {
                throw new DriverException("Unexpected response: " + result);
            }
            // The first captured number is stored as v5 and the second as v36, in the order they
            // appear in the reply.
            v5 = Double.parseDouble(matcher.group(1));
            v36 = Double.parseDouble(matcher.group(2));
        }

        public double getV5() {
            return v5;
        }

        public double getV36() {
            return v36;
        }

        @Override
        public String toString() {
            return "Voltages{" + "v5=" + v5 + ", v36=" + v36 + '}';
        }

    }
}
