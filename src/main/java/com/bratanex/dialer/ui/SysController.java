package com.bratanex.dialer.ui;

import android.util.Log;

import com.bratanex.util.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * loopback socket client sending system requests to the system daemon
 */
public class SysController {
    /**
     * copy file from one specified path to another
     * @param fromPath source file path
     * @param toPath destination file path
     * @return result operation code, -1 on failure
     */
    public long copyFile(String fromPath, String toPath) {
        long state = -1L;

        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "copy");
            json.put("from", fromPath);
            json.put("to", toPath);

            // send JSON data and receive JSON result
            byte[] response = sendRequest(json.toString(), false);
            if (response != null) {
                String result = new String(response);
                json = new JSONObject(result);
                // getLong throws when "ret" is missing. That is caught below and also yields -1.
                state = json.getLong("ret");
            }
        } catch (JSONException e) {
            Log.e("ZiSYS.SysCtlr", "copy", e);
        }

        return state;
    }

    /**
     * make directory for specified path
     * @param dirPath folder path
     * @return true the folder exists or made successful, false failed
     */
    public boolean makeDirectory(String dirPath) {
        boolean state = false;

        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "mkdir");
            json.put("dir", dirPath);

            // send JSON data and receive JSON result
            byte[] response = sendRequest(json.toString(), false);
            if (response != null) {
                String result = new String(response);
                json = new JSONObject(result);
                // Only a daemon reply of ret == 0 counts as success. No reply or bad JSON gives
                // false.
                state = json.getInt("ret") == 0;
            }
        } catch (JSONException e) {
            Log.e("ZiSYS.SysCtlr", "mkdir", e);
        }

        return state;
    }

    /**
     * send socket request to system daemon
     * @param req request JSON string
     * @param bin true to decode the received binary data
     * @return response bytes, null if not received
     */
    public byte[] sendRequest(String req, boolean bin) {
        byte[] buff = null;
        // A request shorter than 3 characters is not sent at all.
        if (null == req || req.length() < 3)
            return buff;

        // send request to system daemon via loopback socket
        Socket ss = null;
        try {
            ss = new Socket("127.0.0.1", 16921);
            // The read loop ends only at end of stream or at this timeout. If the daemon keeps the
            // connection open, each call takes at least 3 seconds.
            ss.setSoTimeout(3000); // receive timeout
            InputStream is = ss.getInputStream();
            OutputStream os = ss.getOutputStream();

            // full-duplex transferring (r/w)
            os.write(req.getBytes());
            os.flush();

            // write all data into output buffer as receiving
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int size;
            int total = 0;

            while (true) {
                try {
                    // blocks may occur
                    size = is.read(data, 0, 1024);
                } catch (Exception e) {
                    // A timeout or read error is treated as end of stream, so the bytes already
                    // received are still returned.
                    size = -1;
                }
                if (size < 0)
                    break; // stream end

                if (size > 0) {
                    bos.write(data, 0, size);
                    total += size;
                }
            }

            // get result and free bos
            byte[] received = bos.toByteArray();
            bos.close();
            String ki = ss.getLocalAddress() + ":" + ss.getLocalPort();
            String key = ki.replace('.', ':');

            // close socket
            is.close();
            os.close();

            // nothing received leaves the result null
            if (total > 0) {
                // decode binary data with the local address and port as key
                if (bin)
                    buff = Crypto.crypt(received, key, false);
                else
                    buff = received;
            }
        } catch (IOException e) {
            Log.w("ZiSYS.SysCtlr", "SysControler", e);
        } finally {
            try {
                if (ss != null)
                    ss.close();
            } catch (IOException e) {
            }
        }

        return buff;
    }
}
