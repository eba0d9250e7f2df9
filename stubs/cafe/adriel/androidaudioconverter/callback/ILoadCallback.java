// Stand-in for the AndroidAudioConverter library, which is not served here.
package cafe.adriel.androidaudioconverter.callback;

public interface ILoadCallback {
    void onSuccess();

    void onFailure(Exception error);
}
