/*
 * Builds a sound played to a player at the player's own location, with volume, pitch and an
 * optional delay in seconds. The setters and their short aliases return the builder for chaining.
 * play either runs at once or schedules a Bukkit task.
 */
package studio.torlenex.bukkit.globalmarketplus.category.action;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;

// A sound played at a player; delay in seconds
public class SoundBuilder {

    /**
     * Null until setSound is called. play does not check it.
     */
    private Sound sound = null;
    private double delay = 0;
    /**
     * Both default to 1.
     */
    private float volume = 1, pitch = 1;

    public static SoundBuilder create() {
        return new SoundBuilder();
    }

    public SoundBuilder setSound(Sound sound) {
        this.sound = sound;
        return this;
    }

    public SoundBuilder setDelay(double delay) {
        this.delay = delay;
        return this;
    }

    public SoundBuilder setVolume(float volume) {
        this.volume = volume;
        return this;
    }

    public SoundBuilder setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public SoundBuilder sound(Sound sound) {
        return setSound(sound);
    }

    public SoundBuilder volume(float volume) {
        return setVolume(volume);
    }

    public SoundBuilder pitch(float pitch) {
        return setPitch(pitch);
    }

    public void play(Player p) {
        // The fields are copied into locals so that later changes to this builder do not alter a
        // sound that is already scheduled.
        Sound playedSound = sound;
        float playedVolume = volume, playedPitch = pitch;
        Runnable play = () -> p.playSound(p.getLocation(), playedSound, playedVolume, playedPitch);
        if (delay > 0) {
            // The delay is converted at 20 ticks per second and truncated, e.g. 0.5 s gives 10
            // ticks.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), play, (long) (delay * 20));
        } else {
            play.run();
        }
    }
}
