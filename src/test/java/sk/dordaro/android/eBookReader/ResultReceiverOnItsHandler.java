package sk.dordaro.android.eBookReader;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Test host: ResultReceiver.send runs Android's own code, which hands the result to the receiver's Handler (a
 * screen's main thread). Robolectric's default shadow calls onReceiveResult on the sending thread instead, where a
 * library screen that shows the Worker's progress may not touch its views, and the Worker's thread died of it.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverOnItsHandler {
}
