import javax.microedition.lcdui.Canvas;

/**
 * Plays the game's sounds by handle.
 */
public interface SoundDevice {
  int loadSound(byte[] sound, int delay);
  void play(int handle, int loopCount);
  void stopAll();
  void setFullScreen(Canvas canvas);
  void setVolume(int level);
}
