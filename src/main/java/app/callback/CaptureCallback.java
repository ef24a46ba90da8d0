package app.callback;

import app.model.Packet;

/** Receives a screenshot taken for a request: the image format, the request and the image bytes. */
public interface CaptureCallback {
    void outputData(int reserved, Packet request, byte[] data);
}
