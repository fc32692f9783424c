package unnamed;

import java.awt.EventQueue;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Predicate;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Runs the real MIDlet in MicroEmulator, in this JVM and headless, and drives it like a user.
 * One emulator per JVM (surefire forks one per test class); RMS is in memory. Soft-key commands,
 * keys and typing are delivered on the AWT event thread, where MicroEmulator's own key handling
 * runs them; List FIRE and Canvas keys go on from there to the emulator's event thread.
 */
public final class Phone {
    public static final String MIDLET = "ellarel.MainMIDlet";
    public static final Path JAD = Paths.get("src/main/jad/mail.jad"); // relative to the project folder
    /** How long waits, commands and keys may take before the test fails. */
    public static long timeoutMillis = 10_000;

    private static Common emulator;
    private static Path jadFile;
    private static final List<String> startErrors = new CopyOnWriteArrayList<>();
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private static final Phone PHONE = new Phone();

    private Phone() {}

    // ---- life cycle ----

    /** A fresh phone: empty RMS, {@link #JAD} with Mail-Server/Mail-Proxy at 127.0.0.1:port and any "Name: value" overrides; MIDlet started. */
    public static Phone start(int gatewayPort, String... properties) {
        List<String> props = new ArrayList<>(List.of("Mail-Server: 127.0.0.1:" + gatewayPort, "Mail-Proxy: http://127.0.0.1:" + gatewayPort));
        props.addAll(List.of(properties));
        try {
            List<String> jad = new ArrayList<>(Files.readAllLines(JAD, StandardCharsets.UTF_8));
            for (String p : props) {
                String key = p.substring(0, p.indexOf(':') + 1);
                jad.removeIf(l -> l.startsWith(key));
                jad.add(p);
            }
            if (jadFile == null) (jadFile = Files.createTempFile("phone", ".jad")).toFile().deleteOnExit();
            Files.write(jadFile, jad, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot write a descriptor from " + JAD.toAbsolutePath(), e);
        }
        if (emulator == null) boot(); else PHONE.stop();
        emulator.getRecordStoreManager().deleteStores();
        return PHONE.launch();
    }

    /** Builds the emulator as org.microemu.app.Headless does, with our options. */
    private static void boot() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            boolean app = false; // emulator-only ones (a late repaint while MIDlets switch) are not kept
            for (StackTraceElement f : e.getStackTrace()) app |= !f.getClassName().matches("(java|javax|jdk|sun|org\\.microemu)\\..*");
            if (app) uncaught.add(e);
            System.err.println("Phone: uncaught on " + t.getName() + (app ? "" : " (emulator only, ignored)"));
            e.printStackTrace();
        });
        Message.addListener((level, title, text, t) -> {
            if (level == Message.ERROR) startErrors.add(title + ": " + text + (t == null ? "" : " (" + t + ")"));
        });
        emulator = new Common(new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        emulator.initParams(new ArrayList<>(List.of("--rms", "memory", "--usesystemclassloader", "--propertiesjad", jadFile.toString(), MIDLET)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    private Phone launch() {
        startErrors.clear();
        emulator.initMIDlet(true); // reloads the descriptor, destroys what runs, runs startApp on this thread
        if (!startErrors.isEmpty() || !running()) throw new AssertionError("MIDlet did not start: " + startErrors);
        return this;
    }

    /** Ends the MIDlet as the phone does (destroyApp(true)) unless it ended itself, and starts it again; RMS is kept. */
    public Phone restart() {
        stop();
        return launch();
    }

    /** Ends the MIDlet with destroyApp(true) unless it has already ended itself (e.g. by Quit). */
    public void stop() {
        if (!running()) return;
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        try {
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
            field(MIDlet.class, "destroyed").set(m, true); // so the next launch does not destroy it again
        } catch (Exception e) {
            throw new AssertionError("destroyApp failed", e);
        }
    }

    /** True while the MIDlet is started and not destroyed (after its own Quit, the emulator's launcher shows). */
    public boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        try { return m != null && m.getClass().getName().equals(MIDLET) && !field(MIDlet.class, "destroyed").getBoolean(m); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** The MIDlet instance that runs (or last ran). */
    public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    /** Exceptions through app code that escaped any thread (app workers, the emulator's event thread) in this JVM. */
    public List<Throwable> uncaught() { return uncaught; }

    // ---- what the screen shows ----

    /** The current screen, once queued screen changes are done and it stayed the same for a moment. */
    public Displayable current() { return waitFor(d -> true); }

    /** Waits until the current screen is stable and satisfies the condition; fails after timeoutMillis. */
    public Displayable waitFor(Predicate<Displayable> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Displayable last = null;
        while (System.currentTimeMillis() < end) {
            drain();
            Displayable d = display().getCurrent();
            if (d != null && d == last && condition.test(d)) return d;
            last = d;
            sleep(60);
        }
        throw new AssertionError("timed out waiting for a screen; now " + describe() + "; uncaught " + uncaught);
    }

    public Displayable waitForTitle(String title) { return waitFor(d -> title.equals(d.getTitle())); }

    /** Waits for a screen of that class and returns it, e.g. a Canvas whose fields a test reads. */
    public <T extends Displayable> T screen(Class<T> type) { return type.cast(waitFor(type::isInstance)); }

    public String title() { return current().getTitle(); }

    /** Labels of the commands the current screen carries. */
    public List<String> commands() { return labels(current()); }

    /** The current screen's Command with that label (short or long). */
    public Command command(String label) { return command(current(), label); }

    /** One line per thing shown: Form item labels, texts, field strings, "[image]"/"[no image]", gauges, choices; List entries. */
    public List<String> lines() { return lines(current()); }

    /** {@link #lines()} joined with newlines. */
    public String text() { return String.join("\n", lines()); }

    /** The string in the current Form's TextField with that label. */
    public String field(String label) { return textField(screen(Form.class), label).getString(); }

    /** Class, title, commands and lines of the current screen, for messages. */
    public static String describe() {
        Displayable d;
        try { d = display().getCurrent(); } catch (AssertionError e) { return e.getMessage(); }
        return d == null ? "no screen" : d.getClass().getSimpleName() + " '" + d.getTitle() + "' commands " + labels(d) + " showing " + lines(d);
    }

    // ---- input ----

    /** Presses the soft key of the current screen's command with that label; returns once it is handled. */
    public void press(String label) {
        Displayable d = current();
        Command c = command(d, label);
        onInput(() -> displayAccess().commandAction(c, d));
        drain();
    }

    /** Highlights entry index of the current List and presses FIRE (an IMPLICIT List fires its select command). */
    public void select(int index) {
        javax.microedition.lcdui.List l = screen(javax.microedition.lcdui.List.class);
        if (index < 0 || index >= l.size()) throw new AssertionError("no entry " + index + " on " + describe());
        onInput(() -> l.setSelectedIndex(index, true));
        key(Canvas.FIRE);
    }

    /** Selects the List entry that shows exactly that text. */
    public void select(String entry) {
        int i = lines(screen(javax.microedition.lcdui.List.class)).indexOf(entry);
        if (i < 0) throw new AssertionError("no entry '" + entry + "' on " + describe());
        select(i);
    }

    /** Presses and releases the key of a game action (Canvas.FIRE, Canvas.DOWN, ...) on the current screen. */
    public void key(int gameAction) {
        current();
        int code = DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
        onInput(() -> { displayAccess().keyPressed(code); displayAccess().keyReleased(code); });
        drain();
    }

    /** Replaces the text of the current Form's TextField with that label and notifies the Form's ItemStateListener. */
    public void setField(String label, String text) {
        Form f = screen(Form.class);
        TextField tf = textField(f, label);
        onInput(() -> {
            tf.setString(text);
            call(Form.class, f, "fireItemStateListener", new Class<?>[] {Item.class}, tf);
        });
    }

    // ---- inside ----

    private static List<String> lines(Displayable d) {
        List<String> out = new ArrayList<>();
        if (d instanceof Form f) {
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                add(out, it.getLabel());
                if (it instanceof StringItem s) add(out, s.getText());
                else if (it instanceof TextField t) add(out, t.getString());
                else if (it instanceof ImageItem im) {
                    out.add(im.getImage() == null ? "[no image]" : "[image]");
                    add(out, im.getAltText());
                } else if (it instanceof Gauge g) out.add("[gauge " + g.getValue() + "/" + g.getMaxValue() + "]");
                else if (it instanceof ChoiceGroup c) for (int j = 0; j < c.size(); j++) out.add(c.getString(j));
            }
        } else if (d instanceof javax.microedition.lcdui.List l) {
            for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
        } else if (d instanceof TextBox t) add(out, t.getString());
        else if (d instanceof Alert a) add(out, a.getString());
        return out;
    }

    private static void add(List<String> out, String s) { if (s != null && !s.isEmpty()) out.add(s); }

    private static TextField textField(Form f, String label) {
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof TextField t && label.equals(t.getLabel())) return t;
        throw new AssertionError("no text field '" + label + "' on " + describe());
    }

    @SuppressWarnings("unchecked") // Displayable.getCommands() is package-private in MicroEmulator
    private static List<Command> commandsOf(Displayable d) {
        return new ArrayList<>((Vector<Command>) call(Displayable.class, d, "getCommands", new Class<?>[0]));
    }

    private static List<String> labels(Displayable d) {
        List<String> out = new ArrayList<>();
        for (Command c : commandsOf(d)) out.add(c.getLabel());
        return out;
    }

    private static Command command(Displayable d, String label) {
        for (Command c : commandsOf(d)) if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) return c;
        throw new AssertionError("no command '" + label + "' on " + describe());
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        if (a == null || a.getDisplayAccess() == null) throw new AssertionError("no MIDlet is showing anything");
        return a.getDisplayAccess();
    }

    private static Display display() { return displayAccess().getDisplay(); }

    /** Runs r on the AWT event thread and waits for it, rethrowing what it threw. */
    private static void onInput(Runnable r) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        EventQueue.invokeLater(() -> {
            try { r.run(); done.complete(null); } catch (Throwable t) { done.completeExceptionally(t); }
        });
        try {
            done.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException x) throw x;
            if (e.getCause() instanceof Error x) throw x;
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new AssertionError("input still being handled after " + timeoutMillis + " ms; now " + describe(), e);
        }
    }

    /** Waits until the emulator's event thread has done what was queued so far (screen changes, keys). */
    private static void drain() {
        CountDownLatch latch = new CountDownLatch(1);
        display().callSerially(latch::countDown);
        try { latch.await(timeoutMillis, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private static Object call(Class<?> c, Object o, String name, Class<?>[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(o, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException x ? x : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
