/*
 * Stand-in for the sign-in service of the message screen, an outside online
 * service that is not rebuilt. It talks to no server: signIn keeps the name and
 * password in memory and counts as signed in; it has no waiting animation.
 */
public final class Session {

	private String name;
	private String password;

	public boolean isReady() {
		return name != null;
	}

	public void signIn(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getPrimaryText() {
		return name;
	}

	public String getSecondaryText() {
		return password;
	}

	public AnimationPlayer getAnimation() {
		return null;
	}
}
