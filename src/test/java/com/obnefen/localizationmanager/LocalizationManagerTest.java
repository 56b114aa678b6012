/*
 * Checks how LocalizationManager turns a CSV sheet into Android strings XML and into iOS .strings,
 * Swift and Objective-C files. It runs the tool through main, through the chained-setter API, and
 * in a separate JVM to check help text and exit codes. The shared CSV has a key column, en, da and
 * a da-TABLET override column. One row's key starts with #, and that row appears in no expected
 * output.
 */
package com.obnefen.localizationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizationManagerTest {

  /**
   * welcome.title becomes welcome_title. In 1 item (new), the spaces and brackets become
   * underscores and the leading digit gets a _ prefix, giving _1_item__new_. Each doubled quote
   * inside the quoted cell stands for one quote.
   */
  private static final String CSV = "key,en,da,da-TABLET\n"
      + "welcome.title,\"Hi \"\"%@\"\", it's %@ & more\",Hej %@,\n"
      + "# a comment,x,y,z\n"
      + "1 item (new),One %1$@ of %2$@,Et,Tablet\n"
      + "a_b,Last,Sidst,\n";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File csv() throws IOException {
    final File f = tmp.newFile("sheet.csv");
    Files.write(f.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String read(File dir, String name) throws IOException {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void localCsvToAndroidStrings() throws Exception {
    final File out = tmp.newFolder("android");
    LocalizationManager.main(new String[] {"-type", "local", "-csvpath", csv().getPath(), "-outputdir", out.getPath(), "-target", "android"});

    // By default the keys are sorted. Each bare %@ is numbered by its position (%1$s, %2$s), %n$@
    // becomes %n$s, quotes and apostrophes get a backslash, and & becomes &amp;.
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
        + "    <string name=\"_1_item__new_\">One %1$s of %2$s</string>\n"
        + "    <string name=\"a_b\">Last</string>\n"
        + "    <string name=\"welcome_title\">Hi \\\"%1$s\\\", it\\'s %2$s &amp; more</string>\n"
        + "</resources>\n", read(out, "strings_en.xml"));
    // An empty override cell takes the base locale's value.
    assertTrue(read(out, "strings_da-TABLET.xml").contains("<string name=\"welcome_title\">Hej %1$s</string>"));
    // Where the tablet cell is filled, it overrides the da value.
    assertTrue(read(out, "strings_da-TABLET.xml").contains("<string name=\"_1_item__new_\">Tablet</string>"));
  }

  @Test
  public void formattedFalseAndKeepOrderChangeTheAndroidOutput() throws Exception {
    final File out = tmp.newFolder("android");
    LocalizationManager.main(new String[] {"-type", "local", "-csvpath", csv().getPath(), "-outputdir", out.getPath(),
        "-target", "android", "-formattedfalse", "true", "-keeporder", "true"});

    final String da = read(out, "strings_da.xml");
    // With -keeporder the rows stay in CSV order, and -formattedfalse adds formatted="false" to
    // every string.
    assertTrue(da.contains("    <string name=\"welcome_title\" formatted=\"false\">Hej %1$s</string>\n"
        + "    <string name=\"_1_item__new_\" formatted=\"false\">Et</string>\n"
        + "    <string name=\"a_b\" formatted=\"false\">Sidst</string>\n"));
  }

  @Test
  public void localCsvToIosFiles() throws Exception {
    final File out = tmp.newFolder("ios");
    LocalizationManager.main(new String[] {"-type", "local", "-csvpath", csv().getPath(), "-outputdir", out.getPath(), "-target", "ios",
        "-swifttranslation", "true", "-objctranslation", "true", "-swiftlint", "true", "-tablename", "Main"});

    // iOS keys are upper-cased and sorted and %@ stays unnumbered. Only quotes are escaped, while
    // the apostrophe and & stay as written.
    assertEquals("_1_ITEM__NEW_ = \"One %1$@ of %2$@\";\nA_B = \"Last\";\nWELCOME_TITLE = \"Hi \\\"%@\\\", it's %@ & more\";\n",
        read(out, "Localizable_en.strings"));
    final String swift = read(out, "Translations.swift");
    assertTrue(swift.startsWith("import Foundation\n// swiftlint:disable"));
    // -tablename puts tableName: "Main" into each Swift entry, and -swiftlint opens the file with
    // a swiftlint:disable line.
    assertTrue(swift.contains("\tstatic let A_B = NSLocalizedString(\"A_B\", tableName: \"Main\", bundle: Bundle.main, value: \"A_B\", comment: \"\")\n"));
    assertTrue(read(out, "Translations.h").contains("+ (NSString *)WELCOME_TITLE;\n"));
    assertTrue(read(out, "Translations.m").contains("    return NSLocalizedStringFromTable(@\"A_B\", @\"Main\", \"\");\n"));
  }

  @Test
  public void libraryApiWithChainedSetters() throws Exception {
    final File out = tmp.newFolder("api");
    new LocalizationManager(csv(), out.getPath(), TargetPlatform.IOS)
        .setGenerateSwiftTranslationsFile_iOS(true)
        .setKeepOrder(true)
        .startImport();

    // setKeepOrder keeps WELCOME_TITLE first, as in the CSV. With no table name set, each Swift
    // entry uses the short NSLocalizedString form, and no Objective-C files are written because
    // that setter is not called.
    assertTrue(read(out, "Localizable_da.strings").startsWith("WELCOME_TITLE = \"Hej %@\";\n_1_ITEM__NEW_"));
    assertTrue(read(out, "Translations.swift").contains("\tstatic let WELCOME_TITLE = NSLocalizedString(\"WELCOME_TITLE\", comment: \"\")\n"));
    assertFalse(new File(out, "Translations.h").exists());
  }

  /** Runs the tool in its own JVM, as a user would, and returns its exit code. */
  private int run(List<String> output, String... args) throws Exception {
    final List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), LocalizationManager.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Error output is merged into standard output, and the stream is read to its end before
    // waitFor, so a full pipe cannot stall the child.
    final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    output.add(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    return p.waitFor();
  }

  @Test
  public void helpAndExitCodes() throws Exception {
    final List<String> out = new ArrayList<>();
    assertEquals(0, run(out));
    // --HELP in upper case overrides the other options and prints the same text as running with no
    // arguments.
    assertEquals(0, run(out, "-type", "local", "--HELP"));
    assertTrue(out.get(0).contains("java -jar localizationmanager.jar -type local -csvpath"));
    assertEquals(out.get(0), out.get(1));

    final String csv = csv().getPath();
    final String dir = tmp.newFolder("out").getPath();
    // The tool exits with 3 when -type is absent or has no value, 4 for an unknown type, 2 for an
    // unknown target, and 6 when -target is missing.
    assertEquals(3, run(out, "-csvpath", csv));
    assertEquals(3, run(out, "-outputdir", dir, "-type"));
    assertEquals(4, run(out, "-type", "sheet", "-csvpath", csv));
    assertEquals(2, run(out, "-type", "local", "-csvpath", csv, "-outputdir", dir, "-target", "windows"));
    assertEquals(6, run(out, "-type", "local", "-csvpath", csv, "-outputdir", dir));
    assertTrue(out.get(out.size() - 1).contains("Missing required option: target"));
  }
}
