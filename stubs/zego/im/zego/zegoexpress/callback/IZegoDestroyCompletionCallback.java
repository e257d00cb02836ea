// Stand-in for the ZEGO Express SDK (not served by any reachable registry): only the members
// that ZegoVoice calls.
package im.zego.zegoexpress.callback;

public interface IZegoDestroyCompletionCallback {
    void onDestroyCompletion();
}
