/*
 * Turns a translation table (a CSV file, either read from disk or exported from a Google Drive
 * spreadsheet found by title) into localization files for Android or iOS. The first CSV row holds
 * locale column headers and each later row holds a key followed by one value per locale. csvToMap
 * fills the shared locale map and column index, cleaning keys and, for Android, escaping values.
 * convertFile then writes one file per locale, plus optional Swift or Objective-C accessor files
 * built from the first locale's keys. When the CSV was downloaded, it is deleted afterwards.
 */
package com.obnefen.localizationmanager;

import au.com.bytecode.opencsv.CSVReader;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for making implementation files for iOS and Android from a google spreadsheet.
 */
public class ToResourceBundle {

    /**
     * Passed to the Drive client builder as the application name for its requests.
     */
    private static final String APPLICATION_NAME = "LocalizationManager";
    /**
     * A column whose header ends with this suffix, such as "en-TABLET", takes its value from the
     * column named without it ("en") wherever its own cell is empty.
     */
    private static final String OVERRIDE_SUFFIX = "-TABLET";

    /**
     * Maps each locale header to its key-to-value map; rebuilt by every csvToMap call and kept in
     * header order.
     */
    private Map<String, Map<String, String>> _localeMap;
    /**
     * Locale headers in column order, so that CSV column i maps to entry i - 1, because column 0
     * is the key.
     */
    private List<String> _localeIndex;
    /**
     * Replaced by each start call; a direct csvToMap call uses these defaults.
     */
    private Settings _settings = new Settings();

    /**
     * Start the conversion, download spreadsheet and convert file locally.
     *
     * @param spreadsheetName Name of the spreadsheet on google drive.
     * @param serviceAccountId The service account id.
     * @param p12File A p12 file with the service account's private key.
     * @param outputDirectory The directory where files should be created.
     * @param settings General configuration that may affect how files are generated.
     */
    public void start(final String spreadsheetName, final String serviceAccountId, final File p12File, final File outputDirectory, final Settings settings) throws GeneralSecurityException, IOException {
        // Must be set before conversion, since csvToMap and the file writers read the platform and
        // options from it.
        _settings = settings;
        final File csvFile = downloadTranslationFile(spreadsheetName, serviceAccountId, p12File);
        // Passing true makes convertFile delete the temporary CSV once the output files are
        // written.
        convertFile(csvFile, outputDirectory, true);
    }

    /**
     * Start the conversion, using a locally stored file instead of downloading it from google drive.
     *
     * @param localFile A local csv file instead of one downloaded from google drive.
     * @param outputDirectory The directory where files should be created.
     * @param settings General configuration that may affect how files are generated.
     */
    public void start(final File localFile, final File outputDirectory, final Settings settings) throws IOException {
        _settings = settings;
        // Passing false keeps the caller's own CSV file.
        convertFile(localFile, outputDirectory, false);
    }

    private void convertFile(final File csvFile, final File outputDirectory, final boolean expectDeletion) throws IOException {
        final Map<String, Map<String, String>> localeMap = csvToMap(csvFile);

        // Holds the first non-empty locale in header order; it supplies the key list for the Swift
        // and Objective-C accessor files.
        Map<String, String> defaultStrings = null;
        for (final String locale : localeMap.keySet()) {
            // Skips a column with an empty header, so such a column is parsed but never written.
            if (locale != null && !locale.equals("")) {
                final Map<String, String> strings = localeMap.get(locale);

                if (defaultStrings == null) {
                    defaultStrings = strings;
                }

                if (_settings.targetPlatform == TargetPlatform.ANDROID) {
                    generateStringsFile(locale, strings, outputDirectory);
                } else if (_settings.targetPlatform == TargetPlatform.IOS) {
                    generateLocalizableFile(locale, strings, outputDirectory);
                } else {
                    // Thrown on the first locale, before any file is written, if the platform is
                    // neither Android nor iOS.
                    throw new RuntimeException("Unexpected target platform: " + _settings.targetPlatform);
                }
            }
        }

        if (_settings.targetPlatform == TargetPlatform.IOS) {
            if (_settings.generateSwiftTranslationsFile_iOS) {
                generateSwiftTranslationsFile(defaultStrings, outputDirectory);
            }

            if (_settings.generateObjCTranslationsFile_iOS) {
                generateObjCTranslationsFile(defaultStrings, outputDirectory);
            }
        }

        // Only the downloaded CSV is deleted; a failure to delete is only reported.
        if (expectDeletion && !csvFile.delete()) {
            System.out.println("Could not delete file: " + csvFile.getName());
        }
    }

