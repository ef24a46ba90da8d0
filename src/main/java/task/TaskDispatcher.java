package task;

import app.camera.util.BitmapSource;

/** A listener registration: entry.key is the listener, entry.value holds the map it sits in. */
public class TaskDispatcher {
    public final Object lock = new Object();
    public BitmapSource entry;
}
