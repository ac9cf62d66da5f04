package components.snmp;

import components.base.utils.StringUtils;

import java.util.Enumeration;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.BitString;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

/***
 * Common SNMP class for both new and old versions of SNMP4J
 */
class SnmpCommonSnmp4J {

  /**
   * Add the content of a variable binding to the result
   * 
   * @param varbind variable binding received from the agent
   * @param result SNMP result to fill
   * @param mibTranslator MIB translator used for OID names, may be null
   * @throws SnmpException on SNMPv3 security errors
   */
  public static void generateResultFromVB(VariableBinding varbind, SnmpResult result, MibTranslator mibTranslator) throws SnmpException {
    // Varbinds without an OID are ignored and add nothing to the result.
    if (varbind.getOid() != null) {
      // java SNMPv3 decryption error, catch them here (wrong authentication or privacy options)
      if (varbind.getOid().equals(new OID(".1.3.6.1.6.3.15.1.1.1.0"))) {
        //usmStatsUnsupportedSecurityLevel.0 The total number of packets received by the SNMP engine which were
        // dropped because they requested a securityLevel that was unknown to the SNMP engine or otherwise unavailable.
        result.setErrorCode(16);
        result.setError("usmStatsUnsupportedSecurityLevel");
        throw new SnmpException("SNMPv3 protocol error Error: " + "16" + " - " + "usmStatsUnsupportedSecurityLevel", result.getAgentIp());
      }
      if (varbind.getOid().equals(new OID(".1.3.6.1.6.3.15.1.1.2.0"))) {
        //usmStatsNotInTimeWindows.0 The total number of packets received by the SNMP engine
        // which were dropped because they appeared outside of the authoritative SNMP engine's window.
        result.setErrorCode(17);
        result.setError("usmStatsNotInTimeWindows");
        throw new SnmpException("SNMPv3 protocol error Error: " + "17" + " - " + "usmStatsNotInTimeWindows", result.getAgentIp());
      }
      if (varbind.getOid().equals(new OID(".1.3.6.1.6.3.15.1.1.3.0"))) {
        //usmStatsUnknownUserNames.0 The total number of packets received by the SNMP engine which were
        // dropped because they referenced a user that was not known to the SNMP engine.
        result.setErrorCode(18);
        result.setError("usmStatsUnknownUserNames");
        throw new SnmpException("SNMPv3 protocol error Error: " + "18" + " - " + "usmStatsUnknownUserNames", result.getAgentIp());
      }
      if (varbind.getOid().equals(new OID(".1.3.6.1.6.3.15.1.1.4.0"))) {
        //usmStatsUnknownEngineIDs.0 The total number of packets received by the SNMP engine which were
        // dropped because they referenced a snmpEngineID that was not known to the SNMP engine.
        result.setErrorCode(19);
        result.setError("usmStatsUnknownEngineIDs");
        throw new SnmpException("SNMPv3 protocol error Error: " + "19" + " - " + "usmStatsUnknownEngineIDs", result.getAgentIp());
      }
      if (varbind.getOid().equals(new OID(".1.3.6.1.6.3.15.1.1.5.0"))) {
        // usmStatsWrongDigests.0 The total number of packets received by the SNMP engine
        // which were dropped because they didn't contain the expected digest value.
        result.setErrorCode(20);
        result.setError("usmStatsWrongDigests");
        throw new SnmpException("SNMPv3 protocol error Error: " + "20" + " - " + "usmStatsWrongDigests", result.getAgentIp());
      }
      if (varbind.getOid().equals(new OID(".1.3.6.1.6.3.15.1.1.6.0"))) {
        //usmStatsDecryptionErrors.0 The total number of packets received by the SNMP engine which were
        // dropped because they could not be decrypted.
        result.setErrorCode(21);
        result.setError("usmStatsDecryptionErrors");
        throw new SnmpException("SNMPv3 protocol error Error: " + "21" + " - " + "usmStatsDecryptionErrors", result.getAgentIp());
      }
      SnmpPDU snmpVarPDU = null;
      // noSuchObject, noSuchInstance and endOfMibView values add no PDU, so that OID is absent
      // from the result.
      if (!varbind.getVariable().isException()) {
        // The OID is keyed and stored with a leading dot, the same form passed to the translators.
        snmpVarPDU = result.addPDU("." + varbind.getOid().toString());
        snmpVarPDU.setOid("." + varbind.getOid().toString());
        // Without a translator the name and number fields stay unset.
        if (mibTranslator != null)
          snmpVarPDU.setOidName(mibTranslator.translateToNames(snmpVarPDU.getOid()));
        if (mibTranslator != null)
          snmpVarPDU.setOidNumber(mibTranslator.translateToNumbers(snmpVarPDU.getOid()));
        // Default value; the hex handling below may overwrite it.
        snmpVarPDU.setValue(varbind.toValueString());
          // the value only needs to be reevaluated in case of an HEX string
          if (varbind.getVariable() instanceof OctetString) {
            snmpVarPDU.setValueType("STRING");
            // The raw bytes are taken before any sanitizing, so byteValue holds exactly what the
            // agent sent.
            snmpVarPDU.setByteValue(((OctetString) varbind.getVariable()).getValue());
            // sanitize the octetstring response if non ascii char are added
            try {
              // A colon at index 2 marks the hex form, e.g. "48:69:00". The trailing zero byte is
              // cut and the rest is decoded to ASCII with non-printable bytes dropped, giving
              // "Hi".
              if (varbind.toValueString().startsWith(":", 2)) { // check for hex form -> OCTET STRING- (hex):
                String hexString = varbind.toValueString();
                if (hexString.endsWith(":00"))
                  hexString = hexString.substring(0,varbind.toValueString().length()-3);
                // transfor the original HEX string into the full ASCII string
                OctetString newString = new OctetString(OctetString.fromHexString(hexString, ':').
                    toASCII('\u00A7').
                    replaceAll("\u00A7", "").
                    getBytes());
                  // An empty decode keeps the original varbind and its hex text.
                  if (!StringUtils.isNullOrEmpty(newString.toString())) {
                    // update the VB with the new string value
                    varbind = new VariableBinding(varbind.getOid(), newString);
                  }
                snmpVarPDU.setValue(varbind.toValueString());
              }
            } catch (Exception e) {
              //not a octet string OR a full octetstring (not shortened by ::00), use the regular varbind.toValueString()
            }
            // Stores the decoded OctetString when decoding succeeded, otherwise the original
            // variable.
            snmpVarPDU.setObjectValue(varbind.getVariable());
            snmpVarPDU.setTagString("STRING: " + varbind.toValueString());
        } else if (varbind.getVariable() instanceof BitString) {
          snmpVarPDU.setValueType("STRING");
          snmpVarPDU.setByteValue(((OctetString) varbind.getVariable()).getValue());
          // sanitize the octetstring response if non ascii char are added
          try {
            if (varbind.toValueString().startsWith(":", 2)) { // check for hex form -> OCTET STRING- (hex):
              String hexString = varbind.toValueString();
              if (hexString.endsWith(":00"))
                hexString = hexString.substring(0,varbind.toValueString().length()-3);
              // transfor the original HEX string into the full ASCII string
              OctetString newString = new OctetString(OctetString.fromHexString(hexString, ':').
                  toASCII('\u00A7').
                  replaceAll("\u00A7", "").
                  getBytes());
                if (!StringUtils.isNullOrEmpty(newString.toString())) {
                  // update the VB with the new string value
                  varbind = new VariableBinding(varbind.getOid(), newString);
                }
              snmpVarPDU.setValue(varbind.toValueString());
            }
          } catch (Exception e) {
            //not a octet string OR a full octetstring (not shortened by ::00), use the regular varbind.toValueString()
          }
          snmpVarPDU.setObjectValue(varbind.getVariable().toString());
          snmpVarPDU.setTagString("BITSTRING: " + varbind.toValueString());
        } else if (varbind.getVariable() instanceof Integer32) {
          snmpVarPDU.setValueType("INTEGER");
          // Integer32 is stored as an int; Counter32, Counter64 and TimeTicks below are stored as
          // longs.
          snmpVarPDU.setObjectValue(varbind.getVariable().toInt());
          snmpVarPDU.setTagString("INTEGER: " + varbind.getVariable().toString());
        } else if (varbind.getVariable() instanceof Counter32) {
          snmpVarPDU.setValueType("COUNTER");
          snmpVarPDU.setObjectValue(varbind.getVariable().toLong());
          snmpVarPDU.setTagString("COUNTER: " + varbind.getVariable().toString());
        } else if (varbind.getVariable() instanceof Counter64) {
          snmpVarPDU.setValueType("COUNTER");
          snmpVarPDU.setObjectValue(varbind.getVariable().toLong());
          snmpVarPDU.setTagString("COUNTER: " + varbind.getVariable().toString());
        } else if (varbind.getVariable() instanceof TimeTicks) {
          snmpVarPDU.setValueType("TIMETICKS");
          snmpVarPDU.setObjectValue(varbind.getVariable().toLong());
          snmpVarPDU.setTagString("TIMETICKS: " + varbind.getVariable().toString());
        } else if (varbind.getVariable() instanceof Gauge32) {
          snmpVarPDU.setValueType("GAUGE");
          // Gauge32 keeps the variable object itself, unlike the other numeric types.
          snmpVarPDU.setObjectValue(varbind.getVariable());
          snmpVarPDU.setTagString("GAUGE: " + varbind.toValueString());
        } else if (varbind.getVariable() instanceof OID) {
          snmpVarPDU.setValueType("OBJID");
          // OID values get the same leading dot as the varbind OID. The tag shows the translated
          // name when a translator is set.
          snmpVarPDU.setValue("." + varbind.getVariable().toString());
          snmpVarPDU.setObjectValue("." + varbind.getVariable());
          if (mibTranslator != null)
            snmpVarPDU
                .setTagString("OBJID: " + mibTranslator.translateToNames("." + varbind.getVariable().toString()));
          else
            snmpVarPDU.setTagString("OBJID: ." + varbind.getVariable().toString());
        } else {
          // Any other type, e.g. IpAddress, uses its SMI syntax string as both value type and tag
          // prefix.
          snmpVarPDU.setValueType(varbind.getVariable().getSyntaxString());
          snmpVarPDU.setObjectValue(varbind.getVariable());
          snmpVarPDU.setTagString(varbind.getVariable().getSyntaxString() + ": " + varbind.getVariable().toString());
        }
      }
      // The request ID is read from the result, so generateResultFromResponse must set it before
      // calling this.
      if (snmpVarPDU != null)
        snmpVarPDU.setRequestId(result.getRequests());
    }
  }

