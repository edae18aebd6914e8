/*
 * Loads the server's signed license file, checks it and ties it to this machine. readLicense first
 * builds a machine key from an install id and a hardware address and writes it to activation.txt.
 * It then decrypts the license file, unzips the license XML and its signature, verifies the
 * signature with a bundled RSA public key, and decodes the XML into a License. The decoded license
 * is checked for version, activation key and, when it has a period, expiry. The install id and the
 * first-check time are each kept in two stores, a file under the home directory and the
 * system-root Preferences, and the static key and remainingTrial fields hold the results of the
 * last check.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.DesEncrypter;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Licensing stuff.
 * 
 */
public class LicenseManager {
  public static final String ALGORITHM_RSA = "RSA";
  public static final String SIGNATURE_TYPE = "MD5withRSA";
  public static final String LICENSE_ZIP_ENTRY = "license.xml";
  public static final String SIGNATURE_ZIP_ENTRY = "signature.dat";
  public static final String PUBLIC_KEY_FILE_NAME = "public.key";
  public static final String ACTIVATION_KEY_FILE_NAME = "activation.txt";
  public static final String LICENSE_PASSWORD = "CHANGEME";
  
  public static final String ELEMENT_LICENSE = "license";
  public static final String ELEMENT_HOLDER = "holder";
  public static final String ELEMENT_VERSION = "version";
  public static final String ELEMENT_PERIOD = "period";
  public static final String ELEMENT_DEVICES = "devices";
  public static final String ELEMENT_KEY = "key";
  public static final String ELEMENT_PLUGINS = "plugins";
  public static final String ELEMENT_PLUGIN = "plugin";
  public static final String SS_KEY_ED = "tag";
  public static final String SS_KEY_ID = "aid";
  
  /**
   * Machine key of the form installId-mac built by createKey; it is null until readLicense runs,
   * and checkActivationKey compares against it.
   */
  private static String key;
  
  /**
   * Whole days left before expiry, set only by checkExpirationPeriod, and 0 until that method
   * first succeeds.
   */
  private static int remainingTrial;
  
  /**
   * External general and parameter entities and entity-reference expansion are switched off, so
   * entities in the license text are not resolved from outside. Coalescing folds CDATA into the
   * surrounding text, so getTextContent returns one string.
   */
  public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(false);
    factory.setNamespaceAware(false);
    factory.setIgnoringElementContentWhitespace(true);
    factory.setCoalescing(true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setExpandEntityReferences(false);
    return factory.newDocumentBuilder();
  }
  
  /**
   * Uses the license file in the running server's home directory.
   */
  public static License readLicense() throws SecurityException {
    return readLicense(Server.getRuntimeConfig().getHomeDirectory() + SecurityDirector.LICENSE_FILE_NAME);
  }
  
  /**
   * The key is created and written before the license file is looked for, so activation.txt is
   * refreshed even when the license is missing. Any failure other than a SecurityException is
   * reported as a corrupted license with the cause attached, for example a bad signature, an
   * unreadable zip or a non-numeric period.
   */
  public static License readLicense(String licenseFilePath) throws SecurityException {
    try {
      key = createKey();
      writeKey();
      
      File file = new File(licenseFilePath);
      if (!file.exists() || !file.isFile()) {
        throw new SecurityException(Lsres.get().getString("licLicenseMissing"));
      }
      
      License license = readLicenseImpl(licenseFilePath);
      Logger.getLogger("ag.core").info("License holder: " + license.getHolder());
      
      checkVersion(license);
      // A license with an empty key is not bound to a machine, and a period of zero or less skips
      // the expiry check.
      if (license.getKey().length()>0){
        checkActivationKey(license);
      }
      if (license.getPeriod() > 0) {
        checkExpirationPeriod(license);
      }
      
      return license;
    } catch (SecurityException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SecurityException(Lsres.get().getString("licLicenseCorrupted"), ex);
    }
  }
  
