// Stands in for a Riak server (for the tests and the example): a small in-memory store behind Riak's protocol buffers API.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import shaded.com.basho.riak.protobuf.RiakKvPB.RpbContent;
import shaded.com.basho.riak.protobuf.RiakKvPB.RpbDelReq;
import shaded.com.basho.riak.protobuf.RiakKvPB.RpbGetReq;
import shaded.com.basho.riak.protobuf.RiakKvPB.RpbGetResp;
import shaded.com.basho.riak.protobuf.RiakKvPB.RpbIndexReq;
import shaded.com.basho.riak.protobuf.RiakKvPB.RpbIndexResp;
import shaded.com.basho.riak.protobuf.RiakKvPB.RpbPutReq;
import shaded.com.basho.riak.protobuf.RiakKvPB.RpbPutResp;
import shaded.com.basho.riak.protobuf.RiakMessageCodes;
import shaded.com.basho.riak.protobuf.RiakPB.RpbErrorResp;
import shaded.com.basho.riak.protobuf.RiakPB.RpbPair;
import shaded.com.google.protobuf.ByteString;
import shaded.com.google.protobuf.MessageLite;

/**
 * Serves ping, get, put, delete and secondary index queries (exact and range, on _bin and _int indexes).
 */
public class RiakStandIn {

    /**
     * This stub answers every object with one fixed vector clock and never checks it on a put, so
     * the last write wins and no siblings arise, unlike Riak.
     */
    private static final ByteString VCLOCK = ByteString.copyFromUtf8("stand-in");

    // Objects by bucket type and bucket name, then by key
    private static final Map<String, Map<ByteString, RpbContent>> buckets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Riak stand-in listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readInt() - 1];
                byte code = in.readByte();
                in.readFully(body);
                try {
                    answer(code, body, out);
                } catch (Exception e) {
                    send(out, RiakMessageCodes.MSG_ErrorResp, RpbErrorResp.newBuilder()
                            .setErrmsg(ByteString.copyFromUtf8(String.valueOf(e.getMessage()))).setErrcode(0).build());
                }
            }
        } catch (IOException e) {
            // The client closed the connection
        }
    }

    private static void answer(byte code, byte[] body, DataOutputStream out) throws IOException {
        switch (code) {
            case RiakMessageCodes.MSG_PingReq:
                send(out, RiakMessageCodes.MSG_PingResp, null);
                break;
            case RiakMessageCodes.MSG_GetReq: {
                RpbGetReq req = RpbGetReq.parseFrom(body);
                RpbContent content = bucket(req.getType(), req.getBucket()).get(req.getKey());
                RpbGetResp.Builder resp = RpbGetResp.newBuilder();
                if (content != null) {
                    resp.addContent(content).setVclock(VCLOCK);
                }
                send(out, RiakMessageCodes.MSG_GetResp, resp.build());
                break;
            }
            case RiakMessageCodes.MSG_PutReq: {
                RpbPutReq req = RpbPutReq.parseFrom(body);
                // Riak picks a random key for a put without one; this stub rejects it with an
                // error response.
                if (!req.hasKey()) {
                    throw new IllegalArgumentException("The stand-in needs a key to store an object");
                }
                bucket(req.getType(), req.getBucket()).put(req.getKey(), req.getContent());
                RpbPutResp.Builder resp = RpbPutResp.newBuilder();
                // For return_head this stub sends the whole content, value included, where Riak
                // sends the metadata without the value.
                if (req.getReturnBody() || req.getReturnHead()) {
                    resp.addContent(req.getContent()).setVclock(VCLOCK);
                }
                send(out, RiakMessageCodes.MSG_PutResp, resp.build());
                break;
            }
            case RiakMessageCodes.MSG_DelReq: {
                RpbDelReq req = RpbDelReq.parseFrom(body);
                bucket(req.getType(), req.getBucket()).remove(req.getKey());
                send(out, RiakMessageCodes.MSG_DelResp, null);
                break;
            }
            case RiakMessageCodes.MSG_IndexReq:
                send(out, RiakMessageCodes.MSG_IndexResp, query(RpbIndexReq.parseFrom(body)));
                break;
            default:
                throw new IllegalArgumentException("The stand-in does not serve message code " + code);
        }
    }

    /**
     * Answers the keys (or the terms and keys) whose index entry matches, ordered by term then key, in one message.
     */
    private static RpbIndexResp query(RpbIndexReq req) {
        // Riak compares index names in lower case
        String index = req.getIndex().toStringUtf8().toLowerCase();
        Comparator<ByteString> order;
        if (index.endsWith("_int")) {
            order = Comparator.comparing(term -> Long.parseLong(term.toStringUtf8()));
        } else if (index.endsWith("_bin")) {
            order = Comparator.comparing(ByteString::toStringUtf8);
        } else {
            // Riak's $key and $bucket indexes end in neither suffix, so this stub answers them
            // with an error.
            throw new IllegalArgumentException("The stand-in does not serve index " + index);
        }
        boolean exact = req.getQtype() == RpbIndexReq.IndexQueryType.eq;
        ByteString min = exact ? req.getKey() : req.getRangeMin();
        ByteString max = exact ? req.getKey() : req.getRangeMax();
        Comparator<ByteString> utf8 = Comparator.comparing(ByteString::toStringUtf8);
        Comparator<RpbPair> pairOrder = Comparator.comparing(RpbPair::getKey, order).thenComparing(RpbPair::getValue, utf8);
        TreeSet<RpbPair> matches = new TreeSet<>(pairOrder);
        for (Map.Entry<ByteString, RpbContent> object : bucket(req.getType(), req.getBucket()).entrySet()) {
            for (RpbPair entry : object.getValue().getIndexesList()) {
                if (entry.getKey().toStringUtf8().toLowerCase().equals(index)
                        && order.compare(entry.getValue(), min) >= 0 && order.compare(entry.getValue(), max) <= 0) {
                    matches.add(RpbPair.newBuilder().setKey(entry.getValue()).setValue(object.getKey()).build());
                }
            }
        }
        // This stub ignores max_results, continuation and term_regex and returns every match in
        // one message, where Riak honours them.
        RpbIndexResp.Builder resp = RpbIndexResp.newBuilder().setDone(true);
        List<ByteString> keys = new ArrayList<>();
        for (RpbPair match : matches) {
            if (req.getReturnTerms()) {
                resp.addResults(match);
            } else if (!keys.contains(match.getValue())) {
                keys.add(match.getValue());
            }
        }
        return resp.addAllKeys(keys).build();
    }

    private static Map<ByteString, RpbContent> bucket(ByteString type, ByteString name) {
        String bucket = (type.isEmpty() ? "default" : type.toStringUtf8()) + "/" + name.toStringUtf8();
        return buckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>());
    }

    private static void send(DataOutputStream out, byte code, MessageLite message) throws IOException {
        byte[] body = message == null ? new byte[0] : message.toByteArray();
        out.writeInt(body.length + 1);
        out.writeByte(code);
        out.write(body);
        out.flush();
    }
}
