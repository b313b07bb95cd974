/*
 * Sends text commands to a device over TCP and returns its replies. Most getters go through
 * sendRequest, which opens a fresh socket for each call, writes the command (padded to 16 chars by
 * padTo16) and an "\n{END}\n" marker, then reads until the stream ends. Only getSipConfigs passes
 * the reply through Crypto.transform. uploadContacts streams vCards over the socket kept in a
 * field and reports progress to a Handler, and disconnect closes that socket. downloadFile writes
 * a reply into a ".ent" file under a configured directory, after checking that the path stays
 * inside it.
 */
package com.bratanex.dialer.tele;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bratanex.dialer.R;
import com.bratanex.dialer.contacts.ContactGroup;
import com.bratanex.dialer.contacts.VCard;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.Crypto;
import com.bratanex.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

/**
 * The class provide commands to communicate with device.
 * short commands are padded to 16 bytes with '>' chars.
 **/
public class TcpClient {
    private Context context;
    private Handler handler;
    private String host;
    private int port;
    /**
     * Only uploadContacts sets this field, so disconnect affects that upload alone; the other
     * commands use local sockets.
     */
    private Socket socket = null;
    private String sendingText;

    public TcpClient(Context ctx, Handler h, String hostName, int port) {
        this.context = ctx;
        this.handler = h;
        this.host = hostName;
        this.port = port;
        
        // Progress template read once; uploadContacts replaces "#1" with the number of cards sent
        // and "#2" with the total.
        sendingText = this.context.getResources().getString(R.string.str_sending);
    }
    
