// Stand-in for the ZEGO Express SDK (not served by any reachable registry): only the members
// that ZegoVoice calls.
package im.zego.zegoexpress.entity;


public class ZegoPlayStreamQuality {
    public double rtt;
    public double packetLostRate;
    public int peerToPeerDelay;
    public int delay;
    public double audioKBPS;
    public double audioRecvFPS;
    public double audioDecodeFPS;
    public double audioRenderFPS;
    public long audioRecvBytes;
    public int audioCumulativeBreakCount;
    public int audioCumulativeBreakTime;
    public int level;
}
