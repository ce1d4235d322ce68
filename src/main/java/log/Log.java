package log;

/**
 * Plain logging: one line per message on standard out, led by its level.
 */
public class Log {
	public static void info(String message) {
		print("INFO", message);
	}

	public static void warn(String message) {
		print("WARN", message);
	}

	public static void debug(String message) {
		print("DEBUG", message);
	}

	private static void print(String level, String message) {
		System.out.println(level + " " + message);
	}
}
