/*
 * Starts a gRPC server that exposes the protocol service, wrapped in ProtocolServerInterceptor,
 * together with a health service. It listens on a unix domain socket on Linux when that is
 * enabled, and on a TCP address otherwise, then writes the chosen endpoint to a file named by a
 * system property. The constructor builds the GrpcProtocolService with metric tags for pod and
 * host. start picks the transport and stores the one Server in m_server. shutdown and
 * awaitTermination act on that server and do nothing until start has set it.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.ProtocolServerConstants;
import com.vallalor.connect.service.ProtocolService;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.micrometer.core.instrument.Tags;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC Server class for the Tableau JProtocol Server.
 * <p>
 * On Linux with unix domain sockets enabled, the server attaches to a local file socket.
 * Otherwise it listens on a tcp port. See the appropriate methods below.
 */
public class GrpcProtocolServer
{
    /**
     * System property names read at start: the port and localhost properties apply only to the TCP
     * path, the domain path only to the socket path, and the port file to both.
     */
    private static final String PROTOCOLSERVER_PORT = "protocolserver.port";
    private static final String TABLEAU_UNIX_DOMAIN_PATH = "tableau.unix.domain.path";
    private static final String PROTOCOLSERVER_LOCALHOST = "protocolserver.localhost";
    private static final String TABLEAU_PORT_FILE = "tableau.port.file";

    private final Logger m_logger = LoggerFactory.getLogger(GrpcProtocolServer.class);

    private Server m_server;
    /**
     * Built once in the constructor and reused by whichever start path runs; each path wraps it
     * with a new ProtocolServerInterceptor.
     */
    private final GrpcProtocolService m_protocolService;

    public GrpcProtocolServer()
    {
        // Boolean.valueOf yields false for an absent property, so metrics go to the logging
        // registry unless the property is "true" in any letter case.
        boolean newrelicEnabled = Boolean.valueOf(System.getProperty(ProtocolServerConstants.TABLEAU_NEWRELIC_ENABLED));
        m_protocolService = new GrpcProtocolService(new ProtocolService(), newrelicEnabled, getTags(Tags.empty()));
    }

    public void start() throws Exception
    {
        try
        {
            boolean isLinux = System.getProperty("os.name").startsWith("Linux");
            // An unset property gives false here, so TCP is used even on Linux unless domain
            // sockets are switched on.
            boolean unixDomainEnabled = Boolean.valueOf(System.getProperty("tableau.unix.domain.enabled"));

            if (isLinux && unixDomainEnabled)
            {
                // unix domain add ProtocolServerInterceptor, localhost option not allowed
                startServerUnixDomain();
            }
            else
            {
                startServerLocalTcp();
            }
        }
        catch (Exception e)
        {
            m_logger.error("Failed to start Grpc services.", e);
            // The failure is logged and then rethrown unchanged, so main ends with the same
            // exception.
            throw e;
        }
    }

    private void startServerLocalTcp() throws IOException
    {
        // Port 0 asks the operating system for a free port, and the bound port is read back from
        // m_server after start. For example, with the property unset, whatever ephemeral port the
        // OS picks is the number logged and written to the port file. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int portNumber = 0;
        String port = System.getProperty(PROTOCOLSERVER_PORT);
        if (port != null)
        {
            portNumber = Integer.valueOf(port);
        }

        // Defaults to true: an unset property or "true" binds to localhost only, and any other
        // value binds the wildcard address on all interfaces.
        boolean useLocalhost = Boolean.valueOf(System.getProperty(PROTOCOLSERVER_LOCALHOST, "true"));

        SocketAddress address = useLocalhost ? new InetSocketAddress("localhost", portNumber) : new InetSocketAddress(portNumber);

        ServerServiceDefinition intercepted =
                ServerInterceptors.intercept(m_protocolService, new ProtocolServerInterceptor());
        m_server = NettyServerBuilder.forAddress(address)
                .addService(intercepted)
                .addService(new HealthGrpcService())
                .build();

        m_server.start();
        String msg = String.format("Grpc started, listening on %d.", m_server.getPort());
        String inetAddressMsg = String.format("Protocol Server InetAddress HostAddress=%s , CanonicalHostName=%s , HostName=%s",
                InetAddress.getLocalHost().getHostAddress(), InetAddress.getLocalHost().getCanonicalHostName(), InetAddress.getLocalHost().getHostName());
        m_logger.info(msg);
        m_logger.info(inetAddressMsg);

        // Written only after start succeeds, so the file names a port that is already listening.
        writeEndpointToFile(Integer.toString(m_server.getPort()));
    }

