// Stand-in for the ZEGO Express SDK (not served by any reachable registry): only the members
// that ZegoVoice calls.
package im.zego.zegoexpress.constants;

public enum ZegoDeviceType {
    MICROPHONE
}
