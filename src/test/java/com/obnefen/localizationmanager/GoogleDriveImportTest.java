/*
 * Runs LocalizationManager's Google Drive import against a GoogleDriveStub that serves one CSV
 * sheet, and checks the Android XML it writes. Once per class, keytool generates an RSA key pair
 * in a PKCS12 file, the stub receives its public key and the account, and a system property points
 * the tool at the stub's URL. After all tests the property is cleared and the stub is closed. The
 * named-option form and the four-argument positional form are both checked, as is a title that
 * matches nothing.
 */
package com.obnefen.localizationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obnefen.localizationmanager.stubs.GoogleDriveStub;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Google Drive import, run against the stand-in Drive (the downloaded CSV lands in the working directory). */
public class GoogleDriveImportTest {

  private static final String ACCOUNT = "translations@project.example";
  // The apostrophe has to be escaped in the Drive query.
  private static final String TITLE = "Eco2 App's Strings";

  @ClassRule public static final TemporaryFolder tmp = new TemporaryFolder();
  private static GoogleDriveStub drive;
  private static String key;

  @BeforeClass
  public static void startDrive() throws Exception {
    key = new File(tmp.getRoot(), "key.p12").getPath();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-storetype", "PKCS12", "-alias", "privatekey", "-storepass", "notasecret", "-keypass", "notasecret",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-keystore", key).inheritIO().start();
    // If keytool exits with anything but 0, every test of the class fails before the stub starts.
    assertEquals(0, keytool.waitFor());
    File sheets = tmp.newFolder("drive");
    // The & in the save row is checked later, escaped as &amp; in the English XML.
    Files.writeString(new File(sheets, TITLE + ".csv").toPath(),
        "key,en,de\ngreeting,Hello,Hallo\nsave,Save & exit,Speichern & beenden\n");
    drive = new GoogleDriveStub(sheets.toPath(), 0, ACCOUNT, GoogleDriveStub.publicKeyOf(new File(key)));
    System.setProperty("localizationmanager.google.url", drive.url());
  }

  @AfterClass
  public static void stopDrive() {
    System.clearProperty("localizationmanager.google.url");
    drive.close();
  }

  @Test
  public void googleFormConvertsTheSheetAndDeletesTheDownload() throws Exception {
    File out = tmp.newFolder();
    LocalizationManager.main(new String[] {"-type", "google", "-filename", TITLE, "-email", ACCOUNT,
        "-p12path", key, "-outputdir", out.getPath(), "-target", "android"});
    assertConverted(out);
  }

  @Test
  public void legacyPositionalFormImportsForAndroid() throws Exception {
    File out = tmp.newFolder();
    // The positional form takes the title, account, key path and output directory in that order,
    // and writes Android files just as the named form does with -target android.
    LocalizationManager.main(new String[] {TITLE, ACCOUNT, key, out.getPath()});
    assertConverted(out);
  }

  @Test
  public void titleWithoutMatchStops() throws Exception {
    File out = tmp.newFolder();
    RuntimeException e = assertThrows(RuntimeException.class, () -> LocalizationManager.main(new String[] {
        "-type", "google", "-filename", "Missing", "-email", ACCOUNT, "-p12path", key, "-outputdir", out.getPath(),
        "-target", "android"}));
    // The message gives the number of files found under the title, and when none is found nothing
    // is written to the output directory.
    assertEquals("Wrong number of files with name: Missing: 0", e.getMessage());
    assertEquals(0, out.list().length);
  }

  private static void assertConverted(File out) throws Exception {
    String en = Files.readString(new File(out, "strings_en.xml").toPath(), StandardCharsets.UTF_8);
    String de = Files.readString(new File(out, "strings_de.xml").toPath(), StandardCharsets.UTF_8);
    assertTrue(en, en.contains("<string name=\"greeting\">Hello</string>\n"
        + "    <string name=\"save\">Save &amp; exit</string>"));
    assertTrue(de, de.contains("<string name=\"greeting\">Hallo</string>"));
    // The import must delete the CSV it downloaded under the sheet title once conversion ends.
    assertFalse(new File(TITLE + ".csv").exists());
  }
}