  public static License readLicenseImpl(String licenseFilePath) throws FileNotFoundException,
      IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, ParserConfigurationException, SAXException {
    
    // The file is decrypted with DesEncrypter using LICENSE_PASSWORD before its bytes are read as
    // a zip archive.
    ZipInputStream zip = new ZipInputStream(new DesEncrypter(LICENSE_PASSWORD).decryptedStream(new FileInputStream(licenseFilePath)));
    
    ZipEntry entry = null;
    
    byte[] licenseBytes = new byte[0], signatureBytes = new byte[0];
    // Every entry is scanned and entries with other names are skipped. If a name appears twice,
    // the later entry's bytes replace the earlier ones.
    while ((entry = zip.getNextEntry()) != null) {
      if (LICENSE_ZIP_ENTRY.equals(entry.getName())) {
        licenseBytes = readEntry(zip, entry);
      }
      if (SIGNATURE_ZIP_ENTRY.equals(entry.getName())) {
        signatureBytes = readEntry(zip, entry);
      }
    }
    
    // Both entries must be present and non-empty, or loading stops with an IllegalStateException.
    if ((licenseBytes.length == 0) || (signatureBytes.length == 0)) {
      throw new IllegalStateException("Wrong entries");
    }
    
    PublicKey publicKey = readPublicKey(PUBLIC_KEY_FILE_NAME);
    
    // The signature covers the exact license.xml bytes, so the XML is verified before it is
    // parsed, and changing any byte makes verification fail.
    if (!verifySignature(publicKey, licenseBytes, signatureBytes)) {
      throw new IllegalStateException("Signature error");
    }
    
    DocumentBuilder builder = createDocumentBuilder();
    Document doc = builder.parse(new ByteArrayInputStream(licenseBytes));

    Element root = doc.getDocumentElement();
    if (!root.getNodeName().equals(ELEMENT_LICENSE)) {
      throw new IllegalStateException("No license element");
    }

    License license = decodeLicense(root);

    return license;
  }
  
  private static void checkVersion(License license) {
    // The running version must begin with the license's version string. A license for "4.50" or
    // "4.5" is accepted, while "4.6" or "4.50.01" is rejected, and the message shows both
    // versions.
    if (!"4.50.00".startsWith(license.getVersion())) {
      throw new SecurityException(MessageFormat.format(Lsres.get().getString("licLicenseInvalidVersion"), Cres.get().getString("aggregate")) + " (" + "4.50.00" + ", " + license.getVersion() + ")");
    }
  }
  
  /**
   * Expiry falls license.getPeriod() days after the time stored under the tag key at the first
   * check. If both stores hold a time and they differ, the license is treated as expired. If
   * neither holds one, the current time is written to both, which starts the period. If only one
   * holds a time, that one is used.
   */
  private static void checkExpirationPeriod(License license) throws IOException {
    String ss1Text = getSS1(SS_KEY_ED);
    String ss2Text = getSS2(SS_KEY_ED);
    
    Date ss1 = ss1Text != null ? new Date(Long.valueOf(ss1Text)) : null;
    Date ss2 = ss2Text != null ? new Date(Long.valueOf(ss2Text)) : null;
    
    if (ss1 != null && ss2 != null && !Util.equals(ss1, ss2)) {
      throw new SecurityException(Lsres.get().getString("licLicenseExpired"));
    }
    
    if (ss1 == null && ss2 == null) {
      Date date = new Date();
      String data = String.valueOf(date.getTime());
      setSS1(SS_KEY_ED, data);
      setSS2(SS_KEY_ED, data);
      ss1 = ss2 = date;
    }
    
    GregorianCalendar gc = new GregorianCalendar();
    // The Preferences value is used when present, otherwise the file value.
    gc.setTime(ss2 != null ? ss2 : ss1);
    
    gc.add(GregorianCalendar.DATE, license.getPeriod());
    Date exp = gc.getTime();
    Date cur = new Date();
    
    if (cur.compareTo(exp) > 0) {
      throw new SecurityException(Lsres.get().getString("licLicenseExpired"));
    }
    // Truncates toward zero to whole days: 19.5 days left gives 19, and less than a day left gives
    // 0 while the license still passes.
    remainingTrial = (int) ((exp.getTime() - cur.getTime()) / 1000 / 60 / 60 / 24);
  }
  
  public static int getRemainingTrial(){
    return remainingTrial;
  }
  
  /**
   * Date of the first licence check of this installation, or null before any.
   */
  public static Date getInstallationDate() throws IOException {
    // Reads the file store first and falls back to Preferences, which is the reverse of the order
    // checkExpirationPeriod uses.
    String time = getSS1(SS_KEY_ED);
    if (time == null) {
      time = getSS2(SS_KEY_ED);
    }
    return time != null ? new Date(Long.valueOf(time)) : null;
  }
  
  /**
   * Reports 0 for a license without a period, whatever remainingTrial holds from an earlier check.
   */
  public static int getRemainingTrial(License license){
    return license.getPeriod() > 0 ? remainingTrial : 0;
  }
  
