package components.snmp;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Serialized by Jackson as an object of value, name and displayValue instead of a bare constant
 * name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SnmpVersionEnum {
    V1,
    V2c,
    V2c_V1,
    V3;

    private int value;

    public int getValue() {
        return this.value;
    }

    public String getName() {
        return this.name();
    }

    /**
     * value is the ordinal, so declaration order fixes the numbers: V1 is 0 and V3 is 3.
     */
    SnmpVersionEnum() {
        value = this.ordinal();
    }

    public String getDisplayValue() {
        switch (this) {
            case V1:
                return "v1";
            case V2c:
                return "v2c";
            case V2c_V1:
                return "v2c/v1";
            case V3:
                return "v3";
            default:
                return "";
        }
    }

    /**
     * Returns null for a number with no matching constant.
     */
    public static SnmpVersionEnum get(int intValue) {
        for (SnmpVersionEnum sve : SnmpVersionEnum.values()) {
            if (sve.value == intValue) {
                return sve;
            }
        }
        return null;
    }
}
