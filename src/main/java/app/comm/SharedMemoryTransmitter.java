package app.comm;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import app.config.RuntimeConfig;

public final class SharedMemoryTransmitter {

    public static SharedMemoryTransmitter instance;
    public static boolean needReleaseAll;

    public Object control1File;
    public Object control2File;
    public Object data1File;
    public Object data2File;
    public Object control1Channel;
    public Object control2Channel;
    public Object data1Channel;
    public Object data2Channel;
    public Object control1Buffer;
    public Object control2Buffer;
    public Object data1Buffer;
    public Object data2Buffer;

    public static synchronized SharedMemoryTransmitter getInstance() {
        if (instance == null) {
            SharedMemoryTransmitter transmitter = new SharedMemoryTransmitter(0);
            try {
                transmitter.openControl1();
                transmitter.openControl2();
                transmitter.openData1();
                transmitter.openData2();
                needReleaseAll = true;
            } catch (Exception e) {
                Log.e("Transmitter", "init context:", e);
            }
            instance = transmitter;
        }
        return instance;
    }

    public static void releaseAllResources() {
        Log.i("Transmitter", "releaseAllResource(). needReleaseAll " + needReleaseAll);
        if (needReleaseAll) {
            SharedMemoryTransmitter transmitter = getInstance();
            try {
                FileChannel control1Ch = (FileChannel) transmitter.control1Channel;
                if (control1Ch != null) {
                    control1Ch.close();
                    transmitter.control1Channel = null;
                }
                RandomAccessFile control1Raf = (RandomAccessFile) transmitter.control1File;
                if (control1Raf != null) {
                    control1Raf.close();
                    transmitter.control1File = null;
                }
            } catch (IOException e) {
                Log.e("Transmitter", "releaseAllResource Control 1:", e);
            }
            try {
                FileChannel control2Ch = (FileChannel) transmitter.control2Channel;
                if (control2Ch != null) {
                    control2Ch.close();
                    transmitter.control2Channel = null;
                }
                RandomAccessFile control2Raf = (RandomAccessFile) transmitter.control2File;
                if (control2Raf != null) {
                    control2Raf.close();
                    transmitter.control2File = null;
                }
            } catch (IOException e) {
                Log.e("Transmitter", "releaseAllResource Control 2:", e);
            }
            try {
                FileChannel data1Ch = (FileChannel) transmitter.data1Channel;
                if (data1Ch != null) {
                    data1Ch.close();
                    transmitter.data1Channel = null;
                }
                RandomAccessFile data1Raf = (RandomAccessFile) transmitter.data1File;
                if (data1Raf != null) {
                    data1Raf.close();
                    transmitter.data1File = null;
                }
            } catch (IOException e) {
                Log.e("Transmitter", "releaseAllResource Data 1:", e);
            }
            try {
                FileChannel data2Ch = (FileChannel) transmitter.data2Channel;
                if (data2Ch != null) {
                    data2Ch.close();
                    transmitter.data2Channel = null;
                }
                RandomAccessFile data2Raf = (RandomAccessFile) transmitter.data2File;
                if (data2Raf != null) {
                    data2Raf.close();
                    transmitter.data2File = null;
                }
            } catch (IOException e) {
                Log.e("Transmitter", "releaseAllResource Data 2:", e);
            }
            needReleaseAll = false;
        }
    }

    public void openControl1() throws IOException {
        try {
            FileChannel control1Ch = (FileChannel) this.control1Channel;
            if (control1Ch != null) {
                control1Ch.close();
                this.control1Channel = null;
            }
            RandomAccessFile control1Raf = (RandomAccessFile) this.control1File;
            if (control1Raf != null) {
                control1Raf.close();
                this.control1File = null;
            }
        } catch (Exception e) {
            Log.i("Transmitter", "", e);
        }
        RandomAccessFile control1Raf = new RandomAccessFile(RuntimeConfig.path("/data/local/tmp/tc/control_1"), "rw");
        this.control1File = control1Raf;
        FileChannel channel = control1Raf.getChannel();
        this.control1Channel = channel;
        this.control1Buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();
    }

