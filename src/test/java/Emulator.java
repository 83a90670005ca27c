import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game's Midlet in MicroEmulator 2.0.4 without a window (org.microemu.app.Headless) on a 320x240
 * screen and drives it as a user would: keys go through the emulator's input method, so GameCanvas.keyPressed,
 * keyReleased and getKeyStates all see them. One session at a time; start, stop and start again in one JVM is fine.
 *
 * The Midlet runs in MicroEmulator's own MIDletClassLoader, as when a JAD is opened: its classes are instrumented
 * (getResourceAsStream works from any class, even Object) and every session gets fresh statics. So the test's own
 * Midlet/GameView/Game classes are not the running ones: read fields by name with get(). Passing
 * "--usesystemclassloader" to start() loads them through the test's class loader instead (casts then work), but
 * then new Object().getClass().getResourceAsStream("/x.mid") returns null on JDK 9+ (no music).
 */
public final class Emulator {
	/**
	 * Negative so they never meet the positive char codes of letters and digits; button() finds
	 * the phone button whose key code equals these.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static MIDlet midlet;
	private static int frames;              // screens shown so far (guarded by Emulator.class)
	private static BufferedImage lastFrame; // copy of the last screen shown (guarded by Emulator.class)

	/**
	 * Starts the Midlet with its record stores in rmsDir/suite-null/NAME.rs (started by class name, the suite has no
	 * name); start again on the same rmsDir to test a restart. Returns once the Game exists and a screen is shown.
	 */
	public static MIDlet start(File rmsDir, String... extraArgs) {
		// Only one session can run, so a previous one is ended first.
		if (midlet != null) stop();
		rmsDir.mkdirs();
		set(Config.class, "meHome", rmsDir); // the emulator's home, else ~/.microemulator
		File jad = new File(rmsDir, "app.jad"); // app properties: what getAppProperty returns (surefire passes them)
		try (PrintWriter w = new PrintWriter(jad, "UTF-8")) {
			w.println("MIDlet-Name: " + System.getProperty("midlet.name", "Shooter"));
			w.println("MIDlet-Vendor: " + System.getProperty("midlet.vendor", "Shooter"));
			w.println("MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0"));
		} catch (Exception e) { throw new RuntimeException(e); }
		// The class to start, "Midlet", must come after all options, so extraArgs go in before it.
		List<String> args = new ArrayList<>(Arrays.asList("--rms", "file", "--resizableDevice", "320", "240",
				"--propertiesjad", jad.getPath()));
		args.addAll(Arrays.asList(extraArgs));
		args.add("Midlet");
		// Cleared before the start so the wait below does not count screens from the previous
		// session.
		synchronized (Emulator.class) { frames = 0; lastFrame = null; }
		Headless.main(args.toArray(new String[0]));
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null) throw new IllegalStateException("the Midlet did not start");
		// Added only after Headless.main returns, so the first screens may pass unseen; the loop
		// below waits for one that is seen.
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
			BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
			// An RGB copy, so getRGB(x, y) & 0xFFFFFF is the pixel whatever type the emulator's
			// image has.
			BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
			copy.getGraphics().drawImage(src, 0, 0, null);
			// Wakes waitFrames, which waits on the same monitor.
			synchronized (Emulator.class) { lastFrame = copy; frames++; Emulator.class.notifyAll(); }
		});
		long end = System.currentTimeMillis() + 20000;
		while (game() == null || frames() == 0) { // the intro shows before GameView creates the Game
			if (System.currentTimeMillis() > end) throw new IllegalStateException("no Game after 20 s");
			waitMs(20);
		}
		return midlet;
	}

	/** Starts the game on rmsDir and picks language 0 on the first screen: returns on the main menu. */
	public static Object startToMenu(File rmsDir) {
		start(rmsDir);
		until("the language menu", () -> (Integer) get(game(), "gameState") == 0 && (Integer) get(game(), "screen") == 5, 20000);
		tap(FIRE);
		until("the main menu", () -> (Integer) get(game(), "screen") == 0, 5000);
		return game();
	}

	/** From the main menu: Play, waits for stage 1 to load, starts it with the left soft key. */
	public static Object playStage1() {
		Object game = game();
		tap(FIRE);
		until("stage 1 loaded", () -> (Boolean) get(game, "levelLoaded") && (Integer) get(game, "screen") == 20, 20000);
		tap(SOFT_LEFT);
		until("play", () -> (Integer) get(game, "playState") == 1, 5000);
		return game;
	}

	/** Ends the game the way it ends itself (its loop stops and calls destroyApp), then frees the emulator. */
	public static void stop() {
		// Cleared first, so a second stop, or one after a failure below, returns at once.
		MIDlet m = midlet;
		midlet = null;
		if (m == null) return;
		try {
			// get throws IllegalArgumentException if the Midlet has no such field; the catch
			// covers that.
			Thread loop = get(m, "gameThread");
			set(m, "exitRequested", true);
			loop.join(5000);
		} catch (Exception e) { /* no such loop: destroyApp below */ }
		if (MIDletBridge.getCurrentMIDlet() == m) Common.dispose(); // loop dead or stuck: destroyApp(true)
		else DeviceFactory.getDevice().getInputMethod().dispose();
	}

	public static MIDlet midlet() { return midlet; }
	public static GameCanvas view() { return get(midlet, "gameView"); }
	/** The running Game (an Object: its class is the MIDlet class loader's, see above). */
	public static Object game() { return get(view(), "game"); }

	/** Key codes as the game sees them: UP..SOFT_RIGHT above, letters and digits their char codes. */
	public static void press(int keyCode) { input().buttonPressed(button(keyCode), keyChar(keyCode)); }

	/** The emulator delivers a release 50 ms late (it tells repeats from new presses), so this waits 100 ms. */
	public static void release(int keyCode) {
		input().buttonReleased(button(keyCode), keyChar(keyCode));
		waitMs(100);
	}

	/** Press, hold for two frames, release. */
	public static void tap(int keyCode) {
		press(keyCode);
		waitFrames(2);
		release(keyCode);
	}

	private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }
	/**
	 * Phone keys have no character and pass 0.
	 */
	private static char keyChar(int keyCode) { return keyCode < 0 ? 0 : (char) keyCode; }
	private static J2SEButton button(int keyCode) {
		for (Object b : DeviceFactory.getDevice().getButtons())
			if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
		return null; // letters: no phone button, the char code itself is the key code
	}

	public static void waitMs(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** Waits until the game has shown n more screens (flushGraphics calls); fails after n * 1 s + 5 s. */
	public static synchronized void waitFrames(int n) {
		int target = frames + n;
		// 1000L keeps n * 1000 in long arithmetic, so a large n cannot overflow int.
		long end = System.currentTimeMillis() + n * 1000L + 5000;
		try {
			while (frames < target) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new IllegalStateException("no frame for too long: " + frames + " < " + target);
				// wait may return early or on any screen, so the loop checks the count again.
				Emulator.class.wait(left);
			}
		} catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/**
	 * Synchronized so the polling threads see the count the listener thread writes.
	 */
	public static synchronized int frames() { return frames; }

	/** Waits until cond holds; fails with what after ms milliseconds. */
	public static void until(String what, BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms: cond runs at least once, the failure can come up to 20 ms late, and
		// an exception from cond ends the wait.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			waitMs(20);
		}
	}

	/** Calls a method (private too) of the running game, found by name and argument count. */
	public static Object call(Object target, String name, Object... args) {
		// Only methods declared on the target's own class are searched; between two overloads with
		// the same argument count either may be taken.
		for (Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				try { m.setAccessible(true); return m.invoke(target, args); }
				catch (Exception e) { throw new RuntimeException(e); }
		throw new IllegalArgumentException("no method " + name);
	}

	/** The number n of the /n.mid that the game's SoundPlayer last opened (by its program change, 9n % 80), or -1. */
	public static int track() {
		// Example: track 10 gives program 90 % 80 = 10, track 9 gives 81 % 80 = 1; for n below 14
		// the programs are all different.
		Object player = get(get(game(), "soundPlayer"), "player");
		if (player == null) return -1;
		// Only track 0 of the sequence is read, and its first program change decides.
		for (MidiEvent e : iterable(((Sequence) get(player, "sequence")).getTracks()[0]))
			if (e.getMessage() instanceof ShortMessage && ((ShortMessage) e.getMessage()).getCommand() == 0xC0)
				for (int n = 0; n < 14; n++)
					if (n * 9 % 80 == ((ShortMessage) e.getMessage()).getData1()) return n;
		return -1;
	}

	/** Waits until track n is the one last opened. */
	public static void untilTrack(int n) { until("track " + n, () -> track() == n, 5000); }

	/** Whether the last opened track is playing. */
	public static boolean playing() {
		Object player = get(get(game(), "soundPlayer"), "player");
		// getState is called by name because the player's class is the MIDlet class loader's.
		return player != null && (Integer) call(player, "getState") == 400; // Player.STARTED
	}

	private static List<MidiEvent> iterable(Track t) {
		List<MidiEvent> l = new ArrayList<>();
		// Track has no iterator, so its events are copied out by index.
		for (int i = 0; i < t.size(); i++) l.add(t.get(i));
		return l;
	}

	/** A copy of the last screen shown (320x240, RGB); screen().getRGB(x, y) & 0xFFFFFF is a pixel. */
	public static synchronized BufferedImage screen() {
		if (lastFrame == null) throw new IllegalStateException("nothing shown yet");
		// The copy lets the caller draw on it without touching lastFrame.
		BufferedImage copy = new BufferedImage(lastFrame.getWidth(), lastFrame.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(lastFrame, 0, 0, null);
		return copy;
	}

	/** Reads a field of any object (private or inherited), or a static field if target is a Class. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object target, String name) {
		// The cast is unchecked: a wrong T fails with ClassCastException where the caller uses the
		// value.
		try { return (T) field(target, name).get(target); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
	}

	public static void set(Object target, String name, Object value) {
		try { field(target, name).set(target, value); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
	}

	private static Field field(Object target, String name) {
		// Searches from the class up through its superclasses, so a subclass field hides one of
		// the same name above it.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) { f.setAccessible(true); return f; }
		throw new IllegalArgumentException("no field " + name + " in " + target);
	}
}
