// Stand-in for the AndroidAudioConverter library, which is not served here.
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    MP3
}
