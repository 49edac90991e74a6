/*
 * Runs a UPnP MediaServer inside the test JVM for DLNA client tests. start lays out the temp
 * folder, then launch opens a JDK HTTP server for file bytes. It then starts a jupnp stack limited
 * to loopback IPv4 with its own HTTP stream server, and registers a device whose ContentDirectory
 * lists that folder. Browse answers and item URLs both use the media port set in launch, so launch
 * must finish before anything browses. Tests can shrink the Browse page size, add files or remove
 * the folder while the server runs, and stop shuts down jupnp, then the media server, then deletes
 * the temp folder.
 */
package com.garvelin.testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.message.Connection;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.VideoItem;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

/**
 * A UPnP MediaServer in this JVM: a jupnp LocalDevice whose ContentDirectory serves the temp folder
 * (FOLDER/FILE_NAME; object ids are paths under it, "0" the root), its items' bytes (with Range) on
 * 127.0.0.1 at a free port. Its stack answers SSDP searches on the loopback interface only.
 */
public class DlnaServerFixture extends FileServerFixture {
    /**
     * Served root; ContentDirectory object ids are paths relative to it, except the root itself,
     * which is "0".
     */
    private final Path root;
    private HttpServer media;
    private UpnpService upnp;
    /**
     * Volatile so a page size set from the test thread is seen by the server threads that answer
     * Browse; MAX_VALUE means no paging.
     */
    private volatile int pageSize = Integer.MAX_VALUE;

    /**
     * The layout is made here, before launch, so the folder and file already exist when the
     * servers start.
     */
    private DlnaServerFixture() throws IOException {
        root = layOut(tempDir.resolve("root"));
    }

    /**
     * launched runs launch and, if it throws, calls stop before passing the failure on.
     */
    public static DlnaServerFixture start() throws IOException {
        return launched(new DlnaServerFixture());
    }

