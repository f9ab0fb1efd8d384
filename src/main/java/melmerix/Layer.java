package melmerix;

public final class Layer {
    public int kind;
    public int start;
    public int length;
    public int channel;
    public CodebookBase source;
    public ExcitationSource mode;
    public NoiseEffect envelope;
    public float gain;
    public float rate;
    public float depth;

    public Layer(int kind, int start, int length, int channel,
                 CodebookBase source, ExcitationSource mode, NoiseEffect envelope,
                 float gain, float rate, float depth, int pocket) {
        this.kind = kind;
        this.start = start;
        this.length = length;
        this.channel = channel;
        this.source = source;
        this.mode = mode;
        this.envelope = envelope;
        this.gain = gain;
        this.rate = rate;
        this.depth = depth;
    }
}