  /**
   * Build a SnmpResult object from the PDU received from the agent
   * 
   * @param request PDU that was passed forward to the target agent
   * @param log logger for debug output, may be null
   * @param requestObj SNMP request object for parameters
   * @param responseEv response event received from the target agent
   * @param result SNMP result to fill
   * @param mibTranslator MIB translator used for OID names, may be null
   * @throws SnmpException when the response is null or contains SNMPv3 security errors
   */
  public static void generateResultFromResponse(SnmpPDU request, Logger log, SnmpRequest requestObj, ResponseEvent responseEv, SnmpResult result, MibTranslator mibTranslator) throws SnmpException {
    // A null event returns without touching the result or throwing.
    if (responseEv != null) {
      // The agent's address keys the errors filed below.
      result.setAgentIp(requestObj.getTargetIP());
      PDU response = responseEv.getResponse();
      if (response == null) {
        // A missing response, such as a timeout or an undecryptable reply, throws with the agent
        // IP carried in the TimeoutException.
        throw new SnmpException("SNMP Request did not receive any result. (possible decryption Error)", new TimeoutException(result.getAgentIp()));
      }
      // Set before the varbinds are read, since each PDU copies this request ID.
      result.setRequests(responseEv.getRequest().getRequestID().toInt());
      if (response instanceof ScopedPDU) {
        // Scoped (SNMPv3) responses store their context name in the community field.
        result.setCommunity(((ScopedPDU)response).getContextName().toString());
      }
      // On a non-zero error status only the code and text are kept in the result, and the varbinds
      // are not read.
      if (response.getErrorStatus() != 0) {
        // problem with request, store the error in the result
        result.setErrorCode(response.getErrorStatus());
        result.setError(response.getErrorStatusText());
        new SnmpException("SNMP protocol error Error: " + result.getErrorCode() + " - " + result.getError(),
            result.getAgentIp());
      } else {
        Enumeration<?> e = response.getVariableBindings().elements();
        while (e.hasMoreElements()) {
          VariableBinding varbind = (VariableBinding) e.nextElement();
          // A security report throws out of this loop and skips the rest of the response.
          SnmpCommonSnmp4J.generateResultFromVB(varbind, result, mibTranslator);
          try { // if there is no configuration class set, do not issue "debug" line for scripts
            // Logging errors, e.g. a missing result entry, are swallowed so they never stop
            // varbind processing.
            if (log != null && requestObj.isEnableDebug()) {
              log.info("Result for OID: " + request.getOidName() + " from: " + requestObj.getTargetIP() + " -> (" + varbind.getSyntax() + ") " + result.getResultList().get(request.getOidNumber()).getTagString());
            }
          } catch (Exception unhandledEx) {
          }
        }
      }
    }
  }

