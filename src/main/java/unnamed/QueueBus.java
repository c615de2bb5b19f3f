/*
 * Process-wide MessageBus for queue changes; QueueDialog posts QueueChangedEvent after switching
 * the repeat mode.
 */
package unnamed;

public class QueueBus {
	private static MessageBus bus = new MessageBus();

	public static MessageBus getBus() {
		return bus;
	}

	public static class QueueChangedEvent {

	}
}
