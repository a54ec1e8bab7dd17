/*
 * A plain stand-in for the Bonn shutter's controller, for running the driver where no shutter is
 * attached. It is not the device: it keeps the state that the commands change and answers them in
 * the controller's line protocol, with no motors and no timing. socat makes it a serial port:
 *   socat pty,raw,echo=0,link=/tmp/ttyShutter EXEC:'java stubs/BonnShutterStandIn.java'
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CR-terminated commands on standard input (ignoring LF) and answers on standard output:
 * each reply line ends in CR LF, then comes the prompt "c>", or "c?" for an unknown command or
 * bad arguments. In interactive mode ("ia 1") each command but ia is repeated as a line before
 * its reply lines.
 */
public class BonnShutterStandIn {

    private static final String[] PROFILE = {"200", "3800", "3600", "5000.0", "200000.0", "100000.0", "0.5", "0.062"};
    private static final String[] PROFILE_NAMES = {"start position A", "start position B", "travel distance",
            "start velocity", "acceleration", "max velocity", "threshold", "travel time"};
    private static final String[] STATUS_WORDS = {"unknown", "open", "closed_A", "closed_B"};

    private int interactive;
    private int status;
    private int lastClosed;
    private int[] position;

    private void reset() {
        interactive = 0;
        status = 2;
        lastClosed = 0;
        position = new int[] {Integer.parseInt(PROFILE[0]), Integer.parseInt(PROFILE[1])};
    }

    /** Opens, then closes with the blade that did not close last time; n times. */
    private void expose(int n) {
        for (int i = 0; i < n; i++) {
            lastClosed = 1 - lastClosed;
            status = 2 + lastClosed;
        }
    }

    private static int nonNegative(String token) {
        int value = Integer.parseInt(token);
        if (value < 0) {
            throw new IllegalArgumentException(token);
        }
        return value;
    }

    private static int zeroOrOne(String token) {
        if (!token.equals("0") && !token.equals("1")) {
            throw new IllegalArgumentException(token);
        }
        return Integer.parseInt(token);
    }

    /** Returns the reply lines; throws IllegalArgumentException for a command it rejects. */
    private List<String> answer(String[] t) {
        List<String> out = new ArrayList<>();
        switch (t[0] + "/" + (t.length - 1)) {
            case "ia/1" -> interactive = zeroOrOne(t[1]);
            case "ve/0" -> out.add("shutter stand-in 1.0");
            case "gv/1" -> {
                if (!t[1].equals("bl")) {
                    throw new IllegalArgumentException(t[1]);
                }
                out.add("blade A motor stand-in 1.0");
                out.add("blade B motor stand-in 1.0");
            }
            case "pp/0" -> out.add(String.join(" ", PROFILE));
            case "sh/0" -> {
                for (int i = 0; i < PROFILE.length; i++) {
                    out.add(PROFILE_NAMES[i] + ": " + PROFILE[i]);
                }
            }
            case "ss/0" -> out.add(status + " " + STATUS_WORDS[status]);
            case "os/0" -> status = 1;
            case "cs/0" -> expose(1);
            case "ex/1" -> {
                nonNegative(t[1]);
                expose(1);
            }
            case "xx/3" -> {
                nonNegative(t[1]);
                nonNegative(t[2]);
                expose(nonNegative(t[3]));
            }
            case "rs/0" -> reset();
            case "vo/0" -> out.add("supply 5.02V 36.10V");
            case "ma/3", "mr/3" -> {
                Integer.parseInt(t[1]);
                int blade = zeroOrOne(t[3]);
                position[blade] = Integer.parseInt(t[2]) + (t[0].equals("mr") ? position[blade] : 0);
            }
            case "sp/1" -> out.add(String.valueOf(position[zeroOrOne(t[1])]));
            default -> throw new IllegalArgumentException(t[0]);
        }
        if (interactive == 1 && !t[0].equals("ia")) {
            out.add(0, String.join(" ", t));
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        BonnShutterStandIn shutter = new BonnShutterStandIn();
        shutter.reset();
        System.err.println("shutter stand-in ready");
        StringBuilder command = new StringBuilder();
        int c;
        while ((c = System.in.read()) >= 0) {
            if (c != '\r') {
                if (c != '\n') {
                    command.append((char) c);
                }
                continue;
            }
            StringBuilder reply = new StringBuilder();
            try {
                for (String line : shutter.answer(command.toString().trim().split("\\s+"))) {
                    reply.append(line).append("\r\n");
                }
                reply.append("c>");
            } catch (IllegalArgumentException e) {
                reply = new StringBuilder("c?");
            }
            System.out.print(reply);
            System.out.flush();
            command.setLength(0);
        }
    }
}