  /**
   * Converts the returned SNMP version integer value into something human readable
   * 
   * @param version
   * @return <code>SnmpVersionEnum</code>
   */
  public static SnmpVersionEnum translateSnmpVersion(int version) {
    // Unknown version numbers fall back to V1.
    switch (version) {
    case SnmpConstants.version1:
      return SnmpVersionEnum.V1;
    case SnmpConstants.version2c:
      return SnmpVersionEnum.V2c;
    case SnmpConstants.version3:
      return SnmpVersionEnum.V3;
    default:
      return SnmpVersionEnum.V1;
    }
  }

  /**
   * Transforms the string received from the UI into an integer value to be sent to the API
   * 
   * @param version
   * @return <code>byte</code>
   */
  public static byte translateSnmpVersion(SnmpVersionEnum version) {
    // V2c_V1 and any unlisted value are sent as v2c. A null argument throws NullPointerException
    // at the switch.
    switch (version) {
    case V1:
      return SnmpConstants.version1;
    case V2c:
      return SnmpConstants.version2c;
    case V2c_V1:
      return SnmpConstants.version2c;
    case V3:
      return SnmpConstants.version3;
    default:
      return SnmpConstants.version2c;
    }
  }

  /**
   * Converts the trapVersion integer into something readable
   * 
   * @param version PDU type of the trap
   * @return <code>SnmpTrapVersion</code>
   */
  public static SnmpTrapReceiver.SnmpTrapVersion translateSnmpTrapVersion(int version) {
    // V1TRAP maps to V1 and TRAP to V2; every other PDU type, INFORM included, falls back to V1.
    switch (version) {
    case PDU.V1TRAP:
      return SnmpTrapReceiver.SnmpTrapVersion.V1;
    case PDU.TRAP:
      return SnmpTrapReceiver.SnmpTrapVersion.V2;
    default:
      return SnmpTrapReceiver.SnmpTrapVersion.V1;
    }
  }

