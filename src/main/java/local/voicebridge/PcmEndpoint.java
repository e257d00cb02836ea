package local.voicebridge;

// Accepts PCM frames and can optionally supply rendered output.
public interface PcmEndpoint {
    void send(byte[] frame);

    /**
     * With these defaults an endpoint only receives frames and renders nothing.
     */
    default byte[] render() {
        return null;
    }

    default boolean customRender() {
        return false;
    }
}
