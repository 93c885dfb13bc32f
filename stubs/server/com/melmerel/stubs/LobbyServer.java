// Stand-in for the game's XMPP lobby server (not rebuilt): Apache Vysper 0.7 started in-process on
// 127.0.0.1 (a free port) with STARTTLS (a self-signed certificate for the service domain, made at
// start with the JDK's keytool in a temp folder), SASL PLAIN, in-memory accounts and a multi-user
// chat service (conference.<domain>). Stanzas are processed and relayed on one thread each, so the
// messages of each client keep their order. The JVM-wide TLS trust store is pointed at a store that
// holds the certificate, so the app's own Smack client trusts the server without a change. Start it
// before anything else in the JVM uses TLS (Conscrypt, the provider under Robolectric, reads the
// trust store once); later starts in the same JVM reuse the same certificate.
package com.melmerel.stubs;

import com.melmerel.lobby.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.service.SimpleIoProcessorPool;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.cryptography.TLSContextFactory;
import org.apache.vysper.xmpp.delivery.OfflineStanzaReceiver;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringExternalInboundStanzaRelay;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.RosterModule;
import org.apache.vysper.xmpp.modules.servicediscovery.ServiceDiscoveryModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerFeatures;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;

public class LobbyServer {
    /** Service domain used by {@link #start()}; the client checks the certificate against it. */
    public static final String DEFAULT_DOMAIN = "lobby.test";
    /** Subdomain of the multi-user-chat service: rooms are room@conference.<domain>. */
    public static final String CONFERENCE_SUBDOMAIN = "conference";
    /**
     * The app's account pattern (mpf.u): MultiplayerService formats it with "twins" as {0}, so
     * every copy of the app logs in to the one account "player_twins" (with its own resource).
     */
    public static final String ACCOUNT_PATTERN = "player_{0}";
    /** Lobby room (mpf.r); game rooms are its part before '-' plus a number, e.g. twins1234. */
    public static final String LOBBY_ROOM = "twins-lobby";
    /** Status text of the Play online screen (mpf.1): present, so Connect is enabled. */
    public static final String STATUS_OPEN = "Lobby open";

