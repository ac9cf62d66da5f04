/*
 * Turns a WebNMS SnmpAPI response PDU into the program's SnmpResult. It also translates the
 * program's version, trap-version and auth/privacy protocol enums to and from the numeric codes
 * that API uses. generateResultFromPDU first copies the header fields: request id, community,
 * version, session id and agent IP. Then, by version code, it either records the error status or
 * builds one SnmpPDU per variable binding, optionally naming OIDs through a MibTranslator. All
 * methods are static and keep no state.
 */
package components.snmp;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Enumeration;

// Common methods for the all WebNMS SnmpApi compatible
class SnmpCommonWebNMS
{
    /**
     * A null mib is allowed: OID names and numbers are then left unset and each tag string comes
     * from the binding itself. A non-null mib must be a MibTranslatorWebNMS. Throws SnmpException
     * for an unknown version code or when a V3 agent reports one of the USM error OIDs checked
     * below.
     */
    static public void generateResultFromPDU( com.adventnet.snmp.snmp2.SnmpPDU snmpMessage, SnmpResult snmpResult, MibTranslator mib ) throws SnmpException
    {
        MibOperations mibOps = null;
        // The cast fails with ClassCastException for any other MibTranslator; mibOps is used only
        // to format tag strings.
        if ( mib != null ) mibOps = ((MibTranslatorWebNMS)mib).mibOps;
        snmpResult.setRequests( snmpMessage.getReqid() );
        snmpResult.setCommunity( snmpMessage.getCommunity() );
        // Runs before the version check below, so an unknown code is first recorded as V1 and only
        // then rejected.
        snmpResult.setVersion( translateSnmpVersion ( snmpMessage.getVersion() ) );
        snmpResult.setSessionId(snmpMessage.getProtocolOptions().getSessionId());
        // The agent IP is the text before the first colon of the session id; for "agentHost:161"
        // it is "agentHost". The session id must be non-null.
        snmpResult.setAgentIp(snmpResult.getSessionId().split(":")[0]);
    
        // Version code 0: the response is handled either wholly as an error or wholly as data.
        if (snmpMessage.getVersion() == 0)    // V1 Interpreter
        {
            if (snmpMessage.getErrstat() != 0 )
            {
                // Error has occurred, set up the object appropriately
                snmpResult.setErrorCode( snmpMessage.getErrstat() );
                // The status is narrowed to a byte only for the message lookup; errorCode keeps
                // the full int.
                snmpResult.setError( com.adventnet.snmp.snmp2.SnmpException.exceptionString( (byte)snmpMessage.getErrstat() ) );
            }
            else
            {
                // Successful data request, populate object
                Enumeration varBinds = snmpMessage.getVariableBindings().elements();
                while( varBinds.hasMoreElements() )
                {
                    SnmpVarBind varBind = (SnmpVarBind)varBinds.nextElement();
                    // Each binding gets its own SnmpPDU in the result, registered under its dotted
                    // OID string.
                    SnmpPDU snmpPDU = snmpResult.addPDU( varBind.getObjectID().toString() );
                    snmpPDU.setOid( varBind.getObjectID().toString() );
                    if ( mib != null ) snmpPDU.setOidName( mib.translateToNames( snmpPDU.getOid() ) );
                    if ( mib != null ) snmpPDU.setOidNumber( mib.translateToNumbers( snmpPDU.getOid() ) );
                    // The value is stored four ways: type name, text, raw bytes (read by SnmpPDU's
                    // hex and float helpers) and native object (read by its int and long getters).
                    snmpPDU.setValueType( varBind.getVariable().getTypeString() );
                    snmpPDU.setValue( varBind.getVariable().toString() );
                    snmpPDU.setByteValue( varBind.getVariable().toBytes() );                              
                    snmpPDU.setObjectValue( varBind.getVariable().getVarObject() );
                    // Every PDU in one result carries the same request id as the result itself.
                    snmpPDU.setRequestId( snmpMessage.getReqid() );
                                        
                    // With a loaded MIB, the tag string is built by MibOperations; otherwise the
                    // binding formats itself.
                    if ( mibOps != null )
                        snmpPDU.setTagString( mibOps.toTagString( varBind ) );
                    else
                        snmpPDU.setTagString( varBind.toTagString() ); 
                    
                }
            }
        }
        else if (snmpMessage.getVersion() == 1 || snmpMessage.getVersion() == 3 )  // V2c and V3 Interpreter
        {
            // Version codes 1 and 3: a nonzero error status still ends processing here; otherwise
            // each binding is checked for its own error first.
            if (snmpMessage.getErrstat() != 0 )
            {
                // Error has occurred, set up the object appropriately
                snmpResult.setErrorCode( snmpMessage.getErrstat() );
                snmpResult.setError( com.adventnet.snmp.snmp2.SnmpException.exceptionString( (byte)snmpMessage.getErrstat() ) );
            }
            else
            {
                // Successful data request, populate object
                Enumeration varBinds = snmpMessage.getVariableBindings().elements();
                // Holds the current binding's error index; it is reassigned for every binding
                // inside the condition below.
                int eInd = 0;
                while( varBinds.hasMoreElements() )
                {
                    SnmpVarBind varBind = (SnmpVarBind)varBinds.nextElement();
                    // A binding with a nonzero error index produces no SnmpPDU. The result's error
                    // fields are overwritten, so when several bindings fail, the last one's index
                    // is kept. The loop then moves on to the next binding.
                    if ((eInd = varBind.getErrindex()) != 0)
                    {
                        snmpResult.setErrorCode( eInd );
                        snmpResult.setError( com.adventnet.snmp.snmp2.SnmpException.exceptionString( (byte)eInd ) );
                        // The constructor registers the error for the agent
                        new SnmpException("SNMP protocol error Error: " + snmpResult.getErrorCode() + " - " + snmpResult.getError(), snmpResult.getAgentIp());
                        continue;
                    }
                    
                    // Each of the six checks compares the binding with one USM report OID,
                    // .1.3.6.1.6.3.15.1.1.1.0 to .6.0. On a match it sets the matching code (16 to
                    // 21) and name, then throws. The remaining bindings are abandoned, while PDUs
                    // added for earlier bindings stay in snmpResult.
                    if ( varBind.getObjectID().equals( new SnmpOID( ".1.3.6.1.6.3.15.1.1.1.0" ) ) )
                    {
                    	snmpResult.setErrorCode( 16 );
                    	snmpResult.setError( "usmStatsUnsupportedSecurityLevel" );
                        throw new SnmpException("SNMPv3 protocol error Error: 16 - usmStatsUnsupportedSecurityLevel", snmpResult.getAgentIp());
                        
                    }

                    if ( varBind.getObjectID().equals( new SnmpOID( ".1.3.6.1.6.3.15.1.1.2.0" ) ) )
                    {
                    	snmpResult.setErrorCode( 17 );
                    	snmpResult.setError( "usmStatsNotInTimeWindows" );
                        throw new SnmpException("SNMPv3 protocol error Error: 17 - usmStatsNotInTimeWindows", snmpResult.getAgentIp());
                        
                    }

                    if ( varBind.getObjectID().equals( new SnmpOID( ".1.3.6.1.6.3.15.1.1.3.0" ) ) )
                    {
                    	snmpResult.setErrorCode( 18 );
                    	snmpResult.setError( "usmStatsUnknownUserNames" );
                        throw new SnmpException("SNMPv3 protocol error Error: 18 - usmStatsUnknownUserNames", snmpResult.getAgentIp());
                        
                    }

                    if ( varBind.getObjectID().equals( new SnmpOID( ".1.3.6.1.6.3.15.1.1.4.0" ) ) )
                    {
                    	snmpResult.setErrorCode( 19 );
                    	snmpResult.setError( "usmStatsUnknownEngineIDs" );
                        throw new SnmpException("SNMPv3 protocol error Error: 19 - usmStatsUnknownEngineIDs", snmpResult.getAgentIp());
                        
                    }
                    
                    // A fresh SnmpOID is built for every comparison on every binding; the six
                    // checks run in order, and the first match throws.
                    if ( varBind.getObjectID().equals( new SnmpOID( ".1.3.6.1.6.3.15.1.1.5.0" ) ) )
                    {
                    	snmpResult.setErrorCode( 20 );
                    	snmpResult.setError( "usmStatsWrongDigests" );
                        throw new SnmpException("SNMPv3 protocol error Error: 20 - usmStatsWrongDigests", snmpResult.getAgentIp());
                        
                    }
                    
                    if ( varBind.getObjectID().equals( new SnmpOID( ".1.3.6.1.6.3.15.1.1.6.0" ) ) )
                    {
                    	snmpResult.setErrorCode( 21 );
                    	snmpResult.setError( "usmStatsDecryptionErrors" );
                        throw new SnmpException("SNMPv3 protocol error Error: 21 - usmStatsDecryptionErrors", snmpResult.getAgentIp());
                        
                    }
                    
                    // Successful data request, populate object
                    SnmpPDU snmpPDU = snmpResult.addPDU( varBind.getObjectID().toString() );
                    // Only bindings that passed all the checks above reach this point; they are
                    // filled exactly as in the V1 branch.
                    snmpPDU.setOid( varBind.getObjectID().toString() );
                    if ( mib != null ) snmpPDU.setOidName( mib.translateToNames( snmpPDU.getOid() ) );
                    if ( mib != null ) snmpPDU.setOidNumber( mib.translateToNumbers( snmpPDU.getOid() ) );
                    snmpPDU.setValueType( varBind.getVariable().getTypeString() );
                    snmpPDU.setValue( varBind.getVariable().toString() );
                    snmpPDU.setByteValue( varBind.getVariable().toBytes() );                              
                    snmpPDU.setObjectValue( varBind.getVariable().getVarObject() );
                    snmpPDU.setRequestId( snmpMessage.getReqid() );
                    
                    if ( mibOps != null )
                        snmpPDU.setTagString( mibOps.toTagString( varBind ) );
                    else
                        snmpPDU.setTagString( varBind.toTagString() );
                }
            }
        }
        else
        {
            // Reached for any other code, for example 2. The header fields set above remain on
            // snmpResult.
            throw new SnmpException( "Invalid Version Number" );
        }            
    }    
    