    @Override
    protected void launch() throws Exception {
        // Port 0 lets the OS choose a free port; it is read back only after start.
        media = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        media.createContext("/media/", this::serve);
        media.start();
        port = media.getAddress().getPort();

        // Two factories are replaced: network addresses limited to loopback, and the stream server
        // built on the JDK HTTP server.
        upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
                return new LoopbackAddresses(streamListenPort, multicastResponsePort);
            }

            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new ExchangeStreamServer();
            }
        });
        // The stack starts before the device is added to its registry.
        upnp.startup();
        @SuppressWarnings("unchecked")
        LocalService<ContentDirectory> service = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
        // ContentDirectory is an inner class tied to this fixture's root and port, so the manager
        // builds each instance with new inside the fixture.
        service.setManager(new DefaultServiceManager<ContentDirectory>(service, ContentDirectory.class) {
            @Override
            protected ContentDirectory createServiceInstance() {
                return new ContentDirectory();
            }
        });
        // A random UDN for each launch keeps devices from separate runs apart.
        upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaServer", 1), new DeviceDetails(getFriendlyName()), service));
    }

    /** Named after its media port, so that servers of other test runs on this machine differ. */
    public String getFriendlyName() {
        return "Garvfix Media " + port;
    }

    /** At most this many children in one Browse answer; TotalMatches still counts them all. */
    public void setPageSize(int pageSize) {
        // Example: with page size 2 and five entries, a Browse from 0 returns two children and
        // TotalMatches 5.
        this.pageSize = pageSize;
    }

    /** Puts a copy of the file in the folder under another name. */
    public void addFile(String name) throws IOException {
        // The new file holds FILE_BYTES and is listed by the next Browse.
        Files.write(root.resolve(FOLDER).resolve(name), FILE_BYTES);
    }

    /** Takes the folder off the server, as if deleted after it was listed. */
    public void removeFolder() {
        File folder = root.resolve(FOLDER).toFile();
        // The files go first, since a directory holding files cannot be deleted.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        folder.delete();
    }

    @Override
    public void stop() {
        // Each part is checked for null because stop also runs after a launch that failed partway.
        if (upnp != null) {
            upnp.shutdown();
        }
        if (media != null) {
            media.stop(0);
        }
        deleteTempDir();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The part of the path after "/media/" is resolved under root and normalized. For example,
        // "/media/folder/clip.mp4" maps to root/folder/clip.mp4.
        Path file = root.resolve(exchange.getRequestURI().getPath().substring("/media/".length())).normalize();
        // A normalized path outside root, or anything that is not a regular file, gets a 404.
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            // A length of -1 tells the JDK server there is no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // The limit of -1 keeps a trailing empty part, so "bytes=10-" splits into "10" and "",
            // an open-ended range.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            // An open end, or an end past the data, becomes the last byte. For a 50-byte file,
            // "bytes=10-" or "bytes=10-99" both give 10-49.
            int to = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            // The end of copyOfRange is exclusive, hence to + 1. The 50-byte example sends 40
            // bytes with status 206 and "bytes 10-49/50".
            body = Arrays.copyOfRange(body, from, to + 1);
            status = 206;
        }
        // Full and partial answers both advertise byte ranges.
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The ContentDirectory over the temp folder: folders as storage folders, files as video items. */
    public class ContentDirectory extends AbstractContentDirectoryService {
        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                                   long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
            // Id "0" is the root; any other id is a path relative to root.
            File object = "0".equals(objectID) ? root.toFile() : root.resolve(objectID).toFile();
            if (!object.exists()) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectID);
            }
            DIDLContent didl = new DIDLContent();
            // A METADATA browse describes the object itself; any other flag lists its direct
            // children.
            File[] all = browseFlag == BrowseFlag.METADATA ? new File[] {object} : object.listFiles();
            // Sorting gives a stable order, so consecutive pages neither repeat nor skip entries.
            Arrays.sort(all);
            // Example: five entries, firstResult 2, page size 2 gives from 2 and end min(5, 4) =
            // 4, so entries 2 and 3. A start past the end gives an empty page.
            int from = (int) Math.min(firstResult, all.length);
            // The sum is taken as a long so that from + MAX_VALUE cannot overflow an int.
            File[] children = Arrays.copyOfRange(all, from, (int) Math.min(all.length, (long) from + pageSize));
            for (File child : children) {
                add(didl, child);
            }
            try {
                // NumberReturned is this page's size and TotalMatches the size of the whole
                // listing.
                return new BrowseResult(new DIDLParser().generate(didl), children.length, all.length);
            } catch (Exception e) {
                // A failure to build the DIDL XML is reported to the client as CANNOT_PROCESS.
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }

        private void add(DIDLContent didl, File file) {
            // Ids and parent ids follow the same rule as browse: root is "0" and anything else is
            // its path relative to root, so a listed id can be browsed again.
            String id = file.equals(root.toFile()) ? "0" : root.relativize(file.toPath()).toString();
            String parent = file.getParentFile().equals(root.toFile()) ? "0" : root.relativize(file.getParentFile().toPath()).toString();
            if (file.isDirectory()) {
                // Folders are announced with their current count of entries.
                didl.addContainer(new StorageFolder(id, parent, file.getName(), null, file.list().length, file.length()));
            } else {
                Res res = new Res(new org.jupnp.support.model.ProtocolInfo("http-get:*:video/mp4:*"), file.length(),
                        "http://" + HOST + ":" + port + "/media/" + id);
                didl.addItem(new VideoItem(id, parent, file.getName(), null, res));
            }
        }
    }

    /** jupnp's interface choice, but the loopback interface only (jupnp skips loopback). */
    public static class LoopbackAddresses extends NetworkAddressFactoryImpl {
        public LoopbackAddresses(int streamListenPort, int multicastResponsePort) throws InitializationException {
            super(streamListenPort, multicastResponsePort);
        }

        @Override
        protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
            // Only loopback interfaces that are up are used, so SSDP traffic stays on this
            // machine.
            return iface.isUp() && iface.isLoopback();
        }

        @Override
        protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
            // IPv4 addresses only.
            return address instanceof Inet4Address;
        }
    }

    /** A jupnp stream server (descriptors, SOAP control) over the JDK's HTTP server. */
    private static class ExchangeStreamServer implements StreamServer<StreamServerConfiguration> {
        private HttpServer server;

        @Override
        public void init(InetAddress bindAddress, Router router) throws InitializationException {
            try {
                // Port 0 on the address jupnp passes in, so the OS picks a free port.
                server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
            } catch (IOException e) {
                throw new InitializationException(e.toString(), e);
            }
            // Every request, whether for a descriptor or a SOAP call, goes to the router. Its
            // connection always reports open and gives the exchange's own remote and local
            // addresses.
            server.createContext("/", exchange -> router.received(
                    new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                        @Override
                        protected Connection createConnection() {
                            return new Connection() {
                                @Override
                                public boolean isOpen() {
                                    return true;
                                }

                                @Override
                                public InetAddress getRemoteAddress() {
                                    return exchange.getRemoteAddress().getAddress();
                                }

                                @Override
                                public InetAddress getLocalAddress() {
                                    return exchange.getLocalAddress().getAddress();
                                }
                            };
                        }
                    }));
        }

        @Override
        public int getPort() {
            // Valid only after init has created the server.
            return server.getAddress().getPort();
        }

        @Override
        public void stop() {
            server.stop(0);
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            // A configuration whose single method returns 0.
            return () -> 0;
        }

        @Override
        public void run() {
            // The HTTP server accepts requests only once run has started it.
            server.start();
        }
    }
}
