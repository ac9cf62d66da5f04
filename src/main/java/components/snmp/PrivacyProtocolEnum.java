/*
 * Lists the SNMPv3 privacy protocol choices. Each constant has an integer code equal to its
 * declaration position, its name and a display label, and get maps a code back to its constant.
 */
package components.snmp;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Jackson serializes each constant as an object of its getter properties instead of a plain name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PrivacyProtocolEnum {
    /**
     * Declaration order fixes the codes: CBC_DES is 0 and NO_PRIV is 5, so new constants belong at
     * the end to keep existing codes.
     */
    CBC_DES,
    CFB_AES_128,
    CFB_AES_192,
    CFB_AES_256,
    CBC_3DES,
    NO_PRIV,
    CFB_AES3DES_192,
    CFB_AES3DES_256;

    private int value;

    public int getValue() {
        return this.value;
    }

    public String getName() {
        return this.name();
    }

    public String getDisplayValue() {
        switch (this) {
            case CBC_3DES:
                return "3DES";
            case CBC_DES:
                return "DES";
            case CFB_AES_128:
                return "AES 128";
            case CFB_AES_192:
                return "AES 192";
            case CFB_AES_256:
                return "AES 256";
            case CFB_AES3DES_192:
                return "AES 192 with 3DESKeyExtension";
            case CFB_AES3DES_256:
                return "AES 256 with 3DESKeyExtension";
            case NO_PRIV:
                return "OFF";
            default:
                return "";
        }
    }

    /**
     * Because the value is copied from ordinal(), getValue always equals the constant's position.
     */
    PrivacyProtocolEnum() {
        value = this.ordinal();
    }

    /**
     * This scans all eight constants and returns null for any unmatched code, such as -1 or 8.
     */
    public static PrivacyProtocolEnum get(int intValue) {
        for (PrivacyProtocolEnum ppe : PrivacyProtocolEnum.values()) {
            if (ppe.value == intValue) {
                return ppe;
            }
        }
        return null;
    }
}