    private void startServerUnixDomain() throws IOException
    {
        String socketPath = System.getProperty(TABLEAU_UNIX_DOMAIN_PATH);

        if (socketPath == null)
        {
            // Without a configured path, a random int is appended; a negative one gives a doubled
            // dash in the name.
            socketPath = "/tmp/jprotocol-server-domain-socket-" + new Random().nextInt();
        }

        // An existing file would make the bind fail, so it is reported up front with a clear
        // message; nothing here deletes it.
        if (Files.exists(Paths.get(socketPath)))
        {
            String msg = String.format("A socket file already exists at : %s. Delete the file and try again.", socketPath);
            throw new IOException(msg);
        }

        if (!Epoll.isAvailable())
        {
            String msg = "Epoll not available, can't attach to unix domain socket.";
            m_logger.error(msg);
            throw new RuntimeException(msg);
        }

        // One boss thread accepts connections, and the worker group, left at its default size,
        // serves the calls; both must be epoll groups to match the domain socket channel type.
        EpollEventLoopGroup boss  = new EpollEventLoopGroup(1);
        EpollEventLoopGroup worker = new EpollEventLoopGroup();
        ServerServiceDefinition intercepted =
                ServerInterceptors.intercept(m_protocolService, new ProtocolServerInterceptor());
        m_server = NettyServerBuilder.forAddress(new DomainSocketAddress(socketPath))
                .channelType(EpollServerDomainSocketChannel.class)
                .bossEventLoopGroup(boss)
                .workerEventLoopGroup(worker)
                .addService(intercepted)
                .addService(new HealthGrpcService())
                .build();

        m_server.start();
        String msg = String.format("Grpc started, attached to %s", socketPath);
        m_logger.info(msg);
        System.out.println(msg);

        writeEndpointToFile(socketPath);
    }

    private void writeEndpointToFile(String endpoint) throws FileNotFoundException
    {
        // The file receives one line, the TCP port number or the socket path, for the launching
        // process to read.
        String portFilePath = System.getProperty(TABLEAU_PORT_FILE);

        if (portFilePath == null)
        {
            m_logger.warn(TABLEAU_PORT_FILE + " system property not set.");
            return;
        }

        try
        {
            File portFile = new File(portFilePath);
            // PrintStream creates the file or truncates an existing one.
            PrintStream output = new PrintStream(portFile);
            // Output the endpoint and then close the stream
            output.println(endpoint);
            output.close();
        }
        catch (FileNotFoundException e)
        {
            m_logger.error("Failed to write port file.", e);
            throw e;
        }

        m_logger.info("Wrote endpoint to file {}", portFilePath);
    }

    /** Shutdown the server */
    public void shutdown()
    {
        if (m_server != null)
        {
            m_server.shutdown();
            // Blocks until in-flight calls finish; main registers this method as its shutdown
            // hook.
            awaitTermination();
        }
        System.out.println("Server shutdown.");
    }

    /**
     * Synchronously wait for the server to be terminated.
     */
    public void awaitTermination()
    {
        try
        {
            if (m_server != null)
            {
                // An interrupt ends the wait quietly and returns to the caller.
                m_server.awaitTermination();
            }
        }
        catch (InterruptedException e) { /* ignore */}
    }
    private Tags getTags(Tags tags)
    {
        try
        {
            // Tags is immutable, so each and() result is reassigned. The pod tag falls back to
            // localhost when its property is unset.
            tags = tags.and("pod", Optional.ofNullable(System.getProperty(ProtocolServerConstants.TABLEAU_POD_NAME)).orElse("localhost"));
            tags = tags.and("HostAddress", InetAddress.getLocalHost().getHostAddress());
            tags = tags.and("CanonicalHostName", InetAddress.getLocalHost().getCanonicalHostName());
        }
        catch (Exception e)
        {
            // If host lookup fails, the tags added before the failure, at least the pod tag, are
            // still returned.
            m_logger.error("Failed to load Grpc services server host information",e);
        }
        return tags;
    }
}
