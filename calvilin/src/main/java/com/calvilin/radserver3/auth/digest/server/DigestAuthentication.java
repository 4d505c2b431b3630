/*
 * Verifies a Digest response carried in a RADIUS request. The constructor gathers every
 * Digest-Attributes attribute (type 207), joins their data and re-parses it as tagged
 * sub-attributes. It stores each value by tag in a fixed array, then copies the array into a
 * Properties object keyed by name. process derives HA1 (or takes the password as HA1 when
 * haveHA1(true) was called first), then HA2 and the expected response, all with MD5. It compares
 * the expected response, in lowercase hex, with the Digest-Response attribute (type 206).
 */
package com.calvilin.radserver3.auth.digest.server;

import com.calvilin.radserver3.A;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.Util;

import java.security.MessageDigest;
import java.util.Properties;

/** Used to process encoded authentication information from the
 *  Digest-Attributes of a RADIUS request.
 */
public class DigestAuthentication {

   /**
    * Placed between each pair of digest inputs to give the colon-joined form the digest formulas
    * use.
    */
   private static final byte SEPARATOR = (byte) ':';

   /**
    * Each index is the sub-attribute tag minus one, so tag 1 is Realm and tag 10 is User-Name; the
    * same index selects the key in attributeNames.
    */
   private static final int REALM_INDEX = 0;
   private static final int NONCE_INDEX = 1;
   private static final int METHOD_INDEX = 2;
   private static final int URI_INDEX = 3;
   private static final int QOP_INDEX = 4;
   private static final int ALGORITHM_INDEX = 5;
   private static final int BODY_DIGEST_INDEX = 6;
   private static final int CNONCE_INDEX = 7;
   private static final int NONCE_COUNT_INDEX = 8;
   private static final int USER_NAME_INDEX = 9;
   /**
    * Size of attributeValues, and the bound that rejects any tag above 10 during parsing.
    */
   private static final int ATTRIBUTE_COUNT = 10;

   /**
    * Keys used in the Properties object; their order must match the index constants above.
    */
   private static final String[] attributeNames = {
      "Realm",
      "Nonce",
      "Method",
      "URI",
      "QOP",
      "Algorithm",
      "Body-Digest",
      "CNonce",
      "Nonce-Count",
      "User-Name" };

   /**
    * Parsed values by index; an entry stays null when its tag never appeared, and a repeated tag
    * overwrites the earlier value.
    */
   private String[] attributeValues;

   private AuthInfo authInfo;
   private Properties properties;
   private boolean ha1Provided = false;

   /** Constructs and parses the authentication information from
    *  RADIUS request passed in.
    */
   public
   DigestAuthentication(AuthInfo authInfo) throws RADIUSException {
      // The array must exist before parsing fills it, and parsing must finish before toProperties
      // copies it.
      attributeValues = new String[ATTRIBUTE_COUNT];
      this.authInfo = authInfo;
      parseDigestAttributes();
      // The compute methods read only from properties, never from attributeValues, so this step
      // must follow parsing.
      properties = toProperties();
   }

   /** Returns the Digest-Attributes as properties keyed by attribute name.
    */
   public final Properties
   getProperties() {
      // Returns the same instance every time, so a caller that modifies it changes what process
      // later reads.
      return properties;
   }

   /** Not API */
   private final Properties
   toProperties() {

      Properties props = new Properties();

      for (int i = 0; i < ATTRIBUTE_COUNT; i++) {

         // Missing values are left out so that later lookups fall back to their defaults.
         if (attributeValues[i] != null) {

            props.setProperty(attributeNames[i], attributeValues[i]);

         }
      }

      return props;
   }

   /** Set to true if the password passed to process is really
    *  an HA1 digest.
    */
   public final void
   haveHA1(boolean value) {

      // Read only by process, so it must be set before that call to take effect.
      ha1Provided = value;

   }

   /** Checks the Digest-Response of the RADIUS request against the
    *  response computed from the given password (or HA1).
    *  Returns a value indicating whether the authentication was successful.
    */
   public final boolean
   process(byte[] password) {

      // Null when the request has no Digest-Response, which makes process return false.
      String response = authInfo.getRequestAttributeList().getStringAttribute(A.Digest_Response);

      // If password is already HA1 digest, no need to calculate HA1,
      // otherwise calculate HA1 = MD5(Username:Realm:Password)
      byte[] HA1 = ha1Provided ? password : computeHA1(password);

      // HA2 = MD5(Method:digestURI)
      byte[] HA2 = computeHA2(HA1);

      // Response = MD5(HA1:Nonce:HA2), or MD5(HA1:Nonce:NC:CNonce:QOP:HA2) with qop
      authInfo.getRADIUSServer().debugLog("HA2 = " + Util.toHexString(HA2));

      // Lowercased because the comparison below is byte for byte, so only a lowercase hex response
      // can match.
      String expected = Util.toHexString(computeResponse(HA1, HA2)).toLowerCase();

      authInfo.getRADIUSServer().debugLog("Expected = " + expected);
      authInfo.getRADIUSServer().debugLog("Found = " + response);

      // Should be equal to response provided by client
      return response != null
             && MessageDigest.isEqual(Util.toUTF8(expected), Util.toUTF8(response));

   }