  /***
   * Converts the Privacy protocol enumerator to the RFC association
   * 
   * @param priv
   * @return <code>OID</code>
   */
  public static OID translatePrivProtocol(PrivacyProtocolEnum priv) {
    // NO_PRIV and unmapped values give null, meaning no privacy protocol OID. The 3DES key
    // extension variants come from SNMP4J's nonstandard package.
    switch (priv) {
    case CBC_DES:
      return PrivDES.ID;
    case CFB_AES_128:
      return PrivAES128.ID;
    case CFB_AES_192:
      return PrivAES192.ID;
    case CFB_AES3DES_192:
      return PrivAES192With3DESKeyExtension.ID;
    case CFB_AES_256:
      return PrivAES256.ID;
    case CFB_AES3DES_256:
      return PrivAES256With3DESKeyExtension.ID;
    case CBC_3DES:
      return Priv3DES.ID;
    case NO_PRIV:
      return null;
    default:
      return null;
    }
  }

  /***
   * Converts the Authentication protocol enumerator to the RFC association
   * 
   * @param auth
   * @return <code>OID</code>
   */
  public static OID translateAuthProtocol(AuthenticationProtocolEnum auth) {
    // NO_AUTH gives null. The SHA2 classes are named by MAC length, then hash: AuthHMAC192SHA256
    // is SHA-256 with a 192-bit MAC.
    switch (auth) {
    case MD5_AUTH:
      return AuthMD5.ID;
    case SHA_AUTH:
      return AuthSHA.ID;
    case SHA2_224_AUTH:
      return AuthHMAC128SHA224.ID;
    case SHA2_256_AUTH:
      return AuthHMAC192SHA256.ID;
    case SHA2_384_AUTH:
      return AuthHMAC256SHA384.ID;
    case SHA2_512_AUTH:
      return AuthHMAC384SHA512.ID;
    case NO_AUTH:
      return null;
    default:
      return null;
    }
  }
}
