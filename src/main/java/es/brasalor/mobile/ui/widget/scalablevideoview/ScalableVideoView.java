/*
 * Ties a MediaPlayer's lifetime to the TextureView's surface. preparePlayer builds the player and
 * its Surface when the surface texture becomes available, and release frees both when the texture
 * is destroyed or the video changes. Volume, looping and the prepared listener are kept in fields,
 * so values set before a player exists are applied when it is built. Playback calls do nothing
 * while no player exists. When the player reports its video size, onVideoSizeChanged sets the
 * view's transform.
 */
package es.brasalor.mobile.ui.widget.scalablevideoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a raw video resource on a TextureView, scaled to cover the whole view (centre crop). The
 * player is built once the view's surface exists; the settings given before that are applied then.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * Null before the surface exists, after release, and after a failed preparation. Every control
	 * method checks for this before use.
	 */
	private MediaPlayer player;
	private Surface surface;
	/**
	 * 0 means no video has been chosen, and preparePlayer returns early in that case.
	 */
	private int rawId;
	private boolean looping;
	private float leftVolume = 1f, rightVolume = 1f;
	private MediaPlayer.OnPreparedListener preparedListener;

	public ScalableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	/** Chooses the video; IOException when the resource can't be opened. */
	public void setRawData(int rawId) throws IOException {
		// This opens the resource only to check it, then closes it. preparePlayer opens it again.
		AssetFileDescriptor afd = getResources().openRawResourceFd(rawId);
		if (afd == null) throw new IOException("raw resource " + rawId + " can't be opened");
		afd.close();
		this.rawId = rawId;
		// preparePlayer skips when a player already exists, so the old one must be released before
		// the new id takes effect.
		release();
		if (isAvailable()) preparePlayer(getSurfaceTexture());
	}

	public void setVolume(float left, float right) {
		leftVolume = left;
		rightVolume = right;
		if (player != null) player.setVolume(left, right);
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
		if (player != null) player.setLooping(looping);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
		if (player != null) player.setOnPreparedListener(listener);
	}

	public void start() {
		if (player != null) player.start();
	}

	public void pause() {
		if (player != null) player.pause();
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
	}

	private void preparePlayer(SurfaceTexture texture) {
		// Both setRawData and onSurfaceTextureAvailable call this method, and this guard keeps a
		// second player from being built.
		if (rawId == 0 || player != null) return;
		try (AssetFileDescriptor afd = getResources().openRawResourceFd(rawId)) {
			player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			surface = new Surface(texture);
			player.setSurface(surface);
			player.setLooping(looping);
			player.setVolume(leftVolume, rightVolume);
			player.setOnPreparedListener(preparedListener);
			player.setOnVideoSizeChangedListener(this);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// After a failure, player and surface are null again, so the control methods become
			// no-ops.
			release();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Zero sizes would divide by zero, so the transform is left as it is.
		if (width == 0 || height == 0 || getWidth() == 0 || getHeight() == 0) return;
		// Scale the video up until it covers both sides of the view, keeping its aspect.
		float sx = (float) getWidth() / width, sy = (float) getHeight() / height;
		float scale = Math.max(sx, sy);
		Matrix matrix = new Matrix();
		// TextureView stretches content to fill the view, and these factors undo that while
		// overflowing one side. Example: view 1080x1920 and video 1920x1080 give sx 0.5625, sy
		// 1.778 and scale 1.778, so x is scaled about 3.16 and y 1.0 around the centre.
		matrix.setScale(width * scale / getWidth(), height * scale / getHeight(), getWidth() / 2f, getHeight() / 2f);
		setTransform(matrix);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		preparePlayer(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		release();
		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
