// Stand-in for Minecraft's weather data (host API; not the real game).
package net.minecraft.world.level.saveddata;

/** Rain/thunder flags and timers; the stand-in has no weather effects. */
public class WeatherData {
    /**
     * Every setter here discards its value.
     */
    public void setClearWeatherTime(int t) {}
    public void setRainTime(int t) {}
    public void setThunderTime(int t) {}
    public void setRaining(boolean r) {}
    public void setThundering(boolean t) {}
}
