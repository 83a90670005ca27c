import javax.microedition.lcdui.Font;

public final class MessageLog {
	private static String[] messages = new String[40];
	private static int[] messageWidths = new int[40];
	private static int head = 39;
	private static int lineChars = 21; // max chars per line
	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static {
		// Asks for the height once at class load, before any message is measured.
		font.getHeight();
	}

	// get and parse one message
	public static void log(String message) {
		// split string into line fragments
		while ( message.length() > lineChars - 1 ) {
			addLine(message.substring(0, lineChars)); // fill lineChars chars
			// subsequent lines are indented
			message = ">" + message.substring(lineChars);
		}
		addLine(message); // add last fragment
	}

	private static void addLine(String message) {
		// Lines fill a 40-slot ring backward from the end, so head always points to the newest
		// line and the oldest is overwritten after 40 lines.
		--head;
		if (head == -1)
			head = 39;

		messages[head] = message;
		messageWidths[head] = font.charsWidth(message.toCharArray(), 0, message.length());
	}
}
