/*
 * A background service that sends project files and project commands to a host over a TCP socket.
 * Work comes from children added to or removed from the Firebase Realtime Database "projects"
 * node, and from local "projects_action" broadcasts. Each one becomes a Message with url, type,
 * command and actionType keys. On a background thread, ServiceHandler downloads the matching file
 * from Firebase Storage into a temp file. transferFileToHost then connects to hostAddress on port
 * 8988, writes an upload or an action, and reads one reply line. The service stops itself when its
 * receiver sees Wi-Fi Direct disabled or disconnected.
 */
package com.zalvino.dev.avasystem.utils.wifiDirect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WiFiDirectService extends Service {

    /**
     * Connect timeout in milliseconds, so an unreachable host fails after 5 seconds with an
     * IOException.
     */
    private static final int SOCKET_TIMEOUT = 5000;

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    /**
     * Each onStartCommand sets this on the main thread, and transferFileToHost reads it on the
     * handler thread; every new start overwrites the previous host.
     */
    String hostAddress;

    protected CompactWifiDirectBroadcastReceiver wifiReceiver;
    protected IntentFilter wifiIntentFilter;
    protected IntentFilter projectActionIntentFilter;
    protected BroadcastReceiver projectActionReceiver;

    private FirebaseDatabase database;
    private DatabaseReference dbReference;
    private StorageReference storageReference;
    private ChildEventListener projectsListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        database = FirebaseDatabase.getInstance();
        dbReference = database.getReference("projects");
        storageReference = FirebaseStorage.getInstance().getReference();

        // Messages, and the transfers posted back to this thread, run here one at a time and off
        // the main thread. Downloads run asynchronously, so transfers may finish in a different
        // order than their messages arrived.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        WifiP2pManager manager;
        WifiP2pManager.Channel channel;
        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the service looper makes the P2P channel deliver its callbacks on the background
        // thread; no channel-lost listener is set.
        channel = manager.initialize(this, mServiceLooper, null);
        wifiReceiver = new CompactWifiDirectBroadcastReceiver(manager, channel, this);
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // This is a context-registered receiver for system broadcasts, and onDestroy unregisters
        // it.
        registerReceiver(wifiReceiver, wifiIntentFilter);

        projectActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No "type" key is set, so ServiceHandler treats project_path as a file name that
                // already includes its extension.
                Bundle data = new Bundle();
                data.putString("url", intent.getStringExtra("project_path"));
                data.putString("command", "action");
                data.putString("actionType", intent.getStringExtra("action_type"));
                Message msg = mServiceHandler.obtainMessage();
                msg.setData(data);
                mServiceHandler.sendMessage(msg);
            }
        };
        projectActionIntentFilter = new IntentFilter();
        projectActionIntentFilter.addAction("projects_action");
        LocalBroadcastManager.getInstance(this).registerReceiver(projectActionReceiver, projectActionIntentFilter);

        // Firebase calls onChildAdded once for each existing child when the listener is attached,
        // and then for each new one, so every project already in the node is uploaded when the
        // service is created.
        projectsListener = dbReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                String fileUrl = dataSnapshot.child("filePath").getValue(String.class);
                String fileType = dataSnapshot.child("mediaType").getValue(String.class);
                // Children missing filePath or mediaType are skipped.
                if (fileUrl != null && fileType != null) {
                    Bundle data = new Bundle();
                    data.putString("url", fileUrl);
                    data.putString("type", fileType);
                    data.putString("command", "upload");
                    Message msg = mServiceHandler.obtainMessage();
                    msg.setData(data);
                    mServiceHandler.sendMessage(msg);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String fileUrl = dataSnapshot.child("filePath").getValue(String.class);
                String fileType = dataSnapshot.child("mediaType").getValue(String.class);
                if (fileUrl != null && fileType != null) {
                    Bundle data = new Bundle();
                    data.putString("url", fileUrl);
                    data.putString("type", fileType);
                    data.putString("command", "action");
                    // A removed project becomes a "stop" action. The file is still downloaded
                    // first, because ServiceHandler only sends anything after a successful
                    // download.
                    data.putString("actionType", "stop");
                    Message msg = mServiceHandler.obtainMessage();
                    msg.setData(data);
                    mServiceHandler.sendMessage(msg);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // The receivers and the database listener are removed before the looper quits, so no new
        // messages are queued; Looper.quit drops any messages not yet handled.
        unregisterReceiver(wifiReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(projectActionReceiver);
        dbReference.removeEventListener(projectsListener);
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service start must supply "hostAddress"; a restart redelivers that intent, never null.
        hostAddress = intent.getStringExtra("hostAddress");
        return START_REDELIVER_INTENT;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String fileUrl = data.getString("url");
            String filename;
            String fileType = data.getString("type");
            // With a type, url is the bare name, so "intro" and "mp4" give filename "intro.mp4".
            // Without a type, url already has the extension: "intro.mp4" gives filename
            // "intro.mp4" and fileUrl "intro". Either way fileUrl ends up without an extension.
            if (fileType != null) {
                filename = fileUrl + "." + fileType;
            } else {
                filename = fileUrl;
                int pos = fileUrl.lastIndexOf('.');
                fileUrl = fileUrl.substring(0, pos);
            }
            String command = data.getString("command");
            String actionType = data.getString("actionType");
            try {
                // The temp file name is only used locally; the name sent to the host is filename.
                // A null fileType gives the default ".tmp" suffix.
                File tempFile = File.createTempFile(fileUrl, fileType);
                // Storage objects are looked up without their extension, for example
                // "projects/intro".
                String path = "projects/" + fileUrl;
                // The transfer uses the network, so it runs on this handler's thread, not on main.
                storageReference.child(path).getFile(tempFile)
                        .addOnSuccessListener(mServiceHandler::post, taskSnapshot ->
                                transferFileToHost(tempFile, filename, command, actionType))
                        .addOnFailureListener(exception -> {
                            // This failure listener has no executor, so Firebase runs it on the
                            // main thread; a failed download sends nothing to the host.
                            Log.d("Ava", exception.toString());
                            tempFile.delete();
                        });
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * CompactWifiDirectBroadcastReceiver calls this when Wi-Fi Direct is disabled or disconnected.
     */
    public void cancelActions() {
        // The receiver is unregistered in onDestroy
        stopSelf();
    }

    /**
     * Opens a new socket for each transfer and sends one message. It marks the end of the message
     * by shutting down output, then waits for a single reply line. The lock on Socket.class makes
     * transfers run one at a time across all instances. The temp file is deleted both on the
     * normal path and on the IOException path.
     */
    private synchronized void transferFileToHost(File file, String filename, String command, String actionType) {
        Socket socket = new Socket();
        synchronized (Socket.class) {
            try {
                Log.d("Ava_connection", "Opening client socket - ");
                // Binding to null picks an ephemeral local port and address before connecting.
                socket.bind(null);
                // The port is fixed at 8988, so the host must listen there.
                socket.connect(new InetSocketAddress(hostAddress, 8988), SOCKET_TIMEOUT);
                Log.d("Ava_connection", "Client socket - " + socket.isConnected());
                OutputStream stream = socket.getOutputStream();
                InputStream inStream = socket.getInputStream();
                ContentResolver cr = getContentResolver();
                InputStream is = null;
                try {
                    is = cr.openInputStream(Uri.fromFile(file));
                } catch (FileNotFoundException e) {
                    Log.d("Ava_connection", e.toString());
                }
                // If the file could not be opened, is stays null and nothing is uploaded.
                boolean written = false;
                if (command.equals("upload")) {
                    written = is != null && copyFile(is, stream, filename, command);
                } else if (command.equals("action")) {
                    // Actions do not use the temp file's contents, but the file is opened and
                    // deleted just as for an upload.
                    written = sendAction(stream, filename, command, actionType);
                }
                if (is != null)
                    is.close();
                // The protocol has no length field, so half-closing the output is what tells the
                // host the message is complete; the socket stays open so the reply can be read.
                socket.shutdownOutput();
                boolean deleted = file.delete();
                if (deleted)
                    Log.d("Ava_connection", "temp file deleted");
                if (written)
                    Log.d("Ava_connection", "Client: Data written");
                if (!socket.isClosed()) {
                    InputStreamReader iSReader = new InputStreamReader(inStream);
                    BufferedReader bufReader = new BufferedReader(iSReader);
                    // Only the first reply line is read; a host that closes without replying gives
                    // null.
                    String str = bufReader.readLine();
                    if (str == null) {
                        Log.d("Ava_connection", "Connection refused!");
                    } else {
                        Log.d("Ava_connection", str);
                    }
                    // Closing the reader also closes the socket's input stream, and with it the
                    // socket, so the finally block then finds the socket closed.
                    iSReader.close();
                    bufReader.close();
                }
            } catch (IOException e) {
                Log.e("Ava_connection", e.getMessage());
                file.delete();
            } finally {
                // This closes the socket when an exception skipped the reader close above.
                if (socket != null) {
                    if (!socket.isClosed()) {
                        try {
                            socket.close();
                            Log.d("Ava_connection", "Socket closed");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // Writes "command|path|actionType" to the host
    private synchronized boolean sendAction(OutputStream out, String path, String command, String actionType) {
        // Nothing follows actionType, not even a delimiter; the message ends when
        // transferFileToHost shuts down output. Strings use the platform default charset, so
        // "action", "intro.mp4" and "stop" give action|intro.mp4|stop.
        boolean result;
        try {
            byte[] commandbyte = command.getBytes();
            byte[] filepath = path.getBytes();
            byte[] delimiter = "|".getBytes();
            byte[] actionByte = actionType.getBytes();
            out.write(commandbyte);
            out.write(delimiter);
            out.write(filepath);
            out.write(delimiter);
            out.write(actionByte);
            result = true;
        } catch (IOException e) {
            Log.d("Ava", e.toString());
            result = false;
        }
        return result;
    }

    // Writes "command|path|" followed by the file contents to the host
    private synchronized boolean copyFile(InputStream inputStream, OutputStream out, String path, String command) {
        // Copies in reads of up to 1024 bytes, so a 2500-byte file is written as 1024, 1024 and
        // 452 bytes. An IOException partway through returns false after part of the data has
        // already been sent. On success the input stream is closed here, and transferFileToHost
        // closes it again.
        boolean result = false;
        byte buf[] = new byte[1024];
        int len;
        try {
            byte[] commandbyte = command.getBytes();
            byte[] filepath = path.getBytes();
            byte[] delimiter = "|".getBytes();
            out.write(commandbyte);
            out.write(delimiter);
            out.write(filepath);
            out.write(delimiter);
            while ((len = inputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            inputStream.close();
            result = true;
        } catch (IOException e) {
            Log.d("Ava", e.toString());
        }
        return result;
    }
}
