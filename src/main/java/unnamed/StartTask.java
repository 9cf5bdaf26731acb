/*
 * Runnable that loads the owner's reader from the MIDlet instance, printing any exception instead
 * of rethrowing it.
 */
package unnamed;

import main.TemplateMIDlet;

final class StartTask implements Runnable {
	private Game owner;

	StartTask(Game game) {
		owner = game;
	}

	public final void run() {
		try {
			((ByteReader) owner.reader).load(TemplateMIDlet.instance);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