  /**
   * Compares two nine-character slices of the license key with the same slices of the machine key
   * and fails only when both differ, so a license still matches if either part is unchanged. The
   * install id from createInstallId is nine characters, such as ab3D-9xQ2, and createKey adds a
   * dash at index 9. So slice 0-9 is the install id and slice 10-19 is the nine characters after
   * that dash.
   */
  private static void checkActivationKey(License license) {
    String licensePart1 = license.getKey().substring(0, 9);
    String keyPart1 = key.substring(0, 9);
    String licensePart2 = license.getKey().substring(10, 19);
    String keyPart2 = key.substring(10, 19);
    
    boolean part1Matches = Util.equals(licensePart1, keyPart1);
    boolean part2Matches = Util.equals(licensePart2, keyPart2);
    if ((!part1Matches) && (!part2Matches)) {
      throw new SecurityException(Lsres.get().getString("licLicenseInvalid"), new Exception("ID1: " + licensePart1 + " ID2: " + keyPart1 + " ID3: " + licensePart2 + " ID4: " + keyPart2));
    }
  }

  /**
   * getElementsByTagName searches all descendants, so the first matching element anywhere under
   * the root is used, and missing elements leave the License defaults. Period and devices go
   * through Integer.valueOf, which throws NumberFormatException on non-numeric text.
   */
  private static License decodeLicense(Element root) {
    License license = new License();
    Node node;
    
    node = root.getElementsByTagName(ELEMENT_HOLDER).item(0);
    if (node != null) {
      license.setHolder(node.getTextContent());
    }
    
    node = root.getElementsByTagName(ELEMENT_VERSION).item(0);
    if (node != null) {
      license.setVersion(node.getTextContent());
    }
    
    node = root.getElementsByTagName(ELEMENT_PERIOD).item(0);
    if (node != null) {
      license.setPeriod(Integer.valueOf(node.getTextContent()));
    }
    
    node = root.getElementsByTagName(ELEMENT_DEVICES).item(0);
    if (node != null) {
      license.setDevices(Integer.valueOf(node.getTextContent()));
    }
    
    node = root.getElementsByTagName(ELEMENT_KEY).item(0);
    if (node != null) {
      license.setKey(node.getTextContent());
    }
    
    node = root.getElementsByTagName(ELEMENT_PLUGINS).item(0);
    if (node != null) {
      // Takes only the direct children named plugin of the first plugins element, each with
      // surrounding whitespace trimmed; text nodes and other children are skipped.
      NodeList pluginNodes = node.getChildNodes();
      for (int i = 0; i < pluginNodes.getLength(); i++) {
        Node pluginNode = pluginNodes.item(i);
        if (ELEMENT_PLUGIN.equals(pluginNode.getNodeName())) {
          license.addPlugin(pluginNode.getTextContent().trim());
        }
      }
    }
    return license;
  }
  
  /**
   * Overwrites activation.txt in the home directory with the current key, encoded in the platform
   * default charset.
   */
  private static void writeKey() throws IOException, FileNotFoundException{
    String path = Server.getRuntimeConfig().getHomeDirectory() + ACTIVATION_KEY_FILE_NAME;
    File file = new File(path);
    FileOutputStream writer = new FileOutputStream(file, false);
    writer.write(key.getBytes());
    writer.close();
  }
  
  private static String createKey() throws IOException{
    return getInstallId() + "-" + getMac();
  }
  
  public static String getKey(){
    return key;
  }
  
  /**
   * Picks the first interface, in the order NetworkInterface lists them, that is not loopback,
   * point-to-point or virtual and has a hardware address. If there is none, it returns the install
   * id instead, so the key becomes installId-installId. Otherwise the last four address bytes are
   * each converted by StringUtils.byteToHexString and written as two pairs joined by a dash.
   */
  private static final String getMac() throws SecurityException, IOException {
    NetworkInterface nic = null;
    Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
    while (nis.hasMoreElements()) {
      NetworkInterface ni = nis.nextElement();
      if (!ni.isLoopback() && !ni.isPointToPoint() && !ni.isVirtual() && ni.getHardwareAddress() != null) {
        nic = ni;
        break;
      }
    }
    
    if (nic == null) {
      return getInstallId();
    }
    
    byte[] address = nic.getHardwareAddress();
    return StringUtils.byteToHexString(address[address.length - 4]) + StringUtils.byteToHexString(address[address.length - 3]) + "-" + StringUtils.byteToHexString(address[address.length - 2]) + StringUtils.byteToHexString(address[address.length - 1]);
  }
  
