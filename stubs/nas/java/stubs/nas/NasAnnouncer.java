// Replacement for the NAS's LAN announcement (mDNS, the service the app's LAN discovery looks for),
// used by this project's tests and start command; not the real NAS firmware.
package stubs.nas;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Announces a NAS by mDNS on 127.0.0.1 only, as service type TYPE with the TXT record the app reads:
 * httpenabled / httpsenabled ("Yes"/"No"), httpport, httpsport.
 *
 * Start: NasAnnouncer [--name NAS] and NasServer's own arguments (--port 8000 [--https-port 8001] --folder DIR ...)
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

    /** Starts the NAS (NasServer, with the same arguments) announced under --name (default "NAS"). */
    public static void main(String[] args) throws Exception {
        String name = "NAS";
        int port = 8000, httpsPort = -1;
        List<String> rest = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--name")) {
                name = args[i + 1];
                continue;
            }
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--https-port")) httpsPort = Integer.parseInt(args[i + 1]);
            rest.add(args[i]);
            rest.add(args[i + 1]);
        }
        announce(name, port, httpsPort);
        System.out.println("Announcing " + name + " (" + TYPE + ") on 127.0.0.1, port " + port);
        NasServer.main(rest.toArray(new String[0]));
    }
}