   /** Computes HA1: the digest of username, realm and password. <P>
    *  
    *  For algorithm "MD5": <br>
    *  <code> HA1 = H( username:realm:password ) </code> <P>
    *
    *  For algorithm "MD5-Sess": <br>
    *  <code> HA1 = H( H( username:realm:password ):nonce:clientnonce ) </code> <P>
    */
   private final
   byte[] computeHA1(byte[] password) {

      // Any value other than md5-sess, ignoring case, gives the single-hash HA1; a missing
      // Algorithm counts as MD5.
      String pwalgo   = properties.getProperty("Algorithm", "MD5");
      byte[] username = getUtf8Attribute("User-Name");
      byte[] realm    = getUtf8Attribute("Realm");
      // Read up front but used only in the md5-sess branch.
      byte[] nonce    = getUtf8Attribute("Nonce");
      MessageDigest digestEngine = MD5Digest.get();

      // h = MD5( username:realm:password )
      int offset = 0;
      // Two extra bytes hold the separators; for example user "bob", realm "r" and password "pw"
      // give 3+1+1+1+2 = 8 bytes, "bob:r:pw".
      byte[] temp = new byte[username.length + realm.length + 1 + 1 + password.length];

      System.arraycopy(username, 0, temp, offset, username.length);
      offset += username.length;

      temp[offset++] = SEPARATOR;

      System.arraycopy(realm, 0, temp, offset, realm.length);
      offset += realm.length;

      temp[offset++] = SEPARATOR;

      System.arraycopy(password, 0, temp, offset, password.length);

      digestEngine.update(temp);
      byte[] h = digestEngine.digest();

      // If md5-sess algorithm, continue processing
      if (pwalgo.equalsIgnoreCase("md5-sess")) {

         byte[] cnonce = getUtf8Attribute("CNonce");
         // Clears the engine before it is used for the second hash.
         digestEngine.reset();

         // h = MD5( h:nonce:clientnonce )
         temp = new byte[16 + 1 + nonce.length + 1 + cnonce.length];
         offset = 0;

         // h is an MD5 digest, so it is always 16 bytes; here the raw binary value is hashed, not
         // its hex text.
         System.arraycopy(h, 0, temp, offset, 16);
         offset += 16;

         temp[offset++] = SEPARATOR;

         System.arraycopy(nonce, 0, temp, offset, nonce.length);
         offset += nonce.length;

         temp[offset++] = SEPARATOR;

         System.arraycopy(cnonce, 0, temp, offset, cnonce.length);

         digestEngine.update(temp);
         h = digestEngine.digest();

      }

      // The raw 16-byte digest; computeResponse turns it into hex.
      return h;

   }

   /** Computes HA2: the digest of method and digest URI
    *  (plus the body digest, for qop="auth-int"). <P>
    *  
    *  <code>
    *  HA2 = MD5(Method:digestURI)
    *        or
    *  HA2 = MD5(Method:digestURI:bodyDigest)
    *  -- for qop="auth-int" 
    *  </code><P>
    */
   private final
   byte[] computeHA2(byte[] ha1) {

      byte[] digestURI = getUtf8Attribute("URI");
      byte[] method    = getUtf8Attribute("Method");
      // A missing QOP becomes empty, which selects the two-part form.
      String qop       = properties.getProperty("QOP", "");

      MessageDigest digestEngine = MD5Digest.get();

      // h = MD5(Method:digestURI)
      int offset = 0;
      byte[] temp = new byte[method.length + 1 + digestURI.length];
      System.arraycopy(method, 0, temp, offset, method.length);
      offset += method.length;
      temp[offset++] = SEPARATOR;
      System.arraycopy(digestURI, 0, temp, offset, digestURI.length);

      // The hash is left open so that the auth-int branch can add more bytes before digest is
      // taken.
      digestEngine.update(temp);

      // If auth-int, continue processing
      if (qop.equalsIgnoreCase("auth-int")) {

         // Parsing only accepts a 32-character Body-Digest: the hex text of H(entity-body).
         byte[] bodyhash = getUtf8Attribute("Body-Digest");

         // h = MD5(Method:digestURI:bodyhash)
         temp = new byte[1 + bodyhash.length];
         offset = 0;
         temp[offset++] = SEPARATOR;
         System.arraycopy(bodyhash, 0, temp, offset, bodyhash.length);

         digestEngine.update(temp);

      }

      return digestEngine.digest();

   }

