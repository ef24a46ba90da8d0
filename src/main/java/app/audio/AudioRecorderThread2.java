package app.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.d_2;
import androidx.core.content.ContextCompat;

import app.callbacks.CallbackHost;
import app.comm.ClientReaderThread;
import app.config.RuntimeConfig;
import app.util.LogHelper;

import com.lornevan.totalcontrol.backupInfo.PermissionEmptyActivity;
import com.lornevan.totalcontrol.root.MaApplication;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioRecorderThread2 extends Thread {
    public static final byte[] channelLock = {0};
    public static AudioRecorderThread2 instance = null;
    public static final byte[] instanceLock = {0};
    public static final int[] sampleRates = {96000, 64000, 48000, 44100, 32000, 16000, 0};
    public static final int[] commonSampleRates = {96000, 64000, 48000, 44100, 32000};
    public static final byte[] permissionLock = {0};
    public static final byte[] notifyLock = {0};
    public static final byte[] threadLock = {0};
    public static boolean headsetConnected = false;
    public final MaApplication app;
    public ServerSocketChannel serverChannel;
    public boolean exiting = false;
    public boolean requestValid = false;
    public boolean reconnecting = false;
    public boolean recording = false;
    public int sessionIndex = 0;
    public final byte[] headsetLock = {0};
    public final byte[] connectLock = {0};
    public final int[] readyFlag = new int[1];
    public final d_2 handler;
    public AudioRecorderThread socketWriter = null;
    public ClientReaderThread socketReader = null;
    public SocketChannel activeChannel = null;
    public SocketChannel pendingChannel = null;
    public final int[] sampleRateRef = {sampleRates[6]};
    public final boolean enabled = true;
    public final int channelConfig = 12;
    public final int audioFormat = 2;
    public AudioRecord audioRecord = null;
    public MediaRecorder mediaRecorder = null;
    public int currentSampleRate = sampleRateRef[0];
    public final int sampleRate = commonSampleRates[2];
    public int bufferSize = 0;
    public int minBufferSize = 0;
    public final byte[] readLock = {0};
    public final int headerLength = 4;

    public static void wakeWaiters() {
        synchronized (notifyLock) {
            notifyLock.notifyAll();
        }
    }

    // Reads one request: a 4-byte length header followed by that many bytes of payload.
    public final byte[] readRequest(SocketChannel channel) throws IOException {
        synchronized (this.readLock) {
            ByteBuffer byteBuffer = null;
            byte[] data;
            try {
                byteBuffer = CallbackHost.getInstance().obtainBuffer();
                byteBuffer.limit(this.headerLength);
                int headerRead = 0;
                while (headerRead < this.headerLength) {
                    int count = channel.read(byteBuffer);
                    if (count < 0) {
                        throw new EOFException("Header length less than zero.");
                    }
                    headerRead += count;
                }
                byteBuffer.flip();
                int length = byteBuffer.getInt();
                if (length <= 0) {
                    data = null;
                } else if (length > 10240) {
                    throw new IOException("Data length of audio is too large: " + length);
                } else if (length <= 1024) {
                    byteBuffer.clear();
                    byteBuffer.limit(length);
                    int dataRead = 0;
                    while (dataRead < length) {
                        int count = channel.read(byteBuffer);
                        if (count < 0) {
                            throw new EOFException("Read data length of less than zero.");
                        }
                        dataRead += count;
                    }
                    byteBuffer.flip();
                    data = new byte[byteBuffer.remaining()];
                    byteBuffer.get(data);
                } else {
                    Log.w("AudioRecorderThread", "## Data is too large: " + length);
                    ByteBuffer largeBuffer = ByteBuffer.allocate(length);
                    int dataRead = 0;
                    while (dataRead < length) {
                        int count = channel.read(largeBuffer);
                        if (count < 0) {
                            throw new EOFException("Read data length of less than zero.");
                        }
                        dataRead += count;
                    }
                    largeBuffer.flip();
                    data = largeBuffer.array();
                }
            } catch (Throwable th) {
                CallbackHost.getInstance().releaseBuffer(byteBuffer);
                throw th;
            }
            CallbackHost.getInstance().releaseBuffer(byteBuffer);
            return data;
        }
    }

    public final void closeServerChannel() {
        if (this.serverChannel != null) {
            try {
                try {
                    this.serverChannel.close();
                } catch (Exception e) {
                    Log.e("AudioRecorderThread", "close server socket:", e);
                }
            } finally {
                this.serverChannel = null;
            }
        }
    }

    public final void closePendingChannel() {
        synchronized (channelLock) {
            try {
                if (this.pendingChannel != null) {
                    this.pendingChannel.close();
                }
            } catch (Exception unused) {
            } catch (Throwable th) {
                this.pendingChannel = null;
                throw th;
            }
            this.pendingChannel = null;
        }
    }

    public final void closeActiveChannel() {
        if (this.activeChannel != null) {
            try {
                try {
                    this.activeChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                this.activeChannel = null;
            }
        }
    }

    public final void releaseAudioRecord() {
        if (this.audioRecord != null) {
            Log.i("AudioRecorderThread", "close audio recorder");
            try {
                this.audioRecord.stop();
            } catch (Exception e) {
                Log.e("AudioRecorderThread", "stop audio recorder", e);
            }
            try {
                try {
                    this.audioRecord.release();
                } catch (Exception e2) {
                    Log.e("AudioRecorderThread", "release audio recorder", e2);
                }
            } finally {
                this.audioRecord = null;
            }
        }
    }

    public final void releaseMediaRecorder() {
        if (this.mediaRecorder != null) {
            Log.e("AudioRecorderThread", "close mMediaRecorder.");
            try {
                this.mediaRecorder.stop();
            } catch (Exception e) {
                Log.w("AudioRecorderThread", "stop mMediaRecorder", e);
            }
            try {
                this.mediaRecorder.release();
            } catch (Exception e2) {
                Log.w("AudioRecorderThread", "release mMediaRecorder", e2);
            }
            this.mediaRecorder = null;
        }
    }

    public final void exit2() {
        synchronized (instanceLock) {
            Log.i("AudioRecorderThread", "exit()");
            this.exiting = true;
            this.handler.removeMessages(4);
            closeServerChannel();
            releaseAudioRecord();
            releaseMediaRecorder();
            interrupt();
            instance = null;
        }
    }

    public final void sendRecordStatus(boolean recordAudioPermission, boolean projectionPermission, boolean isContinue) {
        try {
            Log.i("AudioRecorderThread", "sendRecordStatus: recordAudioPermission " + recordAudioPermission + ", projectionPermission " + projectionPermission + ", isContinue " + isContinue);
            JSONObject status = new JSONObject();
            status.put("record_audio_permission", recordAudioPermission);
            status.put("projection_permission", projectionPermission);
            status.put("continue", isContinue);
            MaApplication.sendMessage(1124, status.toString());
        } catch (JSONException e) {
            Log.e("AudioRecorderThread", "sendRecordStatus:", e);
        }
    }

    public final void setHeadsetConnected(boolean connected) {
        headsetConnected = connected;
        if (connected) {
            synchronized (this.headsetLock) {
                Log.i("AudioRecorderThread", "Headset push-in. Notify all wait clock.");
                this.headsetLock.notifyAll();
            }
            return;
        }
        Log.w("AudioRecorderThread", "Herdset pull-out.");
    }

    @Override
    public final void run() {
        this.minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
        LogHelper.appendAndLog(new StringBuilder("min buffer size:"), this.minBufferSize, "AudioRecorderThread");
        if (this.minBufferSize < 0 || this.minBufferSize > 4096) {
            this.bufferSize = 4096;
            Log.w("AudioRecorderThread", "set min audio buffer size " + this.bufferSize + " by manual!");
        }
        int i = 2;
        while (!this.exiting && i > 0) {
            try {
                this.serverChannel = ServerSocketChannel.open();
                this.serverChannel.socket().bind(new InetSocketAddress(RuntimeConfig.eventPort));
            } catch (Exception e) {
                if (RuntimeConfig.debugEnabled) {
                    Log.e("AudioRecorderThread", "bind audio service port " + RuntimeConfig.eventPort + ":", e);
                }
                i--;
                closeServerChannel();
                try {
                    Thread.sleep(1000L);
                    continue;
                } catch (InterruptedException ignored) {
                }
            }
            break;
        }
        if (this.serverChannel == null) {
            Log.e("AudioRecorderThread", "### failed bind audio service port " + RuntimeConfig.eventPort + "!");
        }
        while (this.serverChannel != null && !this.exiting) {
            try {
                this.pendingChannel = this.serverChannel.accept();
                Log.i("AudioRecorderThread", "new audio connection are coming. socketChannelTmp " + this.pendingChannel);
            } catch (Exception e) {
                Log.e("AudioRecorderThread", "serverSocketChannel.accept():", e);
                break;
            }
            try {
                this.handler.removeMessages(4);
                this.handler.sendEmptyMessageDelayed(4, 1000L);
                this.requestValid = false;
                JSONObject request = new JSONObject(new String(readRequest(this.pendingChannel)));
                Log.i("AudioRecorderThread", "connection requesting string:" + request);
                if (request.has("release_port")) {
                    exit2();
                    break;
                }
                if (request.getInt("product_id") != 7) {
                    Log.e("AudioRecorderThread", "error connection request!");
                    closePendingChannel();
                    continue;
                }
                this.requestValid = true;
                Log.i("AudioRecorderThread", "connection requesting pass.");
            } catch (Exception e) {
                Log.e("AudioRecorderThread", "handle connection request:", e);
                closePendingChannel();
                continue;
            }
            if (ContextCompat.checkSelfPermission(this.app, "android.permission.RECORD_AUDIO") != 0) {
                if (this.app.updateChecked) {
                    Log.i("AudioRecorderThread", "application is requesting Projection Permission.");
                    int waited = 0;
                    // Wait up to 30 seconds for the projection permission request to finish
                    while (waited < 150) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            break;
                        }
                        waited++;
                        if (!this.app.updateChecked) {
                            break;
                        }
                    }
                    Log.i("AudioRecorderThread", "exit application requesting Projection Permission. " + (waited * 200));
                }
                sendRecordStatus(false, false, true);
                synchronized (permissionLock) {
                    Log.i("AudioRecorderThread", "waiting user grant \"record audio\" permission.");
                    PermissionEmptyActivity.requestAudioPermission(this.app);
                    try {
                        permissionLock.wait(60000L);
                    } catch (Exception ignored) {
                    }
                    boolean granted = ContextCompat.checkSelfPermission(this.app, "android.permission.RECORD_AUDIO") == 0;
                    Log.i("AudioRecorderThread", "\"record audio\" permission granted result " + granted + ".");
                    if (!granted) {
                        closePendingChannel();
                        continue;
                    }
                    if (this.pendingChannel == null || !this.pendingChannel.isConnected()) {
                        continue;
                    }
                }
            }
            if (this.activeChannel != null && this.activeChannel.isConnected()) {
                closeActiveChannel();
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    Log.e("AudioRecorderThread", "close socketChannelPre:", e);
                    break;
                }
            }
            this.activeChannel = this.pendingChannel;
            this.currentSampleRate = sampleRates[6];
            this.sampleRateRef[0] = sampleRates[6];
            this.sessionIndex = 0;
            this.readyFlag[0] = 1;
            try {
                if (this.socketReader != null && this.socketReader.isAlive()) {
                    ClientReaderThread reader = this.socketReader;
                    AbstractInterruptibleChannel readerChannel = reader.socket;
                    if (readerChannel != null) {
                        try {
                            readerChannel.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    reader.interrupt();
                    Thread.sleep(1000L);
                    this.socketReader = null;
                }
                if (this.socketWriter != null && this.socketWriter.isAlive()) {
                    this.socketWriter.close();
                    this.socketWriter = null;
                    Thread.sleep(1000L);
                }
            } catch (Exception e) {
                Log.e("AudioRecorderThread", "---", e);
            }
            this.socketReader = new ClientReaderThread(this, this.activeChannel, 1);
            this.socketWriter = new AudioRecorderThread(this, this.activeChannel);
            this.socketReader.start();
            this.socketWriter.start();
        }
        ClientReaderThread reader = this.socketReader;
        if (reader != null) {
            AbstractInterruptibleChannel readerChannel = reader.socket;
            if (readerChannel != null) {
                try {
                    readerChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            reader.interrupt();
            this.socketReader = null;
        }
        if (this.socketWriter != null) {
            this.socketWriter.close();
            this.socketWriter = null;
        }
        closePendingChannel();
        closeActiveChannel();
        closeServerChannel();
        Log.w("AudioRecorderThread", "audio service exit.");
    }

    public static AudioRecorderThread2 getInstance(MaApplication maApplication) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AudioRecorderThread2(maApplication);
                }
            }
        }
        return instance;
    }

    public static AudioRecorderThread2 ensureStarted(MaApplication maApplication) {
        synchronized (threadLock) {
            if (instance == null) {
                AudioRecorderThread2 thread = getInstance(maApplication);
                instance = thread;
                thread.setDaemon(true);
                instance.start();
            } else if (!instance.isAlive()) {
                AudioRecorderThread2 thread = createInstance(maApplication);
                instance = thread;
                thread.setDaemon(true);
                instance.start();
            }
            return instance;
        }
    }

    public static AudioRecorderThread2 createInstance(MaApplication maApplication) {
        AudioRecorderThread2 audioRecorderThread2;
        synchronized (instanceLock) {
            instance = new AudioRecorderThread2(maApplication);
            audioRecorderThread2 = instance;
        }
        return audioRecorderThread2;
    }

    public AudioRecorderThread2(MaApplication maApplication) {
        Log.i("AudioRecorderThread", "new AudioRecorderThread()");
        this.app = maApplication;
        this.handler = new d_2(this, Looper.getMainLooper(), 21);
    }
}
