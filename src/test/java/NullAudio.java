/*
 * Supplies one mixer, made as a dynamic proxy, whose only output line is also a proxy. The line
 * accepts whatever format it is opened with and always reports 4096 bytes of buffer and free
 * space. Each write sleeps about as long as its bytes would take to play and then counts them all
 * as written. Any method not handled returns false when its return type is boolean and null
 * otherwise, so calls such as start or close do nothing.
 */
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound card: a mixer whose output line takes sound at its real rate and drops it. With it the
 * JDK's MIDI synthesizer opens on a machine with no audio device, so the emulator's players read their MIDI files.
 */
public final class NullAudio extends MixerProvider {
	/**
	 * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("null", "tests", "drops all sound", "1") {};
	/**
	 * 44100 Hz, 16-bit, two channels, signed, little-endian.
	 */
	private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

	@Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

	@Override public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (mixer, m, args) -> {
			switch (m.getName()) {
				case "getMixerInfo": return INFO;
				case "getSourceLineInfo": return args == null ? new Line.Info[] {LINE} : new Line.Info[] {LINE};
				case "getTargetLineInfo": return new Line.Info[0];
				// Yes for any request whose line class is SourceDataLine or one of its supertypes,
				// such as Line or DataLine.
				case "isLineSupported": return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
				case "getLine": return line();
				// -1 is AudioSystem.NOT_SPECIFIED: no limit on lines.
				case "getMaxLines": return -1;
				case "getLineInfo": return new Line.Info(Mixer.class);
				default: return m.getReturnType() == boolean.class ? false : null;
			}
		});
	}

	private static SourceDataLine line() {
		// A one-element array, so the handler can replace the format when the line is opened.
		AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
		return (SourceDataLine) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, (l, m, args) -> {
			switch (m.getName()) {
				case "open": if (args != null && args.length > 0) format[0] = (AudioFormat) args[0]; return null;
				case "getFormat": return format[0];
				case "getLineInfo": return LINE;
				case "getBufferSize": case "available": return 4096;
				// args[2] is the length in bytes. Writing 4096 bytes at 44100 frames per second
				// and 4 bytes per frame gives 4096 * 1000 / 176400 = 23, plus 1, so 24 ms. The
				// writer is thereby held to real-time speed.
				case "write": Thread.sleep((long) ((Integer) args[2] * 1000 / (format[0].getFrameRate() * format[0].getFrameSize())) + 1); return args[2];
				case "isOpen": case "isActive": case "isRunning": return true;
				// The (Object) casts keep the int 0 from being widened to long by the conditional.
				// Each method then gets a boxed value of its own return type.
				case "getFramePosition": case "getLongFramePosition": case "getMicrosecondPosition": return m.getReturnType() == int.class ? (Object) 0 : (Object) 0L;
				case "getLevel": return 0f;
				default: return m.getReturnType() == boolean.class ? false : null;
			}
		});
	}
}
