package com.lornevan.totalcontrol.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.MobileAgentActivity;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.ByteUtils;
import com.lornevan.totalcontrol.root.Protocol;
import com.lornevan.totalcontrol.util.AppState;
import com.lornevan.totalcontrol.util.DeviceInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FbConfActivity extends Activity {
    private SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    ProgressDialog progressDialog;
    File configFile;
    File sourceFile;
    Bitmap bitmap;
    Handler handler;
    int screenWidth,screenHeight;
    int bitsPerPixel,alphaOffset;
    int redOffset, redLength, greenOffset, greenLength, blueOffset, blueLength;
    int xReverse, yReverse;
    /**
     *  Name of this device's configuration file, ending in ".fb.conf".
     */
    String configName;
    private int pixelCount;
    static int pixels[];
    private String defaultConfName;

    private final String redPath = "/data/data/com.lornevan.totalcontrol/red.raw";
    private final String greenPath = "/data/data/com.lornevan.totalcontrol/green.raw";
    private final String bluePath = "/data/data/com.lornevan.totalcontrol/blue.raw";
    private final String xReversePath = "/data/data/com.lornevan.totalcontrol/XReverse.raw";
    private final String yReversePath = "/data/data/com.lornevan.totalcontrol/YReverse.raw";
    File redFile, greenFile, blueFile, xReverseFile,yReverseFile;
    /** The dumps the native process is asked for, in the order of the patterns 1 to 5. */
    final String[] dumpPaths = {redPath, greenPath, bluePath, xReversePath, yReversePath};

    private ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);

    public FbConfActivity() {
        // -1 marks alpha as not yet detected. bitsPerPixel stays 0 until a configuration value
        // sets it.
        alphaOffset = -1;
        defaultConfName = "default.fb.conf";
        bitsPerPixel = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_config_layout);

        surfaceView = (SurfaceView)findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();

        progressDialog = new ProgressDialog(FbConfActivity.this);
        progressDialog.setMessage("Configuring");

        configName = new DeviceInfo().getDeviceName() + ".fb.conf";
        File confFile = new File(RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/") + configName);
        confFile.getParentFile().mkdirs();

        // When no file exists for this device, the default file supplies the starting values.
        // configFile always names the device file, so saving creates or updates a per-device file.
        if(confFile.exists())
            sourceFile = confFile;
        else
            sourceFile = new File(RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/") + defaultConfName);
        
        configFile = new File(RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/") + configName);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        try {
            FileInputStream configIS = new FileInputStream(sourceFile);
            Properties config = new Properties();
            config.load(configIS);
            if(config.containsKey("BITS_PER_PIXEL")){
                int bitsPerPixelInt = Integer.valueOf(config.getProperty("BITS_PER_PIXEL"));
                // 24 bpp is handled as 32. Any other value, a missing key or a missing file leaves
                // bitsPerPixel at 0, which later code handles in its non-16-bit branches.
                switch(bitsPerPixelInt){
                    case 16:
                        bitsPerPixel = 16;
                        break;
                    case 24:
                    case 32:
                        bitsPerPixel = 32;
                        break;
                    default:
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        handler = new FbMessageHandler(FbConfActivity.this, Looper.getMainLooper());
    }

    /**
     * Read a byte array and return integer with little-endian sequence.
     */
    static int readUint16LE(byte[] bytes){
        // bytes[0] is the low byte and bytes[1] the high byte. Adding 256 turns a negative signed
        // byte into its unsigned value. For example, {0x00, (byte) 0xF8} gives 248 << 8 = 0xF800.
        // The array needs at least two elements.
        int result = 0;
        
        if(bytes[0] < 0){
            result += 256;
        }
        result += bytes[0];

        if(bytes[1] < 0){
            result += (256 + bytes[1]) << 8;
        }else{
            result += bytes[1] << 8;
        }

        return result;
    }

    final int readChannelOffset(byte[] bytes, String channelColor) {
        if (bitsPerPixel == 16) {
            // The 16-bit mask is read as a run of trailing zeros (the offset) followed by a run of
            // ones (the length). For example, 0xF800 gives shift 11 and length 5. The first loop
            // stops only at a set bit, so the sample must be nonzero.
            int shift = 0;
            int length = 0;
            int rgb = 0xffff & readUint16LE(bytes);
            Log.i("===FbConfActivity===", "pix:" + rgb);
            while ((rgb & 0x01) == 0) {
                shift++;
                rgb >>= 1;
            }
            while ((rgb & 0x01) == 1) {
                length++;
                rgb >>= 1;
            }

            if ("red".equals(channelColor)) {
                redOffset = shift;
                redLength = length;
                return shift;
            } else if ("green".equals(channelColor)) {
                greenOffset = shift;
                greenLength = length;
                return shift;
            } else if ("blue".equals(channelColor)) {
                blueOffset = shift;
                blueLength = length;
                return shift;
            }
            return shift;
        } else {
            // With one nonzero byte, the offset is that byte's index times 8, so a dump of {0, 0,
            // 0xFF, 0} gives 16. With two nonzero bytes, one is taken as alpha: byte 0 set with
            // byte 3 clear puts alpha at 0, and byte 3 equal to 0xFF with byte 0 clear puts alpha
            // at 24. Any other pattern returns 0.
            int pixCount = 0;
            for (int i = 0; i < 4; i++) {
                if (bytes[i] != 0)
                    pixCount++;
            }
            if (pixCount == 1) {
                for (int i = 0; i < 4; i++) {
                    if (bytes[i] != 0)
                        return i * 8;
                }
            } else if (pixCount == 2) {
                if (bytes[0] != 0 && bytes[3] == 0) {
                    alphaOffset = 0;
                    if (bytes[1] != 0)
                        return 8;
                    else if (bytes[2] != 0)
                        return 16;
                } else if (bytes[0] == 0 && bytes[3] == -1) {
                    alphaOffset = 24;
                    if (bytes[1] != 0)
                        return 8;
                    else if (bytes[2] != 0)
                        return 16;
                }
            }
        }

        return 0;
    }

    final void detectXReverse(InputStream xReverseIS) {
        if (bitsPerPixel == 16) {
            int width = screenWidth;
            byte[] bytes = new byte[width * 2];
            int[] pixels = new int[width];
            int offset = 0;

            try {
                xReverseIS.read(bytes);
                byte[] packedBytes = new byte[2];
                for (int i = 0; i < bytes.length; i++) {
                    offset = i % 2;
                    // A pixel is stored only when the next one starts, so index i / 2 - 1 receives
                    // the bytes gathered over the previous two positions.
                    if (offset == 0) {
                        if (i != 0) {
                            int pixIdx = i / 2 - 1;
                            pixels[pixIdx] = readUint16LE(packedBytes);
                        }
                        packedBytes[0] = bytes[i];
                        packedBytes[1] = 0;
                    } else if (offset == 1)
                        packedBytes[1] = bytes[i];

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only the first pair of unequal neighbours decides the result. A rise means columns
            // run in drawing order (0), and a fall means they are reversed (1). An all-equal row
            // leaves 0.
            xReverse = 0;
            // Detect X reverse...
            for (int i = 1; i < width; i++) {
                if (pixels[i - 1] < pixels[i]) {
                    xReverse = 0;
                    break;
                } else if (pixels[i - 1] > pixels[i]) {
                    xReverse = 1;
                    break;
                }
            }
            Log.i("===FbConfActivity===", "xReverse:" + xReverse);
        } else {
            int width = screenWidth;
            byte[] bytes = new byte[width * 4];
            int[] pixels = new int[width];
            int offset = 0;

            try {
                xReverseIS.read(bytes);
                byte[] packedBytes = new byte[4];
                for (int i = 0; i < bytes.length; i++) {
                    offset = i % 4;
                    if (offset == 0) {
                        if (i != 0) {
                            int pixIdx = i / 4 - 1;
                            pixels[pixIdx] = packedBytes[0] + readInt32LE(packedBytes);
                        }
                        packedBytes[0] = bytes[i];
                        packedBytes[1] = 0;
                        packedBytes[2] = 0;
                        packedBytes[3] = 0;
                    } else if (offset == 1)
                        packedBytes[1] = bytes[i];
                    else if (offset == 2)
                        packedBytes[2] = bytes[i];
                    else if (offset == 3)
                        packedBytes[3] = bytes[i];

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            xReverse = 0;
            // Detect X reverse...
            for (int i = 1; i < width; i++) {
                if (pixels[i - 1] < pixels[i]) {
                    xReverse = 0;
                    break;
                } else if (pixels[i - 1] > pixels[i]) {
                    xReverse = 1;
                    break;
                }
            }
            Log.i("===FbConfActivity===", "xReverse:" + xReverse);
        }
    }
    
    final void fillGradientX() {
        pixelCount = screenWidth * screenHeight;
        int pixIdx = 0;
        pixels = null;
        pixels = new int[pixelCount];
        for (int i = 0; i < screenHeight; i++) {
            for (int j = 0; j < screenWidth; j++) {
                pixIdx = screenWidth * i + j;
                // The column index is repeated in every byte, so it shows up in whichever byte a
                // channel occupies. For example, j = 3 gives 0x03030303. Beyond 255, the shifted
                // copies overlap.
                pixels[pixIdx] = j << 24 | j << 16 | j << 8 | j;
            }
        }
    }

    /**
     * Despite the name, bytes[0] becomes the top byte and bytes[3] the lowest. For example, {0x12,
     * 0x34, 0x56, 0x78} gives 0x12345678. A top byte of 0x80 or more yields a negative int.
     */
    static int readInt32LE(byte[] bytes) {
        int result = 0;

        if (bytes[3] < 0)
            result += (bytes[3] + 256);
        else
            result += bytes[3];


        if (bytes[2] < 0)
            result += (bytes[2] + 256) << 8;
        else
            result += bytes[2] << 8;


        if (bytes[1] < 0)
            result += (bytes[1] + 256) << 16;
        else
            result += bytes[1] << 16;

        if (bytes[0] < 0)
            result += (bytes[0] + 256) << 24;
        else
            result += bytes[0] << 24;

        return result;
    }

    final void fillGradientY() {
        pixelCount = screenWidth * screenHeight;
        int pixIdx = 0;
        pixels = null;
        pixels = new int[pixelCount];

        for (int i = 0; i < screenHeight; i++) {
            for (int j = 0; j < screenWidth; j++) {
                pixIdx = screenWidth * i + j;

                // This mirrors fillGradientX with the row index, so values grow from top to
                // bottom.
                pixels[pixIdx] = i << 24 | i << 16 | i << 8 | i;
            }
        }
    }

    /**
     * Draw a test pattern: 1 red, 2 green, 3 blue, 4 gradient along X, 5 gradient along Y.
     */
    static void drawPattern(FbConfActivity activity, int pattern) {
        // lockCanvas returns null when the surface is not available. In that case nothing is drawn
        // or posted.
        Canvas canvas = activity.surfaceHolder.lockCanvas();
        if (canvas == null) {
            Log.e("===FbConfActivity===", "Fatal error:canvase is null!");
            Toast.makeText(activity, "Fatal error:canvase is null!", Toast.LENGTH_LONG).show();
            return;
        }

        if (1 == pattern) {
            canvas.drawColor(Color.RED);
        } else if (2 == pattern) {
            canvas.drawColor(Color.GREEN);
        } else if (3 == pattern) {
            canvas.drawColor(Color.BLUE);
        } else if (4 == pattern) {
            // Clearing first keeps the previous frame from showing through the partly transparent
            // gradient.
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            activity.fillGradientX();
            // This uses the static pixels array that fillGradientX has just filled.
            activity.bitmap = Bitmap.createBitmap(pixels, activity.screenWidth, activity.screenHeight,
                    Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(activity.bitmap, 0.0F, 0.0F, null);
        } else if (5 == pattern) {
            try {
                // The previous gradient bitmap is released before fillGradientY replaces it.
                if (activity.bitmap != null)
                    activity.bitmap.recycle();
            } catch (Throwable e) {
                Log.e("===FbConfActivity===", e.getLocalizedMessage());
            }
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            activity.fillGradientY();
            canvas.drawColor(Color.TRANSPARENT);
            canvas.save();
            activity.bitmap = Bitmap.createBitmap(pixels, activity.screenWidth, activity.screenHeight,
                    Bitmap.Config.ARGB_8888);
            canvas.restore();
            canvas.drawBitmap(activity.bitmap, 0.0F, 0.0F, null);
        }
        // Every canvas locked above is posted here, whichever pattern was drawn.
        activity.surfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Whether the first column's values fall going down the rows of a frame (rowBytes a row,
     * pixelBytes a pixel, summed as unsigned bytes); the first unequal pair of rows decides.
     */
    static boolean rowsFall(byte[] bytes, int size, int rowBytes, int pixelBytes) {
        int last = -1;
        for (int offset = 0; offset + pixelBytes <= size; offset += rowBytes) {
            int value = 0;
            for (int i = 0; i < pixelBytes; i++)
                value += bytes[offset + i] & 0xff;
            if (last >= 0 && value != last)
                return value < last;
            last = value;
        }
        return false;
    }

    static void sendCommand(FbConfActivity activity, String command) {
        new SendCommandThread(activity, command).start();
    }

    /**
     * Check the magic number and version of a protocol header.
     */
    static boolean checkHeader(byte[] header) {
        boolean valid = false;
        // Six bytes are needed: a 4-byte magic followed by a 2-byte version. Any mismatch is
        // logged and yields false.
        if (header.length < 6) {
            Log.e("===FbConfActivity===", "The protocol header length is not enoght.");
        } else {
            byte[] magic = new byte[4];
            System.arraycopy(header, 0, magic, 0, 4);
            if (ByteUtils.bytesToInt(magic) != Protocol.MAGIC) {
                Log.e("===FbConfActivity===", "The MAGIC is error.");
            } else {
                byte[] version = new byte[2];
                System.arraycopy(header, 4, version, 0, 2);
                if (ByteUtils.bytesToShort(version) != Protocol.VERSION) {
                    Log.e("===FbConfActivity===", "The version is error.");
                } else {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Build a packet: total length, eight header ints, the command length and the command bytes.
     */
    static byte[] buildPacket(String command) {
        byte[] commandBytes = command.getBytes();
        // The length field counts the 32 bytes after itself plus the command. For example, "abc"
        // gives length 35 and a 39-byte packet, with the command at bytes 36 to 38.
        int length = commandBytes.length + 32;
        byte[] packet = new byte[length + 4];
        System.arraycopy(ByteUtils.intToBytes(length), 0, packet, 0, 4);
        System.arraycopy(ByteUtils.intToBytes(119), 0, packet, 4, 4);
        System.arraycopy(ByteUtils.intToBytes(1), 0, packet, 8, 4);
        System.arraycopy(ByteUtils.intToBytes(16), 0, packet, 12, 4);
        System.arraycopy(ByteUtils.intToBytes(0), 0, packet, 16, 4);
        System.arraycopy(ByteUtils.intToBytes(0), 0, packet, 20, 4);
        System.arraycopy(ByteUtils.intToBytes(0), 0, packet, 24, 4);
        System.arraycopy(ByteUtils.intToBytes(0), 0, packet, 28, 4);
        System.arraycopy(ByteUtils.intToBytes(command.length()), 0, packet, 32, 4);
        System.arraycopy(commandBytes, 0, packet, 36, commandBytes.length);
        return packet;
    }

    /**
     * Read the dumped color and gradient bitmaps and work out channel offsets and reversal.
     */
    static void analyzeDumpedBitmaps(FbConfActivity activity) {
        activity.redFile = new File(RuntimeConfig.path(activity.redPath));
        activity.greenFile = new File(RuntimeConfig.path(activity.greenPath));
        activity.blueFile = new File(RuntimeConfig.path(activity.bluePath));
        activity.xReverseFile = new File(RuntimeConfig.path(activity.xReversePath));
        activity.yReverseFile = new File(RuntimeConfig.path(activity.yReversePath));
        try {
            InputStream redIS = new FileInputStream(activity.redFile);
            byte[] pixel = new byte[4];
            int available = redIS.available();
            // Skipping half the file samples a pixel from the middle of the frame. The size is
            // taken from the red dump only, so the green and blue dumps are expected to have the
            // same length.
            redIS.skip(available / 2);
            redIS.read(pixel);
            activity.redOffset = activity.readChannelOffset(pixel, "red");
            redIS.close();

            InputStream greenIS = new FileInputStream(activity.greenFile);
            greenIS.skip(available / 2);
            greenIS.read(pixel);
            activity.greenOffset = activity.readChannelOffset(pixel, "green");
            greenIS.close();

            InputStream blueIS = new FileInputStream(activity.blueFile);
            blueIS.skip(available / 2);
            blueIS.read(pixel);
            activity.blueOffset = activity.readChannelOffset(pixel, "blue");
            blueIS.close();

            // This overrides any alphaOffset set by readChannelOffset. Offsets 8, 16 and 24 sum to
            // 48, so alpha goes to 0. Offsets 0, 8 and 16 sum to 24, so alpha goes to 24. A 16-bit
            // layout such as 11, 5 and 0 sums to 16 and also gets 24.
            if (activity.redOffset + activity.greenOffset + activity.blueOffset > 24)
                activity.alphaOffset = 0;
            else
                activity.alphaOffset = 24;

            InputStream xReverseIS = new FileInputStream(activity.xReverseFile);
            Log.i("===FbConfActivity===", "available:" + xReverseIS.available());
            activity.detectXReverse(xReverseIS);
            xReverseIS.close();

            InputStream yReverseIS = new FileInputStream(activity.yReverseFile);
            int size;
            // The buffer holds one whole frame: 2 bytes per pixel at 16 bpp and 4 otherwise,
            // including when bitsPerPixel was never set.
            if (activity.bitsPerPixel == 16)
                size = activity.screenWidth * activity.screenHeight * 2;
            else
                size = activity.screenWidth * activity.screenHeight * 4;
            byte[] bytes = new byte[size];
            yReverseIS.read(bytes);
            // Y reversal is handed to a separate thread together with the whole frame.
            if (activity.bitsPerPixel == 16)
                new DetectYReverse16Thread(activity, size, bytes).start();
            else
                new DetectYReverse32Thread(activity, size, bytes).start();
            yReverseIS.close();

            Log.i("===FbConfActivity===", "redOffset:" + activity.redOffset + ", greenOffset:"
                    + activity.greenOffset + ", blueOffset" + activity.blueOffset);
        } catch (Exception e) {
            Log.i("===FbConfActivity===", "", e);
        }
    }

    /**
     * Write the detected parameters to the configuration file and make it accessible.
     */
    static void saveConfig(FbConfActivity activity) {
        Properties config = new Properties();
        try {
            OutputStream configOS;
            // For this device name, the stored file, or a template when none exists, is rewritten
            // as it stands. No detected values are written into it.
            if (activity.configName != null && activity.configName.indexOf("yulong.9900.fb") >= 0) {
                FileInputStream configIS;
                if (!activity.configFile.exists()) {
                    activity.configFile.createNewFile();
                    configIS = new FileInputStream(
                            new File(RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/yulong.9900.fb.conf")));
                } else {
                    configIS = new FileInputStream(activity.configFile);
                }
                config.load(configIS);
                configOS = new FileOutputStream(activity.configFile);
            } else {
                InputStream configIS;
                // Keys are loaded from the existing device file or from the source file so that
                // unrelated entries survive. Only the detected keys are overwritten afterwards.
                if (!activity.configFile.exists()) {
                    activity.configFile.createNewFile();
                    configIS = new FileInputStream(activity.sourceFile);
                } else {
                    configIS = new FileInputStream(activity.configFile);
                }
                config.load(configIS);
                // The input must be fully read before the FileOutputStream below truncates the
                // same file.
                configIS.close();
                Log.i("===FbConfActivity===", "prop:" + config.size());
                configOS = new FileOutputStream(activity.configFile);
                config.setProperty("ALPHA_OFFSET", String.valueOf(activity.alphaOffset));
                config.setProperty("RED_OFFSET", String.valueOf(activity.redOffset));
                config.setProperty("GREEN_OFFSET", String.valueOf(activity.greenOffset));
                config.setProperty("BLUE_OFFSET", String.valueOf(activity.blueOffset));
                // Channel lengths are measured only in 16-bit mode, so they are written only then.
                if (activity.bitsPerPixel == 16) {
                    config.setProperty("RED_LENGTH", String.valueOf(activity.redLength));
                    config.setProperty("GREEN_LENGTH", String.valueOf(activity.greenLength));
                    config.setProperty("BLUE_LENGTH", String.valueOf(activity.blueLength));
                }
                config.setProperty("XREVERSE", String.valueOf(activity.xReverse));
                config.setProperty("YREVERSE", String.valueOf(activity.yReverse));
            }
            config.store(configOS, "");
            configOS.close();

            Process process = Runtime.getRuntime().exec("sh");
            DataOutputStream shellOS = new DataOutputStream(process.getOutputStream());
            shellOS.writeBytes("cd '" + RuntimeConfig.path("/data/data/com.lornevan.totalcontrol/fbconf/") + "'\n");
            // Single-quote the file name so the shell takes it literally
            shellOS.writeBytes("chmod 777 '" + String.valueOf(activity.configName).replace("'", "'\\''") + "'\n");
            shellOS.writeBytes("exit\n");
            shellOS.flush();
            shellOS.close();
            // This message is sent only after the file is stored and the shell commands are
            // written. Any exception sends 108 instead.
            activity.handler.sendEmptyMessage(107);
        } catch (Exception e) {
            Log.e("===FbConfActivity===", "", e);
            Log.e("===FbConfActivity===", "Can not find file:[" + activity.configFile
                    + "] when save config parameter!");
            activity.handler.sendEmptyMessage(108);
        }
    }

    @Override
    protected void onDestroy() {

        if(bitmap != null)
            bitmap.recycle();

        super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    protected void onPause() {
        Log.d("===FbConfActivity===", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~onPause()");
        AppState.onActivityPause();
        // This records the pause where MobileAgentActivity can read it.
        MobileAgentActivity.fbConfPaused = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(bitmap != null)
            bitmap.recycle();
        // The messages are sent without a token, so all of them are removed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules message 109 after a one-second delay.
        handler.sendEmptyMessageDelayed(109, 1000);
    }
}
