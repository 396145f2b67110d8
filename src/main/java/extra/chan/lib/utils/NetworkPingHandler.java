/*
 * Scans IPv4 /24 subnets on a background AsyncTask for hosts that accept a TCP connection on a
 * configured port and, optionally, answer a written probe with an expected reply. doInBackground
 * gets the subnets from getIp, starts one PingThread per host address 1 to 254, and starts a
 * TimerThread whose expiry is the only onComplete signal when subnets exist. Each matching host
 * reaches the NetworkPingListener through pingListener as onFound. stop() clears the shared
 * is_running flag, which halts further launches and silences later results.
 */
package extra.chan.lib.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class NetworkPingHandler extends AsyncTask<Void, Void, Void>{
    private Context c;
    /**
     * Shared by the launch loop and every PingThread; once false, no further threads start and
     * finished threads stop reporting.
     */
    private boolean is_running = true;
    /**
     * Scan settings read by key: "ip" fixes the one address whose subnet is scanned, "port" is the
     * TCP port, "write_data" is a probe with %ip and %port placeholders, and "read_data" is text
     * the reply must contain.
     */
    private JSONObject recognizeData = null;
    private NetworkPingListener listener;
    public static int ERROR_NO_NETWORK = 0x0001;
    public static int ERROR_TIMEOUT = 0x0002;




    public NetworkPingHandler(Context c, JSONObject json, NetworkPingListener listener){
        this.c = c;
        this.recognizeData = json;
        this.listener = listener;
        this.is_running = true;
    }

    /**
     * Formats the subnet list kept by the latest doInBackground as dotted strings, so a scan must
     * have set testIpArr first.
     */
    public static String[] getLocalIPs(){
        String[] sips = new String[testIpArr.size()];
        for(int i=0;i<testIpArr.size();i++){
            byte[] ips = testIpArr.get(i);
            sips[i] = (ips[0] & 0xff)+"."+(ips[1] & 0xff)+"."+(ips[2] & 0xff)+"."+(ips[3] & 0xff);
        }
        return sips;
    }

    /**
     * Static, so it holds the base addresses of whichever instance ran doInBackground last.
     */
    private static ArrayList<byte[]> testIpArr;
    private TimerThread timerThread;
    @Override
    protected Void doInBackground(Void... voids){
        testIpArr = getIp();
        Log.e("testIpArr", testIpArr.size()+"");
        // Time allowed before onComplete fires is 26 seconds per subnet; for example, two subnets
        // give 6500*4*2 = 52000 ms.
        long waitTime = 6500L*4*testIpArr.size();
        timerThread = new TimerThread(waitTime, timerListener);
        if( testIpArr.size() > 0 ) timerThread.start();
        for( int i=0; i<testIpArr.size(); i++ ) {
            testLocalNetworkIp(testIpArr.get(i));
        }
        // With no subnets nothing was started, not even the timer, so the error and onComplete
        // are reported once, at once.
        if( testIpArr.size() == 0 ) {
            listener.onError(ERROR_NO_NETWORK);
            listener.onComplete();
            timerThread.end();
        }
        return null;
    }

    /**
     * Launches one PingThread for each host 1 to 254 in the subnet of ip, keeping the first three
     * bytes and replacing the last. It returns once all threads are started, not when they finish.
     */
    public void testLocalNetworkIp(byte[] ip){
        Log.e("testLocalNetworkIp", (ip[0] & 0xff)+"."+(ip[1] & 0xff)+"."+(ip[2] & 0xff)+"."+(ip[3] & 0xff));
        try{
            for( int i=1; i<255; i++ ){
                if( !is_running ) break;
                byte[] check_ip = new byte[4];
                check_ip[0] = ip[0];
                check_ip[1] = ip[1];
                check_ip[2] = ip[2];
                check_ip[3] = (byte)(i & 0xff);
                PingThread thread = new PingThread(check_ip, pingListener);
                thread.start();
                // Pacing is 20 ms between launches and 400 ms after hosts 64, 128 and 192, so
                // launching one subnet takes about 251*20 + 3*400 = 6220 ms.
                if( i%64 == 0 ) Thread.sleep(400);
                else Thread.sleep(20);
            }
        }catch(Exception ie){ ie.printStackTrace(); }
    }

    /**
     * Returns the addresses whose subnets are scanned. A configured "ip" is used alone; otherwise
     * addresses come from the network interfaces and then from Wi-Fi, with duplicates dropped.
     */
    public ArrayList<byte[]> getIp(){
        ArrayList<byte[]> ips = new ArrayList<byte[]>();
        if( recognizeData.has("ip") ) {
            try {
                String sip = recognizeData.getString("ip");
                String[] ip_parts = sip.split("\\.");
                if( ip_parts.length == 4 ) {
                    byte[] ip = new byte[4];
                    for( int i=0; i<ip_parts.length; i++ ){
                        ip[i] = (byte)Integer.parseInt(ip_parts[i]);
                    }
                    ips.add(ip);
                }
            } catch(Exception e){ e.printStackTrace(); }
            // With "ip" set, interfaces and Wi-Fi are never consulted. A value without four
            // dot-separated parts, or with a part that fails parsing, yields an empty list and so
            // ERROR_NO_NETWORK.
            return ips;
        }

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only non-virtual interfaces whose name contains "eth" are read.
                if( intf.isVirtual() || !intf.getName().contains("eth") ) continue;
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        byte[] ip = addr.getAddress();
                        // IPv4 addresses in 192.0.0.0 - 223.255.255.255
                        if( ip.length == 4 && (ip[0] >= (byte) 0xC0 && ip[0] < (byte) 0xE0) ) {
                            // chk marks an exact four-byte match already in the list; only
                            // addresses not yet there are added.
                            boolean chk = false;
                            for( int i=0; i<ips.size(); i++ ) {
                                if( ips.get(i)[0] == ip[0] &&
                                    ips.get(i)[1] == ip[1] &&
                                    ips.get(i)[2] == ip[2] &&
                                    ips.get(i)[3] == ip[3] ) 
                                {
                                    chk = true;
                                    break;
                                }
                            }
                            if( !chk ) ips.add(ip);
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        try{
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getConnectionInfo() != null) {
                int wifi_ip = wm.getConnectionInfo().getIpAddress();
                byte[] ip = new byte[4];
                ip[0] = (byte)(wifi_ip & 0xff);
                ip[1] = (byte)(wifi_ip >> 8 & 0xff);
                ip[2] = (byte)(wifi_ip >> 16 & 0xff);
                ip[3] = (byte)(wifi_ip >> 24 & 0xff);
                if( ip[0] >= (byte)0xC0 && ip[0] < (byte)0xE0 ) {
                    boolean chk = false;
                    for( int i=0; i<ips.size(); i++ ) {
                        if( ips.get(i)[0] == ip[0] &&
                                ips.get(i)[1] == ip[1] &&
                                ips.get(i)[2] == ip[2] &&
                                ips.get(i)[3] == ip[3] )
                        {
                            chk = true;
                            break;
                        }
                    }
                    if( !chk ) ips.add(ip);
                }
            }
        }catch(Exception e){ e.printStackTrace(); }
        return ips;
    }

    /**
     * Computes fresh addresses rather than reading the last scan's list. With an empty JSON the
     * interface path runs, and the null Context makes the Wi-Fi step throw, which is caught, so
     * only interface addresses are returned.
     */
    public static String[] getLocalIp(){
        NetworkPingHandler networkPingHandler = new NetworkPingHandler(null, new JSONObject(), null);
        ArrayList<byte[]> ips = networkPingHandler.getIp();
        String[] sips = new String[ips.size()];
        for( int i=0; i<ips.size(); i++ ) {
            byte[] ip = ips.get(i);
            sips[i] = (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
        }
        return sips;
    }

    /**
     * Leaves the TimerThread running, so onComplete is still reported when its wait ends.
     */
    public void stop(){
        Log.d("NetworkPingHandler", "stop");
        this.is_running = false;
    }

    /**
     * Checks one address on its own thread and reports through listener only when the host counts
     * as found.
     */
    class PingThread extends Thread {
        private byte[] ip;
        private PingThreadListener listener;

        public PingThread(byte[] ip, PingThreadListener listener){
            this.ip = ip;
            this.listener = listener;
        }
        public void run(){
            // Without a port no connection is tried and the address is reported as found with an
            // empty message, so every launched address counts.
            if( recognizeData == null || !recognizeData.has("port") ) {
                if (listener != null && is_running) listener.onComplete(ip, true, "");
                return;
            }
            Socket socket = null;
            InetAddress add;
            boolean chked = false;
            String str_res = "";
            try{
                if( (socket = new Socket()) != null && (add = InetAddress.getByAddress(ip)) != null ) {
                    socket.setKeepAlive(false);
                    // Waits up to 2000 ms for the connection; a refusal or timeout throws, and the
                    // host is left unreported without any log.
                    socket.connect(new InetSocketAddress(add, recognizeData.getInt("port")), 2000);
                    if (socket.isConnected()) {
                        if( recognizeData.has("write_data") ) {
                            String ip_str = (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
                            String ip_write_str = recognizeData.getString("write_data").replace("%ip", ip_str).replace("%port", recognizeData.getInt("port")+"");
                            Log.e("DevicePingHandler", "write_data: " + ip_str + " -> " + ip_write_str);
                            socket.getOutputStream().write(ip_write_str.getBytes());
                            socket.getOutputStream().flush();
                            long timestamp = System.currentTimeMillis();
                            byte[] buf = new byte[1024];
                            // Polls every 100 ms for one full second, even after a match; each
                            // read overwrites str_res, so it holds the latest chunk of at most
                            // 1024 bytes.
                            while( (System.currentTimeMillis() - timestamp) < 1000 ) {
                                int available_cnt = 0;
                                if( (available_cnt = socket.getInputStream().available()) > 0 ) {
                                    InputStream inputStream = socket.getInputStream();
                                    inputStream.read(buf, 0, available_cnt > buf.length ? buf.length : available_cnt);
                                    str_res = (new String(buf)).trim();
                                    // With no read_data any reply counts; otherwise the reply must
                                    // contain it. A host that sends nothing within the second is
                                    // not found.
                                    if( !recognizeData.has("read_data") || str_res.contains(recognizeData.getString("read_data")) ) {
                                        chked = true;
                                    }
                                }
                                Thread.sleep(100);
                            }
                        } else {
                            chked = true;
                        }
                    }
                    socket.close();
                }
            }catch(Exception e){
            }catch(Error e){ e.printStackTrace(); }
            // A host that refuses or times out leaves the socket open; it is closed here.
            try{ if( socket != null ) socket.close(); }catch(Exception e){ }
            // Results arriving after stop() are dropped.
            if (listener != null && is_running && chked) listener.onComplete(ip, chked, str_res);
        }
    }



    /**
     * Callback from a PingThread with the address tried, whether it matched, and the last reply
     * text.
     */
    public interface PingThreadListener{
        public void onComplete( byte[] ip, boolean result, String msg );
    }
    private PingThreadListener pingListener = new PingThreadListener() {
        @Override
        public void onComplete(byte[] ip, boolean result, String msg) {
            // Each found host becomes a JSON object holding ip, msg and, when the scan has one,
            // port before it is handed to onFound.
            if( !result ) return;
            try {
                JSONObject json = new JSONObject();
                json.put("ip", (ip[0] & 0xff)+"."+(ip[1] & 0xff)+"."+(ip[2] & 0xff)+"."+(ip[3] & 0xff));
                json.put("msg", msg);
                if( recognizeData.has("port") ) json.put("port", recognizeData.getInt("port"));
                if( listener != null ) listener.onFound(json);
            }catch(Exception e){ e.printStackTrace(); }
        }
    };
    /**
     * Callbacks to the caller; each is invoked from a background thread, not the UI thread.
     */
    public interface NetworkPingListener{
        public void onFound( JSONObject json );
        public void onComplete();
        public void onError( int err_code );
    }
    /**
     * Sleeps waitTime, then reports completion once unless end() has cleared running first.
     */
    class TimerThread extends Thread {
        private boolean running = true;
        private long waitTime = 0;
        private TimerThreadListener listener;

        public TimerThread( long waitTime, TimerThreadListener _listener ) {
            this.waitTime = waitTime;
            this.listener = _listener;
        }
        public void run(){
            try{ Thread.sleep(waitTime); }catch(Exception e){ }catch(Error e){ e.printStackTrace(); }
            if( running ) listener.onComplete();
        }
        public void end() {
            running = false;
        }
    }
    public interface TimerThreadListener{
        public void onComplete();
    }
    /**
     * Forwards the timer's expiry as the scan's onComplete.
     */
    private TimerThreadListener timerListener = new TimerThreadListener() {
        @Override
        public void onComplete() {
            if( listener != null ) listener.onComplete();
        }
    };



}
