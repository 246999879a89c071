/**
 * play queues and flushes a sound unless DCTuxedo.interrupted is set, and reports whether it did;
 * stop either stops or disables sound.
 */
public final class Sound {

	public static boolean play(int soundId) {
		if (!DCTuxedo.interrupted) {
			Utility.queueSound(soundId, -1);
			System.currentTimeMillis();
			Utility.flushSound();
			return true;
		} else {
			return false;
		}
	}

	public static void stop(boolean mute) {
		if (!mute) {
			Utility.stopSound();
		} else {
			Utility.disableSound();
		}
	}

}
