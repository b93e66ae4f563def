package com.ke.videoplay;

import static org.apache.cordova.TestHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ig.live.chat.call.app.MainActivity;
import com.ig.live.chat.call.app.R;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.HostedTest;
import org.apache.cordova.TestHost;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback through the player stand-in, on the host's (Robolectric's) MediaPlayer. */
public class VideoPlayTest extends HostedTest {

    private static final String EVENT = "javascript:window.videoplayer.onVideoPlayEvent(%d, {})";
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity main;

    @Before
    public void setUp() {
        main = TestHost.launchMain();
        ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(1000, 10);
        clip.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main.getApplicationContext(), Uri.parse("https://cdn/clip.mp4")), clip);
        ShadowMediaPlayer.addException(DataSource.toDataSource(main.getApplicationContext(), Uri.parse("https://cdn/broken.mkv")),
                new IOException("unsupported"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void playsUnderThePageAndReportsEachStage() throws Exception {
        exec(main, "VideoPlay", "playVideo", "{\"videoPath\":\"https://cdn/clip.mp4\",\"isLoop\":0,\"isStart\":1,\"width\":720,\"height\":1280}");
        ViewGroup root = main.findViewById(android.R.id.content);
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(1) instanceof WebView);
        assertTrue(root.getChildAt(0).findViewById(R.id.sv_video_view) != null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<String> urls = TestHost.urls(main);
        int prepared = urls.indexOf(String.format(EVENT, 2));
        int started = urls.indexOf(String.format(EVENT, 1));
        int completed = urls.indexOf(String.format(EVENT, 3));
        assertTrue(prepared >= 0 && prepared < started && started < completed);
    }

    @Test
    public void rejectedSourceReportsError() throws Exception {
        exec(main, "VideoPlay", "playVideo", "{\"videoPath\":\"https://cdn/broken.mkv\",\"isStart\":1}");
        assertEquals(String.format(EVENT, -1), TestHost.lastUrl(main));
    }

    @Test
    public void controlsActOnPlayerAndView() throws Exception {
        exec(main, "VideoPlay", "playVideo", "{\"videoPath\":\"https://cdn/clip.mp4\",\"isLoop\":1,\"isStart\":0}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());

        exec(main, "VideoPlay", "replay", "{}");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        exec(main, "VideoPlay", "pauseVideo", "{}");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        exec(main, "VideoPlay", "mute", "{\"mute\":0}");
        assertEquals(0f, player.getLeftVolume(), 0f);
        exec(main, "VideoPlay", "mute", "{\"mute\":1}");
        assertEquals(1f, player.getLeftVolume(), 0f);

        View surface = main.findViewById(R.id.sv_video_view);
        exec(main, "VideoPlay", "initVideo", "{\"action\":1}");
        assertEquals(View.GONE, surface.getVisibility());
        exec(main, "VideoPlay", "initVideo", "{\"action\":2}");
        assertEquals(View.VISIBLE, surface.getVisibility());

        exec(main, "VideoPlay", "closeVideo", "{}");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("VideoPlay").stream().anyMatch(log -> log.msg.endsWith(" 4")));
    }
}
