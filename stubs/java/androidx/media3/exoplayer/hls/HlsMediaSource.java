/*
 * Stand-in for media3's HLS module (media3-exoplayer-hls), which no registry here serves: the
 * player finds this factory by name when a live source opens as HLS. It reads a media playlist of
 * MPEG-TS segments and plays the segments' bytes one after another through ExoPlayer's progressive
 * source and its TS extractor. Master playlists, encryption and live playlist reloads are not
 * handled; a playlist the server refuses fails the load as the real module does.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ts.TsExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource {
    private HlsMediaSource() {
    }

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory upstream) {
            progressive = new ProgressiveMediaSource.Factory(() -> new Segments(upstream.createDataSource()),
                    () -> new Extractor[]{new TsExtractor()});
        }

        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            progressive.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            progressive.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(MediaItem item) {
            // The result is a progressive source over the joined segments, not an HlsMediaSource
            // as in media3. No HLS manifest reaches the player.
            return progressive.createMediaSource(item);
        }
    }

    /** Opens the playlist, then hands on each listed segment's bytes in turn. */
    private static final class Segments implements DataSource {
        private final DataSource upstream;
        private final List<Uri> segments = new ArrayList<>();
        private Uri playlist;
        private int next;
        private boolean open;

        Segments(DataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(TransferListener listener) {
            upstream.addTransferListener(listener);
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            playlist = spec.uri;
            segments.clear();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Only the requested URI is used, and its position and headers are dropped. A reopen
            // at an offset starts from the first segment again, whereas media3's module maps a
            // seek to the segment holding it.
            upstream.open(new DataSpec(spec.uri));
            try {
                byte[] buffer = new byte[4096];
                for (int read; (read = upstream.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                    text.write(buffer, 0, read);
                }
            } finally {
                upstream.close();
            }
            for (String line : text.toString(StandardCharsets.UTF_8.name()).split("\r?\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    segments.add(UriUtil.resolveToUri(spec.uri.toString(), line.trim()));
                }
            }
            if (segments.isEmpty()) throw new IOException("Playlist lists no segments");
            next = 0;
            openNext();
            return C.LENGTH_UNSET;
        }

        private void openNext() throws IOException {
            upstream.open(new DataSpec(segments.get(next++)));
            open = true;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            while (true) {
                int read = upstream.read(buffer, offset, length);
                if (read != C.RESULT_END_OF_INPUT) return read;
                upstream.close();
                open = false;
                if (next >= segments.size()) return C.RESULT_END_OF_INPUT;
                openNext();
            }
        }

        @Override
        public Uri getUri() {
            return playlist;
        }

        @Override
        public void close() throws IOException {
            if (open) upstream.close();
            open = false;
        }
    }
}
