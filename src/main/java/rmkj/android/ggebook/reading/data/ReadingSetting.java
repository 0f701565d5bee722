/*
 * One shared settings object: init loads each value from the reading_setting preferences, with
 * defaults of font 100, line space 150, theme 0, brightness 128 and both switches off. Setters
 * change memory only, and saveSetting writes all six values back in one edit. sharedInstance
 * returns null until init has run.
 */
package rmkj.android.ggebook.reading.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reader settings, kept in memory and written to SharedPreferences by saveSetting. init must run once (from the
 * Application) before any reader opens.
 */
public class ReadingSetting {
	/** Font size bounds in percent, stepped by 20 from the default 100. */
	public static final int FONT_SMALL = 60;
	public static final int FONT_LARGE_XX = 200;

	public static class Theme {
		public final int backgroundColor;
		public final int fontColor;
		public final String fontWebColor;

		Theme(int backgroundColor, int fontColor) {
			this.backgroundColor = backgroundColor;
			this.fontColor = fontColor;
			// Drops the alpha byte and pads to six hex digits, e.g. 0xFF333333 gives #333333.
			this.fontWebColor = String.format("#%06X", fontColor & 0xFFFFFF);
		}
	}

	/**
	 * themeIndex indexes this array, so its valid values are 0 to 3.
	 */
	private static final Theme[] THEMES = { new Theme(0xFFFFFFFF, 0xFF333333), new Theme(0xFFF4ECD8, 0xFF5B4636),
			new Theme(0xFFCCE8CF, 0xFF263D29), new Theme(0xFFDCE2EA, 0xFF2B3440) };
	/**
	 * Replaces the day theme while nightMode is on, leaving themeIndex as it was.
	 */
	private static final Theme NIGHT = new Theme(0xFF1C1C1C, 0xFF808080);

	private static ReadingSetting instance;

	public static void init(Context context) {
		// Calling init again reloads from preferences and drops unsaved changes.
		instance = new ReadingSetting(context.getSharedPreferences("reading_setting", Context.MODE_PRIVATE));
	}

	public static ReadingSetting sharedInstance() {
		return instance;
	}

	private final SharedPreferences sp;
	private int fontSize;
	private int lineSpace;
	private int themeIndex;
	private int brightness;
	private boolean nightMode;
	private boolean soundKeyPaging;

	private ReadingSetting(SharedPreferences sp) {
		this.sp = sp;
		fontSize = sp.getInt("fontSize", 100);
		lineSpace = sp.getInt("lineSpace", 150);
		themeIndex = sp.getInt("themeIndex", 0);
		brightness = sp.getInt("brightness", 128);
		nightMode = sp.getBoolean("nightMode", false);
		soundKeyPaging = sp.getBoolean("soundKeyPaging", false);
	}

	public void saveSetting() {
		// apply writes in the background and returns at once.
		sp.edit().putInt("fontSize", fontSize).putInt("lineSpace", lineSpace).putInt("themeIndex", themeIndex)
				.putInt("brightness", brightness).putBoolean("nightMode", nightMode)
				.putBoolean("soundKeyPaging", soundKeyPaging).apply();
	}

	/** The night theme while night mode is on, else the chosen day theme. */
	public Theme getTheme() {
		return nightMode ? NIGHT : THEMES[themeIndex];
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		// Not clamped here.
		this.fontSize = fontSize;
	}

	public int getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(int lineSpace) {
		this.lineSpace = lineSpace;
	}

	public int getThemeIndex() {
		return themeIndex;
	}

	public void setThemeIndex(int themeIndex) {
		this.themeIndex = themeIndex;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}

	public boolean getSoundKeyPaging() {
		return soundKeyPaging;
	}

	public void setSoundKeyPaging(boolean soundKeyPaging) {
		this.soundKeyPaging = soundKeyPaging;
	}
}
