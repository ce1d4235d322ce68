package nl.milavel.rme.common;

public class Env {
	/**
	 * Environment State.
	 */
	public enum State {
		/** Local system. */
		LOCAL,
		/** Test system. */
		TEST,
		/** Staging system. */
		STAGING,
		/** Production system. */
		PRODUCTION
	}

	/**
	 * Fixed at build time, so isLocal always answers true until this constant is changed.
	 */
	private static final State STATE = Env.State.LOCAL;

	/**
	 * Are we on a Local environment?
	 * 
	 * @return If <b>true</b>, purely local
	 */
	public static boolean isLocal() {
		if (STATE == Env.State.LOCAL) {
			return true;
		}
		return false;
	}
}