    public Map<String, Map<String, String>> csvToMap(final File csvFile) throws IOException {
        // Both fields are reset here, and getLocaleOriginalValue reads _localeIndex, so it only
        // works while this method runs.
        _localeMap = new LinkedHashMap<String, Map<String, String>>();
        _localeIndex = new ArrayList<String>();
        // Collects keys seen twice in the same locale, including distinct raw keys that collapse
        // after cleaning, such as "a.b" and "a b", which both become "a_b".
        final HashSet<String> duplicateKeys = new HashSet<String>();	// Used for detecting duplicates

        final CSVReader reader = new CSVReader(
                new InputStreamReader(new FileInputStream(csvFile), StandardCharsets.UTF_8),
                ',',
                '"',
                '\u0915');

        // Build locale map.
        String[] nextLine;
        // The header row defines the locales; a file with no rows yields an empty map.
        final String[] firstLine = reader.readNext();
        if (firstLine != null) {

            for (int i = 1; i < firstLine.length; i++) {
                final LinkedHashMap<String, String> translation = new LinkedHashMap<String, String>();

                _localeMap.put(firstLine[i], translation);
                _localeIndex.add(firstLine[i]);
            }
        }

        // Each data row must have no more cells than the header row, or _localeIndex.get throws
        // for the extra cells.
        while ((nextLine = reader.readNext()) != null) {

            // Get key.
            String key = nextLine[0];

            // Ignore empty and commented lines.
            if (key.isEmpty() || key.startsWith("#") )
                continue;

            // Translate conflicting characters.
            key = key.replaceAll(" ", "_");
            // Each listed character becomes an underscore, so "Hello World?" turns into
            // "hello_world_" after lowercasing.
            key = key.replaceAll("\\?", "_");
            key = key.replaceAll("\\.", "_");
            key = key.replaceAll("\\\\", "_");
            key = key.replaceAll("%", "_");
            key = key.replaceAll("@", "_");
            key = key.replaceAll("!", "_");
            key = key.replaceAll(",", "_");
            key = key.replaceAll(":", "_");
            key = key.replaceAll("\\(", "_");
            key = key.replaceAll("\\)", "_");
            key = key.replaceAll("=", "_");
            key = key.replaceAll("-", "_");
            key = key.replaceAll("'", "_");

            // Android resource names and Swift or Objective-C identifiers may not start with a digit.
            if (Character.isDigit(key.charAt(0))) {
                // The key is never empty here, because empty keys were skipped above, so charAt(0)
                // is in range; "3d" becomes "_3d".
                key = "_" + key;
            }

            // Keys are stored in lowercase, and the iOS writers uppercase them again, so keys that
            // differ only by case collide.
            key = key.toLowerCase();

            for (int i = 1; i < nextLine.length; i++) {
                final String locale = _localeIndex.get(i - 1);
                String value = nextLine[i];

                // Get default value if needed.
                if (locale.endsWith(OVERRIDE_SUFFIX) && value.isEmpty()) {
                    // The fallback value is copied before the Android escaping below, so it is
                    // escaped once, like any other value.
                    value = getLocaleOriginalValue(locale, nextLine);
                }
                if (_settings.targetPlatform == TargetPlatform.ANDROID) {
                    // The order matters. " & " is handled first, then "& ", then a trailing "&".
                    // "A & B" becomes "A &amp; B" and "A&" becomes "A&amp;". An ampersand followed
                    // by a non-space character, as in "A&B" or an existing "&amp;", is left alone.
                    value = value.replaceAll(" & ", " &amp; ");
                    value = value.replaceAll("& ", "&amp; ");
                    value = value.replaceAll("&$", "&amp;");
                    // Apostrophes, newlines and double quotes are backslash-escaped as Android
                    // string resources require.
                    value = value.replace("'", "\\'");
                    value = value.replace("\n", "\\n");
                    value = value.replace("\"", "\\\"");

                    // If a value holds both bare and numbered markers, only the bare ones are
                    // converted.
                    if (value.contains("%@")) { // If we're not using position dependent markup.

                        // Android requires the first placeholder marker to be index '1' not '0'.
                        int index = 1;
                        // "%@ of %@" becomes "%1$s of %2$s"; the backslash in the replacement
                        // stops replaceFirst from reading "$s" as a group reference.
                        while(value.contains("%@")) {
                            // Replace every instance once.
                            value = value.replaceFirst("%@", "%" + index + "\\$s");
                            index++;
                        }
                    } else {
                        // Convert positional iOS placeholders to the Android form, keeping their indexes.
                        int index = 1;
                        // Converts "%1$@", then "%2$@", and so on, stopping at the first missing
                        // index, so "%2$@" without a "%1$@" is left as it is; replace is literal,
                        // so "$" needs no escaping here.
                        while(value.contains("%" + index + "$@")) {
                            // Replace every instance once.
                            value = value.replace("%" + index + "$@", "%" + index + "$s");
                            index++;
                        }
                    }
                }

                // A repeated key overwrites the earlier value but keeps the earlier position in
                // the LinkedHashMap.
                if (_localeMap.get(locale).get(key) != null)
                    duplicateKeys.add(key);

                _localeMap.get(locale).put(key, value);
            }
        }
        if (duplicateKeys.size() > 0) {
            System.out.println("-------------");
            System.out.println("Duplicate Keys found:");
            System.out.println("-------");
            for (final String key : duplicateKeys) {
                System.out.println(key);
            }
            System.out.println("-------");
        }
        reader.close();
        return _localeMap;
    }

