package stub.server;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

import proto.crash.CrashProto;

/**
 * Stand-in for the crash collector (POST /crash on crash.remoteassist.example; the app takes the
 * address from the system property crash.report.url). The body is a crash report (Body, type
 * REQUEST) framed with cipher 0, which leaves it as it is; a readable report is kept and answered
 * with Body{type=OK}, anything else with Body{type=ERROR}.
 */
public final class CrashCollector {
    private static final List<CrashProto.Body> reports = new ArrayList<>();

    private CrashCollector() {
    }

    static void start(Backend backend) {
        backend.handle("/crash", exchange -> {
            CrashProto.Body.MessageType type = CrashProto.Body.MessageType.ERROR;
            try {
                CrashProto.Body report = CrashProto.Body.parseFrom(Backend.body(exchange));
                if (report.getType() == CrashProto.Body.MessageType.REQUEST) {
                    synchronized (reports) {
                        reports.add(report);
                    }
                    System.out.println("crash report: " + report.getException().toStringUtf8());
                    type = CrashProto.Body.MessageType.OK;
                }
            } catch (InvalidProtocolBufferException e) {
                System.out.println("unreadable crash report: " + e.getMessage());
            }
            Backend.reply(exchange, 200, "application/octet-stream",
                    CrashProto.Body.newBuilder().setType(type).build().toByteArray());
        });
    }

    /** The reports received so far. */
    public static List<CrashProto.Body> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }
}
