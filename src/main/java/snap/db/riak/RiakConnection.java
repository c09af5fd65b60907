package snap.db.riak;

import java.net.UnknownHostException;

import com.basho.riak.client.api.RiakClient;
import com.basho.riak.client.core.query.Namespace;

/**
 * A connection to a Riak node, through its protocol buffers port.
 */
public class RiakConnection {

    private RiakClient riakClient;

    public RiakConnection(String host, int port) throws UnknownHostException {
        riakClient = RiakClient.newClient(port, host);
    }

    public RiakClient getRiakClient() {
        return riakClient;
    }

    /**
     * Returns the namespace of a bucket of the default bucket type.
     */
    public Namespace getNamespace(String bucketName) {
        return new Namespace(bucketName);
    }
}
