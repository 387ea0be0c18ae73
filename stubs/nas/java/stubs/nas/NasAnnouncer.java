// Replacement for the NAS's LAN announcement (mDNS, the service the app's LAN discovery looks for),
// used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Announces a NAS by mDNS on 127.0.0.1 only, as service type TYPE with the TXT record the app reads:
 * httpenabled / httpsenabled ("Yes"/"No"), httpport, httpsport.
 *
 * Start: NasAnnouncer --name NAS --port 8000 [--https-port 8001]
 */
public class NasAnnouncer {
    public static final String TYPE = "_VELVEZA_ADM._tcp.local.";

    /** Announces until the returned JmDNS is closed. httpsPort -1 = no HTTPS. */
    public static JmDNS announce(String name, int httpPort, int httpsPort) throws IOException {
        JmDNS dns = JmDNS.create(InetAddress.getLoopbackAddress(), name);
        Map<String, String> txt = new HashMap<>();
        txt.put("httpenabled", httpPort > 0 ? "Yes" : "No");
        txt.put("httpport", httpPort > 0 ? String.valueOf(httpPort) : "");
        txt.put("httpsenabled", httpsPort > 0 ? "Yes" : "No");
        txt.put("httpsport", httpsPort > 0 ? String.valueOf(httpsPort) : "");
        dns.registerService(ServiceInfo.create(TYPE, name, httpPort > 0 ? httpPort : httpsPort, 0, 0, txt));
        return dns;
    }

    public static void main(String[] args) throws Exception {
        String name = "NAS";
        int port = 8000, httpsPort = -1;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        announce(name, port, httpsPort);
        System.out.println("Announcing " + name + " (" + TYPE + ") on 127.0.0.1, port " + port);
        Thread.currentThread().join();
    }
}
