/*
 * Starts the protocol server in the ways a user would and checks that it answers: over TCP through
 * ServerFixture's shared in-JVM server, over a Unix domain socket through a separate
 * GrpcProtocolServer, and in child JVMs launched with startup system properties. The in-JVM tests
 * pass settings to the running server through system properties and clear them in finally, so
 * later tests on the same JVM do not inherit them. Child JVMs reuse this JVM's java binary and
 * class path and discard their output. Each child is destroyed in finally, even when an assertion
 * fails.
 */
package com.vallalor.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.grpc.GrpcProtocolServer;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.MetadataUtils;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ServerStartTest
{
    private static final ProtocolServiceProtos.EmptyMessage EMPTY = ProtocolServiceProtos.EmptyMessage.getDefaultInstance();

    @Test
    void tcpStartWritesPortFileAndAnswersHealthCheck() throws Exception
    {
        // Getting the channel starts the shared server on first use and waits for its port file. A
        // SERVING answer from the standard gRPC health service therefore shows both that the port
        // was written and that the server is up.
        HealthCheckResponse response = HealthGrpc.newBlockingStub(ServerFixture.channel())
                .check(HealthCheckRequest.getDefaultInstance());
        assertEquals(HealthCheckResponse.ServingStatus.SERVING, response.getStatus());
    }

    /**
     * Requires a server that demands authentication and whose password is s3cret. The first call
     * carries no header and must fail with UNAUTHENTICATED; the second carries the header and must
     * not throw.
     */
    static void assertOnlyCallsWithThePasswordAreAnswered(ProtocolServiceGrpc.ProtocolServiceBlockingStub stub)
    {
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> stub.listProtocols(EMPTY));
        assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());

        Metadata headers = new Metadata();
        headers.put(Metadata.Key.of("tableau-auth", Metadata.ASCII_STRING_MARSHALLER), "s3cret");
        // The reply is ignored; the call passes as long as no StatusRuntimeException is thrown.
        stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers)).listProtocols(EMPTY);
    }

    @Test
    void requiredAuthenticationRefusesCallsWithoutThePassword() throws Exception
    {
        // The stub comes from the shared, already running server. The auth properties are set
        // afterwards, so this test relies on that server reading them at call time, not at
        // startup.
        ProtocolServiceGrpc.ProtocolServiceBlockingStub stub = ServerFixture.stub();
        System.setProperty(ProtocolServerConstants.TABLEAU_AUTH_REQUIRED, "true");
        try
        {
            // With no password set, a call without the header is refused too.
            StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> stub.listProtocols(EMPTY));
            assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
            // The password is set only after the no-password refusal has been checked. The same
            // stub is then expected to be refused without the header and answered with it.
            System.setProperty(ProtocolServerConstants.TABLEAU_PASSWORD, "s3cret");
            assertOnlyCallsWithThePasswordAreAnswered(stub);
        }
        finally
        {
            // Both properties are cleared whatever happens, since every later test on the shared
            // server expects calls without a header to be answered.
            System.clearProperty(ProtocolServerConstants.TABLEAU_AUTH_REQUIRED);
            System.clearProperty(ProtocolServerConstants.TABLEAU_PASSWORD);
        }
    }

    @Test
    void passwordFileGivesThePasswordThatCallsMustCarry() throws Exception
    {
        Path dir = Files.createTempDirectory("protocol-server");
        // The file ends with a newline that the header value lacks. The calls succeed only if the
        // server drops the line end when it reads the password.
        Path passwordFile = Files.writeString(dir.resolve("password"), "s3cret\n");
        Path portFile = dir.resolve("port");
        String java = System.getProperty("java.home") + "/bin/java";
        // A separate JVM is used because the password file and the auth flag are given as startup
        // properties. Discarding the output keeps the child from blocking on a full pipe.
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dtableau.auth.required=true", "-Dtableau.password.file=" + passwordFile, "-Dtableau.port.file=" + portFile,
                ProtocolServerMain.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try
        {
            // awaitPort polls up to 200 times at 50 ms, so it waits about 10 s for the child to
            // write its port before reading the file.
            ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", ServerFixture.awaitPort(portFile)).usePlaintext().build();
            ProtocolServiceGrpc.ProtocolServiceBlockingStub stub = ProtocolServiceGrpc.newBlockingStub(channel);
            assertOnlyCallsWithThePasswordAreAnswered(stub);
            channel.shutdownNow();
        }
        finally
        {
            server.destroyForcibly();
        }
    }

    @Test
    void unixDomainSocketStartAnswersCalls() throws Exception
    {
        // A fresh temporary directory keeps the socket path from clashing with a socket file left
        // by an earlier run.
        Path socket = Files.createTempDirectory("protocol-server").resolve("socket");
        System.setProperty("tableau.unix.domain.enabled", "true");
        System.setProperty("tableau.unix.domain.path", socket.toString());
        GrpcProtocolServer server = new GrpcProtocolServer();
        // Epoll is Netty's Linux-only native transport. Creating this group fails where it is not
        // available, so this test needs Linux.
        EpollEventLoopGroup group = new EpollEventLoopGroup(1);
        try
        {
            server.start();
            // The channel type must belong to the same transport as the event loop group, here
            // epoll for both.
            ManagedChannel channel = NettyChannelBuilder.forAddress(new DomainSocketAddress(socket.toString()))
                    .channelType(EpollDomainSocketChannel.class).eventLoopGroup(group).usePlaintext().build();
            ProtocolServiceGrpc.newBlockingStub(channel).listProtocols(EMPTY);
            channel.shutdownNow();
        }
        finally
        {
            System.clearProperty("tableau.unix.domain.enabled");
            System.clearProperty("tableau.unix.domain.path");
            // This server is not the fixture's shared one, so it is shut down here after its
            // properties are cleared.
            server.shutdown();
            group.shutdownGracefully();
        }
    }

    @Test
    void heartbeatFromThePropertiesFileExitsOnceTheParentIsGone() throws Exception
    {
        // A 30-second sleep serves as the parent; its pid goes into the properties file as
        // tableau.ppid.
        Process parent = new ProcessBuilder("sleep", "30").start();
        File properties = File.createTempFile("service", ".properties");
        Files.writeString(properties.toPath(), "tableau.ppid=" + parent.pid() + "\n");
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dtableau.properties.filename=" + properties, ProtocolServerMain.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try
        {
            // The child must still be running two seconds in, while the parent lives.
            assertTrue(!server.waitFor(2, TimeUnit.SECONDS), "server stays up while the parent lives");
            parent.destroy();
            // Once the parent is destroyed, the child must exit by itself within 20 s and with
            // status 0.
            assertTrue(server.waitFor(20, TimeUnit.SECONDS), "server exits after the parent");
            assertEquals(0, server.exitValue());
        }
        finally
        {
            server.destroyForcibly();
        }
    }
}