    private static final String STORE_PASSWORD = "lobbypass";
    private static final String[] TRUST_PROPERTIES = { "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
    /** Key and trust store folder of each domain, made once per JVM (deleted when it exits). */
    private static final Map<String, File> TLS_FOLDERS = new HashMap<>();

    private final String domain;
    private File dir;
    private boolean trustSet;
    private LoopbackEndpoint endpoint;
    private int port;
    private DefaultServerRuntimeContext context;
    private AccountManagement accounts;
    private final List<ExecutorService> executors = new ArrayList<>();
    private final String[] previousTrust = new String[TRUST_PROPERTIES.length];

    private LobbyServer(String domain) {
        this.domain = domain;
    }

    public static LobbyServer start() throws Exception {
        return start(DEFAULT_DOMAIN);
    }

    /**
     * Starts the server for the service domain (lower case), sets the JVM-wide trust store and
     * adds the app's account (ACCOUNT_PATTERN with "twins", password as the app hashes it).
     */
    public static LobbyServer start(String domain) throws Exception {
        LobbyServer server = new LobbyServer(domain);
        try {
            server.startServer();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        server.addUser(appUser(), appPassword());
        return server;
    }

    /** The account the app derives from ACCOUNT_PATTERN (MultiplayerService.login). */
    public static String appUser() {
        return MessageFormat.format(ACCOUNT_PATTERN, "twins");
    }

    /** The password the app derives for appUser(). */
    public static String appPassword() throws Exception {
        return Hashing.hashPassword(appUser(), "twins");
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return port;
    }

    public String getDomain() {
        return domain;
    }

    public String getConferenceDomain() {
        return CONFERENCE_SUBDOMAIN + "." + domain;
    }

    /** The trust store (JKS) holding the server's certificate and the JDK's own CA certificates. */
    public File getTrustStore() {
        return new File(dir, "truststore.jks");
    }

    public String getTrustStorePassword() {
        return STORE_PASSWORD;
    }

    /** Adds an account; user is the local part (or a bare JID of this domain). */
    public void addUser(String user, String password) throws Exception {
        String jid = user.indexOf('@') >= 0 ? user : user + "@" + domain;
        accounts.addUser(EntityImpl.parseUnchecked(jid), password);
    }

    /**
     * Puts the app's multiplayer settings (the server properties MainActivity reads) pointing at
     * this server into props: mpf.h, mpf.p, mpf.s, mpf.c, mpf.u, mpf.r and mpf.1; mpf.0 (the
     * "lobby closed" text that disables every button) is removed.
     */
    public Properties fillSettings(Properties props) {
        props.setProperty("mpf.h", getHost());
        props.setProperty("mpf.p", String.valueOf(getPort()));
        props.setProperty("mpf.s", domain);
        props.setProperty("mpf.c", getConferenceDomain());
        props.setProperty("mpf.u", ACCOUNT_PATTERN);
        props.setProperty("mpf.r", LOBBY_ROOM);
        props.setProperty("mpf.1", STATUS_OPEN);
        props.remove("mpf.0");
        return props;
    }

    public synchronized void stop() {
        if (endpoint != null) {
            endpoint.stop();
            endpoint = null;
        }
        context = null;
        for (ExecutorService executor : executors) {
            executor.shutdownNow();
        }
        executors.clear();
        if (trustSet) {
            for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
                if (previousTrust[i] == null) {
                    System.clearProperty(TRUST_PROPERTIES[i]);
                } else {
                    System.setProperty(TRUST_PROPERTIES[i], previousTrust[i]);
                }
            }
            trustSet = false;
        }
    }

    // ---- start-up ----

    private void startServer() throws Exception {
        // Vysper and MINA log every session at INFO, and a warning with a stack trace for each
        // stanza still on its way to a client that has just left; keep errors only unless the
        // run asks for more (-Dorg.slf4j.simpleLogger.log.org.apache.vysper=info).
        quietLogger("org.apache.vysper");
        quietLogger("org.apache.mina");
        dir = tlsFolder(domain);
        File keyStore = new File(dir, "server.jks");
        // Before any TLS context is made here: Conscrypt (the provider under Robolectric) makes
        // its default trust manager once, from these properties, at the first context it inits.
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            previousTrust[i] = System.getProperty(TRUST_PROPERTIES[i]);
        }
        trustSet = true;
        System.setProperty("javax.net.ssl.trustStore", getTrustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");

        StorageProviderRegistry storage = new MemoryStorageProviderRegistry();
        accounts = (AccountManagement) storage.retrieve(AccountManagement.class);

        // What XMPPServer.start() wires, but with one thread for stanza processing and one for
        // the relay (its shared pools deliver one client's stanzas out of order).
        ServerFeatures features = new ServerFeatures();
        features.setStartTLSRequired(true);
        features.setRelayingToFederationServers(false);
        List<SASLMechanism> mechanisms = new ArrayList<>();
        mechanisms.add(new Plain());
        features.setAuthenticationMethods(mechanisms);

        final SSLContext sslContext = serverSslContext(keyStore);
        TLSContextFactory tls = () -> sslContext;

        List<HandlerDictionary> dictionaries = new ArrayList<>();
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.base.BaseStreamStanzaDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.starttls.StartTLSStanzaDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.sasl.SASLStanzaDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.bind.BindResourceDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.session.SessionStanzaDictionary());
        dictionaries.add(new org.apache.vysper.xmpp.modules.core.compatibility.jabber_iq_auth.JabberIQAuthDictionary());

        ResourceRegistry resources = new ResourceRegistry();
        Entity serverEntity = new EntityImpl(null, domain, null);

        final ExecutorService relayThread = singleThread("lobby-relay");
        DeliveringInternalInboundStanzaRelay internalRelay = new DeliveringInternalInboundStanzaRelay(
                serverEntity, resources, accounts,
                (OfflineStanzaReceiver) storage.retrieve(OfflineStorageProvider.class)) {
            {
                executor.shutdown();
                executor = relayThread;
            }
        };
        DeliveringExternalInboundStanzaRelay externalRelay = new DeliveringExternalInboundStanzaRelay();
        StanzaRelayBroker relayBroker = new StanzaRelayBroker();
        relayBroker.setInternalRelay(internalRelay);
        relayBroker.setExternalRelay(externalRelay);

        final ExecutorService stanzaThread = singleThread("lobby-stanzas");
        final StanzaProcessor processor = new QueuedStanzaProcessor(new ProtocolWorker()) {
            {
                executor.shutdown();
                executor = stanzaThread;
            }
        };
        context = new DefaultServerRuntimeContext(serverEntity, relayBroker, features, dictionaries,
                resources) {
            @Override
            public StanzaProcessor getStanzaProcessor() {
                return processor;
            }
        };
        context.setStorageProviderRegistry(storage);
        context.setTlsContextFactory(tls);
        context.addModule(new ServiceDiscoveryModule());
        context.addModule(new RosterModule());

        relayBroker.setServerRuntimeContext(context);
        internalRelay.setServerRuntimeContext(context);
        externalRelay.setServerRuntimeContext(context);

        context.addModule(new MUCModule(CONFERENCE_SUBDOMAIN));

        endpoint = new LoopbackEndpoint(daemonPool("lobby-io"));
        endpoint.setServerRuntimeContext(context);
        endpoint.start();
        port = endpoint.getPort();
    }