    /**
     * Unknown codes fall back to V1; for example, 2 gives V1.
     */
    static public SnmpVersionEnum translateSnmpVersion( int version )
    {
        switch (version)
        {
            case 0: return SnmpVersionEnum.V1;
            case 1: return SnmpVersionEnum.V2c;
            case 3: return SnmpVersionEnum.V3;
            default: return SnmpVersionEnum.V1;
        }
    }

    /**
     * V2c_V1 is sent as code 1, so a round trip through both translators turns it into V2c. A null
     * argument throws NullPointerException at the switch.
     */
    static public byte translateSnmpVersion( SnmpVersionEnum version )
    {
        switch (version)
        {
            case V1: return 0;
            case V2c: return 1;
            case V2c_V1: return 1;
            case V3: return 3;
            default: return 1;
        }
    }

    /**
     * Only the two listed codes are recognised; any other value is treated as V1.
     */
    static public SnmpTrapReceiver.SnmpTrapVersion translateSnmpTrapVersion( int version )
    {
        switch ( version )
        {
        case -92: return SnmpTrapReceiver.SnmpTrapVersion.V1;
        case -89: return SnmpTrapReceiver.SnmpTrapVersion.V2;
        default: return SnmpTrapReceiver.SnmpTrapVersion.V1;
        }
    }
    
    /**
     * Maps the enum to the library's numeric privacy constants; NO_PRIV and any unlisted value
     * give 51. A null protocol throws NullPointerException.
     */
    static public int translatePrivProtocol( PrivacyProtocolEnum protocol )
    {
        switch ( protocol )
        {
            case CBC_DES: return 50;
            case CFB_AES_128: return 49;
            case CFB_AES_192: return 48;
            case CFB_AES_256: return 47;
            case CBC_3DES: return 46;
            case NO_PRIV: return 51;
            default: return 51;
        }
    }
    
    /**
     * Maps the enum to the library's numeric auth constants; NO_AUTH and any unlisted value give
     * 20.
     */
    static public int translateAuthProtocol( AuthenticationProtocolEnum protocol )
    {
        switch ( protocol )
        {
            case MD5_AUTH: return 21;
            case SHA_AUTH: return 22;
            case NO_AUTH: return 20;
            default: return 20;
        }
    }
}
