/*
 * Process-wide MessageBus for playback changes, using an empty event type as its message.
 */
package unnamed;

public class PlaybackBus {
	private static MessageBus bus = new MessageBus();

	public static MessageBus getBus() {
		return bus;
	}

	public static class PlaybackChangedEvent {

	}
}
