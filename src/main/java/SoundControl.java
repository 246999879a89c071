public final class SoundControl {

	public static boolean tryPlaySound(int soundId) {
		if (!DCTuxedo.inputReady) {
			Utility.queueSound(soundId, -1);
			System.currentTimeMillis();
			Utility.flushSound();
			return true;
		} else {
			return false;
		}
	}

	public static void setMuted(boolean mute) {
		if (!mute) {
			Utility.enableSound();
		} else {
			Utility.disableSound();
		}
	}

}
