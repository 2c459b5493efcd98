/*
 * Stand-in for an outer system on a long connection of the example's asynchronous frames
 * (AsyFrameParser). As server (127.0.0.1:8090) it answers login "ok", keep-alive and logout, and
 * business requests "<funcode>:<payload in upper case>" with the request's message id: a payload
 * starting with "wait" is answered a second later, "stray" first gets an answer with an id nobody
 * sent. It keeps the kinds of frames it got. As client it sends frames to the front and reads the
 * answers.
 * Usage: AsyncPeerStub                 (server)
 *        AsyncPeerStub client <port>   (login, keep-alive and logout to the front)
 */
package com.talrinor.front.stubs;

import com.talrinor.front.example.AsyFrameMessage;
import com.talrinor.front.example.AsyFrameParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncPeerStub extends FrameServerStub {

    private static final AsyFrameParser PARSER = new AsyFrameParser();

    private final List<Character> received = Collections.synchronizedList(new ArrayList<Character>());

    public AsyncPeerStub(int port) throws IOException {
        super(port);
    }

    /** The kinds (L, K, O, Q) of the frames received so far, in order. */
    public List<Character> getReceived() {
        synchronized (received) {
            return new ArrayList<Character>(received);
        }
    }

    static AsyFrameMessage read(InputStream in) throws IOException {
        return (AsyFrameMessage) PARSER.decode(readFrame(in));
    }

    static synchronized void write(OutputStream out, AsyFrameMessage frame) throws IOException {
        out.write(PARSER.encode(frame));
        out.flush();
    }

    @Override
    protected void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        final OutputStream out = socket.getOutputStream();
        while (true) {
            final AsyFrameMessage frame = read(in);
            received.add(frame.getKind());
            if (frame.getKind() != 'Q') {
                write(out, frame.answer(frame.isLogin() ? "ok" : frame.getPayload()));
                continue;
            }
            final String answer = frame.getFuncode() + ":" + frame.getPayload().toUpperCase();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (frame.getPayload().startsWith("wait")) {
                            Thread.sleep(1000);
                        } else if (frame.getPayload().equals("stray")) {
                            write(out, new AsyFrameMessage('Q', true, "stray-" + frame.getMsgId(), "query", "nobody"));
                            Thread.sleep(300);
                        }
                        write(out, frame.answer(answer));
                    } catch (Exception e) {
                        // the connection is gone
                    }
                }
            }).start();
        }
    }

    public static AsyncPeerStub start(int port) throws IOException {
        return start(new AsyncPeerStub(port));
    }

    /** As a client: sends the frames to the front and returns its answers. */
    public static List<AsyFrameMessage> talk(int port, AsyFrameMessage... frames) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        try {
            List<AsyFrameMessage> answers = new ArrayList<AsyFrameMessage>();
            for (AsyFrameMessage frame : frames) {
                write(socket.getOutputStream(), frame);
                answers.add(read(socket.getInputStream()));
            }
            return answers;
        } finally {
            socket.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1 && "client".equals(args[0])) {
            for (AsyFrameMessage answer : talk(Integer.parseInt(args[1]), AsyFrameMessage.request('L', "login", "peer"),
                AsyFrameMessage.request('K', "active", "peer"), AsyFrameMessage.request('O', "logout", "peer"))) {
                System.out.println(answer.getKind() + " " + answer.getMsgId() + " -> " + answer.getPayload());
            }
            return;
        }
        start(8090);
        System.out.println("async peer stub on 127.0.0.1:8090");
    }
}
