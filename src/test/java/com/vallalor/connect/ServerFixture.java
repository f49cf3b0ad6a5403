package com.vallalor.connect;

import com.vallalor.connect.generated.ProtocolServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the server once per test JVM as a user starts it, ProtocolServerMain with no arguments,
 * and hands out a channel to the port it writes to the port file.
 */
public class ServerFixture
{
    static Path s_portFile;
    private static ManagedChannel s_channel;

    public static synchronized ManagedChannel channel() throws Exception
    {
        if (s_channel == null)
        {
            s_portFile = Files.createTempDirectory("protocol-server").resolve("port");
            // Set before the server thread starts, so the server writes its port to this file for
            // awaitPort to read.
            System.setProperty("tableau.port.file", s_portFile.toString());
            Thread server = new Thread(() -> {
                try
                {
                    ProtocolServerMain.main(new String[0]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            // Daemon, so a server thread that is still serving does not keep the test JVM from
            // exiting.
            server.setDaemon(true);
            server.start();
            s_channel = ManagedChannelBuilder.forAddress("localhost", awaitPort(s_portFile)).usePlaintext().build();
        }
        return s_channel;
    }

    /**
     * Waits for a starting server to write its port to the port file, and returns that port.
     */
    static int awaitPort(Path portFile) throws Exception
    {
        // Polls up to 200 times at 50 ms, about 10 s. An empty file counts as not yet written. If
        // the file is still missing after that, readString throws.
        for (int i = 0; i < 200 && (!Files.exists(portFile) || Files.size(portFile) == 0); i++)
        {
            Thread.sleep(50);
        }
        return Integer.parseInt(Files.readString(portFile).trim());
    }

    public static ProtocolServiceGrpc.ProtocolServiceBlockingStub stub() throws Exception
    {
        return ProtocolServiceGrpc.newBlockingStub(channel());
    }
}