    public void openControl2() throws IOException {
        try {
            FileChannel control2Ch = (FileChannel) this.control2Channel;
            if (control2Ch != null) {
                control2Ch.close();
                this.control2Channel = null;
            }
            RandomAccessFile control2Raf = (RandomAccessFile) this.control2File;
            if (control2Raf != null) {
                control2Raf.close();
                this.control2File = null;
            }
        } catch (Exception e) {
            Log.i("Transmitter", "", e);
        }
        RandomAccessFile control2Raf = new RandomAccessFile(RuntimeConfig.path("/data/local/tmp/tc/control_2"), "rw");
        this.control2File = control2Raf;
        FileChannel channel = control2Raf.getChannel();
        this.control2Channel = channel;
        this.control2Buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();
    }

    public void openData1() throws IOException {
        try {
            FileChannel data1Ch = (FileChannel) this.data1Channel;
            if (data1Ch != null) {
                data1Ch.close();
                this.data1Channel = null;
            }
            RandomAccessFile data1Raf = (RandomAccessFile) this.data1File;
            if (data1Raf != null) {
                data1Raf.close();
                this.data1File = null;
            }
        } catch (Exception e) {
            Log.i("Transmitter", "", e);
        }
        RandomAccessFile data1Raf = new RandomAccessFile(RuntimeConfig.path("/data/local/tmp/tc/data_1"), "rw");
        this.data1File = data1Raf;
        FileChannel channel = data1Raf.getChannel();
        this.data1Channel = channel;
        this.data1Buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();
    }

    public void openData2() throws IOException {
        try {
            FileChannel data2Ch = (FileChannel) this.data2Channel;
            if (data2Ch != null) {
                data2Ch.close();
                this.data2Channel = null;
            }
            RandomAccessFile data2Raf = (RandomAccessFile) this.data2File;
            if (data2Raf != null) {
                data2Raf.close();
                this.data2File = null;
            }
        } catch (Exception e) {
            Log.i("Transmitter", "", e);
        }
        RandomAccessFile data2Raf = new RandomAccessFile(RuntimeConfig.path("/data/local/tmp/tc/data_2"), "rw");
        this.data2File = data2Raf;
        FileChannel channel = data2Raf.getChannel();
        this.data2Channel = channel;
        this.data2Buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();
    }

    /**
     * Layout: flag byte at 0 (1 while writing, 2 when ready), an int at 1, the payload length at 5 and the payload
     * from 9. Writing is refused while the previous block is still being written or not yet consumed.
     */
    public boolean writeToControl2(byte[] bytes) {
        byte flag = ((MappedByteBuffer) this.control2Buffer).get(0);
        if (flag != 2 && flag != 1) {
            ((MappedByteBuffer) this.control2Buffer).put(0, (byte) 1);
            ((MappedByteBuffer) this.control2Buffer).putInt(1, 0);
            ((MappedByteBuffer) this.control2Buffer).putInt(5, bytes.length);
            ((Buffer) (MappedByteBuffer) this.control2Buffer).position(9);
            ((MappedByteBuffer) this.control2Buffer).put(bytes);
            ((MappedByteBuffer) this.control2Buffer).put(0, (byte) 2);
            return true;
        }
        if (RuntimeConfig.debugEnabled) {
            Log.w("Transmitter", "Failed writing data into Control 2. Bytes len " + bytes.length + ", forceWrite false, flag " + ((int) flag));
        }
        return false;
    }

    public boolean writeToData2(byte[] bytes) {
        byte flag = ((MappedByteBuffer) this.data2Buffer).get(0);
        if (flag != 2 && flag != 1) {
            ((MappedByteBuffer) this.data2Buffer).put(0, (byte) 1);
            ((MappedByteBuffer) this.data2Buffer).putInt(1, 0);
            ((MappedByteBuffer) this.data2Buffer).putInt(5, bytes.length);
            ((Buffer) (MappedByteBuffer) this.data2Buffer).position(9);
            ((MappedByteBuffer) this.data2Buffer).put(bytes);
            ((MappedByteBuffer) this.data2Buffer).put(0, (byte) 2);
            return true;
        }
        if (RuntimeConfig.debugEnabled) {
            Log.w("Transmitter", "Failed write data into Data 2. Bytes len " + bytes.length + ", flag " + ((int) flag));
        }
        return false;
    }

    /** Creates an instance with every field left null. */
    public SharedMemoryTransmitter(int unused) {
    }
}
