package sk.dordaro.android.eBookReader.model;

/**
 * A stored push notification: its name (the time stamp it was saved under) and its message.
 */
public class Notification {

	private final String name;

	private final String message;

	public Notification(String name, String message) {
		this.name = name;
		this.message = message;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}
}
