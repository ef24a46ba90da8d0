/*
 * Handles a click on the connection-request dialog. It stops any pending connect thread, stores an
 * answer under CONNECT_STATUS, sends the same answer in a packet with code 1210, and closes the
 * dialog. Action 0 answers -1 and every other action answers 0.
 */
package app.ui.clicklisteners;

import android.view.View;

import com.lornevan.totalcontrol.activity.dialog.ConnectRequest;

import app.model.Packet;

public final class ConnectRequestClickListener implements View.OnClickListener {
    private final int action;

    private final ConnectRequest request;

    public ConnectRequestClickListener(final ConnectRequest request, final int action) {
        this.action = action;

        this.request = request;
    }

    @Override
    public void onClick(final View v) {
        final int action = this.action;
        final ConnectRequest request = this.request;

        // Both branches run the same steps in the same order and differ only in the value, so a
        // change to one should be matched in the other.
        switch (action) {
            case 0:
                Thread thread = request.connectThread;
                if (thread != null) {
                    try {
                        thread.interrupt();
                    } catch (Exception e) {
                    }
                    // Clearing the field after the interrupt means a repeated click finds no
                    // thread and skips straight to the status update.
                    request.connectThread = null;
                }
                // commit() writes synchronously, so the status is stored before the packet is sent
                // and before the dialog finishes.
                request.app.prefs.edit().putInt("CONNECT_STATUS", -1).commit();
                request.app.sendSocketCommand(new Packet(null, 1210, -1));
                request.finish();
                break;
            default:
                thread = request.connectThread;
                if (thread != null) {
                    try {
                        thread.interrupt();
                    } catch (Exception e) {
                    }
                    request.connectThread = null;
                }
                request.app.prefs.edit().putInt("CONNECT_STATUS", 0).commit();
                request.app.sendSocketCommand(new Packet(null, 1210, 0));
                request.finish();
        }
    }
}
