package com.lanvebex.catjsystem;

/**
 * Maps the language directory names under resources/msgcatalog to language codes. Row 0 is the
 * default language.
 */
public class CATCodePageV5Map {

  /**
   * Each row pairs a catalog directory name with its code; row order matters because row 0 is the
   * default.
   */
  protected static final String[][] table = {
    { "English", "en" },
    { "French", "fr" },
    { "German", "de" },
    { "Italian", "it" },
    { "Japanese", "ja" },
    { "Korean", "ko" },
    { "Simplified_Chinese", "zh" },
    { "Traditional_Chinese", "zh_TW" },
  };
}
