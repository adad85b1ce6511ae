/*
 * Holds at most one MMAPI Player for background music. load replaces it: any old player is stopped
 * and released, and the track bytes come from the resource cache or a direct read, depending on
 * configuration. A player chosen by file extension is then realized, set to loop and prefetched.
 * start, stop, setLoopCount and setVolume act on that player and skip it when none is loaded; load
 * never starts playback itself.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Starts at 100, the top of the VolumeControl range, and is kept as a byte.
     */
    private byte volume;
    public String currentName;

    public MusicPlayer() {
        this.volume = 100;
    }

    // 停止并释放已有播放器；按配置从缓存或资源读取数据，
    // 按扩展名创建 MIDI / WAV / AMR 播放器，realize 后设置无限循环并 prefetch。
    // @param currentTrack 资源路径
    public final void load(final String currentTrack) {
        try {
            // The previous player is stopped and released before the new data is read. If the read
            // returns null, nothing is playing afterwards, and currentName still names the old
            // track.
            if (this.player != null) {
                this.stop();
                this.release();
            }
            final byte[] bytes;
            if (GameConfig.cacheMusic) {
                bytes = ResourceCache.loadBytes(currentTrack, GameConfig.cacheMusicGroup);
                if (bytes == null) {
                    return;
                }
            }
            else {
                bytes = ResourceUtils.readResourceWithFallback(currentTrack);
                if (bytes == null) {
                    return;
                }
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            this.currentName = currentTrack;
            // Extension matching ignores case, so .MID and .mid both pick the MIDI type.
            if (currentTrack.toLowerCase().endsWith(".mid")) {
                this.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            }
            else if (currentTrack.toLowerCase().endsWith(".wav")) {
                this.player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
            }
            else if (currentTrack.toLowerCase().endsWith(".amr")) {
                this.player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
            }
            this.player.realize();
            // -1 makes the player loop without end until stopped.
            this.player.setLoopCount(-1);
            // Prefetching after realize gathers resources ahead of time, so a later start has less
            // to do before playback begins.
            this.player.prefetch();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (MediaException ex2) {
            ex2.printStackTrace();
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }
    }
    
    public final void setLoopCount(final int loopCount) {
        if (this.player != null) {
            this.player.setLoopCount(loopCount);
        }
    }
    
    public final void setVolume(final int level) {
        // The level is stored even with no player, but load does not reapply it; only this method
        // calls setLevel.
        this.volume = (byte)level;
        if (this.player != null) {
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        }
        if (this.volumeControl != null) {
            this.volumeControl.setLevel((int)this.volume);
        }
    }

    /**
     * 开始播放当前加载的音频播放器
     * 如果播放器不为空，尝试启动播放并打印可能的媒体异常
     */
    public final void start() {
        if (this.player != null) {
            try {
                // After stop, start resumes from the position where playback stopped.
                this.player.start();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    // 释放当前Player资源
    // - deallocate 之后，除非设置了 notUseMusicClose，再调用 {@link Player#close()}
    public final void release() {
        if (this.player != null) {
            this.player.deallocate();
            if (!GameConfig.notUseMusicClose) {
                this.player.close();
            }
            this.player = null;
        }
        // The collection request and the 20 ms sleep run on every call, even when no player was
        // held.
        System.gc();
        try {
            Thread.sleep(20L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
