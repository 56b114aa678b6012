/*
 * Turns either a Google Drive sheet or a local CSV file into platform resource files, handing both
 * to ToResourceBundle. Callers build an instance with one of the constructors, which records the
 * source type and its inputs. They may then call the chainable setters, which write into one
 * shared Settings object, and finally call startImport, which copies the target platform into
 * those settings and dispatches on the source type. The command-line path in main does the same:
 * it shows help, runs the positional legacy form, or reads -type first and then parses the full
 * option set for that source before building and starting an instance.
 */
package com.obnefen.localizationmanager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class LocalizationManager {

  /**
   * Mutated by the setters below and passed whole to the import; its targetPlatform field is
   * overwritten from this class's targetPlatform when startImport runs.
   */
  private Settings settings = new Settings();
  /**
   * Set by each constructor and decides which fields below matter: LOCAL uses localCsvFile, GOOGLE
   * uses filename and the two service-account values, and both use outputDirPath and
   * targetPlatform.
   */
  private Type type;

  private File localCsvFile;
  private String outputDirPath;
  private TargetPlatform targetPlatform;

  private String filename;
  private String serviceAccountEmail;
  private String serviceAccountP12FilePath;

  /**
   * @deprecated Use {@link #LocalizationManager(File, String, TargetPlatform)} instead.
   */
  @Deprecated
  public LocalizationManager(File localCsvFile, String outputDirPath) {
    System.out.println("You're using a deprecated form of initializing LocalizationManager. Please use the new method.");
    this.type = Type.LOCAL;
    this.localCsvFile = localCsvFile;
    this.outputDirPath = outputDirPath;
    // This form takes no platform argument, so it fixes Android, and the check below always passes
    // on this constant.
    this.targetPlatform = TargetPlatform.ANDROID;
    validateTargetPlatform(targetPlatform);
  }

  public LocalizationManager(File localCsvFile, String outputDirPath, TargetPlatform targetPlatform) {
    this.type = Type.LOCAL;
    this.localCsvFile = localCsvFile;
    this.outputDirPath = outputDirPath;
    this.targetPlatform = targetPlatform;
    // Passing null, for example from TargetPlatform.fromString on an unknown name, ends the JVM
    // with exit status 2 inside the constructor instead of throwing.
    validateTargetPlatform(targetPlatform);
  }

  /**
   * @deprecated Use {@link #LocalizationManager(String, String, String, String, TargetPlatform)} instead.
   */
  @Deprecated
  public LocalizationManager(String filename, String serviceAccountEmail, String serviceAccountP12FilePath, String outputDirPath) {
    System.out.println("You're using a deprecated form of initializing LocalizationManager. Please use the new method.");
    this.type = Type.GOOGLE;
    this.filename = filename;
    this.serviceAccountEmail = serviceAccountEmail;
    this.serviceAccountP12FilePath = serviceAccountP12FilePath;
    this.outputDirPath = outputDirPath;
    // Like the other deprecated constructor, this one has no platform parameter and fixes Android.
    this.targetPlatform = TargetPlatform.ANDROID;
    validateTargetPlatform(targetPlatform);
  }

  public LocalizationManager(String filename, String serviceAccountEmail, String serviceAccountP12FilePath,
                             String outputDirPath, TargetPlatform targetPlatform) {
    this.type = Type.GOOGLE;
    this.filename = filename;
    this.serviceAccountEmail = serviceAccountEmail;
    this.serviceAccountP12FilePath = serviceAccountP12FilePath;
    this.outputDirPath = outputDirPath;
    this.targetPlatform = targetPlatform;
    validateTargetPlatform(targetPlatform);
  }

  /**
   * Each setter writes into the shared Settings and returns this, so calls chain before
   * startImport; a call made after startImport has run does not reach that import.
   */
  public LocalizationManager setAddFormattedFalse_Android(boolean addFormattedFalse_Android) {
    this.settings.addFormattedFalse_Android = addFormattedFalse_Android;
    return this;
  }

  public LocalizationManager setGenerateSwiftTranslationsFile_iOS(boolean generateSwiftTranslationsFile_iOS) {
    this.settings.generateSwiftTranslationsFile_iOS = generateSwiftTranslationsFile_iOS;
    return this;
  }

  public LocalizationManager setGenerateObjCTranslationsFile_iOS(boolean generateObjCTranslationsFile_iOS) {
    this.settings.generateObjCTranslationsFile_iOS = generateObjCTranslationsFile_iOS;
    return this;
  }

  public LocalizationManager setAddSwiftLintComment_iOS(boolean addSwiftLintComment_iOS) {
    this.settings.addSwiftLintComment_iOS = addSwiftLintComment_iOS;
    return this;
  }

  public LocalizationManager setKeepOrder(boolean keepOrder) {
    this.settings.keepOrder = keepOrder;
    return this;
  }

  /**
   * Stores the iOS table name; leaving it null, the Settings default, means no table name is set.
   */
  public LocalizationManager setTableName(String tableName_iOS) {
    this.settings.tableName_iOS = tableName_iOS;
    return this;
  }

  public void startImport() throws GeneralSecurityException, IOException {

    // Copied here rather than in the constructors, so the Settings handed on always carries the
    // platform chosen at construction.
    settings.targetPlatform = targetPlatform;

    // Every constructor assigns type, so this branch is only reached if that invariant is broken.
    if (type == null) {
      System.out.println("type == null - unknown error");
      return;
    }

    ToResourceBundle toResourceBundle = new ToResourceBundle();
    if (type == Type.GOOGLE) {
      // Paths are wrapped in File objects without existence checks; new File throws no checked
      // exception, so the exceptions startImport declares come from these start calls.
      toResourceBundle.start(filename, serviceAccountEmail, new File(serviceAccountP12FilePath), new File(outputDirPath), settings);
    } else if (type == Type.LOCAL) {
      toResourceBundle.start(localCsvFile, new File(outputDirPath), settings);
    }
  }

  public static void main(String[] args) throws IOException, GeneralSecurityException {

    // Help takes priority: no arguments at all, or any argument equal to help, -help or --help
    // (ignoring case), prints usage and stops.
    if (checkForHelp(args)) {
      printHelp();
      return;
    } else if (checkForLegacyInvocation(args)) {
      // Backward compatibility
      System.out.println("You're using a deprecated form of initializing LocalizationManager. Please use the new method. The new method uses command line arguments, such as '-type' and '-filename'. To find out more, call this jar with a \"-help\" argument.");

      // Example: 'Translations sa@x key.p12 out' has four arguments and none starts with '-', so
      // it runs a Google import targeting Android; three or five such arguments stop here instead.
      if (args.length != 4) {
        System.out.println("Missing arguments");
        System.out.println("Usage: java -jar localizationmanager.jar <filename> <service_account_email> <path_to_service_account_p12_file> <path_to_output_dir>");
        return;
      }

      final String filename = args[0];
      final String serviceAccountEmail = args[1];
      final String serviceAccountP12FilePath = args[2];
      final String outputDirPath = args[3];

      new LocalizationManager(filename, serviceAccountEmail, serviceAccountP12FilePath, outputDirPath, TargetPlatform.ANDROID).startImport();
      return;
    }

    // Reaching here means at least one argument starts with '-'; the type is found first because
    // the required options differ between the two sources.
    final Type type = getTypeForJarInvocation(args);
    if (type == null) return; // For safety - normally you would have System.exit before this
    switch (type) {
      case GOOGLE:
        parseArgsForGoogle(args);
        break;
      case LOCAL:
        parseArgsForLocal(args);
        break;
    }
  }

  private static boolean checkForHelp(String[] args) {
    // Empty args count as a help request, which also keeps the legacy check from treating an empty
    // array as legacy.
    boolean showHelp = args.length == 0;
    for (String arg : args) {
      if (arg.equalsIgnoreCase("help") || arg.equalsIgnoreCase("-help") || arg.equalsIgnoreCase("--help")) {
        showHelp = true;
      }
    }
    return showHelp;
  }

  private static void printHelp() {
    System.out.println();
    System.out.println("These are the ways to use LocalizationManager by jar invocation:");
    System.out.println("java -jar localizationmanager.jar -type local -csvpath /path/to/document.csv -outputdir /path/to/output/directory/ -target android|ios");
    System.out.println("java -jar localizationmanager.jar -type google -filename ProjectTranslations -email service-account@project.example -p12path /path/to/p12/keystore/file.p12 -outputdir /path/to/output/directory/ -target android|ios");
    System.out.println();
    System.out.println("You can add the following options to each of the above calls:");
    System.out.println("iOS:");
    System.out.println("   -swifttranslation true|false");
    System.out.println("   -objctranslation true|false");
    System.out.println("   -swiftlint true|false");
    System.out.println("   -tablename 'string'");
    System.out.println("Android:");
    System.out.println("   -formattedfalse true|false");
    System.out.println("General:");
    System.out.println("   -keeporder true|false");
    System.out.println();
    System.out.println("You can also call the constructor of LocalizationManager directly, and add options (using builder pattern), and then call .startImport()");
    System.out.println("This method is self documented as the constructors take named parameters and have explicit calls for each option");
    System.out.println();
  }

  private static boolean checkForLegacyInvocation(String[] args) {
    // Starts true and is cleared by any argument with a leading '-', so the legacy path needs
    // every argument to be positional.
    boolean isLegacyInvocation = true;
    for (String arg : args) {
      if (arg.startsWith("-")) isLegacyInvocation = false;
    }
    return isLegacyInvocation;
  }

  /**
   * Scans for the first '-type' token and reads the argument after it; it exits with status 4 for
   * an unrecognised value and status 3 when the value or flag is missing, so the null returns are
   * never reached at run time.
   */
  private static Type getTypeForJarInvocation(String[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-type")) {
        if (args.length > i+1) {
          // Matching ignores case, so 'Google' and 'LOCAL' are both accepted.
          final Type type = Type.fromString(args[i+1]);
          if (type == null) {
            System.out.println("Invalid type parameter - should be either 'google' or 'local' (string)");
            System.exit(4);
            return null;
          }
          return type;
        } else {
          System.out.println("Missing type parameter - should be either 'google' or 'local' (string)");
          System.exit(3);
        }
      }
    }
    // A missing type parameter is treated as an invalid argument rather than an exception
    System.out.println("Missing type parameter - should be either 'google' or 'local' (string)");
    System.exit(3);
    return null;
  }

  private static void parseArgsForGoogle(String[] args) throws GeneralSecurityException, IOException {
    Options options = new Options();

    // -type was already read, but it must be declared again because DefaultParser rejects options
    // it does not know.
    Option typeOption = new Option("type", true, "'google' or 'local' - Depending on whether parsing a Google Sheet or parsing a local .CSV file (string)");
    typeOption.setRequired(true);
    options.addOption(typeOption);

    Option filenameOption = new Option("filename", true, "Name of the file in Google Drive (string)");
    filenameOption.setRequired(true);
    options.addOption(filenameOption);

    Option emailOption = new Option("email", true, "Service account email that is used to access Google Drive API (string)");
    emailOption.setRequired(true);
    options.addOption(emailOption);

    Option keystoreOption = new Option("p12path", true, "Path of the .p12 file that is used for authentication with the Google Drive API (string)");
    keystoreOption.setRequired(true);
    options.addOption(keystoreOption);

    Option outputdirOption = new Option("outputdir", true, "Path of the output directory (string)");
    outputdirOption.setRequired(true);
    options.addOption(outputdirOption);

    Option targetOption = new Option("target", true, "'android' or 'ios' - Depending on what platform you're targeting (string)");
    targetOption.setRequired(true);
    options.addOption(targetOption);

    // Adds the optional setting flags shared with the local path, so both sources accept the same
    // extras.
    options = addSettingOptions(options);

    CommandLineParser parser = new DefaultParser();
    HelpFormatter formatter = new HelpFormatter();
    CommandLine cmd;
    try {
      // A missing required option or an unknown flag raises ParseException; the message and
      // generated help are printed and the process exits with status 5 (the local path uses 6).
      cmd = parser.parse(options, args);
    } catch (ParseException e) {
      System.out.println(e.getMessage());
      formatter.printHelp("LM", options);
      System.exit(5);
      return;
    }

    final String filename = cmd.getOptionValue("filename");
    final String email = cmd.getOptionValue("email");
    final String p12path = cmd.getOptionValue("p12path");
    final String outputdir = cmd.getOptionValue("outputdir");
    final String target = cmd.getOptionValue("target");

    // An unrecognised -target value gives null here, and the constructor then exits with status 2.
    LocalizationManager lm = new LocalizationManager(filename, email, p12path, outputdir, TargetPlatform.fromString(target));
    applyOptionsToLocalizationManager(lm, cmd);
    lm.startImport();
  }

  private static void parseArgsForLocal(String[] args) throws IOException, GeneralSecurityException {
    Options options = new Options();

    Option typeOption = new Option("type", true, "'google' or 'local' - Depending on whether parsing a Google Sheet or parsing a local .CSV file (string)");
    typeOption.setRequired(true);
    options.addOption(typeOption);

    Option csvpathOption = new Option("csvpath", true, "Path of the local .CSV file (string)");
    csvpathOption.setRequired(true);
    options.addOption(csvpathOption);

    Option outputdirOption = new Option("outputdir", true, "Path of the output directory (string)");
    outputdirOption.setRequired(true);
    options.addOption(outputdirOption);

    Option targetOption = new Option("target", true, "'android' or 'ios' - Depending on what platform you're targeting (string)");
    targetOption.setRequired(true);
    options.addOption(targetOption);

    options = addSettingOptions(options);

    CommandLineParser parser = new DefaultParser();
    HelpFormatter formatter = new HelpFormatter();
    CommandLine cmd;
    try {
      cmd = parser.parse(options, args);
    } catch (ParseException e) {
      System.out.println(e.getMessage());
      formatter.printHelp("LM", options);
      System.exit(6);
      return;
    }

    final String csvpath = cmd.getOptionValue("csvpath");
    final String outputdir = cmd.getOptionValue("outputdir");
    final String target = cmd.getOptionValue("target");

    // The CSV path is wrapped as a File without checking that it exists.
    LocalizationManager lm = new LocalizationManager(new File(csvpath), outputdir, TargetPlatform.fromString(target));
    applyOptionsToLocalizationManager(lm, cmd);
    lm.startImport();
  }

  /**
   * None of these options is required and each takes a value; the same Options instance is mutated
   * and returned.
   */
  private static Options addSettingOptions(Options options) {
    options.addOption(new Option("formattedfalse", true, "Android - Whether or not to add 'formatted=false' to each string value (boolean)"));
    options.addOption(new Option("swifttranslation", true, "iOS - Whether or not to generate a Translations.swift file (boolean)"));
    options.addOption(new Option("objctranslation", true, "iOS - Whether or not to generate Translations.h and Translations.m files (boolean)"));
    options.addOption(new Option("swiftlint", true, "iOS - Whether or not to add a comment to disable swiftlint when generating Translations.swift file (boolean)"));
    options.addOption(new Option("tablename", true, "iOS - Whether or not to use overload for NSLocalizedString that takes a table name parameter (string)"));
    options.addOption(new Option("keeporder", true, "Whether or not to keep the order of strings. If not, they will be sorted alphabetically (boolean)"));
    return options;
  }

  /**
   * Each setting is applied only when its flag was given with a recognised value, so omitted or
   * malformed flags keep the Settings defaults.
   */
  private static void applyOptionsToLocalizationManager(LocalizationManager lm, CommandLine cmd) {
    final Boolean formattedfalse = parseStringAsBool(cmd.getOptionValue("formattedfalse"));
    if (formattedfalse != null) lm.setAddFormattedFalse_Android(formattedfalse);

    final Boolean swifttranslation = parseStringAsBool(cmd.getOptionValue("swifttranslation"));
    if (swifttranslation != null) lm.setGenerateSwiftTranslationsFile_iOS(swifttranslation);

    final Boolean objctranslation = parseStringAsBool(cmd.getOptionValue("objctranslation"));
    if (objctranslation != null) lm.setGenerateObjCTranslationsFile_iOS(objctranslation);

    final Boolean swiftlint = parseStringAsBool(cmd.getOptionValue("swiftlint"));
    if (swiftlint != null) lm.setAddSwiftLintComment_iOS(swiftlint);

    final Boolean keeporder = parseStringAsBool(cmd.getOptionValue("keeporder"));
    if (keeporder != null) lm.setKeepOrder(keeporder);

    // An empty -tablename is ignored, leaving the table name null.
    final String tablename = cmd.getOptionValue("tablename");
    if (tablename != null && tablename.length() > 0) lm.setTableName(tablename);
  }

  /**
   * Matching is exact and case-sensitive: 'true' gives true, 'True' prints a warning and returns
   * null, and an absent option returns null without a message.
   */
  private static Boolean parseStringAsBool(String input) {
    if (input == null) return null;
    if (input.equals("false")) {
      return false;
    }
    if (input.equals("true")) {
      return true;
    }
    System.out.println("Unrecognized boolean value for input: '" + input + "'. Should either be 'true' or 'false'.");
    return null;
  }

  /**
   * Ends the JVM with exit status 2 rather than throwing, which applies to library callers as well
   * as to the command line.
   */
  private void validateTargetPlatform(TargetPlatform targetPlatform) {
    if (targetPlatform == null) {
      System.exit(2);
    }
  }

  /**
   * Source of the translations; fromString matches constant names ignoring case and returns null
   * for null, empty or unknown input.
   */
  private enum Type {
    GOOGLE, LOCAL;

    @Nullable
    public static Type fromString(String value) {
      if (value == null || value.length() == 0) return null;
      for (Type type : Type.values()) {
        if (type.name().equalsIgnoreCase(value)) return type;
      }
      return null;
    }
  }

}
