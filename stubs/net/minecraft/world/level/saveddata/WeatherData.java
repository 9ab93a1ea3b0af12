// Stand-in for Minecraft's weather data (host API; not the real game).
package net.minecraft.world.level.saveddata;

/** Rain/thunder flags and timers; the stand-in has no weather effects. */
public class WeatherData {
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    public int getClearWeatherTime() { return clearWeatherTime; }
    public void setClearWeatherTime(int t) { clearWeatherTime = t; }
    public int getRainTime() { return rainTime; }
    public void setRainTime(int t) { rainTime = t; }
    public int getThunderTime() { return thunderTime; }
    public void setThunderTime(int t) { thunderTime = t; }
    public boolean isRaining() { return raining; }
    public void setRaining(boolean r) { raining = r; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean t) { thundering = t; }
}
