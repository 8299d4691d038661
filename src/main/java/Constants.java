import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * What the scenes ask of the application: screen size, sounds, texts,
 * settings, fonts, best scores and the saved state.
 */
public abstract class Constants extends Canvas {

  public static int screenWidth;
  public static int screenHeight;
  static int blinkPeriod = 6; // frames; the choice arrows blink at this period
  static SoundDevice sound;

  public Sprite[] arrowImages; // up, left, down, right
  Hashtable texts = new Hashtable();
  Hashtable settings = new Hashtable();
  int game; // the game whose best score is kept
  private FontSpec textPalette = new FontSpec(-1, 0, 50, Integer.MAX_VALUE);

  public static void playSound(int id, int loops) {
    if (sound != null) {
      sound.play(id, loops);
    }
  }

  public String getProperty(String key) {
    String text = (String) texts.get(key);
    // A missing text falls back to its key, so the key itself is shown.
    return text != null ? text : key;
  }

  public int getSetting(String name) {
    Integer value = (Integer) settings.get(name);
    // -1 marks a setting that was never put.
    return value != null ? value.intValue() : -1;
  }

  public BitmapFont getFont() {
    return Fonts.system;
  }

  public BitmapFont getLargeFont() {
    return Fonts.large;
  }

  public FontSpec getTextPalette() {
    return textPalette;
  }

  // True, and kept, when the score beats the best one of the current game.
  public boolean isHighScore(int score) {
    try {
      // One store per game index, created on first use. Record 1 holds the score as decimal text.
      RecordStore store = RecordStore.openRecordStore("best" + game, true);
      try {
        boolean found = store.getNumRecords() > 0;
        // With no record the best counts as 0, so only positive scores are stored. Ties are not
        // high scores.
        if (score <= (found ? Integer.parseInt(new String(store.getRecord(1))) : 0)) {
          return false;
        }
        byte[] data = String.valueOf(score).getBytes();
        if (found) {
          store.setRecord(1, data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
        return true;
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      // Any store or parse failure reports no high score and keeps nothing.
      return false;
    }
  }

  public abstract void returnToMenu();

  // The saved-state record, or an empty stream when there is none.
  public DataInputStream openSaveStream() throws IOException {
    byte[] data = new byte[0];
    try {
      RecordStore store = RecordStore.openRecordStore("save", true);
      if (store.getNumRecords() > 0) {
        data = store.getRecord(1);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // Only the message of the platform exception survives.
      throw new IOException(e.toString());
    }
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  // Reads KEY=value lines of a text resource into the text table.
  void loadTexts(String name) throws IOException {
    String all = new String(Platform.readResource(name), "UTF-8");
    int start = 0;
    while (start < all.length()) {
      int end = all.indexOf('\n', start);
      if (end < 0) {
        end = all.length();
      }
      // trim also drops the '\r' of CRLF lines.
      String line = all.substring(start, end).trim();
      int eq = line.indexOf('=');
      // Lines without '=' or with an empty key are skipped. The value runs to the end of the line,
      // so it keeps any later '='. A repeated key keeps the last value.
      if (eq > 0) {
        texts.put(line.substring(0, eq), line.substring(eq + 1));
      }
      start = end + 1;
    }
  }
}
