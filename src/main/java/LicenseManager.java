/*
 * Validates and activates a license and an optional upgrade for the current machine, storing each
 * as a small text file. activateLicense and activateUpgrade rotate the entered code and hash it
 * with a fixed salt and the value from BackupUtils.getSid(). They accept it only when the Base64
 * of the interleaved digests equals the supplied userName, and then write a file of digest lines.
 * hasLicense and hasUpgrade later re-read those files line by line and pass each line to
 * BackupUtils checks. All state is static: initStoragePaths should run first so reads and writes
 * use the same directory, and readLicenseFile fills licensee for getLicensee.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Formatter;

import org.apache.commons.codec.binary.Base64;

public final class LicenseManager
{
    /**
     * Relative to the working directory until initStoragePaths replaces it; both reading and
     * writing the license file use it.
     */
    private static String licensePath = "./license.txt";
    private static String upgradePath = "./upgrade.txt";
    /**
     * Empty until readLicenseFile runs to its end; then holds the first line of the license file.
     */
    private static String licensee = "";
    /**
     * Read once when the class loads, so a later change to the property is not seen.
     */
    private static String userHome = System.getProperty("user.home");

    /**
     * On every platform except Windows, moves both files into a per-user application-support
     * folder under the home directory, creating it if needed. If mkdirs fails, both paths keep
     * their relative defaults. Calls made before this one use the defaults.
     */
    protected static void initStoragePaths() {
        if(!BackupUtils.isWindows())
            {
                boolean created = true;
                final File dir = new File(userHome + "/Library/Application Support/ExampleVendor/PhotoSaver");
                if(!dir.exists())
                    {
                        created = dir.mkdirs();
                    }

                // created stays true when the folder already existed, so only a failed mkdirs
                // skips the switch.
                if(created)
                    {
                        LicenseManager.licensePath = dir + "/license.txt";
                        LicenseManager.upgradePath = dir + "/upgrade.txt";
                    }
            }

    }

    /**
     * A missing file gives false without an attempt to read it; otherwise the result comes from
     * readLicenseFile.
     */
    protected static boolean hasLicense() {
        boolean hasLicense = false;
        final File license = new File(licensePath);
        if(license.exists())
            {
                hasLicense = readLicenseFile();
            }

        return hasLicense;
    } // hasLicense

    /**
     * Expects four lines: a name, then three lines checked in order by BackupUtils. The first
     * failed check returns false at once, and lines after the fourth are read but ignored. A file
     * shorter than four lines leaves validCount below 3 and so gives false. Any exception is
     * logged and gives false; for example, an empty first line makes rotatedArr[0] throw.
     */
    private static boolean readLicenseFile()
    {
        boolean isValid = false;
        try
            {
                FileInputStream fstream = new FileInputStream(licensePath);
                // Get the object of DataInputStream
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                int lineCount = 0;
                int validCount = 0;
                String name = "";
                String rotatedName = "";
                //Read File Line By Line
                while ((strLine = br.readLine()) != null)
                    {
                        ++lineCount;
                        // continue skips the checks below, so the name line is never validated on
                        // its own.
                        if (lineCount == 1)
                            {
                                name = strLine;
                                continue;
                            }
                        if(lineCount == 2)
                            {
                                if(BackupUtils.isSidHashValid(strLine))
                                    {
                                        ++validCount;
                                    }
                                else
                                    {
                                        return false;
                                    }
                            }
                        else if(lineCount == 3)
                            {
                                if(BackupUtils.isSidDoubleHashValid(strLine))
                                    {
                                        ++validCount;
                                    }
                                else
                                    {
                                        return false;
                                    }
                            }
                        else if(lineCount == 4)
                            {
                                // The key line is checked against the name rotated left by one character
                                char[] arr = name.toCharArray();
                                // Example: a name of "ABCD" becomes "BCDA". This is the same
                                // rotation activateLicense applies to the entered code, which it
                                // writes as the first line.
                                char[] rotatedArr = new char[arr.length];
                                System.arraycopy(arr, 0, rotatedArr, 0, arr.length);
                                char f = rotatedArr[0];
                                for (int i = 1; i < rotatedArr.length; ++i)
                                    {
                                        rotatedArr[i - 1] = rotatedArr[i];
                                    }
                                rotatedArr[rotatedArr.length - 1] = f;
                                StringBuffer sb = new StringBuffer();
                                for (char c : rotatedArr)
                                    {
                                        sb.append(c);
                                    }
                                rotatedName = sb.toString();
                                if(BackupUtils.isSidCombinedValid(strLine,rotatedName))
                                    {
                                        ++validCount;
                                    }
                                else
                                    {
                                        return false;
                                    }
                            }
                    }
                // Set whenever every line read passed, even when the file had fewer than four
                // lines and the result is false.
                licensee = name;
                if(validCount == 3)
                    {isValid = true;}
            }
        catch (Exception e)//Catch exception if any
            {
                ActivityLog.log("Invalid license.");
            }
        return isValid;
    } // readLicenseFile


    /**
     * Returns the name from the last readLicenseFile call that reached its end; after an early
     * return or exception it keeps its earlier value.
     */
    protected static String getLicensee()
    {
        return licensee;
    } // getLicensee

    /**
     * Follows the same pattern as hasLicense, using the upgrade file.
     */
    protected static boolean hasUpgrade() {
        boolean hasUpgrade = false;
        final File upgrade = new File(upgradePath);
        if(upgrade.exists())
            {
                hasUpgrade = readUpgradeFile();
            }

        return hasUpgrade;
    } // hasUpgrade

    /**
     * Expects three lines: a name, a line checked against that name by isSidSaltedValid, and a
     * line checked by isSidAltHashValid; validCount must reach 2. A failed check returns false at
     * once, extra lines are ignored, and exceptions are logged and give false.
     */
    private static boolean readUpgradeFile()
    {
        boolean isValid = false;
        try
            {
                FileInputStream fstream = new FileInputStream(upgradePath);
                // Get the object of DataInputStream
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                int lineCount = 0;
                int validCount = 0;
                String name = "";
                //Read File Line By Line
                while ((strLine = br.readLine()) != null)
                    {
                        ++lineCount;
                        if (lineCount == 1)
                            {
                                name = strLine;
                            }
                        if(lineCount == 2)
                            {
                                if(BackupUtils.isSidSaltedValid(strLine, name))
                                    {
                                        ++validCount;
                                    }
                                else
                                    {
                                        return false;
                                    }
                            }
                        else if(lineCount == 3)
                            {
                                if(BackupUtils.isSidAltHashValid(strLine))
                                    {
                                        ++validCount;
                                    }
                                else
                                    {
                                        return false;
                                    }
                            }
                    }
                if(validCount == 2)
                    {isValid = true;}
            }
        catch (Exception e)//Catch exception if any
            {
                ActivityLog.log("Upgrade failed.");
            }
        return isValid;
    } // readUpgradeFile

    /**
     * Accepts licenseCode only when the Base64 of a digest built from it equals userName, ignoring
     * case. On acceptance it writes a four-line license file: the raw code, then mixedDigest of
     * the sid, of the sid with salt and suffix, and of the encoded value. It returns true on a
     * match even if writing the file fails; only a log entry records that.
     */
    protected static boolean activateLicense(String licenseCode, String userName)
    {
        boolean isValid = false;

        // Trimming affects only the hashed form; the file stores licenseCode as given. Rotation
        // example: "XYZ" becomes "YZX".
        char[] arr = licenseCode.trim().toCharArray();
        char[] rotatedArr = new char[arr.length];
        System.arraycopy(arr, 0, rotatedArr, 0, arr.length);
        char f = rotatedArr[0];
        for (int i = 1; i < rotatedArr.length; ++i) {
            rotatedArr[i - 1] = rotatedArr[i];
        }
        rotatedArr[rotatedArr.length - 1] = f;
        StringBuffer sb = new StringBuffer();
        for (char c : rotatedArr) {
            sb.append(c);
        }
        String rotated = sb.toString();

        // Both digests hash the same input, so the accepted code depends on the machine's sid as
        // well as the code.
        String sha1 = sha1Hex(rotated + "LICENSE_SALT_PLACEHOLDER" + "-v5.5" + BackupUtils.getSid());
        String md5 = md5Hex(rotated + "LICENSE_SALT_PLACEHOLDER" + "-v5.5" + BackupUtils.getSid());

        // Interleave characters of the SHA-1 and MD5 hex digests
        boolean md = true;
        String mixed = "";
        // Odd i takes sha1 at index i-1 and even i takes md5, so indexes 0, 2, …, 30 come from
        // SHA-1 and 1, 3, …, 29 from MD5, giving 31 characters. For example, if sha1 starts "ab"
        // and md5 starts "cd", mixed starts "ad".
        for(int i=1; i<32; ++i)
            {
                if(md)
                    {
                        md = false;
                        mixed += sha1.charAt(i-1);
                    }
                else
                    {
                        md = true;
                        mixed += md5.charAt(i-1);
                    }
            }

        // The 31 bytes encode to 44 Base64 characters ending in "==". Uppercasing first makes this
        // value differ from mixedDigest, which encodes lower-case hex.
        final String encoded = new String(Base64.encodeBase64(mixed.toUpperCase().getBytes()));
        if(encoded.equalsIgnoreCase(userName))
            {
                isValid = true;
                final String licenseDetails = licenseCode + BackupUtils.LINE_SEPARATOR + mixedDigest(BackupUtils.getSid()) + BackupUtils.LINE_SEPARATOR
                        + mixedDigest(BackupUtils.getSid() + "LICENSE_SALT_PLACEHOLDER" + "-v5.5")
                        + BackupUtils.LINE_SEPARATOR + mixedDigest(encoded);

                //Write the license file
                FileWriter fstream;
                try {
                    // Passing false overwrites any earlier license file rather than appending to
                    // it.
                    fstream = new FileWriter(licensePath, false);
                    final BufferedWriter out = new BufferedWriter(fstream);
                    out.write(licenseDetails);
                    out.close();
                } catch (Exception e)//Catch exception if any
                {
                    ActivityLog.log("License could not be generated.");
                }

            }

        return isValid;
    }// activateLicense

    /**
     * Uses the same check as activateLicense but with the upgrade salt. On a match it writes three
     * lines: the raw code, mixedDigest of the sid followed by the code, and mixedDigest of the sid
     * with salt and suffix. It also returns true when the write fails.
     */
    protected static boolean activateUpgrade(String licenseCode, String userName)
    {
        boolean isValid = false;

        char[] arr = licenseCode.trim().toCharArray();
        char[] rotatedArr = new char[arr.length];
        System.arraycopy(arr, 0, rotatedArr, 0, arr.length);
        char f = rotatedArr[0];
        for (int i = 1; i < rotatedArr.length; ++i) {
            rotatedArr[i - 1] = rotatedArr[i];
        }
        rotatedArr[rotatedArr.length - 1] = f;
        StringBuffer sb = new StringBuffer();
        for (char c : rotatedArr) {
            sb.append(c);
        }
        String rotated = sb.toString();

        String sha1 = sha1Hex(rotated + "UPGRADE_SALT_PLACEHOLDER" + "-v5.5" + BackupUtils.getSid());
        String md5 = md5Hex(rotated + "UPGRADE_SALT_PLACEHOLDER" + "-v5.5" + BackupUtils.getSid());

        // Interleave characters of the SHA-1 and MD5 hex digests
        boolean md = true;
        String mixed = "";
        for(int i=1; i<32; ++i)
            {
                if(md)
                    {
                        md = false;
                        mixed += sha1.charAt(i-1);
                    }
                else
                    {
                        md = true;
                        mixed += md5.charAt(i-1);
                    }
            }

        final String encoded = new String(Base64.encodeBase64(mixed.toUpperCase().getBytes()));
        if(encoded.equalsIgnoreCase(userName))
            {
                isValid = true;
                // readUpgradeFile takes the first line here as name and passes it, together with
                // the second line, to isSidSaltedValid.
                final String licenseDetails =
                        licenseCode + BackupUtils.LINE_SEPARATOR
                        + mixedDigest(BackupUtils.getSid() + licenseCode)
                        + BackupUtils.LINE_SEPARATOR
                        + mixedDigest(BackupUtils.getSid() + "UPGRADE_SALT_PLACEHOLDER" + "-v5.5");

                //Write the upgrade file
                FileWriter fstream;
                try {
                    fstream = new FileWriter(upgradePath, false);
                    final BufferedWriter out = new BufferedWriter(fstream);
                    out.write(licenseDetails);
                    out.close();
                } catch (Exception e)//Catch exception if any
                {
                    ActivityLog.log("Upgrade License could not be generated.");
                }

            }

        return isValid;
    }// activateUpgrade

    /**
     * Hashes the UTF-8 bytes with SHA-1 (40 hex chars) and MD5 (32 hex chars), interleaves 31
     * characters as activateLicense does but without uppercasing, and Base64-encodes them into 44
     * characters. If an exception occurs, the partly built, unencoded string is returned instead.
     */
    protected static String mixedDigest(String strToEncrypt) {
        String myHash = "";
        try
            {
                byte[] buffer = strToEncrypt.getBytes("UTF-8");

                MessageDigest crypt = MessageDigest.getInstance("SHA-1");
                String sha1 = toHex(crypt.digest(buffer));
                crypt = MessageDigest.getInstance("MD5");
                String md5 = toHex(crypt.digest(buffer));
                boolean md = true;
                // Index i-1 never exceeds 30, which stays inside both hex strings.
                for(int i=1; i<32; ++i)
                    {
                        if(md)
                            {
                                md = false;
                                myHash += sha1.substring(i-1,i);
                            }
                        else
                            {
                                md = true;
                                myHash += md5.substring(i-1,i);
                            }
                    }
                byte[] encodedBytes = Base64.encodeBase64(myHash.getBytes());
                return new String(encodedBytes);
            }
        catch(Exception e) {}
        return myHash;
    } // mixedDigest


    /**
     * Returns the lower-case hex MD5 of the UTF-8 bytes, 32 characters long; the result is empty
     * if hashing throws.
     */
    protected static String md5Hex(String strToEncrypt) {
        String myHash = "";
        try
            {
                byte[] buffer = strToEncrypt.getBytes("UTF-8");
                MessageDigest crypt = MessageDigest.getInstance("MD5");
                myHash = toHex(crypt.digest(buffer));
            }
        catch(Exception e) {}
        return myHash;
    }

    /**
     * Works like md5Hex but with SHA-1, producing 40 hex characters.
     */
    protected static String sha1Hex(String strToEncrypt) {
        String myHash = "";
        try
            {
                byte[] buffer = strToEncrypt.getBytes("UTF-8");
                MessageDigest crypt = MessageDigest.getInstance("SHA-1");
                myHash = toHex(crypt.digest(buffer));
            }
        catch(Exception e) {}
        return myHash;
    }

    /**
     * %02x prints each byte as two lower-case hex digits; Formatter treats a negative byte as
     * unsigned, so -1 becomes "ff".
     */
    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes)
            {
                formatter.format("%02x", b);
            }
        return formatter.toString();
    } // toHex


}
