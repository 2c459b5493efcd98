/*
 * Stand-in for an outer system that speaks the example's fixed-header frames (FrameParser) on
 * 127.0.0.1:8090: each request frame gets an answer frame "<funcode>:<payload in upper case>".
 */
package com.talrinor.front.stubs;

import com.talrinor.commons.util.IOUtil;
import com.talrinor.front.example.FrameMessage;
import com.talrinor.front.example.FrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Runs on its own thread, accepting connections and serving each on another; serve answers every
 * frame with the echo "<funcode>:<PAYLOAD>" until reading fails, and close() makes accept throw,
 * which ends run.
 */
public class FrameServerStub implements Runnable {

    private final ServerSocket server;

    public FrameServerStub(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            serve(socket);
                        } catch (IOException e) {
                            // the peer closed the connection
                        }
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads one frame: header, then as many body bytes as it announces. */
    public static byte[] readFrame(InputStream in) throws IOException {
        byte[] head = IOUtil.readFully(in, FrameParser.HEADER_LENGTH);
        int length = Integer.parseInt(new String(head, 1, 4, StandardCharsets.US_ASCII));
        return IOUtil.joinBytes(head, IOUtil.readFully(in, length));
    }

    protected void serve(Socket socket) throws IOException {
        FrameParser parser = new FrameParser();
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (true) {
            FrameMessage request = (FrameMessage) parser.decode(readFrame(in));
            String answer = request.getFuncode() + ":" + request.getPayload().toUpperCase();
            out.write(parser.encode(new FrameMessage(true, request.getFuncode(), answer)));
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public static FrameServerStub start(int port) throws IOException {
        return start(new FrameServerStub(port));
    }

    static <T extends FrameServerStub> T start(T stub) {
        new Thread(stub, "frame-server-stub").start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        start(8090);
        System.out.println("outer frame stub on 127.0.0.1:8090");
    }
}
