/*
 * Runs one shutter through every driver call in turn and prints each answer, so the output can be
 * checked by eye against a device. All calls share one connection and run in order, so each status
 * line shows the effect of the call just before it. The run ends by showing a rejected command
 * being caught and reported rather than ending the program.
 */
package org.galvirio.ccs.drivers.bonnshutter;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Opens the shutter on the serial port named by the argument, calls each job once and prints what
 * comes back.
 */
public class BonnShutterExample {

    public static void main(String[] args) throws DriverException {
        BonnShutter shutter = new BonnShutter();
        // The port name is the first argument. Running with none throws
        // ArrayIndexOutOfBoundsException before anything is opened.
        shutter.open(args[0]);
        System.out.println("version: " + shutter.getVersion());
        System.out.println("motor firmware: " + shutter.getMotorFirmwareVersion());
        System.out.println("profile: " + shutter.getVelocityProfileParameters());
        System.out.println("verbose profile: " + shutter.getVerboseVelocityProfileParameters());
        System.out.println("status: " + shutter.getOpenCloseStatus());
        shutter.openShutter();
        System.out.println("after open: " + shutter.getOpenCloseStatus());
        shutter.closeShutter();
        System.out.println("after close: " + shutter.getOpenCloseStatus());
        shutter.expose(100);
        System.out.println("after exposure: " + shutter.getOpenCloseStatus());
        // The first argument is the count, as the test's comment on exposeSeries requires.
        shutter.exposeSeries(3, 100, 50);
        System.out.println("after series of 3: " + shutter.getOpenCloseStatus());
        System.out.println("voltages: " + shutter.getVoltages());
        shutter.moveAbsolute(BonnShutter.Blade.A, 1000, 500);
        System.out.println("blade A after move to 500: " + shutter.getMotorPosition(BonnShutter.Blade.A));
        shutter.moveRelative(BonnShutter.Blade.A, 1000, -100);
        System.out.println("blade A after move by -100: " + shutter.getMotorPosition(BonnShutter.Blade.A));
        shutter.reset();
        System.out.println("after reset: " + shutter.getOpenCloseStatus() + ", blade A at " + shutter.getMotorPosition(BonnShutter.Blade.A));
        // Cleared straight away, so that later commands are not answered in interactive form.
        shutter.setInteractive(true);
        shutter.setInteractive(false);
        System.out.println("interactive mode set and cleared");
        System.out.println("ve passed through: " + shutter.executeGenericCommand("ve"));
        try {
            // A command the controller does not know should come back as CommandRejected, which is
            // caught so the program ends normally.
            shutter.executeGenericCommand("zz");
        } catch (BonnShutter.CommandRejected e) {
            System.out.println("rejected: " + e.getMessage());
        }
    }

}
