/*
 * Process-wide MessageBus whose messages wrap a single MediaEntry in a MediaItemHolder for
 * subscribers to read.
 */
package unnamed;

public class MediaBus {
	private static MessageBus bus = new MessageBus();

	public static MessageBus getBus(){
		return bus;
	}

	public static class MediaItemHolder{
		private MediaEntry item;
		public MediaItemHolder(MediaEntry i){
			item = i;
		}
		public MediaEntry getItem(){
			return item;
		}
	}
}
