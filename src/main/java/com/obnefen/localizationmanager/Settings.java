/*
 * Mutable option holder filled by LocalizationManager's setters and passed to the import; flags
 * default to false, platform to Android, table name to null.
 */
package com.obnefen.localizationmanager;

@SuppressWarnings("WeakerAccess")
public class Settings {

  public TargetPlatform targetPlatform = TargetPlatform.ANDROID;

  public boolean keepOrder = false;

  public boolean addFormattedFalse_Android = false;

  public boolean generateSwiftTranslationsFile_iOS = false;
  public boolean generateObjCTranslationsFile_iOS = false;
  public boolean addSwiftLintComment_iOS = false;
  public String tableName_iOS = null;

}