  /**
   * When both stores are empty, a fresh id is created, written to both and returned. When the
   * stores disagree, the file store is overwritten with the Preferences value. When only one store
   * holds an id, that id is returned and the other store is left empty.
   */
  private static final String getInstallId() throws IOException, SecurityException {
    String id1 = getSS1(SS_KEY_ID);
    String id2 = getSS2(SS_KEY_ID);
    
    if (id1 != null && id2 != null && !Util.equals(id1, id2)) {
      setSS1(SS_KEY_ID, id2);
    }
    
    if (id1 == null && id2 == null) {
      String id = createInstallId();
      setSS1(SS_KEY_ID, id);
      setSS2(SS_KEY_ID, id);
      return id;
    }
    return id1 != null ? id1 : id2;
  }
  
  private static String createInstallId() {
    return createRnd(4) + "-" + createRnd(4);
  }
  
  /**
   * Each character first picks one of three classes with equal chance, then a lowercase letter, an
   * uppercase letter or a digit within that class. Each digit is therefore likelier than any
   * single letter; with len 4 the result looks like a7Qz.
   */
  private static String createRnd(int len) {
    StringBuffer rnd = new StringBuffer();
    Random random = new Random();
    
    for (int i = 0; i < len; i++) {
      int choice = random.nextInt(3);
      switch (choice) {
        case 0:
          rnd.append((char) ('a' + random.nextInt(26)));
          break;
        case 1:
          rnd.append((char) ('A' + random.nextInt(26)));
          break;
        case 2:
          rnd.append((char) ('0' + random.nextInt(10)));
          break;
      }
    }
    return rnd.toString();
  }

  /**
   * File store: one text file per key under getSS1P(), or null when that file does not exist.
   */
  private static String getSS1(String key) throws IOException {
    String path = getSS1P() + key;
    if (!new File(path).exists()) {
      return null;
    }
    return FileUtils.readTextFile(path);
  }
  
  /**
   * Preferences store: the value under the key in the system-root node, or null when it is absent.
   */
  private static String getSS2(String key) throws IOException {
    Preferences prefs = Preferences.systemRoot();
    String val = prefs.get(key, null);
    if (val == null) {
      return null;
    }
    return val;
  }
  
  /**
   * Creates the directory first, so the first write on a fresh installation has somewhere to go,
   * then overwrites any earlier value.
   */
  private static void setSS1(String key, String data) throws IOException{
    String path = getSS1P();
    File dir = new File(path);
    dir.mkdirs();
    File file = new File(path + key);
    FileOutputStream fos = new FileOutputStream(file, false);
    fos.write(data.getBytes());
    fos.close();
  }
  
  private static void setSS2(String key, String data) throws IOException{
    Preferences prefs = Preferences.systemRoot();
    prefs.put(key, data);
  }
  
  /**
   * A hidden directory named after SS_KEY_ED inside the home directory.
   */
  private static String getSS1P(){
    return Server.getRuntimeConfig().getHomeDirectory() + "/" + "." + SS_KEY_ED + "/";
  }
  
  /**
   * A name without a leading slash is resolved relative to this class's package on the classpath,
   * so public.key must sit beside LicenseManager.
   */
  private static byte[] getResourceBytes(String name) throws IOException {
    InputStream stream = LicenseManager.class.getResourceAsStream(name);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int len;
    while ((len = stream.read(buf)) > 0) {
      bos.write(buf, 0, len);
    }
    return bos.toByteArray();
  }
  
  /**
   * The resource holds an X.509-encoded RSA public key.
   */
  private static PublicKey readPublicKey(String filename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    byte[] publicKeyBytes = getResourceBytes(filename);
    KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
    EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
    return keyFactory.generatePublic(publicKeySpec);
  }
  
  /**
   * Checks an MD5withRSA signature over the whole buffer.
   */
  private static boolean verifySignature(PublicKey key, byte[] buffer, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    Signature sig = Signature.getInstance(SIGNATURE_TYPE);
    sig.initVerify(key);
    sig.update(buffer, 0, buffer.length);
    return sig.verify(signature);
  }
  
  /**
   * Reads until the zip stream reports the end of the current entry.
   */
  private static byte[] readEntry(ZipInputStream zip, ZipEntry entry) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int len;
    while ((len = zip.read(buf)) > 0) {
      bos.write(buf, 0, len);
    }
    return bos.toByteArray();
  }
}
