package unnamed;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet in MicroEmulator, in this JVM and headless, and drives it like a user.
 * One emulator per JVM (surefire forks one per test class). Input (commands, keys, typing) is
 * delivered on the AWT event thread, the thread MicroEmulator's own key handling runs on; List
 * FIRE and Canvas keys go on from there to the emulator's event thread, as with a real key.
 */
public final class Phone {
    public static final String MIDLET = "ellarel.MainMIDlet";
    public static final Path JAD = Paths.get("src/main/jad/mail.jad");
    /** How long waits, commands and keys may take before the test fails. */
    public static long timeoutMillis = 10_000;

    private static Common emulator;
    private static Path jadFile;
    private static final List<String> startErrors = new CopyOnWriteArrayList<>();
    private static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private static final Phone PHONE = new Phone();

    private Phone() {}

    /** A fresh phone: empty RMS, descriptor {@link #JAD} with Mail-Server/Mail-Proxy on the port, "Name: value" overrides; MIDlet started. */
    public static Phone start(int gatewayPort, String... properties) {
        List<String> props = new ArrayList<>(List.of("Mail-Server: 127.0.0.1:" + gatewayPort,
                "Mail-Proxy: http://127.0.0.1:" + gatewayPort));
        props.addAll(List.of(properties));
        try {
            List<String> jad = new ArrayList<>(Files.readAllLines(JAD, StandardCharsets.UTF_8));
            for (String p : props) {
                String key = p.substring(0, p.indexOf(':') + 1);
                jad.removeIf(l -> l.startsWith(key));
                jad.add(p);
            }
            if (jadFile == null) {
                jadFile = Files.createTempFile("phone", ".jad");
                jadFile.toFile().deleteOnExit();
            }
            Files.write(jadFile, jad, StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot write descriptor from " + JAD.toAbsolutePath(), e);
        }
        if (emulator == null) boot(); else PHONE.stop();
        emulator.getRecordStoreManager().deleteStores();
        return PHONE.launch();
    }

    private static void boot() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            boolean app = false; // emulator-only ones (a late repaint during a MIDlet switch) are not kept
            for (StackTraceElement f : e.getStackTrace())
                app |= !f.getClassName().matches("(java|javax|jdk|sun|org\\.microemu)\\..*");
            if (app) uncaught.add(e);
            System.err.println("Phone: uncaught on " + t.getName() + (app ? "" : " (in the emulator only, ignored)"));
            e.printStackTrace();
        });
        Message.addListener((level, title, text, t) -> {
            if (level == Message.ERROR) startErrors.add(title + ": " + text + (t == null ? "" : " (" + t + ")"));
        });
        emulator = new Common(new EmulatorContext() { // what org.microemu.app.Headless builds
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        });
        List<String> args = new ArrayList<>(List.of("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", jadFile.toString(), MIDLET));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    private Phone launch() {
        startErrors.clear();
        emulator.initMIDlet(true); // destroys whatever runs, then runs startApp on this thread
        if (!startErrors.isEmpty() || !running()) throw new AssertionError("MIDlet did not start: " + startErrors);
        return this;
    }

    /** Ends the MIDlet as the phone does (destroyApp(true)) and starts it again; RMS is kept. */
    public Phone restart() {
        stop();
        return launch();
    }

    /** Ends the MIDlet with destroyApp(true) unless it has already ended itself (e.g. Quit). */
    public void stop() {
        if (!running()) return;
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        try {
            MIDletBridge.getMIDletAccess(m).destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError("destroyApp failed", e);
        }
        set(MIDlet.class, m, "destroyed", true); // so the next launch does not destroy it again
    }

    /** True while the MIDlet is started and has not been destroyed (after Quit the launcher shows). */
    public boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals(MIDLET) && !(Boolean) get(MIDlet.class, m, "destroyed");
    }

    /** The MIDlet instance that is running (or last ran). */
    public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    /** Exceptions from app code that escaped any thread (app workers, emulator event thread) in this JVM. */
    public List<Throwable> uncaught() { return uncaught; }

    // ---- screens ----

    /** The current screen once pending screen changes are done and it stayed the same for a moment. */
    public Displayable current() { return waitFor(d -> true); }

    /** Waits until the current screen satisfies the condition (and is stable), else fails. */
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
        throw new AssertionError("timed out waiting for screen; now " + describe() + "; uncaught " + uncaught);
    }

    public Displayable waitForTitle(String title) { return waitFor(d -> title.equals(d.getTitle())); }

    /** Waits for a screen of that class and returns it, e.g. a Canvas to read its fields. */
    public <T extends Displayable> T screen(Class<T> type) { return type.cast(waitFor(type::isInstance)); }

    public String title() { return current().getTitle(); }

    /** Labels of the commands the current screen carries. */
    public List<String> commands() {
        List<String> out = new ArrayList<>();
        for (Command c : commandsOf(current())) out.add(c.getLabel());
        return out;
    }

    /** The current screen's Command with that label (short or long). */
    public Command command(String label) { return command(current(), label); }

    private static Command command(Displayable d, String label) {
        for (Command c : commandsOf(d))
            if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) return c;
        throw new AssertionError("no command '" + label + "' on " + describe());
    }

    /** One line per thing shown: Form item labels, texts, field strings, "[image]"/"[no image]", gauges; List entries. */
    public List<String> lines() { return lines(current()); }

    private static List<String> lines(Displayable d) {
        List<String> out = new ArrayList<>();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                add(out, it.getLabel());
                if (it instanceof StringItem) add(out, ((StringItem) it).getText());
                else if (it instanceof TextField) add(out, ((TextField) it).getString());
                else if (it instanceof ImageItem) {
                    ImageItem im = (ImageItem) it;
                    out.add(im.getImage() == null ? "[no image]" : "[image]");
                    add(out, im.getAltText());
                } else if (it instanceof Gauge) out.add("[gauge " + ((Gauge) it).getValue() + "/" + ((Gauge) it).getMaxValue() + "]");
                else if (it instanceof ChoiceGroup) for (int j = 0; j < ((ChoiceGroup) it).size(); j++) out.add(((ChoiceGroup) it).getString(j));
            }
        } else if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < l.size(); i++) out.add(l.getString(i));
        } else if (d instanceof TextBox) add(out, ((TextBox) d).getString());
        else if (d instanceof Alert) add(out, ((Alert) d).getString());
        return out;
    }

    /** {@link #lines()} joined with newlines. */
    public String text() { return String.join("\n", lines()); }

    /** The string of the current Form's TextField with that label. */
    public String field(String label) { return textField(label).getString(); }

    // ---- input ----

    /** Presses the soft key of the current screen's command with that label and waits until it is handled. */
    public void press(String label) {
        Displayable d = current();
        Command c = command(d, label);
        onInput(() -> displayAccess().commandAction(c, d));
        drain();
    }

    /** Highlights entry index of the current List and presses FIRE (IMPLICIT lists fire their select command). */
    public void select(int index) {
        javax.microedition.lcdui.List l = screen(javax.microedition.lcdui.List.class);
        if (index < 0 || index >= l.size()) throw new AssertionError("no entry " + index + " on " + describe());
        onInput(() -> l.setSelectedIndex(index, true));
        key(Canvas.FIRE);
    }

    /** Selects the List entry showing exactly that text. */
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

    /** Types text into the current Form's TextField with that label (replacing it) and notifies the form's ItemStateListener. */
    public void setField(String label, String text) {
        TextField tf = textField(label);
        Form f = (Form) current();
        onInput(() -> {
            tf.setString(text);
            call(Form.class, f, "fireItemStateListener", new Class<?>[] {Item.class}, tf);
        });
    }

    // ---- internals ----

    private TextField textField(String label) {
        Form f = screen(Form.class);
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof TextField && label.equals(f.get(i).getLabel())) return (TextField) f.get(i);
        throw new AssertionError("no text field '" + label + "' on " + describe());
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        if (a == null || a.getDisplayAccess() == null) throw new AssertionError("no MIDlet is showing anything");
        return a.getDisplayAccess();
    }

    private static Display display() { return displayAccess().getDisplay(); }

    /** Runs on the AWT event thread and waits for it, rethrowing what it threw. */
    private static void onInput(Runnable r) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        EventQueue.invokeLater(() -> {
            try { r.run(); done.complete(null); } catch (Throwable t) { done.completeExceptionally(t); }
        });
        try {
            done.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new AssertionError("input still being handled after " + timeoutMillis + " ms; now " + describe(), e);
        }
    }

    /** Waits until the emulator's event thread has done everything queued so far (screen changes, keys). */
    private static void drain() {
        CountDownLatch latch = new CountDownLatch(1);
        display().callSerially(latch::countDown);
        try { latch.await(timeoutMillis, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<Command> commandsOf(Displayable d) {
        return new ArrayList<>((java.util.Vector<Command>) call(Displayable.class, d, "getCommands", new Class<?>[0]));
    }

    /** Class, title and entries of the current screen, for failure messages. */
    public static String describe() {
        Displayable d;
        try { d = display().getCurrent(); } catch (AssertionError e) { return e.getMessage(); }
        if (d == null) return "no screen";
        List<String> cmds = new ArrayList<>();
        for (Command c : commandsOf(d)) cmds.add(c.getLabel());
        return d.getClass().getSimpleName() + " '" + d.getTitle() + "' commands " + cmds
                + " showing " + lines(d);
    }

    private static void add(List<String> out, String s) { if (s != null && !s.isEmpty()) out.add(s); }

    private static Object call(Class<?> c, Object o, String name, Class<?>[] types, Object... args) {
        try {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(o, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> c, Object o, String name) {
        try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private static void set(Class<?> c, Object o, String name, Object v) {
        try { Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(o, v); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
