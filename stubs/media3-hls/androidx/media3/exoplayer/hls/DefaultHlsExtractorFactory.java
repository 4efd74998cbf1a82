/*
 * Stand-in, not Media3's HLS module: holds the flags PlayerActivity passes; the served
 * progressive source that HlsMediaSource hands on to picks its own extractor.
 */
package androidx.media3.exoplayer.hls;

public final class DefaultHlsExtractorFactory {
    final int payloadReaderFactoryFlags;
    final boolean exposeCea608WhenMissingDeclarations;

    public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags, boolean exposeCea608WhenMissingDeclarations) {
        this.payloadReaderFactoryFlags = payloadReaderFactoryFlags;
        this.exposeCea608WhenMissingDeclarations = exposeCea608WhenMissingDeclarations;
    }
}
