/*
 * Declares recording callbacks for start, finish, VU-meter percentage and error on top of the
 * React Native device event emitter.
 */
package com.ixnotec.vb.voiceid.recorder;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public interface AudioManager extends DeviceEventManagerModule.RCTDeviceEventEmitter {
	public void sendEventOnStarted();
	public void sendEventOnFinished();
	public void sendEventOnUpdateVUMeter(Double percent);
	public void sendEventOnError(Error error);
}
