// Stand-in for the ZEGO Express SDK (not served by any reachable registry): only the members
// that ZegoVoice calls.
package im.zego.zegoexpress.constants;

public enum ZegoRoomStateChangedReason {
    LOGINED, LOGIN_FAILED, RECONNECTING, RECONNECTED, RECONNECT_FAILED, KICK_OUT
}
