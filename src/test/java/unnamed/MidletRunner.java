/*
 * Runs each method of a JUnit 4 test class in a headless emulator, inside a class loader of its
 * own. run starts the emulator once and gives the class a new in-memory record store, and
 * getChildren orders the methods by name. runChild builds a loader, points the emulator's resource
 * loader at it, and runs just that method through a plain inner runner. The loader applies the
 * emulator's instrumentation, then holdCanvasThreads swaps thread creation for HeldThread, which
 * parks threads meant to run a Canvas instead of starting them. Tests reach this runner's static
 * state through startMidlet, isDestroyed and heldLoops.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Runs a plain JUnit 4 test class inside MicroEmulator 2.0.4 without a window. Each test method
 * gets its own MIDletClassLoader over target/classes and target/test-classes, so the test class and
 * the game classes it touches are loaded afresh (fresh statics) and instrumented as the emulator's
 * start command does (getResourceAsStream goes through MIDletResourceLoader). The methods of one
 * class share one in-memory record store and run in name order. A thread whose Runnable is a Canvas
 * (the game's frame loop) is never started: the test drives frames itself (see TestGame).
 * Class-level rules and @BeforeClass run once per method, in that method's loader.
 */
@SuppressWarnings("deprecation")
public class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * Created once per JVM by startEmulator, which treats null as not yet started. TestEmulator
     * hands launcher, properties, resources, context teardown and permissions on to it.
     */
    private static Common common;
    /**
     * Replaced for every test class in run, so the methods of one class see each other's records
     * while the next class starts empty.
     */
    private static RecordStoreManager store;
    /**
     * Set by runChild before each method, and startMidlet loads from it, so startMidlet only
     * serves the method that is running.
     */
    private static MIDletClassLoader loader;
    /**
     * MIDlets that called notifyDestroyed. The list only grows, and every access locks on it.
     */
    private static final List<MIDlet> destroyed = new ArrayList<MIDlet>();
    /**
     * The current method's unstarted Canvas threads, added by HeldThread.start and emptied at the
     * start of each runChild.
     */
    private static final List<Thread> held = new ArrayList<Thread>();

    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Name order lets methods prefixed a1_, a2_, b_ each build on the records the previous one
     * left in the shared store.
     */
    protected List<FrameworkMethod> getChildren() {
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>(super.getChildren());
        methods.sort(Comparator.comparing(FrameworkMethod::getName));
        return methods;
    }

    protected Statement classBlock(RunNotifier notifier) {
        return childrenInvoker(notifier);
    }

    public void run(RunNotifier notifier) {
        startEmulator();
        // New per class, although the emulator is shared by every class in the JVM.
        store = new MemoryRecordStoreManager();
        super.run(notifier);
    }

    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        Description description = describeChild(method);
        if (isIgnored(method)) {
            notifier.fireTestIgnored(description);
            return;
        }
        try {
            // A fresh loader per method gives fresh game statics. MIDletResourceLoader must point
            // at it before any game class loads, because instrumented resource calls go through
            // it.
            loader = newLoader();
            MIDletResourceLoader.classLoader = loader;
            synchronized (held) {
                held.clear();
            }
            // Loading the test class through the loader makes its references to game classes
            // resolve there too; the filter keeps only this method.
            BlockJUnit4ClassRunner inner = new BlockJUnit4ClassRunner(loader.loadClass(getTestClass().getName()));
            inner.filter(Filter.matchMethodDescription(description));
            inner.run(notifier);
        } catch (Throwable e) {
            // A failure to build the loader or load the class is reported against this method, and
            // the next method still runs.
            notifier.fireTestFailure(new Failure(description, e));
        }
    }

    /**
     * Creates and starts the named MIDlet from the current test's loader, as the emulator does:
     * a new MIDlet context on this thread, the class's record store, startApp.
     */
    public static MIDlet startMidlet(String className) throws Exception {
        // Each call starts a new context for the calling thread. Its record store manager is the
        // class's store, as TestEmulator returns it.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        MIDlet midlet = (MIDlet) loader.loadClass(className).getConstructor().newInstance();
        // Must precede startApp: HeadlessContext.getResourceAsStream looks resources up through
        // the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    /** True once the MIDlet called notifyDestroyed. */
    public static boolean isDestroyed(MIDlet midlet) {
        synchronized (destroyed) {
            return destroyed.contains(midlet);
        }
    }

    /** The threads of this test whose Runnable is a Canvas; they were created but not started. */
    public static int heldLoops() {
        synchronized (held) {
            return held.size();
        }
    }

    private static synchronized void startEmulator() {
        if (common != null) {
            return;
        }
        // Set before Common is built, so AWT runs without a screen.
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        Logger.removeAllAppenders();
        final StdOutAppender out = new StdOutAppender();
        // Passes every log event to standard output except the class-loading notices.
        Logger.addAppender(event -> {
            if (!event.getMessage().startsWith("Loading MIDlet class")) {
                out.append(event);
            }
        });
        common = new Common(new HeadlessContext());
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device", "device/device.xml"));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Replaces the emulator that Common registered, so record stores, destruction and platform
        // requests go through TestEmulator.
        MIDletBridge.setMicroEmulator(new TestEmulator());
    }

    private static MIDletClassLoader newLoader() throws Exception {
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        // The parent is the loader of this runner, so JUnit, the emulator and this runner's
        // statics come from there.
        MIDletClassLoader l = new Loader(MidletRunner.class.getClassLoader());
        l.configure(config, true);
        // testClasses is where this runner was loaded from. Its sibling "classes" holds the game
        // and is added before the test classes.
        File testClasses = new File(MidletRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        l.addURL(new File(testClasses.getParentFile(), "classes").toURI().toURL());
        l.addURL(testClasses.toURI().toURL());
        return l;
    }

    /** Child-first for the game's and the tests' classes; this runner and the libraries come from the parent. */
    private static class Loader extends MIDletClassLoader {
        private final InstrumentationConfig config = new InstrumentationConfig();

        Loader(ClassLoader parent) {
            super(parent);
            config.setEnhanceThreadCreation(true);
        }

        protected Class findClass(String name) throws ClassNotFoundException {
            // The runner and its nested classes, HeldThread among them, are never defined here.
            // This keeps HeldThread.start adding to the same held list the runner reads.
            URL url = name.startsWith(MidletRunner.class.getName()) ? null : findResource(getClassResourceName(name));
            // Classes that the emulator's config assigns to the parent are refused here as well.
            if (url == null || classLoadByParent(name)) {
                throw new ClassNotFoundException(name);
            }
            try {
                InputStream in = url.openStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the whole class file; read returns -1 at its end.
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                in.close();
                byte[] code = out.toByteArray();
                try {
                    // Order matters: the emulator's pass first turns new Thread into MIDletThread,
                    // which holdCanvasThreads then replaces. In the other order, nothing would
                    // match.
                    code = holdCanvasThreads(ClassPreprocessor.instrument(new ByteArrayInputStream(code), config));
                } catch (RuntimeException e) {
                    // The emulator's ASM cannot read invokedynamic (lambdas): such a class stays as compiled.
                    System.err.println("MidletRunner: " + name + " not instrumented: " + e);
                }
                // If instrumentation threw, the unchanged bytes are defined and no thread is held.
                return defineClass(name, code, 0, code.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** Rewrites "new Thread(...)" (already turned into MIDletThread by the emulator) into HeldThread. */
    static byte[] holdCanvasThreads(byte[] code) {
        final String from = MIDletThread.class.getName().replace('.', '/');
        final String to = HeldThread.class.getName().replace('.', '/');
        // Flags 0 keep the stack sizes read from the class; only class names in NEW and
        // constructor calls change, which leaves them as they were.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(code).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return new MethodAdapter(super.visitMethod(access, name, desc, signature, exceptions)) {
                    // Counts rewritten NEWs whose constructor call is still to come, per method. A
                    // MIDletThread constructor call with no rewritten NEW pending, such as a
                    // subclass's super call, keeps its owner.
                    private int news;

                    public void visitTypeInsn(int opcode, String type) {
                        if (opcode == Opcodes.NEW && type.equals(from)) {
                            news++;
                            type = to;
                        }
                        super.visitTypeInsn(opcode, type);
                    }

                    public void visitMethodInsn(int opcode, String owner, String mname, String mdesc) {
                        // The owner changes along with the pending NEW, so the object is built by
                        // a HeldThread constructor.
                        if (opcode == Opcodes.INVOKESPECIAL && owner.equals(from) && mname.equals("<init>") && news > 0) {
                            news--;
                            owner = to;
                        }
                        super.visitMethodInsn(opcode, owner, mname, mdesc);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /** A MIDlet thread that does not start when its Runnable is a Canvas. */
    public static class HeldThread extends MIDletThread {
        /**
         * Null for the constructors without a Runnable, so those threads always start.
         */
        private final Runnable target;

        public HeldThread() {
            target = null;
        }

        public HeldThread(String name) {
            super(name);
            target = null;
        }

        /**
         * Each constructor takes the same parameters as a MIDletThread one, so a rewritten call
         * finds a constructor with its descriptor.
         */
        public HeldThread(Runnable target) {
            super(target);
            this.target = target;
        }

        public HeldThread(Runnable target, String name) {
            super(target, name);
            this.target = target;
        }

        public synchronized void start() {
            // A Canvas target is the game's frame loop. It is parked in held for heldLoops and
            // never runs, which leaves frames to the test.
            if (target instanceof Canvas) {
                synchronized (held) {
                    held.add(this);
                }
                return;
            }
            super.start();
        }
    }

    /** The emulator as the tests see it: the test's record store; a destroyed MIDlet is recorded, no launcher starts. */
    private static class TestEmulator implements MicroEmulator {
        public RecordStoreManager getRecordStoreManager() {
            // The current class's store, replaced by run for each class.
            return store;
        }

        public Launcher getLauncher() {
            return common.getLauncher();
        }

        public String getAppProperty(String key) {
            return common.getAppProperty(key);
        }

        public InputStream getResourceAsStream(String name) {
            return common.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            // Recorded before destroyApp, so isDestroyed is true even when destroyApp throws. The
            // checked exception is rethrown unchecked.
            synchronized (destroyed) {
                destroyed.add(context.getMIDlet());
            }
            try {
                context.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void destroyMIDletContext(MIDletContext context) {
            common.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return common.checkPermission(permission);
        }

        public boolean platformRequest(String url) {
            // The MIDlet is always told its request was not handled.
            return false;
        }
    }

    /** Like the emulator's Headless context, but nothing is ever painted to a display. */
    private static class HeadlessContext implements EmulatorContext {
        /**
         * Listeners are dropped, no display image exists and repaint requests do nothing, so
         * nothing is painted to a screen.
         */
        private final DisplayComponent display = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public MutableImage getDisplayImage() {
                return null;
            }

            public void repaintRequest(int x, int y, int width, int height) {
            }
        };
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return display;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            // Resolved through the current MIDlet's class, so resources come from the loader that
            // defined that MIDlet.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
