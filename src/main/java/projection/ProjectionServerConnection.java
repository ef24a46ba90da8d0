/*
 * Coordinates screen mirroring to a connected client through one shared instance that owns the
 * listening and client sockets, the MediaProjection consent result and its VirtualDisplay, and
 * decides which encoder feeds the client: ScreenMirrorEncoder for types 1 and 2, ScreenProjector
 * for type 3. A request through startMirroring records the encode type, starts the socket worker
 * thread and then either asks for consent or switches capture at once. Consent arriving in
 * onActivityResult2, or the handshake command in handleMessage, also leads into switchCaptureType
 * once both consent and a client exist. Incoming commands and rotation changes become handler
 * messages for whichever encoder is active. Teardown through setRemoteConnected(false) or
 * stopServer releases the encoders and the projection, so the next request has to obtain consent
 * again.
 */
package projection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.d_2;
import androidx.appcompat.app.AppReceiver;

import app.comm.ControlSocket;
import app.device.DeviceUtil;
import app.util.LogHelper;
import app.model.Packet;

import com.lornevan.totalcontrol.root.MaApplication;
import com.lornevan.totalcontrol.service.ProjectionConsentActivity;
import com.lornevan.totalcontrol.service.ServiceProjection;
import com.lornevan.uiautomator.bootstrap.ClientSocketThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton reached through getInstance; almost every field is public, so other
 * classes can read or write this state directly, and only the specific monitors below guard it.
 */
public final class ProjectionServerConnection {
    /**
     * Static monitor used only by closeSocketClientTmp; the one-element byte arrays in this class
     * serve purely as lock objects.
     */
    public static final byte[] lock = {0};
    /**
     * Set by getInstance and never cleared here; initialized makes the start-up ShellCommandTask
     * run a single time per process.
     */
    public static ProjectionServerConnection instance = null;
    public static boolean initialized = false;
    public static boolean enabled = true;
    /**
     * Client socket the encoders write to; switchCaptureType only needs it non-null, while
     * isProjectionConnected2 also requires it connected and not closed.
     */
    public Socket socketClient = null;
    /**
     * Second socket slot, closed and cleared under the static lock by closeSocketClientTmp.
     */
    public Socket clientSocketTmp = null;
    public ClientSocketThread clientSocketThread = null;
    public ServerSocket serverSocket = null;
    public boolean running = false;
    public boolean handshakeDone = false;
    public MediaProjectionManager projectionManager = null;
    public MediaProjection mediaProjection = null;
    public VirtualDisplay virtualDisplay = null;
    /**
     * socketServerThread is the kind-1 worker started by startAcceptingConnection and
     * configServerThread the kind-0 worker started by startConfigListener; each is replaced when
     * it is dead or flagged stopped.
     */
    public ProjectionWorkerThread socketServerThread = null;
    public ProjectionStopCallback projectionCallback = null;
    public MaApplication application = null;
    /**
     * Consent result stored by onActivityResult2 and handed to the encoders;
     * releaseMediaProjection resets resultCode and resultIntent but leaves requestCode as it was.
     */
    public int requestCode = 0;
    public int resultCode = 0;
    public ProjectionWorkerThread configServerThread = null;
    public AppReceiver configChangeReceiver = null;
    /**
     * Lets a remote client count as attached even without socketClient; isProjectionConnected2,
     * switchCaptureType and onRotationChanged all accept it in place of a socket.
     */
    public boolean remoteProjectionConnected = false;
    /**
     * Non-null means capture consent is held; startMirroring asks for consent only while this is
     * null, and switchCaptureType does nothing without it.
     */
    public Intent resultIntent = null;
    /**
     * Separate monitors let display, projection, switch, rotation and worker-thread state be
     * guarded independently; switchCaptureType holds switchLock while calling startConfigListener,
     * which then takes serverThreadLock.
     */
    public final byte[] projectionLock = {0};
    public int lastRotation = 0;
    public final byte[] serverThreadLock = {0};
    /**
     * encodeType selects the encoder: 1 or 2 for ScreenMirrorEncoder, 3 for ScreenProjector, 0
     * after a remote disconnect. projectionEnabled is only stored and logged in this class.
     */
    public boolean projectionEnabled = false;
    public int encodeType = 0;
    public final byte[] switchLock = {0};
    public final byte[] rotationLock = {0};
    public final byte[] displayLock = {0};
    public final d_2 mainHandler = new d_2(this, Looper.getMainLooper(), 3);

