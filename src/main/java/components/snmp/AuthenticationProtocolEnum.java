/*
 * Lists the SNMPv3 authentication protocol choices. Each constant carries an integer code equal to
 * its declaration position, its constant name and a display label, and get maps a code back to its
 * constant.
 */
package components.snmp;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * With the OBJECT shape, Jackson writes each constant as an object built from its getters (value,
 * name, displayValue) rather than as a bare name string.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum AuthenticationProtocolEnum {
    /**
     * Declaration order fixes the codes, so reordering or inserting constants changes stored
     * values; for example, NO_AUTH is 2.
     */
    MD5_AUTH,
    SHA_AUTH,
    NO_AUTH,
    SHA2_224_AUTH,
    SHA2_256_AUTH,
    SHA2_384_AUTH,
    SHA2_512_AUTH;

    private int value;

    public int getValue() {
        return this.value;
    }

    public String getName() {
        return this.name();
    }

    AuthenticationProtocolEnum() {
        value = this.ordinal();
    }

    public String getDisplayValue() {
        switch (this) {
            case MD5_AUTH:
                return "MD5";
            case SHA_AUTH:
                return "SHA";
            case SHA2_224_AUTH:
                return "SHA2-224";
            case SHA2_256_AUTH:
                return "SHA2-256";
            case SHA2_384_AUTH:
                return "SHA2-384";
            case SHA2_512_AUTH:
                return "SHA2-512";
            case NO_AUTH:
                return "OFF";
            default:
                return "";
        }
    }

    /**
     * This is a linear scan over all seven constants; a code outside 0 to 6, such as 7, returns
     * null.
     */
    public static AuthenticationProtocolEnum get(int intValue) {
        for (AuthenticationProtocolEnum ape : AuthenticationProtocolEnum.values()) {
            if (ape.value == intValue) {
                return ape;
            }
        }
        return null;
    }
}
