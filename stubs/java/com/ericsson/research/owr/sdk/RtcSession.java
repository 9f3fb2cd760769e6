package com.ericsson.research.owr.sdk;

import com.ericsson.research.owr.DataChannel;
import com.ericsson.research.owr.HelperServerType;
import com.ericsson.research.owr.MediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the OpenWebRTC SDK's RTC session (native library, served by no registry). Media is
 * not carried; the session's control flow is real:
 * - start() hands the streams their delegates; then, on its own thread once the owner has paused
 *   the session, it gives the local description (on both sides) and one relay candidate per TURN
 *   server of the configuration.
 * - Once resumed, with the remote description and a remote candidate, it opens a TCP link to that
 *   candidate's address (the TURN stand-in relay) and asks it to pair this session with the peer
 *   named by the remote description's ice-ufrag: "J own-ufrag peer-ufrag". The relay answers "P".
 * - Then, as lines: the offering side announces its data channel ("C protocol label"), the peer
 *   creates its twin and answers "O", and both channels open; "D text" carries channel text; a media
 *   tick "M n" each second is answered by a receiver report "R n", which both media streams get as
 *   their "sent-rb-exthighestseq" stats.
 */
public class RtcSession {
    private static final String TAG = "RtcSession";
    private static final Pattern UFRAG = Pattern.compile("a=ice-ufrag:(\\S+)");

    public interface OnLocalCandidateListener {
        void onLocalCandidate(RtcCandidate candidate);
    }

    public interface OnLocalDescriptionListener {
        void onLocalDescription(SessionDescription description);
    }

    private final RtcConfig config;
    private final String ufrag = Utils.randomString(16);
    private final List<StreamSet.MediaStream> mediaStreams = new ArrayList<>();
    private OnLocalCandidateListener candidateListener;
    private OnLocalDescriptionListener descriptionListener;
    private StreamSet.DataStream dataStream;
    private volatile DataChannel dataChannel;
    private boolean paused;
    private boolean stopped;
    private String remoteUfrag;
    private RtcCandidate remoteCandidate;
    private Socket socket;
    private Writer out;
    private Timer mediaTimer;

    RtcSession(RtcConfig config) {
        this.config = config;
    }

    /** The only transport here is the relay, so every candidate gathered is a relay candidate. */
    public void setForceRelay(boolean forceRelay) {
    }

    public void setOnLocalCandidateListener(OnLocalCandidateListener listener) {
        candidateListener = listener;
    }

    public void setOnLocalDescriptionListener(OnLocalDescriptionListener listener) {
        descriptionListener = listener;
    }

    public void start(StreamSet streamSet) {
        for (StreamSet.Stream stream : streamSet.getStreams()) {
            if (stream instanceof StreamSet.MediaStream) {
                mediaStreams.add((StreamSet.MediaStream) stream);
                ((StreamSet.MediaStream) stream).setMediaSourceDelegate(
                        source -> LOG.D(TAG, "local source " + source));
            } else if (stream instanceof StreamSet.DataStream) {
                dataStream = (StreamSet.DataStream) stream;
                dataStream.setDataChannelDelegate(channel -> dataChannel = channel);
            }
        }
        // gathering runs on its own thread, as in the native library, where the helper servers'
        // round trips make it outlast the owner's pause() right after start(); here it waits for
        // that pause (100 ms at most)
        new Thread(() -> {
            synchronized (this) {
                try {
                    if (!paused) {
                        wait(100);
                    }
                } catch (InterruptedException ignored) {
                }
            }
            descriptionListener.onLocalDescription(new SessionDescription(
                    config.initiator ? SessionDescription.Type.OFFER : SessionDescription.Type.ANSWER,
                    "v=0\r\no=- " + ufrag + " 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=ice-ufrag:" + ufrag + "\r\n"));
            for (RtcConfig.HelperServer server : config.helperServers) {
                if (server.type != HelperServerType.STUN) {
                    candidateListener.onLocalCandidate(
                            new RtcCandidate(RtcCandidate.CandidateType.RELAY, server.address, server.port));
                }
            }
        }, TAG).start();
    }

    public synchronized void pause() {
        paused = true;
        notifyAll();
    }

    public synchronized void resume() {
        paused = false;
        connect();
    }

    public synchronized void setRemoteDescription(SessionDescription description) throws InvalidDescriptionException {
        Matcher m = UFRAG.matcher(description.sdp);
        if (!m.find()) {
            throw new InvalidDescriptionException();
        }
        remoteUfrag = m.group(1);
        connect();
    }

    public synchronized void addRemoteCandidate(RtcCandidate candidate) {
        if (remoteCandidate == null) {
            remoteCandidate = candidate;
        }
        connect();
    }

    /** Media is not carried on this host, so there is nothing to record. */
    public void startRecord(String path) {
    }

    public void stopRecord() {
    }

    public synchronized void stop() {
        stopped = true;
        if (mediaTimer != null) {
            mediaTimer.cancel();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void connect() {
        if (paused || stopped || remoteUfrag == null || remoteCandidate == null || socket != null) {
            return;
        }
        final Socket s = socket = new Socket();
        new Thread(() -> run(s), TAG).start();
    }

    private void run(Socket s) {
        try {
            s.connect(new InetSocketAddress(remoteCandidate.address, remoteCandidate.port), 10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            }
            write("J " + ufrag + " " + remoteUfrag);
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty()) {
                    receive(line.charAt(0), line.substring(Math.min(2, line.length())));
                }
            }
        } catch (IOException e) {
            LOG.W(TAG, "relay link: " + e);
        }
        stop();
        if (dataChannel != null) {
            dataChannel.close();
        }
    }

    private void receive(char kind, String arg) {
        switch (kind) {
            case 'P':
                if (dataChannel != null) {
                    write("C " + dataChannel.getProtocol() + " " + dataChannel.getLabel());
                }
                for (StreamSet.MediaStream stream : mediaStreams) {
                    if (stream.wantReceive()) {
                        stream.onRemoteMediaSource(new MediaSource());
                    }
                }
                startMedia();
                break;
            case 'C':
                String[] channel = arg.split(" ", 2);
                dataChannel = new DataChannel(true, -1, -1, channel[0], false, (short) 1, channel[1]);
                dataStream.onDataChannelReceived(dataChannel);
                write("O");
                dataChannel.open(data -> write("D " + data));
                break;
            case 'O':
                dataChannel.open(data -> write("D " + data));
                break;
            case 'D':
                dataChannel.receive(arg);
                break;
            case 'M':
                write("R " + arg);
                break;
            case 'R':
                HashMap<String, Object> stats = new HashMap<>();
                stats.put("sent-rb-exthighestseq", Integer.valueOf(arg));
                for (StreamSet.MediaStream stream : mediaStreams) {
                    stream.onNewStats(stats);
                }
                break;
        }
    }

    private synchronized void startMedia() {
        if (stopped) {
            return;
        }
        mediaTimer = new Timer(TAG, true);
        mediaTimer.schedule(new TimerTask() {
            private int sequence;

            @Override
            public void run() {
                write("M " + ++sequence);
            }
        }, 0, 1000);
    }

    private synchronized void write(String line) {
        try {
            out.write(line + "\n");
            out.flush();
        } catch (IOException e) {
            LOG.W(TAG, "relay write: " + e);
        }
    }
}
