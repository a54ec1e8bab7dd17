package org.galvirio.ccs.drivers.bonnshutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.galvirio.ccs.drivers.bonnshutter.BonnShutter.Blade;
import org.galvirio.ccs.drivers.bonnshutter.BonnShutter.OpenCloseStatus;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job of BonnShutter against the stand-in in stubs/, which socat makes a serial port.
 */
public class BonnShutterTest {

    private static final String PORT = "/tmp/ttyShutterTest";
    private static Process standIn;
    private static BonnShutter shutter;

    /**
     * Deletes a stale link first, because otherwise the wait below could return at once. It then
     * polls every 20 ms until socat has made the link, or stops early if socat has exited.
     */
    private static Process socat(String link, String command) throws Exception {
        new File(link).delete();
        Process process = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "EXEC:" + command).start();
        while (process.isAlive() && !new File(link).exists()) {
            Thread.sleep(20);
        }
        return process;
    }

    private static Process startStandIn(String link) throws Exception {
        Process process = socat(link, "java stubs/BonnShutterStandIn.java");
        new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine();
        return process;
    }

    @BeforeClass
    public static void openOnStandIn() throws Exception {
        standIn = startStandIn(PORT);
        shutter = new BonnShutter();
        shutter.open(PORT);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    @Test
    public void openConnectsToTheController() throws Exception {
        Process other = startStandIn("/tmp/ttyShutterOpenTest");
        try {
            BonnShutter opened = new BonnShutter();
            opened.open("/tmp/ttyShutterOpenTest");
            assertEquals(OpenCloseStatus.CLOSED_A, opened.getOpenCloseStatus());
        } finally {
            other.destroy();
        }
    }

    @Test
    public void versionAndMotorFirmware() throws Exception {
        assertEquals("shutter stand-in 1.0", shutter.getVersion());
        assertEquals(List.of("blade A motor stand-in 1.0", "blade B motor stand-in 1.0"), shutter.getMotorFirmwareVersion());
    }

    @Test
    public void velocityProfileParsedAndVerbose() throws Exception {
        BonnShutter.ProfileParameters profile = shutter.getVelocityProfileParameters();
        assertEquals(200, profile.getStartBladeA());
        assertEquals(3800, profile.getStartBladeB());
        assertEquals(3600, profile.getBladeTravelDistance());
        // A delta of 0 demands exact equality, so the parsed value must be exactly 0.062.
        assertEquals(0.062, profile.getBladeTravelTime(), 0);
        List<String> verbose = shutter.getVerboseVelocityProfileParameters();
        // One line for each of the eight profile values.
        assertEquals(8, verbose.size());
        assertEquals("start position A: 200", verbose.get(0));
    }

    @Test
    public void statusFollowsOpenAndClose() throws Exception {
        shutter.openShutter();
        assertEquals(OpenCloseStatus.OPEN, shutter.getOpenCloseStatus());
        shutter.closeShutter();
        OpenCloseStatus closed = shutter.getOpenCloseStatus();
        // Closing may leave either blade closed, depending on earlier exposures, so only open and
        // unknown are ruled out.
        assertFalse(closed == OpenCloseStatus.OPEN || closed == OpenCloseStatus.UNKNOWN);
    }

    @Test
    public void exposureAndSeriesCloseWithAlternatingBlades() throws Exception {
        shutter.closeShutter();
        OpenCloseStatus before = shutter.getOpenCloseStatus();
        shutter.expose(10);
        OpenCloseStatus afterOne = shutter.getOpenCloseStatus();
        assertNotEquals(before, afterOne);
        // The count must reach the device as the count: 10 or 20 exposures would not alternate.
        shutter.exposeSeries(1, 10, 20);
        assertEquals(before, shutter.getOpenCloseStatus());
        shutter.exposeSeries(2, 10, 20);
        assertEquals(before, shutter.getOpenCloseStatus());
    }

    @Test
    public void voltages() throws Exception {
        BonnShutter.Voltages voltages = shutter.getVoltages();
        assertEquals(5.02, voltages.getV5(), 0);
        assertEquals(36.1, voltages.getV36(), 0);
    }

    @Test
    public void absoluteAndRelativeMovesSetTheBladePosition() throws Exception {
        String positionA = shutter.getMotorPosition(Blade.A);
        shutter.moveAbsolute(Blade.B, 1000, 700);
        shutter.moveRelative(Blade.B, 1000, -200);
        assertEquals("500", shutter.getMotorPosition(Blade.B));
        // Blade A staying unchanged shows that both moves reached only the blade they named.
        assertEquals(positionA, shutter.getMotorPosition(Blade.A));
    }

    @Test
    public void resetRestoresTheStartingState() throws Exception {
        shutter.moveAbsolute(Blade.A, 1000, 1234);
        shutter.openShutter();
        shutter.reset();
        assertEquals(OpenCloseStatus.CLOSED_A, shutter.getOpenCloseStatus());
        // 200 is the start position of blade A in the profile.
        assertEquals("200", shutter.getMotorPosition(Blade.A));
    }

    @Test
    public void interactiveModeRepeatsCommandsUntilCleared() throws Exception {
        shutter.setInteractive(true);
        // In interactive mode the command itself comes back as the first reply line.
        assertEquals(List.of("vo", "supply 5.02V 36.10V"), shutter.executeGenericCommand("vo"));
        // Cleared here because later tests share this shutter and expect replies without the echo.
        shutter.setInteractive(false);
        assertEquals("shutter stand-in 1.0", shutter.getVersion());
    }

    @Test
    public void genericCommandReturnsItsLines() throws Exception {
        assertEquals(List.of("supply 5.02V 36.10V"), shutter.executeGenericCommand("vo"));
    }

    @Test
    public void rejectedCommandThrowsAndTheNextCommandIsAnswered() throws Exception {
        assertThrows(BonnShutter.CommandRejected.class, () -> shutter.executeGenericCommand("zz"));
        // A normal reply after the rejection shows that the rejected reply was fully consumed and
        // not read as the next answer.
        assertEquals("shutter stand-in 1.0", shutter.getVersion());
    }

    @Test
    public void portThatNeverPromptsTimesOut() throws Exception {
        // cat only sends back what it receives and never gives a prompt. open must therefore fail
        // with a plain DriverException, not a rejection.
        Process silent = socat("/tmp/ttySilentTest", "cat");
        try {
            DriverException e = assertThrows(DriverException.class, () -> new BonnShutter().open("/tmp/ttySilentTest"));
            assertFalse(e instanceof BonnShutter.CommandRejected);
        } finally {
            silent.destroy();
        }
    }

    @Test
    public void missingPortCannotBeOpened() {
        // No process created this path, so opening it must fail.
        assertThrows(DriverException.class, () -> new BonnShutter().open("/tmp/noSuchShutterPort"));
    }

}
