/*
 * Boots one MicroEmulator instance inside the test JVM, with a display component that draws
 * nothing, and hands tests the Pikachu MIDlet it launches. game() caches that MIDlet in a static
 * field and relaunches only when the bridge no longer holds a context for it, so tests reuse one
 * emulator until something destroys the MIDlet. shown() drains the display's serial queue before
 * it reads the current screen. command() and choose() drive that screen the way a key press would,
 * then call shown() again so callers get the screen the action led to.
 */
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the Pikachu MIDlet once in MicroEmulator, in-process and headless, as the host does. */
final class Emulator {
    /**
     * Last launched MIDlet, kept across tests so the emulator starts once per JVM unless a test
     * destroys it; read and replaced only inside the synchronized game().
     */
    private static Pikachu game;

    /** The running MIDlet; a new one is started when there is none, or the last one was destroyed. */
    static synchronized Pikachu game() {
        // A null context means the bridge has let go of the MIDlet, as after the exit command, so
        // a destroyed game is replaced rather than reused.
        if (game == null || MIDletBridge.getMIDletContext(game) == null) {
            // Context for a headless device: the emulator asks it for display, input, fonts and
            // resources, and each getter returns the one instance made with the context.
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    // Resources resolve against the class of whichever MIDlet is current, so
                    // images load from that MIDlet's place on the classpath.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
            };
            Common common = new Common(context);
            // Command-line style arguments: record stores kept in memory, application classes
            // loaded by the system class loader so they are the same Pikachu classes the tests
            // cast to, and Pikachu as the MIDlet to run.
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Pikachu")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // The MIDlet is launched before Pikachu is asked for its running instance.
            common.initMIDlet(true);
            game = Pikachu.getGame();
        }
        return game;
    }

    /** What the display shows once the screen changes queued so far have reached it (two seconds at most). */
    static Displayable shown() throws InterruptedException {
        // Going through game() first makes sure a MIDlet exists, launching one if the last was
        // destroyed.
        Display display = Display.getDisplay(game());
        CountDownLatch settled = new CountDownLatch(1);
        // callSerially runs the countdown after the serial work already queued, so the latch
        // opening means earlier screen changes have been applied.
        display.callSerially(settled::countDown);
        // If the queue does not drain within two seconds the wait simply times out, and whatever
        // screen is current then is returned; no exception is raised.
        settled.await(2, TimeUnit.SECONDS);
        return display.getCurrent();
    }

    /** Chooses the shown screen's command that has this label, as the player's soft key does. */
    static Displayable command(String label) throws Exception {
        Displayable screen = shown();
        // Displayable keeps its command list behind a non-public getCommands method, reached
        // through reflection; it yields a Vector of Command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The first command with a matching label wins; the screen must be its own
        // CommandListener, or the cast throws ClassCastException.
        for (Object command : (Vector<?>) commands.invoke(screen))
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) screen).commandAction((Command) command, screen);
                // The action may queue a screen change, so shown() waits for it before the new
                // screen is returned.
                return shown();
            }
        throw new AssertionError(label + " is not a command of " + screen);
    }

    /** Chooses an item of the shown menu by its label. */
    static Displayable choose(String item) throws Exception {
        // Throws ClassCastException if the shown screen is not a List.
        List menu = (List) shown();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).equals(item)) {
                // Selecting first makes getSelectedIndex report this item while the listener
                // handles SELECT_COMMAND, as an implicit List does on the select key.
                menu.setSelectedIndex(i, true);
                ((CommandListener) menu).commandAction(List.SELECT_COMMAND, menu);
                return shown();
            }
        throw new AssertionError(item + " is not in " + menu.getTitle());
    }
}