    /**
     * Returns the default display's rotation as one of the Surface.ROTATION_* constants (0 to 3),
     * read through the window system service.
     */
    public static int getRotation2(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService("window");
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Under displayLock, detaches the stop callback from the given projection and releases the
     * virtual display; passing null skips the callback step but still releases the display, and
     * each step does nothing when its field is already cleared.
     */
    public final void releaseVirtualDisplay(MediaProjection mediaProjection) {
        synchronized (this.displayLock) {
            if (mediaProjection != null) {
                ProjectionStopCallback projectionStopCallback = this.projectionCallback;
                if (projectionStopCallback != null) {
                    mediaProjection.unregisterCallback(projectionStopCallback);
                    this.projectionCallback = null;
                }
            }
            if (this.virtualDisplay != null) {
                Log.i("ProjectionServerConnection", "release virtualDisplay: " + this.virtualDisplay + ".");
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
        }
    }

    /**
     * Keeps at most one VirtualDisplay: the first call creates it on the projection and registers
     * a stop callback once, and later calls resize the existing display and move it to the new
     * surface instead of creating another.
     */
    public final void createVirtualDisplay(MediaProjection mediaProjection, String further, int width, int height, int densityDpi, Surface surface) {
        synchronized (this.displayLock) {
            if (this.projectionCallback == null) {
                this.projectionCallback = new ProjectionStopCallback();
                mediaProjection.registerCallback(this.projectionCallback, null);
            }
            if (this.virtualDisplay == null) {
                this.virtualDisplay = mediaProjection.createVirtualDisplay(further, width, height, densityDpi, 16, surface, null, null);
            } else {
                this.virtualDisplay.resize(width, height, densityDpi);
                this.virtualDisplay.setSurface(surface);
            }
        }
    }

    /**
     * Clearing the remote flag tears the session down in order: release the encoder matching the
     * current encode type, stop the projection (which also drops the consent), then reset the type
     * to 0 with projection disabled. Setting it true only records the flag.
     */
    public final void setRemoteConnected(boolean remoteProjectionConnected) {
        this.remoteProjectionConnected = remoteProjectionConnected;
        if (!remoteProjectionConnected) {
            Log.i("ProjectionServerConnection", "remote socket client close. encode type " + this.encodeType + ".");
            int i = this.encodeType;
            if (i == 1 || i == 2) {
                ScreenMirrorEncoder.getInstance(this.application).releaseAll2();
            } else if (i == 3) {
                ScreenProjector.getInstance(this.application).releaseAll();
            }
            releaseMediaProjection();
            setEncodeType(0, false);
        }
    }

    /**
     * Under serverThreadLock, starts a kind-0 worker only when none is alive and running, and
     * registers the configuration-change receiver only while application is set and no receiver is
     * stored, so repeated calls do not stack threads or receivers.
     */
    public final void startConfigListener() {
        synchronized (this.serverThreadLock) {
            // A thread that has ended or was flagged stopped is replaced rather than restarted,
            // since a Java Thread cannot be started twice.
            if (this.configServerThread == null || !this.configServerThread.isAlive() || this.configServerThread.stopped) {
                this.configServerThread = new ProjectionWorkerThread(this, 0);
                this.configServerThread.start();
            }
            if (this.application != null && this.configChangeReceiver == null) {
                try {
                    this.configChangeReceiver = new AppReceiver(this, 1);
                    IntentFilter it = new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");
                    MaApplication.registerReceiverCompat(this.application.getApplicationContext(), this.configChangeReceiver, it);
                } catch (Exception e) {
                    Log.e("ProjectionServerConnection", "registerMyReceiver():", e);
                }
            }
        }
    }

    /**
     * Reverse of startConfigListener: flags and interrupts the kind-0 worker, then unregisters the
     * receiver; the finally block clears the receiver field even when unregistering fails, so a
     * later startConfigListener registers a fresh one.
     */
    public final void unregisterConfigReceiver() {
        synchronized (this.serverThreadLock) {
            if (this.configServerThread != null) {
                this.configServerThread.stopped = true;
                this.configServerThread.interrupt();
            }
            this.configServerThread = null;
            try {
                if (this.application != null && this.configChangeReceiver != null) {
                    this.application.getApplicationContext().unregisterReceiver(this.configChangeReceiver);
                }
            } catch (Exception e) {
                Log.e("ProjectionServerConnection", "unregisterReceiver():", e);
            } finally {
                this.configChangeReceiver = null;
            }
        }
    }

    /**
     * Full shutdown: stops the kind-1 worker and the client thread, closes the client and server
     * sockets, releases the projection and the config listener, clears both socket fields and
     * finally releases the H264 encoder.
     */
    public final void stopServer() {
        Log.w("ProjectionServerConnection", "stop server.");
        if (this.socketServerThread != null) {
            Log.w("ProjectionServerConnection", "stop threadSocketServer.");
            // startAcceptingConnection treats a worker flagged stopped as replaceable, so a new
            // one can be started right after this.
            this.socketServerThread.stopped = true;
            this.socketServerThread.interrupt();
            this.socketServerThread = null;
        }
        if (this.clientSocketThread != null) {
            Log.w("ProjectionServerConnection", "Close old Client Socket[" + this.clientSocketThread.socket + "]");
            this.clientSocketThread.stopped = true;
            this.clientSocketThread.closeClientSocket();
            this.clientSocketThread.interrupt();
            this.clientSocketThread = null;
        }
        // Close failures are swallowed so the teardown always reaches the release steps below.
        try {
            if (this.socketClient != null) {
                this.socketClient.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (Exception e2) {
        }
        releaseMediaProjection();
        unregisterConfigReceiver();
        this.serverSocket = null;
        this.socketClient = null;
        ScreenMirrorEncoder.getInstance(this.application).releaseAll2();
    }

    /**
     * Records both values and logs the old and new type; it does not start or stop any encoder
     * itself.
     */
    public final void setEncodeType(int encodeType, boolean enable) {
        this.projectionEnabled = enable;
        Log.i("ProjectionServerConnection", "projectionEnable " + this.projectionEnabled + ", new encode type " + encodeType + ", old encode type " + this.encodeType + ".");
        this.encodeType = encodeType;
    }

    /**
     * Static and locked on the class-wide lock, so it can be called with any instance; the slot is
     * cleared in finally even if close throws.
     */
    public static void closeSocketClientTmp(ProjectionServerConnection connection) {
        synchronized (lock) {
            try {
                if (connection.clientSocketTmp != null) {
                    Log.i("ProjectionServerConnection", "close socketClientTmp[" + connection.clientSocketTmp + "] connection.");
                    connection.clientSocketTmp.close();
                }
            } catch (Exception e) {
            } finally {
                connection.clientSocketTmp = null;
            }
        }
    }

    /**
     * A null application returns the shared instance without touching it. The first non-null
     * application queues the ShellCommandTask (kind 0) once per process, because initialized is never reset
     * here. Later calls only replace the stored application.
     */
    public static synchronized ProjectionServerConnection getInstance(MaApplication application) {
        ProjectionServerConnection projectionServerConnection;
        // The method is already static synchronized on the class, so this block re-enters the same
        // monitor.
        synchronized (ProjectionServerConnection.class) {
            if (instance == null) {
                instance = new ProjectionServerConnection();
            }
            if (application != null) {
                instance.application = application;
                if (!initialized) {
                    initialized = true;
                    MaApplication.runTask(new ShellCommandTask(application, 0));
                }
            }
            projectionServerConnection = instance;
        }
        return projectionServerConnection;
    }

    /**
     * Starts the kind-1 worker unless a live, unstopped one exists; when the brand check below
     * returns true and ControlSocket reports both ports 11022 and 11003 unavailable, it returns
     * without starting anything.
     */
    public final void startAcceptingConnection() {
        Log.i("ProjectionServerConnection", "start accepting connection.");
        if (isHuaweiHarmonyOs() && !ControlSocket.isPortAvailable(11022) && !ControlSocket.isPortAvailable(11003)) {
            Log.i("ProjectionServerConnection", "transmit message.");
            return;
        }
        if (this.socketServerThread == null || !this.socketServerThread.isAlive() || this.socketServerThread.stopped) {
            this.socketServerThread = new ProjectionWorkerThread(this, 1);
            this.socketServerThread.start();
        } else {
            Log.i("ProjectionServerConnection", "Projection socket server thread has run.");
        }
    }

    /**
     * The PC's mirroring request (ControlSocket command 1027): {"encode_type":1|2|3} with the
     * encoder's attributes ("resolution","quality","iFrameInter","qualityRate","fps" for 1 and 2,
     * "quality","resolution" for 3). It selects the type, starts the 11003 server and asks for
     * capture consent when there is none yet; a connected client then gets the stream.
     */
    public final void startMirroring(JSONObject json) throws JSONException, IOException {
        // getInt throws JSONException when encode_type is missing, so nothing has been changed
        // before the type is known.
        int type = json.getInt("encode_type");
        setEncodeType(type, true);
        // Type 3 only stores the JSON for startJpgProjection to read later, while the other types
        // push their attributes into ScreenMirrorEncoder now; JSON without resolution leaves the
        // earlier settings in place.
        if (type == 3) {
            if (json.has("resolution")) {
                ScreenProjector.getInstance(this.application).lastJson = json;
            }
        } else {
            ScreenMirrorEncoder encoder = ScreenMirrorEncoder.getInstance(this.application);
            encoder.setEncodeType(type);
            if (json.has("resolution")) {
                encoder.applyJsonAttributes(json);
            }
        }
        startAcceptingConnection();
        // Without consent, the consent activity is launched with request value 3 for type 3 and 2
        // otherwise; with consent and an attached client, capture switches now; with consent but
        // no client, the handshake case of handleMessage can start capture once the client
        // arrives.
        if (this.resultIntent == null) {
            ProjectionConsentActivity.request(this.application, type == 3 ? 3 : 2);
        } else if (isProjectionConnected2()) {
            switchCaptureType(type);
        }
    }

    /**
     * Stores the consent result and builds a MediaProjection from it through the media_projection
     * service; capture starts right away only if a client is already attached and the stored type
     * is 1, 2 or 3. Being synchronized on the instance, overlapping results are applied one at a
     * time.
     */
    public final synchronized void onActivityResult2(int requestCode, int resultCode, Intent data) {
        Log.i("ProjectionServerConnection", "onActivityResult(): requestCode " + requestCode + ", resultCode " + resultCode + ", Intent " + data);
        this.application.updateChecked = false;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.resultIntent = data;
        this.projectionManager = (MediaProjectionManager) this.application.getSystemService("media_projection");
        this.mediaProjection = this.projectionManager.getMediaProjection(resultCode, data);
        if (isProjectionConnected2()) {
            Log.i("ProjectionServerConnection", "Projection encode type " + this.encodeType + ".");
            int i = this.encodeType;
            if (i == 1 || i == 2 || i == 3) {
                try {
                    switchCaptureType(i);
                } catch (IOException e) {
                    Log.e("ProjectionServerConnection", "switchCaptureType", e);
                }
            } else {
                Log.e("ProjectionServerConnection", "unknown projection encode type!");
            }
        } else {
            Log.i("ProjectionServerConnection", "Client socket does not connection!");
        }
    }

    /**
     * True when socketClient exists, is connected and is not closed, or when
     * remoteProjectionConnected is set; the remote flag overrides the socket, so a closed socket
     * with the flag true still yields true.
     */
    public final boolean isProjectionConnected2() {
        boolean result = (this.socketClient == null || !this.socketClient.isConnected() || this.socketClient.isClosed()) ? false : true;
        if (this.remoteProjectionConnected) {
            result = true;
        }
        Log.i("ProjectionServerConnection", "isProjectionConnected(): connection status " + result + "， socketClient " + this.socketClient + ", isRemoteProjectionConnected " + this.remoteProjectionConnected);
        return result;
    }

    /**
     * Under projectionLock, stops the projection and forgets the consent so the next
     * startMirroring asks again, and stops ServiceProjection. An error from stop is logged and the
     * fields are cleared anyway. With no projection held nothing happens, and resultIntent is then
     * left as it was.
     */
    public final void releaseMediaProjection() {
        synchronized (this.projectionLock) {
            if (this.mediaProjection != null) {
                Log.i("ProjectionServerConnection", "release MediaProjection");
                try {
                    this.mediaProjection.stop();
                } catch (Throwable th) {
                    Log.e("ProjectionServerConnection", "stop mediaProjection:", th);
                }
                this.resultIntent = null;
                this.resultCode = 0;
                this.mediaProjection = null;
                this.projectionManager = null;
                this.application.stopService(new Intent(this.application, ServiceProjection.class));
            }
        }
    }

    /**
     * Needs consent and an attached client (socket or remote flag), otherwise it only logs. Under
     * switchLock it releases the encoder of the other kind, then either starts the wanted one or,
     * if it is already running, points it at the current socket and its output stream; each
     * completed switch also makes sure the config listener is running.
     */
    public final void switchCaptureType(int encodeType) throws IOException {
        synchronized (this.switchLock) {
            Log.i("ProjectionServerConnection", "ready switch projection encode type to " + encodeType + ", mIntent[" + this.resultIntent + "], socketClient[" + this.socketClient + "], isRemoteProjectionConnected " + this.remoteProjectionConnected + ".");
            if (this.resultIntent != null && (this.socketClient != null || this.remoteProjectionConnected)) {
                // Type 3 means JPG frames from ScreenProjector; every other value goes down the
                // H264 path of ScreenMirrorEncoder.
                if (encodeType == 3) {
                    if (!ScreenMirrorEncoder.getInstance(this.application).isReleased()) {
                        ScreenMirrorEncoder.getInstance(this.application).release(true);
                    }
                    if (ScreenProjector.getInstance(this.application).isReleased()) {
                        startJpgProjection(this.socketClient);
                    } else {
                        // A running projector keeps capturing and only its destination changes, so
                        // a reconnecting client resumes without new consent.
                        ScreenProjector.getInstance(this.application).socketClient = this.socketClient;
                        if (this.socketClient != null) {
                            ScreenProjector.getInstance(this.application).outputStream = this.socketClient.getOutputStream();
                        }
                        Log.i("ProjectionServerConnection", "Projection of encode type " + encodeType + " is running.");
                    }
                } else {
                    if (!ScreenProjector.getInstance(this.application).isReleased()) {
                        ScreenProjector.getInstance(this.application).releaseResource(true);
                    }
                    if (ScreenMirrorEncoder.getInstance(this.application).isReleased()) {
                        startH264Projection(this.socketClient);
                    } else {
                        ScreenMirrorEncoder.getInstance(this.application).socketClient = this.socketClient;
                        if (this.socketClient != null) {
                            ScreenMirrorEncoder.getInstance(this.application).outputStream = this.socketClient.getOutputStream();
                        }
                        Log.i("ProjectionServerConnection", "Projection of encode type " + encodeType + " is running.");
                    }
                }
                startConfigListener();
                Log.i("ProjectionServerConnection", "switch projection encode type to " + encodeType + ", mIntent[" + this.resultIntent + "] completed.");
            }
        }
    }

    /**
     * Wires ScreenProjector to this session and starts its capture: socket and stream first, then
     * the projection handles, the screen metrics and the quality and resolution saved by
     * startMirroring, and last the consent result. A socket error aborts before any capture setup;
     * a null socket is accepted and leaves the output stream untouched.
     */
    public final void startJpgProjection(Socket clientSocket) {
        Log.i("ProjectionServerConnection", "start projection with JPG type.");
        ScreenProjector projector = ScreenProjector.getInstance(this.application);
        try {
            projector.socketClient = clientSocket;
            if (clientSocket != null) {
                projector.outputStream = clientSocket.getOutputStream();
            }
        } catch (IOException e) {
            Log.w("ProjectionServerConnection", "ProjectionJPG set socket:", e);
            projector.socketClient = null;
            return;
        }
        projector.session = this;
        projector.projectionManager = this.projectionManager;
        projector.mediaProjection = this.mediaProjection;
        MaApplication projectorApplication = projector.application;
        // Without an application on the projector, metrics and saved attributes are skipped but
        // capture is still started.
        if (projectorApplication == null) {
            Log.e("ProjectionJPG", "activity is bull when invoke initData().");
        } else {
            projector.screenDensity = DeviceUtil.getDensityDpi(projectorApplication);
            projector.screenWidth = DeviceUtil.getScreenWidth(projectorApplication);
            projector.screenHeight = DeviceUtil.getScreenHeight(projectorApplication);
            JSONObject lastJson = projector.lastJson;
            if (lastJson != null) {
                try {
                    // A missing quality or resolution key raises JSONException, which is logged
                    // and leaves the projector's attributes unchanged.
                    int quality = lastJson.getInt("quality");
                    int ratio = projector.lastJson.getInt("resolution");
                    projector.updateAttribute(quality, ratio, false);
                } catch (JSONException e3) {
                    Log.e("ProjectionJPG", "analyze json[" + projector.lastJson + "] error:", e3);
                }
            } else {
                Log.e("ProjectionJPG", "init params(json) is null!");
            }
        }
        int requestCode2 = this.requestCode;
        int resultCode2 = this.resultCode;
        Intent resultIntent2 = this.resultIntent;
        Log.i("ProjectionJPG", "onActivityResult(): requestCode " + requestCode2 + ", resultCode " + resultCode2 + ", Intent " + resultIntent2);
        projector.resultCode = resultCode2;
        projector.projectionIntent = resultIntent2;
        projector.startScreenCapture();
    }

    /**
     * Wires ScreenMirrorEncoder the way startJpgProjection wires the projector, then derives the
     * encode height from the screen's aspect ratio and starts the codec. It releases the encoder
     * and returns when there is neither a MediaProjection nor a usable consent result (code 0 or a
     * null intent).
     */
    public final void startH264Projection(Socket clientSocket) {
        Log.i("ProjectionServerConnection", "start projection with H264 type.");
        ScreenMirrorEncoder encoder = ScreenMirrorEncoder.getInstance(this.application);
        try {
            encoder.socketClient = clientSocket;
            if (clientSocket != null) {
                encoder.outputStream = clientSocket.getOutputStream();
            }
        } catch (IOException e) {
            Log.w("ProjectionServerConnection", "ProjectionH264 set socket:", e);
            encoder.socketClient = null;
            return;
        }
        encoder.serverConnection = this;
        MaApplication encoderApplication = encoder.application;
        if (encoderApplication == null) {
            Log.e("ProjectionH264", "activity is bull when invoke initData().");
        } else {
            encoder.dpi = DeviceUtil.getDensityDpi(encoderApplication);
            encoder.screenWidth = DeviceUtil.getScreenWidth(encoderApplication);
            encoder.screenHeight = DeviceUtil.getScreenHeight(encoderApplication);
            // Short and long side make the ratio independent of orientation: 1080x2340 and
            // 2340x1080 both give short 1080 and long 2340.
            encoder.shortSide = Math.min(encoder.screenWidth, encoder.screenHeight);
            encoder.longSide = Math.max(encoder.screenWidth, encoder.screenHeight);
            encoder.dataInitialized = true;
        }
        encoder.mediaProjectionManager = this.projectionManager;
        encoder.mediaProjection = this.mediaProjection;
        int requestCode2 = this.requestCode;
        int resultCode2 = this.resultCode;
        Intent resultIntent2 = this.resultIntent;
        Log.i("ProjectionH264", "onActivityResult(): requestCode " + requestCode2 + ", resultCode " + resultCode2 + ", Intent " + resultIntent2);
        encoder.projectionResultCode = resultCode2;
        encoder.projectionIntent = resultIntent2;
        Log.i("ProjectionH264", "projection " + encoder.mediaProjection + ", mresultCode " + encoder.projectionResultCode + ", mIntent " + encoder.projectionIntent + ".");
        MediaProjection projection = encoder.mediaProjection;
        if (projection == null && (encoder.projectionResultCode == 0 || encoder.projectionIntent == null)) {
            Log.e("ProjectionH264", "can not be start projection screen capture!");
            encoder.release(true);
            return;
        }
        // With consent but no projection, a new one is built from the stored code and intent; this
        // relies on mediaProjectionManager, copied from this session above.
        if (projection == null) {
            encoder.mediaProjection = encoder.mediaProjectionManager.getMediaProjection(encoder.projectionResultCode, encoder.projectionIntent);
        }
        encoder.stopRequested = false;
        // Pick the 16-aligned encode height whose aspect ratio is closest to the screen's.
        double ratio = encoder.shortSide * 1.0 / (encoder.longSide * 1.0);
        double width = encoder.encodeWidth;
        int height = (int) (width / ratio);
        // (height + 15) & ~15 rounds up to a multiple of 16 and height & ~15 rounds down. Example
        // with encodeWidth 720 on a 1080x2340 screen: ratio 0.4615, height 1560, alignedUp 1568,
        // alignedDown 1552.
        int alignedUp = height + 15 & ~0xf;
        int alignedDown = height & ~0xf;
        double widthValue = width * 1.0;
        // Compares how far each candidate's width-to-height ratio lands from the screen ratio; in
        // the example 0.4615 - 720/1568 = 0.00235 is not larger than 720/1552 - 0.4615 = 0.00238,
        // so 1568 is chosen. A height already on a multiple of 16 gives two equal candidates.
        if (ratio - widthValue / (alignedUp * 1.0) > widthValue / (alignedDown * 1.0) - ratio) {
            encoder.encodeHeight = alignedDown;
        } else {
            encoder.encodeHeight = alignedUp;
        }
        Log.i("ProjectionH264", "initAvcValue(): screenDensity " + encoder.dpi + ", " + encoder.shortSide + "x" + encoder.longSide + ", " + encoder.encodeWidth + "x" + encoder.encodeHeight + ", bitrate:" + encoder.bitrate);
        // A start that left no codec is retried through message 100 on the encoder's own handler.
        encoder.initialAndRun2();
        if (encoder.mediaCodec == null) {
            Message message = new Message();
            message.what = 100;
            encoder.handler.sendMessage(message);
        }
    }

    /**
     * Dispatches a parsed client command: 116 (logged as the handshake) starts capture when
     * consent and a type 1 to 3 exist, 117 forwards an option code to the active encoder, 288 asks
     * the H264 encoder for a keyframe, and anything else is only logged.
     */
    public final void handleMessage(Packet packet) {
        int type = packet.command;
        switch (type) {
            case 116:
                Log.i("ProjectionServerConnection", "Transmit data> Handshake success. mediaProjection:" + this.mediaProjection + ", EncodeType:" + this.encodeType + ".");
                if (this.mediaProjection != null && this.resultIntent != null) {
                    int ei = this.encodeType;
                    if (ei == 1 || ei == 2 || ei == 3) {
                        try {
                            switchCaptureType(ei);
                            return;
                        } catch (IOException e) {
                            Log.e("ProjectionServerConnection", "switchCaptureType", e);
                            return;
                        }
                    }
                    Log.e("ProjectionServerConnection", "unknown projection encode type! when Client socket coming.");
                    return;
                }
                return;
            case 117:
                Log.i("ProjectionServerConnection", "Transmit data> Handle InputStream message MRCP_CMD_OPTION_REQUEST, EncodeType " + this.encodeType);
                Message message = new Message();
                byte[] tag = new byte[2];
                // Reads the option code as a big-endian 16-bit value from payload bytes 4 and 5,
                // so the payload must hold at least 6 bytes or arraycopy throws. Masking with 255
                // stops sign extension: bytes 0x01 0x02 give 258, and 0x00 0xFF give 255 rather
                // than -1.
                System.arraycopy(packet.payload, 4, tag, 0, 2);
                short sCode = (short) (((tag[0] & 255) << 8) | (tag[1] & 255));
                LogHelper.logWithType(new StringBuilder("Transmit data> option code ").append((int) sCode).append(", EncodeType "), this.encodeType, "ProjectionServerConnection");
                int ei2 = this.encodeType;
                // Codes 1 and 2 map to encoder messages 3 and 2 for H264 and to 5 and 4 for JPG;
                // any other code leaves what at 0, and that message is still sent.
                if (ei2 == 1 || ei2 == 2) {
                    if (sCode == 1) {
                        message.what = 3;
                    } else if (sCode == 2) {
                        message.what = 2;
                    }
                    ScreenMirrorEncoder.getInstance(this.application).sendHandlerMessage(message);
                    return;
                }
                if (ei2 == 3) {
                    if (sCode == 1) {
                        message.what = 5;
                    } else if (sCode == 2) {
                        message.what = 4;
                    }
                    ScreenProjector.getInstance(this.application).sendHandlerMessage(message);
                    return;
                }
                return;
            case 288:
                Log.i("ProjectionServerConnection", "Transmit data> Handle InputStream message MRCP_CMD_KEYFRAME_REQUEST, EncodeType " + this.encodeType);
                Message message2 = new Message();
                int ei3 = this.encodeType;
                // Only the H264 types act on 288; for type 3 or 0 the request is dropped.
                if (ei3 == 1 || ei3 == 2) {
                    message2.what = 108;
                    ScreenMirrorEncoder.getInstance(this.application).sendHandlerMessage(message2);
                    return;
                }
                return;
            default:
                Log.i("ProjectionServerConnection", "unknown message: " + packet.command + ".");
                return;
        }
    }

    /**
     * Takes the connection as an argument; under rotationLock it compares the current rotation
     * with the last one and, when it differs and a client is attached, sends message 1 carrying
     * the new rotation in arg1 to the active encoder.
     */
    public static void onRotationChanged(ProjectionServerConnection connection) {
        int rotation2;
        synchronized (connection.rotationLock) {
            rotation2 = getRotation2(connection.application.getApplicationContext());
            if (rotation2 != connection.lastRotation) {
                // Here the socket only needs to be connected; unlike isProjectionConnected2, a
                // closed socket is not excluded.
                if ((connection.socketClient != null && connection.socketClient.isConnected()) || connection.remoteProjectionConnected) {
                    int encodeMethod = connection.encodeType;
                    if (encodeMethod == 1 || encodeMethod == 2) {
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = rotation2;
                        ScreenMirrorEncoder.getInstance(connection.application).sendHandlerMessage(message);
                    } else if (encodeMethod == 3) {
                        Message message2 = new Message();
                        message2.what = 1;
                        message2.arg1 = rotation2;
                        ScreenProjector.getInstance(connection.application).sendHandlerMessage(message2);
                    }
                }
            }
            // The rotation is stored even when no client was notified, so a turn made while
            // disconnected is not reported later.
            connection.lastRotation = rotation2;
        }
    }

    /**
     * True only above API level 28 when the upper-cased manufacturer contains the fixed brand and
     * the vendor BuildEx class does not report the OS brand compared below; if that reflective
     * lookup fails for any reason the flag stays false and the result is true. All other devices
     * give false.
     */
    public static boolean isHuaweiHarmonyOs() {
        String brand = Build.MANUFACTURER;
        if (brand == null) {
            // Replaces a null manufacturer with fixed text so toUpperCase cannot throw.
            brand = "NUll_MANUFACTURE";
        }
        String brand2 = brand.toUpperCase();
        if (Build.VERSION.SDK_INT > 28 && brand2.contains("HUAWEI")) {
            boolean isHarmonyOs = false;
            try {
                Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
                Object osBrand = buildExClass.getMethod("getOsBrand", new Class[0]).invoke(buildExClass, new Object[0]);
                isHarmonyOs = "harmony".equalsIgnoreCase(osBrand.toString());
            } catch (Throwable th) {
            }
            return !isHarmonyOs;
        }
        return false;
    }

    /**
     * Probes whether an AVC encoder can be created, configured for surface input at the size
     * computeEncodeSize gives for 1080 and w x h, and started. It returns true on success and
     * false on any Exception, and rethrows Errors after cleanup; the test codec and surface are
     * released on every path.
     */
    public static boolean testMediaCodec(Context ctx, int w, int h) {
        Exception e;
        boolean tested;
        boolean tested2 = false;
        MediaCodec mediaCodecTest = null;
        Surface surfaceTest = null;
        try {
            try {
                mediaCodecTest = MediaCodec.createEncoderByType("video/avc");
                int rotation = getRotation2(ctx);
                int[] wh = ScreenMirrorEncoder.computeEncodeSize(1080, w, h);
                int testWidth = wh[0];
                int testHeight = wh[1];
                // Rotation 1 or 3 (90 or 270 degrees) swaps the pair without a temporary: with
                // 1080 and 1920, swapV is 3000, the height becomes 1080 and the width 1920.
                if (rotation == 1 || rotation == 3) {
                    int swapV = testWidth + testHeight;
                    testHeight = swapV - testHeight;
                    testWidth = swapV - testHeight;
                }
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", testWidth, testHeight);
                format.setInteger("bitrate", 10000000);
                format.setInteger("frame-rate", 60);
                format.setInteger("color-format", 2130708361);
                format.setInteger("i-frame-interval", 1);
                format.setInteger("repeat-previous-frame-after", 40);
                format.setFloat("max-fps-to-encoder", 60.0f);
                // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE; createInputSurface has to come after
                // configure and before start.
                mediaCodecTest.configure(format, null, null, 1);
                surfaceTest = mediaCodecTest.createInputSurface();
                mediaCodecTest.start();
                if (surfaceTest != null) {
                    try {
                        surfaceTest.release();
                    } catch (Exception e2) {
                        Log.w("ProjectionServerConnection", "release surfaceTest:", e2);
                    }
                }
                if (mediaCodecTest != null) {
                    try {
                        // stop on a codec that did not reach start can throw; that exception is
                        // only logged.
                        mediaCodecTest.stop();
                        mediaCodecTest.release();
                    } catch (Exception e3) {
                        Log.w("ProjectionServerConnection", "release mediaCodecTest:", e3);
                    }
                }
                return true;
            } catch (Exception e4) {
                e = e4;
                // tested2 is never set to true, so this path always returns false.
                tested = tested2;
                Log.e("ProjectionServerConnection", "test MediaCodec:", e);
                if (surfaceTest != null) {
                    try {
                        surfaceTest.release();
                    } catch (Exception e5) {
                        Log.w("ProjectionServerConnection", "release surfaceTest:", e5);
                    }
                }
                if (mediaCodecTest != null) {
                    try {
                        mediaCodecTest.stop();
                        mediaCodecTest.release();
                    } catch (Exception e6) {
                        Log.w("ProjectionServerConnection", "release mediaCodecTest:", e6);
                    }
                }
                return tested;
            }
        } catch (Throwable th) {
            if (surfaceTest != null) {
                try {
                    surfaceTest.release();
                } catch (Exception e7) {
                    Log.w("ProjectionServerConnection", "release surfaceTest:", e7);
                }
            }
            if (mediaCodecTest != null) {
                try {
                    mediaCodecTest.stop();
                    mediaCodecTest.release();
                } catch (Exception e8) {
                    Log.w("ProjectionServerConnection", "release mediaCodecTest:", e8);
                }
            }
            throw th;
        }
    }
}