    private String getLocaleOriginalValue(final String locale, final String[] nextLine) {
        // Strips the suffix, so "en-TABLET" looks up the column "en".
        final String originalLocale = locale.substring(0, locale.length() - OVERRIDE_SUFFIX.length());

        for (int i = 0; i < _localeIndex.size(); i++) {
            if (_localeIndex.get(i).equals(originalLocale)) {
                // Found value. The offset of one skips the key column.
                return nextLine[i + 1];
            }
        }
        // Reached when an override column has no matching base column and its cell is empty.
        throw new IllegalStateException("Could not find expected locale '" + originalLocale + "', check your spread sheet column headers");
    }

    private void generateStringsFile(final String locale, final Map<String, String> strings, final File outputDirectory) {
        // Each writer checks the directory first and throws, which stops convertFile; errors while
        // writing are only printed, so later locales still get written.
        if (!outputDirectory.exists() || !outputDirectory.isDirectory() || !outputDirectory.canWrite()) {
            throw new RuntimeException(outputDirectory.getAbsolutePath() + " is not a directory or is not writeable. Check permissions.");
        }

        try {
            // For example, locale "en" produces strings_en.xml.
            final String filename = "strings_" + locale + ".xml";
            final FileOutputStream fos = new FileOutputStream(new File(outputDirectory, filename));
            final OutputStreamWriter out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            final BufferedWriter writer = new BufferedWriter(out);

            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            writer.write("<resources>\n");

            final ArrayList<String> keys = new ArrayList<String>(strings.keySet());

            if(! _settings.keepOrder)
            {
                // Without keepOrder, keys are sorted alphabetically; with it, they follow their
                // first appearance in the CSV.
                Collections.sort(keys);
            }

            for (final String key : keys) {

                final String value = strings.get(key);
                // When enabled, formatted="false" is added to every string entry.
                final String formatted = _settings.addFormattedFalse_Android ? " formatted=\"false\"" :"";
                // Values are written as they are, relying on the escaping done in csvToMap.
                writer.write("    <string name=\"" + key.toLowerCase() + "\"" + formatted + ">" + value + "</string>\n");
            }

            writer.write("</resources>\n");
            writer.close();

            System.out.println("write: " + filename);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateLocalizableFile(final String locale, final Map<String, String> strings, final File outputDirectory) {
        if (!outputDirectory.exists() || !outputDirectory.isDirectory() || !outputDirectory.canWrite()) {
            throw new RuntimeException(outputDirectory.getAbsolutePath() + " is not a directory or is not writeable. Check permissions.");
        }

        try {
            // For example, locale "en" produces Localizable_en.strings.
            final String filename = "Localizable_" + locale + ".strings";
            final FileOutputStream fos = new FileOutputStream(new File(outputDirectory, filename));
            final OutputStreamWriter out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            final BufferedWriter writer = new BufferedWriter(out);

            final ArrayList<String> keys = new ArrayList<String>(strings.keySet());

            if(! _settings.keepOrder)
                Collections.sort(keys);

            for (final String key : keys) {
                // A double quote would end the quoted string early and a backslash would escape the next
                // character, so both are escaped.
                final String value = strings.get(key).replace("\\", "\\\\").replace("\"", "\\\"");

                // Keys are uppercased and left unquoted, so "hello_world" is written as
                // HELLO_WORLD = "...";.
                writer.write(key.toUpperCase() + " = \"" + value + "\";\n");
            }

            writer.close();

            System.out.println("write: " + filename);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Will create a Swift translations file ("Translations.swift") containing strings found in the provided default locale mapping.
     * @param strings Default locale key-value translation mapping.
     * @param outputDirectory The target directory in which to write the file.
     */
    private void generateSwiftTranslationsFile(final Map<String, String> strings, final File outputDirectory) {
        // The accessors cover only the default locale's keys, so keys found in other locales alone
        // get no accessor.
        if (!outputDirectory.exists() || !outputDirectory.isDirectory() || !outputDirectory.canWrite()) {
            throw new RuntimeException(outputDirectory.getAbsolutePath() + " is not a directory or is not writeable. Check permissions.");
        }

        try {
            final String filename = "Translations.swift";
			final FileOutputStream fos = new FileOutputStream(new File(outputDirectory, filename));
            final OutputStreamWriter out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            final BufferedWriter writer = new BufferedWriter(out);

            writer.write("import Foundation\n");

            if (_settings.addSwiftLintComment_iOS) {
                // Turns off SwiftLint rules that the long generated identifiers and lines would
                // break.
                writer.write("// swiftlint:disable identifier_name line_length file_length\n");
            }

            writer.write("struct Translations {\n");

            final ArrayList<String> keys = new ArrayList<String>(strings.keySet());
            if(! _settings.keepOrder)
                Collections.sort(keys);

            final String tableName = _settings.tableName_iOS;

            for (final String key : keys) {
                // With a table name, the key is also passed as the fallback value, so a missing
                // translation shows the key itself.
                if (tableName != null) {
                    writer.write("\tstatic let " + key.toUpperCase() + " = NSLocalizedString(\"" + key.toUpperCase() + "\", tableName: \"" + tableName + "\", bundle: Bundle.main, value: \"" + key.toUpperCase() + "\", comment: \"\")\n");
                } else {
                    writer.write("\tstatic let " + key.toUpperCase() + " = NSLocalizedString(\"" + key.toUpperCase() + "\", comment: \"\")\n");
                }
            }

            writer.write("}");

            writer.close();

            System.out.println("write: " + filename);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the header and the implementation in separate try blocks, so a failure in one does
     * not stop the other.
     */
    private void generateObjCTranslationsFile(final Map<String, String> strings, final File outputDirectory) {
        if (!outputDirectory.exists() || !outputDirectory.isDirectory() || !outputDirectory.canWrite()) {
            throw new RuntimeException(outputDirectory.getAbsolutePath() + " is not a directory or is not writeable. Check permissions.");
        }

        // Headers
        try {
            final String filename = "Translations.h";
            final FileOutputStream fos = new FileOutputStream(new File(outputDirectory, filename));
            final OutputStreamWriter out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            final BufferedWriter writer = new BufferedWriter(out);

            writer.write("@interface Translations : NSObject\n\n");

            final ArrayList<String> keys = new ArrayList<String>(strings.keySet());
            if(! _settings.keepOrder)
                Collections.sort(keys);

            for (final String key : keys) {
                // Each key becomes a class method returning the localized string, for example +
                // (NSString *)HELLO_WORLD;.
                writer.write("+ (NSString *)" + key.toUpperCase() + ";\n");
            }

            writer.write("\n@end");

            writer.close();

            System.out.println("write: " + filename);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final String filename = "Translations.m";
            final FileOutputStream fos = new FileOutputStream(new File(outputDirectory, filename));
            final OutputStreamWriter out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            final BufferedWriter writer = new BufferedWriter(out);

            writer.write("#import \"Translations.h\"\n\n");
            writer.write("@implementation Translations : NSObject\n\n");

            final ArrayList<String> keys = new ArrayList<String>(strings.keySet());
            if(! _settings.keepOrder)
                Collections.sort(keys);

            final String tableName = _settings.tableName_iOS;

            for (final String key : keys) {
                writer.write("+ (NSString *)" + key.toUpperCase() + " {\n");
                if (tableName != null) {
                    // A non-null table name reads from that strings table instead of the default
                    // Localizable table.
                    writer.write("    return NSLocalizedStringFromTable(@\"" + key.toUpperCase() + "\", @\"" + tableName + "\", \"\");\n");
                } else {
                    writer.write("    return NSLocalizedString(@\"" + key.toUpperCase() + "\", \"\");\n");
                }
                writer.write("}\n");
            }

            writer.write("\n@end");

            writer.close();

            System.out.println("write: " + filename);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private File downloadTranslationFile(final String fileName, final String serviceAccountId, final File p12File) throws GeneralSecurityException, IOException {

        System.out.println("Trying to download spreadsheet: " + fileName);

        final Drive drive = getDriveService(serviceAccountId, p12File);

        // Escape the name for use inside a quoted Drive query literal.
        final String queryName = fileName.replace("\\", "\\\\").replace("'", "\\'");

        // Find the file by its title.
        final FileList result = drive.files().list()
                .setQ("title = '" + queryName + "' and trashed = false")
                .execute();

        // Exactly one non-trashed file must match the title; zero matches or several matches
        // throw.
        if (result.getItems().size() != 1) {
            throw new RuntimeException("Wrong number of files with name: " + fileName + ": " + result.getItems().size());
        }

        final com.google.api.services.drive.model.File file = result.getItems().get(0);
        String exportUrl = null;
        if (file.getExportLinks().containsKey("text/csv")) {
            exportUrl = file.getExportLinks().get("text/csv");
        }
        else {
            // Without a CSV export link, the PDF link is rewritten to ask for CSV of the sheet
            // with gid 0.
            exportUrl = file.getExportLinks().get("application/pdf");
            exportUrl = exportUrl.replace("=pdf", "=csv&gid=0");
        }

        System.out.println("Exporting document from: " + exportUrl);

        final HttpResponse resp = drive.getRequestFactory()
                .buildGetRequest(new GenericUrl(exportUrl)).execute();

        // Local output file.
        final File output = new File(fileName + ".csv");
        InputStream is = null;
        FileOutputStream os = null;
        try {
            is = resp.getContent();
            os = new FileOutputStream(output);
            int i;
            // Copies the response one byte at a time until the end of the stream.
            while ((i = is.read()) != -1) {
                os.write(i);
            }
        } finally {
            // Both streams are closed in the finally block, even when the copy fails.
            if (is != null) {
                is.close();
            }
            if (os != null) {
            	os.flush();
                os.close();
            }
        }

        return output;

    }

    private Drive getDriveService(final String serviceAccountId, final File p12File) throws GeneralSecurityException, IOException {

        final NetHttpTransport httpTransport = new NetHttpTransport();
        final JacksonFactory jsonFactory = new JacksonFactory();
        // Base address of a stand-in for Google's token and Drive servers (see README); unset means Google.
        final String baseUrl = System.getProperty("localizationmanager.google.url");

        // The credential signs token requests with the P12 private key and asks for read-only
        // Drive access only.
        final GoogleCredential credential = new GoogleCredential.Builder()
                .setTransport(httpTransport)
                .setJsonFactory(jsonFactory)
                .setServiceAccountId(serviceAccountId)
                .setServiceAccountScopes(Collections.singletonList("https://www.googleapis.com/auth/drive.readonly"))
                .setServiceAccountPrivateKeyFromP12File(p12File)
                .setTokenServerEncodedUrl(baseUrl == null ? GoogleOAuthConstants.TOKEN_SERVER_URL : baseUrl + "/token")
                .build();

        // The null initializer is replaced by the credential below, which authorizes every Drive
        // request.
        return new Drive.Builder(httpTransport, jsonFactory, null)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(baseUrl == null ? Drive.DEFAULT_ROOT_URL : baseUrl + "/")
                .setHttpRequestInitializer(credential)
                .build();
    }
}
