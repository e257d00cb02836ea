// Stand-in for the ZEGO Express SDK (not served by any reachable registry): only the members
// that ZegoVoice calls.
package im.zego.zegoexpress.entity;


public class ZegoPublishStreamQuality {
    public double rtt;
    public double packetLostRate;
    public double audioKBPS;
    public double audioCaptureFPS;
    public double audioSendFPS;
    public long audioSendBytes;
    public int level;
}
