/*
 * Same dispatch as the plain PADDING interface, for listeners of the MainThread-suffixed callback;
 * the shown code does no thread switching itself, it only casts each element and calls it with
 * itself.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;

public interface $EventCall_TextDesignLayerSettings_PADDING_MainThread<T> {
	void $callEvent_TextDesignLayerSettings_PADDING_MainThread(T data);

	EventCall CALL_INTERFACE = new EventCall() {
		@Override
		public void call(Iterable<Object> events) {
			for (Object data : events) {
				(($EventCall_TextDesignLayerSettings_PADDING_MainThread) data).$callEvent_TextDesignLayerSettings_PADDING_MainThread(data);
			}
		}
	};
}
