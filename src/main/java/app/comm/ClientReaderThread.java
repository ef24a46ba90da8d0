package app.comm;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.audio.AudioRecorderThread2;
import app.config.RuntimeConfig;
import app.device.ScreenCapture;
import app.input.InputCompat;
import app.model.Packet;

import com.lornevan.totalcontrol.ap.service.SigmaIME;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public final class ClientReaderThread extends Thread {
    ///
    /// Reads the messages of a client channel:
    /// kind 0 serves the AAI for a TcpComServer,
    /// any other kind reads the control messages of an AudioRecorderThread2.
    ///
    public final int kind;
    public final Thread owner;

    public SocketChannel socket;

    public ClientReaderThread(final Thread owner, final SocketChannel socket, final int kind)
    {
        super();
        this.kind = kind;
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public void run()
    {
        switch (kind)
        {
            case 0:
                Packet commandMessage = null;
                final TcpComServer tcpComServer = (TcpComServer) owner;
                final MaApplication app = tcpComServer.app;
                // kind = 0: maintenance for the AAI
            {
                while (null != socket)
                {
                    try
                    {
                        commandMessage = InputCompat.readPacket("ThreadTCPServerComWithAAI", socket);
                    }
                    catch (Exception e2)
                    {
                        break;
                    }

                    if (RuntimeConfig.debugEnabled)
                    {
                        Log.w("ThreadTCPServerComWithAAI", "receive command from AAI: " + commandMessage.command);
                    }
                    try
                    {
                        switch (commandMessage.command)
                        {
                            default:
                            {
                                Log.e("ThreadTCPServerComWithAAI", "### unknown: " + commandMessage);
                                continue;
                            }
                            case 3:
                            {
                                final Intent sigmaIme = MaApplication.registerReceiverCompat(app, null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                                int value = -1;
                                if (sigmaIme != null)
                                {
                                    value = sigmaIme.getIntExtra("level", -1);
                                }
                                int scale = -1;
                                if (sigmaIme != null)
                                {
                                    scale = sigmaIme.getIntExtra("scale", -1);
                                }
                                final double value2 = value / (double) scale;
                                final JSONObject jsonObject = new JSONObject();
                                jsonObject.put("battery_property_capacity", (int) (value2 * 100.0));
                                tcpComServer.sendEncodedString(4, jsonObject.toString());
                                continue;
                            }
                            case 1:
                            {
                                final JSONObject jsonObject2 = new JSONObject();
                                jsonObject2.put("is_show", SigmaIME.isShown);
                                jsonObject2.put("ime_action", SigmaIME.imeAction);
                                tcpComServer.sendEncodedString(2, jsonObject2.toString());
                                continue;
                            }
                            case 5:
                            {
                                final JSONObject componentInfo2 = TcpComServer.saveJsonMessage(commandMessage);
                                if (componentInfo2 == null)
                                {
                                    final Intent changedIntent = new Intent("sigma.ime.text");
                                    changedIntent.setPackage(app.getPackageName());
                                    changedIntent.putExtra("ime.key", "\n");
                                    app.sendBroadcast(changedIntent);
                                }
                                continue;
                            }
                            case 10:
                            {
                                boolean active = true;
                                if (commandMessage.subReserved != 1)
                                {
                                    active = false;
                                }
                                tcpComServer.active = active;
                                continue;
                            }
                            case 11:
                            {
                                (new ScreenCapture(app, commandMessage, tcpComServer)).start2();
                                continue;
                            }
                            case 13:
                            {
                                tcpComServer.state = commandMessage.subReserved;
                                Log.i("ThreadTCPServerComWithAAI", "is send clipboard content: " + tcpComServer.state);
                                continue;
                            }
                            case 6:
                            {
                                continue;
                            }
                            case 8:
                            {
                                tcpComServer.pendingCount = commandMessage.subReserved;
                                continue;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("ThreadTCPServerComWithAAI", commandMessage + ":", e);
                    }
                }//while
                if (null != socket)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e4)
                    {
                        e4.printStackTrace();
                    } finally
                    {
                        socket = null;
                    }
                }
                tcpComServer.state = 1;
                tcpComServer.pendingCount = 0;
                tcpComServer.active = false;
                Log.i("ThreadTCPServerComWithAAI", "###" + ClientReaderThread.class.getName() + " exit.");
                break;
            }
            default:
            {
                try
                {
                    while (!((AudioRecorderThread2) owner).exiting && !isInterrupted()) {
                        final byte[] readBuff = ((AudioRecorderThread2) owner).readRequest(socket);
                        if (readBuff == null) {
                            Log.e("AudioRecorderThread", "###read data is null");
                        } else {
                            final JSONObject jsonObject2 = new JSONObject(new String(readBuff));
                            Log.i("AudioRecorderThread", "received message: " + jsonObject2);
                            if (jsonObject2.has("audio_recoder")) {
                                ((AudioRecorderThread2) owner).recording = jsonObject2.getBoolean("audio_recoder");

                                ((AudioRecorderThread2) this.owner).reconnecting = ((AudioRecorderThread2) this.owner).recording;
                            }
                            else if (jsonObject2.has("recorder_model"))
                            {
                                synchronized (((AudioRecorderThread2) owner).connectLock) {
                                    ((AudioRecorderThread2) owner).sessionIndex = jsonObject2.getInt("recorder_model");
                                    ((AudioRecorderThread2) owner).connectLock.notify();
                                }
                            } else if (jsonObject2.has("play_flag")) {
                                ((AudioRecorderThread2) this.owner).readyFlag[0] = jsonObject2.getInt("play_flag");
                                if (((AudioRecorderThread2) this.owner).readyFlag[0] == 1) {
                                    synchronized (((AudioRecorderThread2) this.owner).readyFlag) {
                                        ((AudioRecorderThread2) this.owner).readyFlag.notify();
                                    }
                                }
                            } else if (jsonObject2.has("audio_bit")){
                                synchronized (((AudioRecorderThread2) owner).sampleRateRef) {
                                    if(((AudioRecorderThread2) owner).currentSampleRate == AudioRecorderThread2.sampleRates[6]) {
                                        ((AudioRecorderThread2) owner).currentSampleRate = jsonObject2.getInt("audio_bit");
                                    }
                                    ((AudioRecorderThread2) this.owner).sampleRateRef[0] = jsonObject2.getInt("audio_bit");
                                    ((AudioRecorderThread2) this.owner).sampleRateRef.notify();
                                }
                            }
                        }
                    }
                } catch (Exception e5) {
                    Log.e("AudioRecorderThread", "read thread", e5);
                }
                finally {
                    if (null != socket) {
                        try {
                            socket.close();
                        } catch (Exception e6) {
                            e6.printStackTrace();
                        } finally {
                            socket = null;
                        }
                    }
                    synchronized (((AudioRecorderThread2) this.owner).readyFlag) {
                        ((AudioRecorderThread2) this.owner).readyFlag[0] = 2;
                        ((AudioRecorderThread2) this.owner).readyFlag.notify();
                    }
                    synchronized (((AudioRecorderThread2) this.owner).headsetLock) {
                        ((AudioRecorderThread2) this.owner).headsetLock.notify();
                    }
                }
                Log.w("AudioRecorderThread", "ReadThread exit!");
                break;
            }
        }
    }
}
