/*
 * Runs blocking TCP work for the React Native bridge off the calling thread. AsyncConnect opens a
 * socket it is given, and AsyncWrite sends a list of byte values and reads a reply of fixed size.
 * Each task settles the Promise passed to execute. Bytes cross the bridge as integer arrays,
 * converted by the two private helpers. On failure both tasks close the socket, and a closed
 * java.net.Socket cannot connect again, so the caller must build a new one.
 */
package com.soldalor.digitalserviceassistant;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class TCPSocketHelper {
    private static final String TAG = "TCPSocketModule";

    /**
     * Null-safe. A failure while closing is only logged, so error paths can call this without a
     * second try block.
     */
    static void close(final Socket socket) {
        if (socket != null) {
            try {
                Log.d(TAG, "Closing connection: " + socket.toString());
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }
    }


    static public class AsyncConnect extends AsyncTask<Promise, Integer, Void> {
        private static final String TAG = "TCPSocketAsyncConnect";

        private final Socket socket;
        private final String ipAddr;
        private final Integer port;
        private final Integer timeout;

        AsyncConnect(final Socket socket, final String ipAddr, final Integer port) {
            this.socket = socket;
            this.ipAddr = ipAddr;
            this.port = port;
            // Connect timeout in milliseconds: connect waits up to 10 seconds before failing with
            // a SocketTimeoutException.
            this.timeout = 10000;
        }

        @Override
        protected Void doInBackground(Promise[] args) {
            Log.d(TAG, "Connecting to " + ipAddr + ":" + port);
            final Promise promise = args[0];
            try {
                socket.connect(new InetSocketAddress(ipAddr, port), timeout);

                if (socket.isConnected()) {
                    // Sets a default read timeout of 500 ms for later reads; AsyncWrite sets its
                    // own timeouts around its reads.
                    socket.setSoTimeout(500);
                    Log.d(TAG, "Socket connected: " + socket.toString());
                    // Resolves with a fixed string whatever the address or port.
                    promise.resolve("socket-connection-0");
                } else {
                    throw new Exception("no connection!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                // A failed connect leaves a closed socket behind, so the next connect needs a
                // fresh socket.
                close(socket);
                promise.reject("TCP_CONNECT_ERROR", e);
            }
            return null;
        }
    }

    static abstract class AsyncBase extends AsyncTask<Object, Integer, Void> {
        final Socket socket;

        AsyncBase(final Socket socket) {
            this.socket = socket;
        }
    }

    static public class AsyncWrite extends AsyncBase {
        private static final String TAG = "TCPSocketAsyncWrite";

        AsyncWrite(final Socket socket) {
            super(socket);
        }

        @Override
        protected Void doInBackground(Object... args) {

            // Arguments are positional: the Promise, a ReadableArray of byte values, then the
            // expected reply length as an Integer.
            final Promise promise = (Promise) args[0];
            final ReadableArray data = (ReadableArray) args[1];
            final int responseBytes = (Integer) args[2];
            try {
                Log.d(TAG, "Sending data: " + data);

                // write to socket
                socket.setSoTimeout(1000);
                // Send data
                OutputStream output = socket.getOutputStream();
                output.write(toByteArray(data));
                output.flush();

                // read from socket
                byte[] buffer = new byte[responseBytes];
                InputStream reader = socket.getInputStream();

                // Read response
                int i = reader.read(buffer);
                // The first read waits up to the 1000 ms set above. A timeout there is a
                // SocketTimeoutException, which is an IOException, so the task closes the socket
                // and rejects. End of stream before any byte also rejects.
                if (i == -1) {
                    // reader stream == EOF (we are at the end and there is no more data)
                    throw new IOException("-1");
                }
                // After the first bytes arrive, each further read gets only 500 ms. The loop stops
                // at responseBytes, at end of stream, or at the first timeout. Example:
                // responseBytes is 8, the first read returns 3, then a read times out; the promise
                // resolves with all 8 entries, the last 5 still zero.
                socket.setSoTimeout(500);
                try {
                    while (i < responseBytes) {
                        int count = reader.read(buffer, i, responseBytes - i);
                        if (count == -1) {
                            break;
                        }
                        i = i + count;
                    }
                } catch (Exception e) {
                    // a read timeout ends the response
                }

                Log.d(TAG, "Received data: " + fromByteArray(buffer));
                promise.resolve(fromByteArray(buffer));

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());

                close(socket);
                promise.reject("TCP_ERROR", e);

            }
            return null;
        }
    }

    // Helpers
    private static byte[] toByteArray(ReadableArray src) {
        // Only the low 8 bits of each int are kept: 300 becomes 44, and -1 becomes the byte 0xFF.
        byte[] result = new byte[src.size()];

        for (int i = 0; i < src.size(); i++) {
            result[i] = (byte) src.getInt(i);
        }
        return result;
    }

    private static WritableArray fromByteArray(byte[] src) {
        WritableArray result = new WritableNativeArray();
        for (byte b : src) {
            // The mask undoes sign extension, so each byte reaches JavaScript as 0 to 255; the
            // byte 0xFF becomes 255, not -1.
            result.pushInt(b & 0xFF);
        }
        return result;
    }
}
