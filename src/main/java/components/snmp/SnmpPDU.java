/*
 * Holds one variable binding of an SNMP response and converts its value. It stores the OID in
 * several forms and the value as text, type name, raw bytes and native object, plus error and tag
 * fields. The int and long getters read objectValue, the hex and float helpers read byteValue, and
 * isEmpty reads value. Every accessor is synchronized on the instance.
 */
package components.snmp;

public class SnmpPDU
{
	
	
    /**
     * Package-private; leaves all fields null and requestId at 0.
     */
    SnmpPDU ()
	{
        
	}
    
    public SnmpPDU (String oid)
    {
        this.oid = oid;
    }
    
    private String oid; //   OID
    private String oidName; //   OID Name
    private String oidNumber; //   OID Number
    private String value;   //   Value
    private String valueType; // Value Type
    private byte byteValue[]; // Byte Value
    /**
     * The value's native object; the int getters expect an Integer or a numeric String, and
     * getValueAsLong accepts any Number.
     */
    private Object objectValue;
    private String error;
    private String errorId;
    private String tagString;
    /**
     * The root OID fields are read and written only through their accessors.
     */
    private String rootOid; // root string
    private String rootOidName; //   OID Name
    private String rootOidNumber; //   OID Number
    private int requestId;

    synchronized public String getError()
    {
        return error;
    }
    
    synchronized public byte[] getByteValue()
    {
        return byteValue;
    }

    synchronized public void setByteValue(byte[] byteValue)
    {
        this.byteValue = byteValue;
    }
    
    synchronized public String getTagString()
    {
        return tagString;
    }

    synchronized public void setTagString(String tagString)
    {
        this.tagString = tagString;
    }

    synchronized public String getErrorId()
    {
        return errorId;
    }
    
    synchronized public String getOid()
    {
        return oid;
    }
    
    synchronized public String getOidNumber()
    {
        return oidNumber;
    }
    
    synchronized public String getValue()
    {
        return value;
    }
    
    synchronized public String getValueType()
    {
        return valueType;
    }

    /**
     * Whitespace-only text counts as empty, for example "  ".
     */
    synchronized public boolean isEmpty()
    {
        if ( value == null ) return true;
        if ( value.trim().equals("") ) return true;
        
        return false;
    }
    
    /**
     * Returns 0 for blank text or a null objectValue, so 0 can also mean "no value". A String "42"
     * gives 42 and an Integer 7 gives 7. A non-numeric String throws NumberFormatException, and
     * any other non-Integer type throws ClassCastException.
     */
    synchronized public int getValueAsInt()
    {
        if ( value == null ) return 0;
        if ( value.trim().equals("") ) return 0;
        if ( objectValue == null ) return 0;
        if ( objectValue instanceof String ) return Integer.parseInt( objectValue.toString() );
        return (Integer) objectValue;
    }

    /**
     * Same rules as getValueAsInt(), but defaultValue replaces 0 for a missing value.
     */
    synchronized public int getValueAsInt( int defaultValue )
    {
        if ( value == null ) return defaultValue;
        if ( value.trim().equals("") ) return defaultValue;
        if ( objectValue == null ) return defaultValue;
        if ( objectValue instanceof String ) return Integer.parseInt( objectValue.toString() );
        return (Integer) objectValue;
    }

    /**
     * Only the text is checked, so objectValue must be a non-null Integer whenever value has text.
     */
    synchronized public int getHexValueAsInt()
    {
        if ( value == null ) return 0;
        if ( value.trim().equals("") ) return 0;
        return (Integer) objectValue;
    }

    synchronized public float getHexValueAsFloat()
    {
        // Interprets the 4 bytes as a big-endian IEEE 754 float
        if ( byteValue.length != 4 ) return 0f;
        
        // The masks undo sign extension. For {0x3F, 0x80, 0x00, 0x00}, byte 0x80 is -128, and
        // shifting it by 16 gives 0xFF800000. The mask keeps 0x00800000, the bits combine to
        // 0x3F800000, and the result is 1.0f. byteValue must be non-null.
        return Float.intBitsToFloat(byteValue[0] << 24 & 0xFF000000 |
                byteValue[1] << 16 & 0x00FF0000 |
                byteValue[2] << 8 & 0x0000FF00 |
                byteValue[3] << 0 & 0x000000FF);
    }

    synchronized public boolean is4BytesValue()
    {
        // byteValue must be non-null.
        if ( byteValue.length == 4 ) return true;
        return false;
    }
    
    synchronized public String getHexString()
    {
        StringBuilder sb = new StringBuilder();
        for(byte b : byteValue)
        {
            // Each byte becomes two uppercase hex digits, with negative bytes printed as unsigned;
            // {0x0A, (byte)0xFF} gives "0AFF" and an empty array gives "".
            sb.append(String.format("%02X", b));
        }

        return sb.toString().trim();
    }
    
    /**
     * Any Number is widened, so Integer and Long values both work here.
     */
    synchronized public long getValueAsLong()
    {
        if ( value == null ) return 0;
        if ( value.trim().equals("") ) return 0;
        if ( objectValue == null ) return 0;
        if ( objectValue instanceof String ) return Long.parseLong( objectValue.toString() );
        return ((Number)objectValue).longValue();
    }

    synchronized public void setError (String error)
    {   
        this.error = error;
    }

    synchronized public void setErrorId ( String id )
    {
        this.errorId = id;
    }

    synchronized public void setOid(String oid)
    {
        this.oid = oid;
    }

    synchronized public void setOidNumber(String oidNumber)
    {
        this.oidNumber = oidNumber;
    }

    synchronized public void setValue(String value)
    {
        this.value = value;
    }

    synchronized public void setValueType(String valueType)
    {
        this.valueType = valueType;
    }

    synchronized public Object getObjectValue()
    {
        return objectValue;
    }

    synchronized public void setObjectValue(Object objectValue)
    {
        this.objectValue = objectValue;
    }

    synchronized public String getOidName()
    {
        return oidName;
    }

    synchronized public void setOidName(String oidName)
    {
        this.oidName = oidName;
    }

    synchronized public int getRequestId()
    {
        return requestId;
    }

    synchronized public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    synchronized public String getRootOid()
    {
        return rootOid;
    }

    synchronized public void setRootOid(String rootOid)
    {
        this.rootOid = rootOid;
    }

    synchronized public String getRootOidName()
    {
        return rootOidName;
    }

    synchronized public void setRootOidName(String rootOidName)
    {
        this.rootOidName = rootOidName;
    }

    synchronized public String getRootOidNumber()
    {
        return rootOidNumber;
    }

    synchronized public void setRootOidNumber(String rootOidNumber)
    {
        this.rootOidNumber = rootOidNumber;
    }

    @Override
    public String toString()
    {
        // Fields that are null are left out; requestId always appears. Byte, object and root
        // values are never printed.
        return "SnmpPDU [" + (oid != null ? "oid=" + oid + ", " : "")
                + (oidName != null ? "oidName=" + oidName + ", " : "")
                + (oidNumber != null ? "oidNumber=" + oidNumber + ", " : "")
                + (value != null ? "value=" + value + ", " : "")
                + (valueType != null ? "valueType=" + valueType + ", " : "")
                + (error != null ? "error=" + error + ", " : "")
                + (errorId != null ? "errorId=" + errorId + ", " : "")
                + (tagString != null ? "tagString=" + tagString + ", " : "") + "requestId=" + requestId + "]";
    }


}
