package projection;

import android.os.Handler;
import android.util.Log;

import app.comm.SharedMemoryTransmitter;
import app.config.RuntimeConfig;
import app.input.InputCompat;
import app.model.Packet;

import com.lornevan.uiautomator.bootstrap.ClientSocketThread;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.MappedByteBuffer;

public final class ProjectionWorkerThread extends Thread {
   public final int type;
   public ProjectionServerConnection connection;
   public boolean stopped;

   public ProjectionWorkerThread() {
      super();
      this.type = 2;
      this.connection = null;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0:
            Log.i("ProjectionServerConnection", "Run thread of listening screen orientation change.");

            while(!this.stopped && this.connection.application != null) {
               ProjectionServerConnection.onRotationChanged(this.connection);

               try {
                  Thread.sleep(3000L);
               } catch (InterruptedException e) {
                  break;
               }
            }

            this.stopped = true;
            Log.w("ProjectionServerConnection", "Thread of listen screen orientation change exit.");
            return;
         case 1:
            ProjectionServerConnection conn = this.connection;
            Handler handler = conn.mainHandler;

            try {
               if (conn.serverSocket == null || conn.serverSocket.isClosed()) {
                  Log.i("ProjectionServerConnection", "init Server.");
                  conn.serverSocket = new ServerSocket(11003);
               } else {
                  if (conn.socketClient != null && conn.socketClient.isConnected()) {
                     Log.i("ProjectionServerConnection", "close old client connection!");

                     try {
                        conn.socketClient.close();
                     } catch (Exception e) {
                     }

                     conn.socketClient = null;
                  }

                  Log.i("ProjectionServerConnection", "projection server not need initialization.");
               }
            } catch (IOException e) {
               Log.e("ProjectionServerConnection", "bind Server of Projection failed:", e);
               handler.sendEmptyMessage(1);
               return;
            }

            while(!this.stopped) {
               ServerSocket server = conn.serverSocket;
               if (server == null) {
                  break;
               }

               try {
                  conn.clientSocketTmp = server.accept();
                  Log.i("ProjectionServerConnection", "*new client socket[" + conn.clientSocketTmp + "] arrived.");
               } catch (IOException e) {
                  Log.e("ProjectionServerConnection", "sock connection error:", e);
                  break;
               }

               // Handshake: read 20 bytes containing "EXRS SYN" at offset 4, answer with "ACK" at offset 9, read 20 more bytes
               try {
                  handler.removeMessages(3);
                  handler.sendEmptyMessageDelayed(3, 1000L);
                  conn.handshakeDone = false;
                  BufferedOutputStream bos = new BufferedOutputStream(conn.clientSocketTmp.getOutputStream());
                  DataInputStream in = new DataInputStream(conn.clientSocketTmp.getInputStream());
                  byte[] recv = new byte[20];
                  int readlen = 0;

                  do {
                     int len = in.read(recv, readlen, 20 - readlen);
                     if (len <= 0) {
                        Log.e("ProjectionServerConnection", "Handshake failed 1");
                        ProjectionServerConnection.closeSocketClientTmp(conn);
                     } else {
                        readlen += len;
                     }
                  } while(readlen < 20 && conn.clientSocketTmp != null);

                  if (conn.clientSocketTmp == null) {
                     continue;
                  }

                  String cmd = new String(recv, "UTF-8");
                  if (cmd.indexOf("EXRS SYN") != 4) {
                     Log.e("ProjectionServerConnection", "Handshake Receive \"EXRS SYN\" failed recv == " + cmd + "readlen == " + readlen);
                     ProjectionServerConnection.closeSocketClientTmp(conn);
                  }

                  if (conn.clientSocketTmp == null) {
                     continue;
                  }

                  recv[9] = 65;
                  recv[10] = 67;
                  recv[11] = 75;
                  bos.write(recv, 0, 20);
                  bos.flush();
                  byte[] msg = new byte[20];
                  int msgLen = 0;

                  do {
                     int len = in.read(msg, msgLen, 20 - msgLen);
                     if (len <= 0) {
                        Log.e("ProjectionServerConnection", "Handshake failed 2");
                        ProjectionServerConnection.closeSocketClientTmp(conn);
                     } else {
                        msgLen += len;
                     }
                  } while(msgLen < 20 && conn.clientSocketTmp != null);
               } catch (Exception e) {
                  Log.e("ProjectionServerConnection", "Handshake:", e);
                  ProjectionServerConnection.closeSocketClientTmp(conn);
                  continue;
               }

               if (conn.clientSocketTmp != null) {
                  conn.handshakeDone = true;
                  Log.i("ProjectionServerConnection", "Handshake success. mediaProjection:" + conn.mediaProjection + ", EncodeType:" + conn.encodeType + ".");
                  if (conn.clientSocketThread != null && conn.clientSocketThread.isAlive()) {
                     Log.i("ProjectionServerConnection", "stop old thread of socket client.");
                     ClientSocketThread oldThread = conn.clientSocketThread;
                     oldThread.stopped = true;
                     oldThread.closeClientSocket();
                     oldThread.interrupt();
                     conn.clientSocketThread = null;

                     try {
                        Thread.sleep(200L);
                     } catch (InterruptedException e) {
                     }
                  }

                  Socket socket = conn.socketClient = conn.clientSocketTmp;
                  conn.clientSocketThread = new ClientSocketThread(conn, socket);
                  conn.clientSocketThread.setDaemon(true);
                  conn.clientSocketThread.setName("Client_Socket");
                  conn.clientSocketThread.start();
               }
            }

            this.stopped = true;
            Log.i("ProjectionServerConnection", "Thread of Server socket listener exit!");
            return;
         default:
            Log.i("TransmitScreenDataMsg", "run.");

            int errorTimes = 0;
            while(!this.stopped) {
               try {
                  SharedMemoryTransmitter share = SharedMemoryTransmitter.getInstance();
                  byte[] data = null;
                  // Flag byte 2 marks a pending message: length at offset 5, payload from offset 9; flag is reset to 0 once read
                  if (((MappedByteBuffer) share.data1Buffer).get(0) == 2) {
                     ((MappedByteBuffer) share.data1Buffer).getInt(1);
                     int len = ((MappedByteBuffer) share.data1Buffer).getInt(5);
                     ((MappedByteBuffer) share.data1Buffer).position(9);
                     data = new byte[len];
                     ((MappedByteBuffer) share.data1Buffer).get(data);
                     ((MappedByteBuffer) share.data1Buffer).put(0, (byte)0);
                  }

                  if (data != null) {
                     try {
                        Packet msg = InputCompat.parsePacket("TransmitScreenDataMsg", data);
                        ProjectionServerConnection target = this.connection;
                        if (target != null) {
                           target.handleMessage(msg);
                        }
                     } catch (Exception e) {
                        Log.e("TransmitScreenDataMsg", "handleMsg:", e);
                     }

                     errorTimes = 0;
                  } else {
                     errorTimes += 20;
                     if (errorTimes > 2400 && RuntimeConfig.debugEnabled) {
                        Log.i("TransmitScreenDataMsg", "*read Data 1 null. errorTimes " + errorTimes + ".");
                        errorTimes = 0;
                     }
                  }

                  Thread.sleep(20L);
               } catch (Exception e) {
                  Log.e("TransmitScreenDataMsg", "", e);
                  break;
               }
            }

            Log.i("TransmitScreenDataMsg", "exit.");
      }

   }

   public ProjectionWorkerThread(ProjectionServerConnection conn, int type) {
      super();
      this.type = type;
      this.connection = conn;
      this.stopped = false;
      switch (type) {
         case 1:
            this.setName("projection_socket_server");
            this.setDaemon(true);
            break;
         default:
            this.setName("screen_orientation_listen");
            this.setDaemon(true);
      }

   }
}
