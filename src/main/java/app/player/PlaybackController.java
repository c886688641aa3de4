/*
 * Gives all six playback hooks empty bodies, so ItemPlayer can call any hook on any controller and
 * only the overridden hooks have an effect.
 */
package app.player;

/**
 * Base of the image, video and web controllers. ItemPlayer calls every hook on all three, so the
 * hooks here do nothing and each controller overrides the ones it needs.
 */
public class PlaybackController {

    public void play() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void loadContent() {
    }

    public void clear() {
    }
}