   /** Computes the response value, where HA1 and HA2 are taken
    *  as lower case hex strings:
    *
    *  <code>
    *     Response = MD5(HA1:nonce:HA2)
    *        or
    *     Response = MD5(HA1:nonce:nonceCount:clientnonce:qop:HA2)
    *     -- for qop="auth" or qop="auth-int"
    *  </code>
    */
   private final
   byte[] computeResponse(byte[] ha1, byte[] ha2) {

      MessageDigest digestEngine = MD5Digest.get();

      // HA1 and HA2 enter the response hash as lowercase hex text of 32 characters each, not as
      // raw bytes.
      byte[] ha1hex = Util.toHexString(ha1).toLowerCase().getBytes();
      byte[] nonce  = properties.getProperty("Nonce", "").getBytes();
      byte[] ha2hex = Util.toHexString(ha2).toLowerCase().getBytes();
      String qop    = properties.getProperty("QOP", "");

      // With qop auth or auth-int, nonce stands for nonce:nonceCount:clientnonce:qop
      if (qop.equalsIgnoreCase("auth") || qop.equalsIgnoreCase("auth-int")) {
         nonce = Util.toUTF8(properties.getProperty("Nonce", "") + ":"
                             + properties.getProperty("Nonce-Count", "") + ":"
                             + properties.getProperty("CNonce", "") + ":" + qop);
      }

      // h = MD5(ha1hex:nonce:ha2hex)
      int offset = 0;
      // For a 10-character nonce this is 32+1+10+1+32 = 76 bytes.
      byte[] temp = new byte[ha1hex.length + 1 + nonce.length + 1 + ha2hex.length];
      System.arraycopy(ha1hex, 0, temp, offset, ha1hex.length);
      offset += ha1hex.length;
      temp[offset++] = SEPARATOR;
      System.arraycopy(nonce, 0, temp, offset, nonce.length);
      offset += nonce.length;
      temp[offset++] = SEPARATOR;
      System.arraycopy(ha2hex, 0, temp, offset, ha2hex.length);

      digestEngine.update(temp);

      return digestEngine.digest();

   }

   /** Returns the UTF-8 bytes for the given attribute. If attribute name
    *  is not found, the UTF-8 bytes of an empty string are returned.
    */
   private final
   byte[] getUtf8Attribute(String name) {
      return Util.toUTF8(properties.getProperty(name, ""));
   }

   /** Parses the Digest-Attributes, building an array of
    *  attribute value Strings.
    */
   private final
   void parseDigestAttributes() throws RADIUSException {

      // The sub-attribute stream may be split across several Digest-Attributes, so all of them are
      // collected in request order.
      Attribute[] attrs = authInfo.getRequestAttributeList().getAttributeArray(A.Digest_Attributes);

      // With no Digest-Attributes every value stays null, properties ends up empty and the Nonce
      // check below is skipped.
      if (attrs.length == 0) {
         return;
      }

      // Bring all the Digest-Attributes' data into a
      // single contiguous byte array.
      int bytesNeeded = 0;

      // The first pass sizes the buffer; the second pass copies the data into it in the same
      // order.
      for (int i = 0; i < attrs.length; i++) {
         bytesNeeded += attrs[i].getDataLength();
      }

      byte[] digestData = new byte[bytesNeeded];
      int offset = 0;

      for (int i = 0; i < attrs.length; i++) {

         System.arraycopy(attrs[i].getAttributeData(), 0, digestData, offset, attrs[i].getDataLength());
         offset += attrs[i].getDataLength();

      }

      // Re-parse the data for authentication information,
      // which is stored as tagged String attributes, then set the
      // data to the appropriate location within our String array.
      AttributeList list = new AttributeList();

      try {

         // Reads the joined data as a sequence of attributes; an ArrayIndexOutOfBoundsException
         // while reading is reported as corrupt data.
         list.loadRadiusAttributes(digestData, 0, digestData.length);

      } catch (ArrayIndexOutOfBoundsException aie) {
         throw new RADIUSException("Digest-Attribute data is corrupt.");
      }

      Attribute[] digestAttributes = list.getAttributes();

      for (int i = 0; i < digestAttributes.length; i++) {

         String text = digestAttributes[i].getString();
         // Tags start at 1, so tag 3 maps to index 2, Method; tag 0 or a tag above 10 falls
         // outside the array and is rejected.
         int index = digestAttributes[i].getTag() - 1;

         if (index < 0 || index >= ATTRIBUTE_COUNT) {
            throw new RADIUSException("Digest-Attribute - Illegal tag value of " + digestAttributes[i].getTag());
         }

         if (text.length() == 0) {
            throw new RADIUSException("Digest-Attribute - " + attributeNames[index] + " attribute has a length of zero");
         }

         // A Body-Digest must be 32 characters and a Nonce-Count 8; any other length rejects the
         // whole request.
         if ((index == BODY_DIGEST_INDEX) && (text.length() != 32)) {
            throw new RADIUSException("Digest-Attribute - Body Digest attribute should be 32 bytes, found " + text.length());
         }

         if ((index == NONCE_COUNT_INDEX) && (text.length() != 8)) {
            throw new RADIUSException("Digest-Attribute - Nonce Count attribute should be 8 bytes, found " + text.length());
         }

         attributeValues[index] = text;

      }

      // Nonce is the only value that must be present once any Digest-Attributes exist.
      if (attributeValues[NONCE_INDEX] == null) {
         throw new RADIUSException("Digest-Attribute - missing Nonce");
      }

   }

}
