// Starts the real Apache FtpServer (org.apache.ftpserver:ftpserver-core) on 127.0.0.1 for this
// project's FTP tests and README start command: one user with a password, at home in one folder.
// Not a replacement: the FTP protocol is all Apache FtpServer's.
package stubs.ftp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FtpServerMain {

    private final FtpServer mServer;
    private final Listener mListener;

    /**
     * Serves folder to user/password on 127.0.0.1:port (0 takes a free port). With anonymous,
     * "anonymous" may also log in, read-only, to the same folder (what the app's ftp:// share
     * links reach).
     */
    public FtpServerMain(int port, File folder, String user, String password, boolean anonymous) throws FtpException {
        this(port, folder, user, password, anonymous, null, null, false);
    }

    /**
     * The same with TLS from the key in keystore (a JKS file): implicit (TLS from the first byte)
     * or explicit (AUTH TLS on a plain connection).
     */
    public FtpServerMain(int port, File folder, String user, String password, boolean anonymous,
                         File keystore, String keystorePassword, boolean implicitTls) throws FtpException {
        folder.mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        if (keystore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword(keystorePassword);
            listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
            listenerFactory.setImplicitSsl(implicitTls);
        }
        mListener = listenerFactory.createListener();
        serverFactory.addListener("default", mListener);

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        userManager.save(user(user, password, folder, true));
        if (anonymous) userManager.save(user("anonymous", "", folder, false));
        serverFactory.setUserManager(userManager);
        mServer = serverFactory.createServer();
    }

    private static BaseUser user(String name, String password, File home, boolean write) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.getAbsolutePath());
        List<Authority> authorities = new ArrayList<>();
        if (write) authorities.add(new WritePermission());
        user.setAuthorities(authorities);
        return user;
    }

    public FtpServerMain start() throws FtpException {
        mServer.start();
        return this;
    }

    /** The port listened on, once started. */
    public int getPort() {
        return mListener.getPort();
    }

    /** The server's Ftplets by name; one put here sees each session's commands from then on. */
    public Map<String, Ftplet> getFtplets() {
        return ((DefaultFtpServer) mServer).getFtplets();
    }

    public void stop() {
        mServer.stop();
    }

    /** Arguments: port folder user password [anonymous] [explicit|implicit keystore keystore-password] */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: FtpServerMain <port> <folder> <user> <password> [anonymous]"
                    + " [explicit|implicit <keystore.jks> <keystore-password>]");
            System.exit(2);
        }
        int i = 4;
        boolean anonymous = args.length > i && args[i].equals("anonymous");
        if (anonymous) i++;
        File keystore = args.length > i + 2 ? new File(args[i + 1]) : null;
        FtpServerMain server = new FtpServerMain(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3],
                anonymous, keystore, keystore != null ? args[i + 2] : null, keystore != null && args[i].equals("implicit")).start();
        System.out.println("FTP server on 127.0.0.1:" + server.getPort() + " serving " + new File(args[1]).getAbsolutePath()
                + " to " + args[2]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