    /**
     *  Sends a command on a new connection, ended by the \n{END}\n flag, and
     *  reads the reply until the stream ends (3-seconds read timeout).
     *  Returns null on error or empty reply.
     */
    private byte[] sendRequest(String cmdr, String more, boolean sec) {
        if (cmdr == null || cmdr.length() < 3 || host.equals("127.0.0.1")) {
            return null;
        }
        
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            // A read that blocks longer than 3 s throws, and the loop below treats that as the end
            // of the reply.
            socket.setSoTimeout(3000);
            
            InputStream in = socket.getInputStream();
            OutputStream ou = socket.getOutputStream();
            int total = 0, offset = 0, readcnt = 0;
            
            ou.write(cmdr.getBytes());
            if (more != null && more.length() > 0) {
                ou.write(more.getBytes());
            }
            ou.write("\n{END}\n".getBytes());
            ou.flush();
            
            ByteArrayOutputStream rawos = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            
            while (true) {
                try {
                    readcnt = in.read(buf, offset, buf.length);
                } catch (Exception ex) {
                    // Any read failure, including the timeout, ends the reply instead of failing
                    // the call, so bytes already received are still returned.
                    readcnt = -1;
                }
                
                if (readcnt < 0) {
                    break;
                }
                
                if (readcnt == 0) {
                    LogUtil.logError("BrataNex.TcpClient", "Receiving ... " + readcnt);
                }

                if (readcnt > 0) {
                    rawos.write(buf, offset, readcnt);
                    total += readcnt;
                }
            }
            
            byte[] rawets = rawos.toByteArray();
            rawos.close();
            
            // Local address and port of this connection with every '.' turned into ':'; it is used
            // only as the second argument to Crypto.transform when sec is true.
            String arg0 = (socket.getLocalAddress() + ":" + socket.getLocalPort())
                    .replace('.', ':'); // not standard IP format.

            in.close();
            ou.close();
            
            // A reply with no bytes gives null, the same as a connection error.
            if (total > 0) {
                if (sec == false) {
                    return rawets;
                }
                return Crypto.transform(rawets, arg0, false);
            }
        } catch (IOException ex) {
            LogUtil.logWarnThrowable("BrataNex.TcpClient", host + ":" + port, ex);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {}
            }
        }
        
        return null;
    }
    
    private String padTo16(String cmdr) {
        if (cmdr != null && cmdr.length() <= 16) {
            // Commands of up to 16 chars are padded with '>' to exactly 16, e.g. "{GET:DEVINFO}"
            // (13 chars) gains ">>>"; longer commands and null pass through unchanged.
            cmdr = (cmdr + ">>>>>>>>>>>>>>>>").substring(0, 16);
        }
        
        return cmdr;
    }
    
    public String getDeviceInfo() {
        byte cmdr[] = padTo16("{GET:DEVINFO}").getBytes();
        byte rets[] = sendRequest(new String(cmdr), null, false);
        
        return rets == null ? null : new String(rets);
    }
    
    public String uploadContacts(Handler h, List<VCard> vcards, List<ContactGroup> groups) {
        String rets = null;
        
        if(vcards == null || vcards.size() < 1) {
            return null;
        }
        
        try {
            socket = new Socket(host, port);
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            
            // The header announces the card count before the cards, e.g. 3 cards send
            // "{PUT:VCF=3}>>>>>".
            outputStream.write(padTo16("{PUT:VCF=" + vcards.size() + "}").getBytes());
            int max = vcards.size(), cur = 0;
            for (int i = 0; i < vcards.size(); i++) {
                String vvvv = vcards.get(i).toVCard("1.0", groups);
                
                outputStream.write(vvvv.getBytes());
                ++cur;
                
                // Message code -98 carries the sent count in arg1, the total in arg2 and the
                // filled-in text in obj, one message per card.
                Message msg1 = new Message();
                msg1.what = -98;
                msg1.arg1 = cur;
                msg1.arg2 = max;
                msg1.obj = sendingText.replace("#1", "" + cur).replace("#2", "" + max);
                h.sendMessage(msg1);
            }
            
            outputStream.flush();            
            outputStream.write("\n{END}\n".getBytes());
            outputStream.flush();
            
            // Half-closing the output tells the device the upload is over while the socket can
            // still read its answer.
            socket.shutdownOutput();

            byte buf[] = new byte[256];
            // Only a single read of up to 256 bytes is kept as the reply.
            int len = inputStream.read(buf);

            outputStream.close();
            inputStream.close();
            
            if (len > 0) {
                rets = new String(buf, 0, len);
            }
        } catch (IOException ex) {
            LogUtil.logException("BrataNex.TcpClient", ex);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException ex) {}
            }
        }
        
        return rets;
    }
    
    public String downloadFile(String fn) {
        String cmdr = "{GET:IR2=" + fn + "}";
        String baseDir = SetupOptions.getDirectory(8);
        // fn must have at least 4 chars; its last four are replaced, so "abcd.xyz" becomes
        // "abcd.ent" in baseDir.
        String path = baseDir + fn.substring(0, fn.length() - 4) + ".ent";
        String rets = null;
        byte aData[] = new byte[256];
        int total = 0, len;
        Socket socket = null;
        
        try {
            // Checked before connecting, so a name that resolves outside baseDir, such as one
            // starting with "../", is rejected with no network traffic.
            if (!isInsideDirectory(baseDir, path)) {
                LogUtil.logError("BrataNex.TcpClient", "Invalid file name: " + fn);
                return null;
            }

            socket = new Socket(host, port);
            socket.setSoTimeout(3000);
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            outputStream.write(cmdr.getBytes());
            outputStream.flush();

            FileOutputStream fos = new FileOutputStream(new File(path));
            boolean complete = false;
            // A read timeout or other failure leaves complete false, so the finally block deletes
            // the partial file and the outer catch makes the method return null.
            try {
                for (;;) {
                    len = inputStream.read(aData);
                    if (len <= 0) {
                        break;
                    }
                    fos.write(aData, 0, len);
                    total += len;
                }
                fos.flush();
                complete = true;
            } finally {
                fos.close();
                if (!complete) {
                    new File(path).delete();
                }
            }

            inputStream.close();
            outputStream.close();

            // An empty reply keeps an empty file and returns "OK:0".
            if (total == 12) { // a 12-byte reply is not kept
                new File(path).delete();
            } else {
                rets = "OK:" + total;
            }
        } catch (IOException ex) {
            LogUtil.logException("BrataNex.TcpClient", ex);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {}
            }
        }

        return rets;
    }
    
    private static boolean isInsideDirectory(String base, String path) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison; a null base falls
        // back to the working directory.
        String dir = new File(base == null ? "" : base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Adding the separator stops a sibling such as "/a/dirX" from matching the base "/a/dir".
        String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;

        return target.startsWith(prefix);
    }

    public String registerBundle(String id, String key) {
        String cmdr = "{REG:BUND=" + id + ":" + key + "}";
        // The bundle command is longer than 16 chars once id and key together exceed four chars,
        // and padTo16 then leaves it unpadded.
        byte rets[] = sendRequest(padTo16(cmdr), null, false);
        
        if(rets == null) {
            return null;
        }
        
        String retstr = new String(rets);
        LogUtil.logDebug("BrataNex.TcpClient", "cmdr=" + cmdr + ", rets=" + retstr);
        
        return new String(rets);
    }
    
    public String getVersion() {
        byte rets[] = sendRequest(padTo16("{GET:VERSION}"), null, false);
        
        return rets == null ? null : new String(rets);
    }
    
    public String getPstnConfig() {
        String rets = null;
        byte[] cmdr = padTo16("{GET:PSTN_CFG}").getBytes();
        byte[] spfs = sendRequest(new String(cmdr), null, false);
        
        if(spfs != null) {
            rets = new String(spfs);
        }
        
        return rets;
    }
    
    public String getSipConfigs() {
        String rets = null;
        byte[] cmdr = padTo16("{GET:SIP_CFGS}").getBytes();
        // The only command sent with sec true, so its reply goes through Crypto.transform before
        // it becomes text.
        byte[] spfs = sendRequest(new String(cmdr), null, true);
        
        if(spfs != null) {
            rets = new String(spfs);
        }
        
        return rets;
    }
    
    /**
     * Closes only the upload socket; once uploadContacts' own finally block has set it to null,
     * this does nothing.
     */
    public void disconnect() {
        if(socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException ex) {}
        }
    }
}