    /**
     * The server's TLS context: the host's default provider (SunJSSE on a plain JVM, Conscrypt
     * under Robolectric, where SunJSSE cannot start), its engines limited to TLS 1.2. With a
     * Conscrypt engine in TLS 1.3, MINA 2.0.2's SslHandler is left with an empty output buffer at
     * the end of the handshake and then loops forever in IoBuffer.shrink() when it flushes the
     * empty write queued behind <proceed/>. No client certificates are asked for, so no trust
     * managers are needed here.
     */
    private static SSLContext serverSslContext(File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLContextSpi tls12 = new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
                throw new UnsupportedOperationException("already initialised");
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return context.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return context.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return tls12(context.createSSLEngine());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return tls12(context.createSSLEngine(host, port));
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return context.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return context.getClientSessionContext();
            }

            private SSLEngine tls12(SSLEngine engine) {
                engine.setEnabledProtocols(new String[] { "TLSv1.2" });
                return engine;
            }
        };
        return new SSLContext(tls12, context.getProvider(), "TLSv1.2") {
        };
    }

    private static void quietLogger(String name) {
        String key = "org.slf4j.simpleLogger.log." + name;
        if (System.getProperty(key) == null) {
            System.setProperty(key, "error");
        }
    }

    private ExecutorService singleThread(final String name) {
        ExecutorService executor = Executors.newSingleThreadExecutor(daemonThreads(name));
        executors.add(executor);
        return executor;
    }

    /** MINA's own pools are not daemon threads: these are, so a run can end without stop(). */
    private ExecutorService daemonPool(final String name) {
        ExecutorService executor = Executors.newCachedThreadPool(daemonThreads(name));
        executors.add(executor);
        return executor;
    }

    private static ThreadFactory daemonThreads(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** The folder with server.jks and truststore.jks for the domain, made at its first start. */
    private static synchronized File tlsFolder(String domain) throws Exception {
        File folder = TLS_FOLDERS.get(domain);
        if (folder == null) {
            folder = java.nio.file.Files.createTempDirectory("lobby-server").toFile();
            folder.deleteOnExit();
            File keyStore = makeKeyStore(folder, domain);
            keyStore.deleteOnExit();
            File trustStore = new File(folder, "truststore.jks");
            makeTrustStore(keyStore, trustStore);
            trustStore.deleteOnExit();
            TLS_FOLDERS.put(domain, folder);
        }
        return folder;
    }

    /** A JKS key store with a self-signed certificate for the domain, made by the JDK's keytool. */
    private static File makeKeyStore(File folder, String domain) throws IOException, InterruptedException {
        File keyStore = new File(folder, "server.jks");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "keytool";
        List<String> command = Arrays.asList(keytool, "-genkeypair", "-alias", "lobby",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + domain, "-ext", "SAN=dns:" + domain + ",ip:127.0.0.1",
                "-keystore", keyStore.getAbsolutePath(), "-storetype", "JKS",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        int exit = process.waitFor();
        if (exit != 0 || !keyStore.isFile()) {
            throw new IOException("keytool failed (" + exit + "): " + output);
        }
        return keyStore;
    }

    /** The server's certificate plus the JDK's CA certificates, so other TLS use still works. */
    private static void makeTrustStore(File keyStore, File trustStore) throws Exception {
        KeyStore server = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            server.load(in, STORE_PASSWORD.toCharArray());
        }
        Certificate certificate = server.getCertificate("lobby");

        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        File cacerts = new File(System.getProperty("java.home"),
                "lib" + File.separator + "security" + File.separator + "cacerts");
        if (cacerts.isFile()) {
            try (InputStream in = new FileInputStream(cacerts)) {
                KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
                jdk.load(in, null);
                for (Enumeration<String> e = jdk.aliases(); e.hasMoreElements();) {
                    String alias = e.nextElement();
                    if (jdk.isCertificateEntry(alias)) {
                        trust.setCertificateEntry(alias, jdk.getCertificate(alias));
                    }
                }
            } catch (Exception e) {
                // the JDK's CAs are a courtesy; the lobby certificate is what matters
            }
        }
        trust.setCertificateEntry("lobby-server", certificate);
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
    }

    /** Vysper's TCPEndpoint binds every address; this one binds 127.0.0.1 on a free port. */
    private static final class LoopbackEndpoint implements Endpoint {
        private final ExecutorService io;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;
        private int port;

        LoopbackEndpoint(ExecutorService io) {
            this.io = io;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws IOException {
            acceptor = new NioSocketAcceptor(io, new SimpleIoProcessorPool<NioSession>(NioProcessor.class, io));
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            port = acceptor.getLocalAddress().getPort();
        }

        int getPort() {
            return port;
        }

        @Override
        public void stop() {
            if (acceptor != null) {
                acceptor.unbind();
                acceptor.dispose();
                acceptor = null;
            }
        }
    }
}
