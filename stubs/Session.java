/*
 * Stand-in for the sign-in service that the message screen talks to. The
 * service is not rebuilt. Declared for the message-screen issue.
 */
public final class Session {

	public boolean isReady() {
		return false;
	}

	public String getPrimaryText() {
		return null;
	}

	public String getSecondaryText() {
		return null;
	}

	public AnimationPlayer getAnimation() {
		return null;
	}
}
