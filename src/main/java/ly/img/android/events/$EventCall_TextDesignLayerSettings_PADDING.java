/*
 * Dispatches PADDING events: CALL_INTERFACE casts each element of the given iterable to this
 * interface and calls its callback, passing the element itself as the argument.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;

public interface $EventCall_TextDesignLayerSettings_PADDING<T> {
	void $callEvent_TextDesignLayerSettings_PADDING(T data);

	EventCall CALL_INTERFACE = new EventCall() {
		@Override
		public void call(Iterable<Object> events) {
			for (Object data : events) {
				(($EventCall_TextDesignLayerSettings_PADDING) data).$callEvent_TextDesignLayerSettings_PADDING(data);
			}
		}
	};
}
